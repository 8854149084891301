package com.lanvenix.ilightr.model;

import android.content.Context;
import android.util.Log;

import com.lanvenix.ilightr.util.URIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A case package. Case packages are XML files which advertise case packs
 * downloaded to the application. Their purpose is to give the case picker a
 * method of enumerating available cases for display.
 */
public final class CasePackage {
	/* logging tag */
	public static final String TAG = "iLightr.CasePackage";

	/* the application context */
	private Context context;

	/* the location of the manifest XML */
	private String manifestLocation;

	/* the base path of included resources in the manifest XML */
	private String pathBase;

	/* the name of the case package */
	private String name;

	/* the revision of the case package */
	private int revision = Integer.MIN_VALUE;

	/**
	 * constructs a new case package.
	 * 
	 * @param context
	 *            the application context, to enable accessing our application
	 *            resources.
	 * @param manifestLocation
	 *            the location URI of the manifest XML.
	 * @param pathBase
	 *            the base path of included resources in the manifest XML.
	 */
	public CasePackage(Context context, String manifestLocation, String pathBase) {
		this.context = context;
		this.manifestLocation = manifestLocation;
		this.pathBase = pathBase;
	}

	/**
	 * constructs a new case package.
	 * 
	 * @param context
	 *            the application context, to enable accessing our application
	 *            resources.
	 * @param manifestLocation
	 *            the location URI of the manifest XML.
	 */
	public CasePackage(Context context, String manifestLocation) {
		// An empty base path means resource paths in the manifest are used as given.
		this(context, manifestLocation, "");
	}

	/**
	 * returns the location URI of the manifest XML.
	 * 
	 * @return the location URI of the manifest XML.
	 */
	public String getManifestLocation() {
		return manifestLocation;
	}

	/**
	 * returns the base path of the included resources in the manifest XML.
	 * 
	 * @return the base path of the included resources in the manifest XML.
	 */
	public String getPathBase() {
		return pathBase;
	}

	/**
	 * returns the name of the case package.
	 * 
	 * @return the name of the case package.
	 */
	public String getName() {
		// A null name triggers a load. If the manifest has no name attribute, each call re-reads
		// the whole manifest.
		if (name == null) {
			load();
		}
		return name;
	}

	/**
	 * returns the revision of the case package.
	 * 
	 * @return the revision of the case package.
	 */
	public int getRevision() {
		// Integer.MIN_VALUE marks "not loaded yet". If the manifest cannot be read, this value is
		// returned, and every later call re-opens the manifest.
		if (revision == Integer.MIN_VALUE) {
			load();
		}
		return revision;
	}

	/**
	 * loads the manifest XML.
	 */
	private void load() {
		// openUri may return a parser or a stream; any other result (including null) leaves name
		// and revision unset, so the next getter call tries to load again.
		Object openResult = URIUtil.openUri(context, manifestLocation);
		if (openResult instanceof XmlPullParser) {
			XmlPullParser xpp = (XmlPullParser) openResult;
			parseManifest(xpp);
		} else if (openResult instanceof InputStream) {
			InputStream in = (InputStream) openResult;
			try {
				XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
				xppf.setNamespaceAware(false);

				XmlPullParser xpp = xppf.newPullParser();
				// Decodes with the platform default charset.
				xpp.setInput(new InputStreamReader(in));
				parseManifest(xpp);
			} catch (XmlPullParserException e) {
				Log.e(TAG, "error", e);
			} finally {
				// The stream is closed here because this method opened it. A parser returned
				// directly by openUri is not closed.
				try {
					in.close();
				} catch (IOException e) {
					/* whatever */
				}
			}
		}
	}

	/**
	 * parses the manifest XML.
	 * 
	 * @param xpp
	 *            the parser with which to parse the XML.
	 */
	private void parseManifest(XmlPullParser xpp) {
		try {
			/* iterate over XML to fill in fields */
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("LighterPack")) {
						// Only the first LighterPack element is read. The method returns at once,
						// so later elements are ignored.
						name = xpp.getAttributeValue(null, "name");
						// The name is assigned before the revision is parsed. A missing or
						// non-numeric revision is logged and leaves the name set but the revision
						// at its sentinel.
						revision = Integer.parseInt(xpp.getAttributeValue(null,
								"revision"));
						return;
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "error", e);
		} catch (NumberFormatException e) {
			Log.e(TAG, "error", e);
		} catch (IOException e) {
			Log.e(TAG, "error", e);
		}
	}

	@Override
	public String toString() {
		// Calling getName and getRevision here can load the manifest, so printing the object may
		// do I/O.
		return "CasePackage[manifestLocation=" + manifestLocation + ",name="
				+ getName() + ",revision=" + getRevision() + "]";
	}
}
