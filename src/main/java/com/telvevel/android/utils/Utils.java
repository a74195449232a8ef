/*
 * Shows a modal dialog built from the crying_alert layout with a fixed title, the given message
 * text and an OK button that closes it; a second overload first resolves a string resource id.
 */
package com.telvevel.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class Utils {

	public static void cry(Context context, String message) {
		final Dialog alert = new Dialog(context);
		alert.setContentView(R.layout.crying_alert);
		alert.setTitle(R.string.cryingAlertTitle);
		((TextView) alert.findViewById(R.id.alertMessage)).setText(message);
		alert.findViewById(R.id.okButton)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alert.dismiss();
					}
				});
		alert.show();
	}

	/**
	 * Resolves the id through the context, so it must name a string resource, then delegates to
	 * the text overload.
	 */
	public static void cry(Context context, int messageId) {
		cry(context, context.getString(messageId));
	}
}
