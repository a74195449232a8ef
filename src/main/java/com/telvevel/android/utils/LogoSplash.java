package com.telvevel.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class LogoSplash extends ProgressDialog { 

	/** Time out by default. In milliseconds */
	public static final int DEFAULT_TIMEOUT = 2000;

	/** Time out */
	private int timeout;

	/** Picture resource id */
	private int pictureResId;

	private volatile boolean firstTimeDismiss = true;

	/**
	 * Shows the logo splash
	 * @param context
	 * The context of the application
	 * @param pictureResId
	 * Picture resource id
	 * @param timeout
	 * Time out in milliseconds
	 */
	public static void show(Context context, int pictureResId, int... timeout) {
		LogoSplash logoPopup = new LogoSplash(context);
		// Only exactly one timeout value is used; passing none, or more than one, falls back to
		// DEFAULT_TIMEOUT.
		logoPopup.timeout = (timeout.length == 1) ? timeout[0] : DEFAULT_TIMEOUT;
		logoPopup.pictureResId = pictureResId;
		logoPopup.show();
	}

	/**
	 * Constructor
	 * @param context
	 * Application context
	 */
	private LogoSplash(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo_popup);
		((ImageView) findViewById(R.id.logoPicture)).setImageResource(pictureResId);
		// A touch anywhere on the popup closes it before the timeout.
		findViewById(R.id.logoPopup).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				dismiss();
				return true;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Posting to the view runs the dismiss on the UI thread after timeout milliseconds.
		findViewById(R.id.logoPopup).postDelayed(new Runnable() {
			public void run() {
				dismiss();
			}
		}, timeout);
	}

	@Override
	public void dismiss() {
		// Only the first call dismisses; later calls are ignored.
		synchronized (this) { // TODO Test me
			// Both the touch and the delayed timer call dismiss, so the flag lets only the first
			// one through.
			if (firstTimeDismiss) {
				firstTimeDismiss = false;
			} else {
				return;
			}
		}
		try {
			super.dismiss();
		} catch (Exception e) {
		}
	}
}
