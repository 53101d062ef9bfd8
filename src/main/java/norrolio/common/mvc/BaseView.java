/*
 * Default view base that holds a root layout, shows status text as short toasts, and shows message
 * dialogs by posting MessageBox calls to the owner activity's UI thread. Closing is left to
 * subclasses: the base close methods throw UnsupportedOperationException. Callers set the root
 * layout first; removeFromParent and getRootLayout only act on what setRootLayout stored.
 */
package norrolio.common.mvc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.dalrodex.utils.Inject;

import java.util.ArrayList;

import norrolio.gameconsole.common.MessageBox;

public class BaseView implements IView
{
	private View mRootLayout;
	protected final Context mContext;

	@Inject
	public BaseView(Context context)
	{
		mContext = context;
	}

	/**
	 * Subclasses that can be closed must override this; calling the base version always throws.
	 */
	@Override
	public void close()
	{
		// default implementation of the close method - has to be overriden if needed
		throw new UnsupportedOperationException("Not Implemented");
	}

	@Override
	public void closeWithResult(int result)
	{
		throw new UnsupportedOperationException("Not Implemented");
	}

	@Override
	public View getRootLayout()
	{
		return mRootLayout;
	}

	@Override
	public void removeFromParent()
	{
		// A null root or a parent that is not a ViewGroup leaves things unchanged; otherwise the
		// root is detached so it can be added elsewhere.
		View view = mRootLayout;
		ViewParent parent = (mRootLayout != null) ? mRootLayout.getParent() : null;
		if (parent instanceof ViewGroup)
		{
			((ViewGroup) parent).removeView(view);
		}
	}

	@Override
	public void setRootLayout(View layout)
	{
		mRootLayout = layout;
	}

	/**
	 * Shows a short toast with the mContext passed in at construction; a subclass can override
	 * this to show the text in its own layout.
	 */
	@Override
	public void setStatusText(int resId)
	{
		// This could be implemented by a sub class if relevant
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void setStatusText(String text)
	{
		// This could be implemented by a sub class if relevant
		Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Uses the CUSTOM button set with the given button labels and two click listeners; like the
	 * other show methods it runs on the owner's UI thread, so it can be called from any thread.
	 */
	@Override
	public void showCustomMessage(final Activity owner, final String title, final String text, final ArrayList<String> buttons, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnClickListener listener2, final boolean cancelable)
	{
		// Posting through runOnUiThread runs the dialog at once when already on the UI thread, or
		// later when called from a background thread.
		owner.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MessageBox.Show(owner, title, text, MessageBox.MessageBoxButtons.CUSTOM, buttons, listener, listener2, cancelable);
			}
		});
	}

	@Override
	public void showMessage(final Activity owner, final String title, final String text, final DialogInterface.OnClickListener listener, final boolean cancelable)
	{
		owner.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MessageBox.Show(owner, title, text, MessageBox.MessageBoxButtons.OK, listener, cancelable);
			}
		});
	}

	@Override
	public void showMessage(final Activity owner, final String title, final String text, final boolean cancelable)
	{
		owner.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MessageBox.Show(owner, title, text, MessageBox.MessageBoxButtons.OK, cancelable);
			}
		});
	}

	@Override
	public void showYesNoMessage(final Activity owner, final String title, final String text, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnClickListener listener2, final boolean cancelable)
	{
		owner.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				MessageBox.Show(owner, title, text, MessageBox.MessageBoxButtons.YES_NO, listener, listener2, cancelable);
			}
		});
	}
}
