/*
 * Builds and shows an AlertDialog from a title, message and button set, and returns the builder.
 * All shorter Show overloads fill in no-op listeners and an empty custom-label list, then call the
 * full overload. That overload chooses the buttons from MessageBoxButtons, swallows key events,
 * applies cancelable and shows the dialog.
 */
package norrolio.gameconsole.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.ArrayList;

public class MessageBox {

	public enum MessageBoxButtons
	{
		OK,
		YES_NO,
		CUSTOM
	}
	
	public static AlertDialog.Builder Show(Context context, String title, String message, MessageBoxButtons buttons, DialogInterface.OnClickListener yesButton, DialogInterface.OnClickListener noButton, boolean cancelable)
	{
		// The empty label list means CUSTOM adds no buttons when called through this overload.
		return Show(context, title, message, buttons, new ArrayList<String>(), yesButton, noButton, cancelable);
	}
	
	public static AlertDialog.Builder Show(Context context, String title, String message, MessageBoxButtons buttons, DialogInterface.OnClickListener okButton, boolean cancelable)
	{
		// Supplies a no-op negative listener; with OK it is never attached to a button.
		return Show(context, title, message, buttons, okButton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		}, cancelable);
	}
	
	public static AlertDialog.Builder Show(Context context, String title, String message, MessageBoxButtons buttons, ArrayList<String> customButtons, DialogInterface.OnClickListener okButton, DialogInterface.OnClickListener noButton, boolean cancelable)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message);
		// Returning true marks every key, including Back, as handled, so keys never reach the
		// dialog's default handling.
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				return true;
			}
		});

		switch (buttons)
		{
		case OK:
			alert.setPositiveButton(context.getResources().getString(android.R.string.ok), okButton);
			break;
		case YES_NO:
			alert.setPositiveButton(context.getResources().getString(android.R.string.yes), okButton);
			alert.setNegativeButton(context.getResources().getString(android.R.string.no), noButton);
			break;
		case CUSTOM:
			// First label becomes the positive button with okButton and the second the negative
			// with noButton; further labels are ignored and an empty list adds none.
			if (customButtons.size() >= 1) {
				alert.setPositiveButton(customButtons.get(0), okButton);
				if (customButtons.size() >= 2) {
					alert.setNegativeButton(customButtons.get(1), noButton);
				}
			}
			break;
		}
		
		alert.setCancelable(cancelable);

		// Builder.show creates a new dialog, so calling show again on the returned builder opens a
		// second one.
		alert.show();
		
		return alert;
	}
	
	public static AlertDialog.Builder Show(Context context, String title, String message, MessageBoxButtons buttons, boolean cancelable)
	{
		// Chains through the six-argument overload, which adds its own no-op negative listener.
		return Show(context, title, message, buttons, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		}, cancelable);
	}
}
