package com.lanvenix.ilightr.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.lanvenix.ilightr.prefs.Preferences;
import com.lanvenix.ilightr.util.URIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * The lighter model. A "model" is an abstraction of any object in the physics
 * world that interacts and therefore requires modelling.
 */
public class Lighter implements Serializable {
	/**
	 * Lighter internal states.
	 */
	public static final class State {
		/**
		 * the stand by state
		 */
		public static final int StandBy = 0x1;

		/**
		 * indicates the lid is closed completely.
		 */
		public static final int LidClosed = 0x2;

		/**
		 * indicates the lid is being dragged down but the spring did not
		 * trigger yet.
		 */
		public static final int LidOpening = 0x4;

		/**
		 * indicates the lid is being released from the spring down to the
		 * maximum.
		 */
		public static final int LidSpringOpening = 0x8;

		/**
		 * indicates the lid is being closed.
		 */
		public static final int LidClosing = 0x10;

		/**
		 * indicates the lid is being dragged upwards and rotating.
		 */
		public static final int LidOpen = 0x20;

		/**
		 * indicates the lighter is sparking.
		 */
		public static final int Sparking = 0x40;

		/**
		 * indicates the lighter is running.
		 */
		public static final int Running = 0x80;

		/**
		 * indicates the lighter is returning to zero angle and killing off the
		 * flame.
		 */
		public static final int KillingFlame = 0x100;
	}

	/* how much the lid can be rotated at most from the initial position */
	public static final int kMaxLidAngle = 155;

	/* how much the spring can be rotated at most from the initial position */
	public static final int kMaxSpringAngle = 155;

	/* how much after the initial angle before the spring will be released */
	public static final int kSpringLidAngle = 85;

	/* the lighter name */
	public String name;

	/* image URI for select case menu item image */
	public String selectorImage;

	/* the image URI of the lighter body */
	public String bodyImage;

	/* the image URI of the lid */
	public String lidImage;

	/* image URI for the sparker */
	public String sparkerImage;

	/* image URI for the sparker's highlight */
	public String sparkerHighlightImage;

	/* image URI for the spring */
	public String springImage;

	/* image URI for sparks */
	public String sparkImage;

	/* position of the lighter body within the background */
	public PointF bodyPosition;

	/* position of the lid within the background */
	public PointF lidPosition;

	/* position offset of the lid pivot on the lid itself */
	public PointF lidPivotOffset;

	/* position of the sparker within the background */
	public PointF sparkerPosition;

	/* position of the spring within the background */
	public PointF springPosition;

	/* position offset of the spring pivot on the spring itself */
	public PointF springPivotOffset;

	/* the lighter resource base */
	public String resourceBase;

	/* the model's state bits, see State */
	public int modelState;

	/* how much the lid is rotated */
	public float lidRotation;

	/* the lid's current rotation velocity */
	public float lidVelocity;

	/* how much the sparker is rotated */
	public float sparkerRotation;

	/* the sparker's current rotation velocity */
	public float sparkerRotationVelocity;

	/* where the sparks emit from in the hole */
	public PointF sparksHoleEmissions[] = new PointF[6];

	/* where the sparks emit from within the body */
	public PointF sparksEmissionPos;

	/* the angle of emission of the sparks */
	public float sparksEmissionAngle;

	/**
	 * allocate a new lighter model.
	 * 
	 * @param context
	 *            the Android context with which we can resolve resources.
	 */
	public Lighter(Context context) {
		this.context = context;
		// Fills all six slots so callers never see null entries. The first three points form the
		// upper row and the last three the lower row, in image coordinates.
		initSparksHoleEmissions();
	}

