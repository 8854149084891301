/*
 * Decodes the image file named by the launching intent's "mediaPath" extra and shows it as the
 * only view of a full-screen window with no title bar.
 */
package com.lanvenix.ilightr.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows the picture whose file path comes in the "mediaPath" extra, full screen.
 */
public class PictureOverlayActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which is why the window is set
		// up first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ImageView picture = new ImageView(this);
		// If the path is missing or cannot be decoded, decodeFile returns null and the ImageView
		// shows nothing.
		picture.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("mediaPath")));
		setContentView(picture);
	}
}
