package com.dalnono.pronto.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.dalnono.pronto.android.R;

/**
 *	A set of utility methods for application-wide notices
 */
public class Alerts {
	/** show an alert, with text from a resource and an optional error text */
	public static void showAlert(Context context, int messageResourceId, String theErrorText) {
		AlertDialog.Builder theBuilder	= new AlertDialog.Builder(context);
		// The error text is appended after ": " only when it is non-null, so a null gives just the
		// resource text, and "timeout" gives "message: timeout".
		theBuilder.setMessage(context.getResources().getString(messageResourceId) +
					(theErrorText == null ? "" : (": " + theErrorText)))
				.setNegativeButton(R.string.buttonClose, null);
		theBuilder.show();
	}

	/** show a transient notification */
	public static void showToast(Context context, String messageText) {
		Toast theToast = Toast.makeText(context, messageText, Toast.LENGTH_SHORT);
		theToast.show();
	}

	/** show a transient notification */
	public static void showToast(Context context, int messageId) {
		showToast(context, context.getString(messageId));
	}

	/** show a transient notification */
	public static void showLongToast(Context context, String messageText) {
		Toast theToast = Toast.makeText(context, messageText, Toast.LENGTH_LONG);
		theToast.show();
	}

	/** show a transient custom notification
	 * @param layoutResource the layout resource containing a notification widget
	 */
	public static void showCustomNotification(Context context, int layoutResource) {
		// The empty text is never shown, because the custom view set below takes its place;
		// makeText only supplies a toast with LENGTH_LONG duration.
		Toast theToast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here.
		View theView = ((Activity)context).getLayoutInflater().inflate(layoutResource, null);
		theToast.setGravity(Gravity.CENTER, 0, 0);
		theToast.setView(theView);
		theToast.show();
	}

	/** Show an alert with Yes and No buttons
	 * @param context the current application Context
	 * @param titleId the dialog title ID in resources
	 * @param messageId the dialog message ID in resources
	 * @param theAnswerTarget the receiver of the answer
	 */
	public static void showYesNoMessage(Context context, int titleId, int messageId, 
				final YesNoMessageDialogResult theAnswerTarget) {
		// A titleId of 0 means no title, and the String overload then falls back to the
		// application name.
		String theTitle = (titleId == 0 ? null : context.getString(titleId));
		String theMessage = context.getString(messageId);
		showYesNoMessage(context, theTitle, theMessage, theAnswerTarget);
	}

	/** Show an alert with Yes and No buttons
	 * @param context the current application Context
	 * @param theTitle the dialog title, if null the app name is used
	 * @param theMessage the dialog message
	 * @param theAnswerTarget the receiver of the answer
	 */
	public static void showYesNoMessage(Context context, String theTitle, String theMessage, 
				final YesNoMessageDialogResult theAnswerTarget) {
		AlertDialog.Builder theBuilder	= new AlertDialog.Builder(context);
		theBuilder.setTitle(theTitle == null ? context.getString(R.string.applicationName) : theTitle);

		theBuilder.setIcon(null);
		// Concatenating with "" turns a null message into the text "null" rather than passing null
		// on.
		theBuilder.setMessage("" + theMessage);
		theBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				theAnswerTarget.positiveAnswer();
			}
		});
		theBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				theAnswerTarget.negativeAnswer();
			}
		});
		theBuilder.show();
	}

	/**
	 * Receives the outcome of showYesNoMessage. Yes and No each call one method; closing the
	 * dialog without a button calls neither.
	 */
	public static interface YesNoMessageDialogResult {
		public void positiveAnswer();
		public void negativeAnswer();
	}
}