	/**
	 * constructs the lighter.
	 * 
	 * @param context
	 *            the application's Android context
	 * @param name
	 *            the lighter name
	 * @param selectorImage
	 *            image URI of the image used to represent the lighter in case
	 *            selection UIs
	 * @param body
	 *            the image URI of the main, body, image asset
	 * @param bodyPosition
	 *            position of the body within the background
	 * @param lid
	 *            the image URI of the top, lid, image asset
	 * @param lidPosition
	 *            position of the lid within the background
	 * @param lidPivotOffset
	 *            position offset of the lid pivot on the lid itself
	 * @param sparker
	 *            the image URI of the sparker
	 * @param shiny
	 *            the image URI of the sparker's highlight
	 * @param sparkerPosition
	 *            position of the sparker within the background
	 * @param sparkImage
	 *            the image URI of the sparks
	 * @param sparksEmissionPos
	 *            where the sparks should be emitted from within the body
	 * @param sparksEmissionAngle
	 *            The angle to which the sparks should be emitted at.
	 * @param spring
	 *            the image URI of the spring
	 * @param springPosition
	 *            position of the spring within the background
	 * @param springPivotOffset
	 *            position offset of the spring pivot on the spring itself
	 */
	public Lighter(Context context, String name, String selectorImage, String body, PointF bodyPosition,
			String lid, PointF lidPosition, PointF lidPivotOffset, String sparker, String shiny,
			PointF sparkerPosition, String sparkImage, PointF sparksEmissionPos, float sparksEmissionAngle,
			String spring, PointF springPosition, PointF springPivotOffset) {
		// Chains to the context constructor so the spark hole points exist before the fields are
		// assigned. reset() then puts the model into the closed state.
		this(context);

		this.name = name;

		this.selectorImage = selectorImage;
		this.bodyImage = body;
		this.lidImage = lid;
		this.sparkerImage = sparker;
		this.sparkerHighlightImage = shiny;
		this.springImage = spring;
		this.sparkImage = sparkImage;

		this.sparksEmissionPos = sparksEmissionPos;
		this.sparksEmissionAngle = sparksEmissionAngle;

		this.bodyPosition = bodyPosition;
		this.lidPosition = lidPosition;
		this.lidPivotOffset = lidPivotOffset;
		this.sparkerPosition = sparkerPosition;
		this.springPosition = springPosition;
		this.springPivotOffset = springPivotOffset;

		// Without this call, modelState would stay 0 and no State bit would be set.
		reset();
	}

	private Context context;

	/*
	 * initialises the sparks hole emission offsets.
	 */
	private void initSparksHoleEmissions() {
		sparksHoleEmissions[0] = new PointF(156, 120);
		sparksHoleEmissions[1] = new PointF(128, 124);
		sparksHoleEmissions[2] = new PointF(109, 120);

		sparksHoleEmissions[3] = new PointF(177, 172);
		sparksHoleEmissions[4] = new PointF(149, 173);
		sparksHoleEmissions[5] = new PointF(119, 175);
	}

	/**
	 * returns the lighter's selector image bitmap.
	 */
	public Bitmap getSelectorImage() {
		return getBitmap(selectorImage);
	}

	/**
	 * returns the lighter's body image bitmap.
	 */
	public Bitmap getBodyImage() {
		return getBitmap(bodyImage);
	}

	/**
	 * returns the lighter's lid image bitmap.
	 */
	public Bitmap getLidImage() {
		return getBitmap(lidImage);
	}

	/**
	 * returns the lighter's sparker image bitmap.
	 */
	public Bitmap getSparkerImage() {
		return getBitmap(sparkerImage);
	}

	/**
	 * returns the lighter's sparker highlight image bitmap.
	 */
	public Bitmap getSparkerHighlightImage() {
		return getBitmap(sparkerHighlightImage);
	}

	/**
	 * returns the lighter's spring image bitmap.
	 */
	public Bitmap getSpringImage() {
		return getBitmap(springImage);
	}

	/**
	 * returns the lighter's sparks image bitmap.
	 */
	public Bitmap getSparkImage() {
		return getBitmap(sparkImage);
	}

