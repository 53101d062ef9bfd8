/*
 * Declares what a screen offers: closing, optionally with a result code; getting, setting and
 * detaching its root layout; status text from a resource id or a string; and dialogs.
 */
package norrolio.common.mvc;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

public interface IView
{
	void close();

	void closeWithResult(int result);

	View getRootLayout();

	void setRootLayout(View layout);

	void removeFromParent();

	void setStatusText(int resId);

	void setStatusText(String text);

	/**
	 * Takes a list of button labels and two separate click listeners; which button reaches which
	 * listener is left to the implementation.
	 */
	void showCustomMessage(Activity owner, String title, String text, ArrayList<String> buttons,
			DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listener2, boolean cancelable);

	void showMessage(Activity owner, String title, String text, DialogInterface.OnClickListener listener,
			boolean cancelable);

	void showMessage(Activity owner, String title, String text, boolean cancelable);

	void showYesNoMessage(Activity owner, String title, String text, DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener listener2, boolean cancelable);
}
