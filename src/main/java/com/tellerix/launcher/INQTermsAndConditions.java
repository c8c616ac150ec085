/*
 * Records acceptance of the terms as a marker file in the app's files directory: if the file
 * exists, the terms count as accepted. showDialog shows a prompt that cannot be cancelled. The
 * positive button creates the file, and the negative button opens the terms page with ACTION_VIEW.
 * A static flag blocks a second dialog until the current one is dismissed.
 */
package com.tellerix.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.TextView;

import com.tellerix.soho.R;

import java.io.File;
import java.io.IOException;

public class INQTermsAndConditions {
	private static final String FLAG_FILE_NAME = "inq_terms_accepted.flag";
	/**
	 * Starts true so the first showDialog call goes ahead. It is shared by every caller and reset
	 * only by the dismiss listener.
	 */
	protected static boolean mDismissed = true;
	
	public static boolean isTermsAccepted(Context ctx) {
		return new File(ctx.getFilesDir(), FLAG_FILE_NAME).exists();
	}
	
	public static void markTermsAsAccepted(Context ctx) {
		// An IOException is ignored and the terms stay unaccepted. When the file already exists,
		// createNewFile just returns false.
		try {
			new File(ctx.getFilesDir(), FLAG_FILE_NAME).createNewFile();
		} catch (IOException e) {
		}
	}
	
	public static void showDialog(final Context ctx) {
		if (mDismissed) {
			mDismissed = false;
			DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						markTermsAsAccepted(ctx);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/page/terms"));
						ctx.startActivity(intent);
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(R.string.inq_terms_dialog);
			builder.setPositiveButton(R.string.inq_yes, clickHandler);
			builder.setNegativeButton(R.string.inq_read_now, clickHandler);
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDismissed = true;
				}
			});
			// The message view is looked up after show, once the dialog's content has been built.
			dialog.show();
			((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		}
	}
}