	/**
	 * returns the lighter's flame image bitmap.
	 */
	public Bitmap getFlameImage() {
		String flameResourceName = Preferences.instance()
				.getFlameColorResourceName();
		// The flame colour preference is read on every call, so a changed setting takes effect the
		// next time the image is loaded.
		Bitmap bitmap = getBitmap("res:drawable/" + flameResourceName);
		return bitmap;
	}

	private Bitmap getBitmap(int imageResId) {
		InputStream imageStream = context.getResources().openRawResource(
				imageResId);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
			return bitmap;
		} finally {
			try {
				imageStream.close();
			} catch (IOException e) {
				// whatever
			}
		}
	}

	private Bitmap getBitmap(String imageUri) {
		Bitmap bitmap;
		if (imageUri == null)
			bitmap = null;
		else {
			// A null, blank or unopenable URI yields a null bitmap rather than an exception.
			// Callers must handle null.
			imageUri = imageUri.trim();
			if (imageUri.length() == 0) {
				bitmap = null;
			} else {
				Object openResult = URIUtil.openUri(context, imageUri);
				if (openResult == null) {
					bitmap = null;
				} else {
					// The cast assumes openUri returns a stream for image URIs.
					InputStream imageStream = (InputStream) openResult;
					// The stream is closed in every case, even when decoding fails. BitmapFactory
					// returns null for undecodable data.
					try {
						bitmap = BitmapFactory.decodeStream(imageStream);
					} finally {
						try {
							imageStream.close();
						} catch (IOException e) {
							// whatever
						}
					}
				}

			}
		}
		return bitmap;
	}

	/**
	 * resets the state of the lighter.
	 */
	public void reset() {
		// Rotations and velocities are zeroed so that a reused model starts from rest.
		lidRotation = 0;
		lidVelocity = 0;
		sparkerRotation = 0;
		sparkerRotationVelocity = 0;
		// The state is fully reset to LidClosed alone, and any other bits are dropped.
		modelState = State.LidClosed;
	}

	/**
	 * returns whether the given state bit is set within the model's state.
	 * 
	 * @param stateBit
	 *            the state bit to compare.
	 * @return whether the given state bit is set within the model's state.
	 */
	public final boolean isInState(int stateBit) {
		return (modelState & stateBit) != 0;
	}

	/**
	 * sets the model state to the given state bit.
	 * 
	 * @param stateBit
	 *            the state bit.
	 */
	public final void setState(int stateBit) {
		// Replaces every bit with the given value. Use setStateMask or clearStateMask to change
		// single bits while keeping the others.
		modelState = stateBit;
	}

	/**
	 * sets the masked state into the model state.
	 * 
	 * @param stateMask
	 *            the state mask.
	 */
	public final void setStateMask(int stateMask) {
		// Bits are ORed in, so several State flags can be active together.
		modelState |= stateMask;
	}

	/**
	 * clears the masked state out of the model state.
	 * 
	 * @param stateMask
	 *            the state mask.
	 */
	public final void clearStateMask(int stateMask) {
		modelState &= ~stateMask;
	}

	/**
	 * indicates whether the lid's pivot is on the right side of the lighter
	 * body.
	 * 
	 * @return <code>true</code> if the pivot is on the right, <code>false</code> otherwise.
	 */
	public boolean hasRightSideLidHinge() {
		// Needs lidPivotOffset to be set. The single-argument constructor leaves it null, so
		// calling this before it is assigned throws NullPointerException.
		return lidPivotOffset.x > 0;
	}

	/**
	 * indicates whether the lighter's lid rotation is at the minimum 0 degree
	 * rotation (along the X axis) or clockwise of it, i.e. completely closed.
	 * 
	 * @return <code>true</code> if the lid is closed completely,
	 *         <code>false</code> otherwise.
	 */
	public boolean isLidRotatedAtOrBelowXAxis() {
		// The sign of "open" depends on the hinge side. A right-side hinge opens with negative
		// rotation, a left-side hinge with positive rotation, and 0 is closed for both.
		return (hasRightSideLidHinge() && lidRotation >= 0)
				|| (!hasRightSideLidHinge() && lidRotation <= 0);
	}

	/**
	 * indicates whether the lighter's lid rotation is beyond the minimum 0
	 * rotation (along the X axis).
	 * 
	 * @return <code>true</code> if the lid is rotated open, <code>false</code>
	 *         otherwise.
	 */
	public boolean isLidRotatedOpen() {
		return (hasRightSideLidHinge() && lidRotation < 0)
				|| (!hasRightSideLidHinge() && lidRotation > 0);
	}

	/**
	 * indicates whether the lighter's lid is open and is rotated beyond the
	 * spring.
	 * 
	 * @return <code>true</code> if the lid is rotated open beyond the spring
	 *         angle, <code>false</code> otherwise.
	 */
	public boolean isLidRotatedBeyondSpringAngle() {
		// The spring releases past 85 degrees in the opening direction. For example, a right hinge
		// at -86 is beyond the spring angle, but -85 is not.
		return (hasRightSideLidHinge() && lidRotation < -kSpringLidAngle)
				|| (!hasRightSideLidHinge() && lidRotation > kSpringLidAngle);
	}

	/**
	 * indicates whether the lighter's lid rotation is beyond the maximum
	 * angle.
	 * 
	 * @return <code>true</code> if the lid is rotated open beyond the maximum angle, <code>false</code>
	 *         otherwise.
	 */
	public boolean isLidRotatedAtOrBeyondMaxAngle() {
		// Uses a strict comparison, so with a right hinge -155 gives false and -156 gives true.
		return (hasRightSideLidHinge() && lidRotation < -kMaxLidAngle)
				|| (!hasRightSideLidHinge() && lidRotation > kMaxLidAngle);
	}

	/**
	 * rotates the lighter's lid clockwise by the given increment.
	 * 
	 * @param increment
	 *            the angle of rotation.
	 */
	public void rotateLidClockwiseBy(float increment) {
		lidRotation -= increment;
	}

	/**
	 * rotates the lighter's lid counter-clockwise by the given increment.
	 * 
	 * @param increment
	 *            the angle of rotation.
	 */
	public void rotateLidCounterClockwiseBy(float increment) {
		lidRotation += increment;
	}

	/**
	 * changes the motion velocity of the lid by the given delta.
	 * 
	 * @param delta
	 *            the velocity delta.
	 */
	public void changeLidVelocityBy(float delta) {
		lidVelocity += delta;
	}

	/**
	 * sets the lighter's sparker motion velocity, attenuating previous velocity
	 * while averaging with the new velocity.
	 * 
	 * @param delta
	 *            the new velocity.
	 */
	public void setSparkerRotationVelocityByAveraging(float delta) {
		// Keeps 30% of the old velocity and takes 70% of the new one. For example, an old velocity
		// of 10 and a delta of 20 give 3 + 14 = 17.
		sparkerRotationVelocity = .3f * sparkerRotationVelocity + .7f * delta;
	}

	/**
	 * rotates the lighter's sparker clockwise by the given increment.
	 * 
	 * @param increment
	 *            the angle of rotation.
	 */
	public void rotateSparkerClockwiseBy(float increment) {
		sparkerRotation -= increment;
	}

	/**
	 * rotates the lighter's sparker counter-clockwise by the given increment.
	 * 
	 * @param increment
	 *            the angle of rotation.
	 */
	public void rotateSparkerCounterClockwiseBy(float increment) {
		sparkerRotation += increment;
	}

	/**
	 * changes the motion velocity of the sparker by the given delta.
	 * 
	 * @param delta
	 *            the velocity delta.
	 */
	public void changeSparkerVelocityBy(float delta) {
		sparkerRotationVelocity += delta;
	}

}
