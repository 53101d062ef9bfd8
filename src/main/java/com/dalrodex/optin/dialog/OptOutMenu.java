/*
 * Adds an advanced-settings item to an options menu. When the item is tapped, it opens an alert
 * dialog with one checkbox set from the stored opt-in state. Each toggle stores the new value in a
 * field and asks the controller to push it. The controller reads the value back through
 * getOptInStatus, so the field is set before that call. The context given at construction is
 * replaced by the activity passed to addMenuItem.
 */
package com.dalrodex.optin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;

public class OptOutMenu implements IOptOutMenuView, MenuItem.OnMenuItemClickListener, DialogInterface.OnMultiChoiceClickListener {
	private boolean mOptinStatus;
	private OptOutMenuController mController;
	private Context mContext;


	@Inject
	public OptOutMenu(Context context, OptOutMenuController controller) {
		mContext = context;
		mController = controller;
		mController.setView(this);
	}

	
	@Override
	public void addMenuItem(Menu menu, Activity activity) {
		// The dialog and its resources in onMenuItemClick come from this context, so they use the
		// last activity passed here.
		mContext = activity;
		Spannable spanString = new SpannableString(mContext.getString(R.string.dalrodex_advanced_settings));
		// The dimension resource is read in pixels, and the span covers the whole label, from 0 to
		// its length.
		spanString.setSpan(new AbsoluteSizeSpan((int) mContext.getResources().getDimension(R.dimen.opt_out_context_menu_item_text_size)), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
		menu.add(spanString).setOnMenuItemClickListener(this);
	}
	
	
	@Override
	public boolean getOptInStatus() {
		// Holds the value from the latest checkbox toggle; it starts false and is not loaded from
		// storage.
		return mOptinStatus;
	}


	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		mOptinStatus = isChecked;
		mController.OnStateChanged();
	}

	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Resources res = mContext.getResources();

		// Create title view.
		TextView dialogTitleView = new TextView(mContext);
		dialogTitleView.setText(mContext.getString(R.string.dalrodex_advanced_settings));
		dialogTitleView.setTypeface(Typeface.DEFAULT);
		dialogTitleView.setTextColor(res.getColor(android.R.color.white));
		dialogTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.opt_out_dialog_title_text_size));
		dialogTitleView.setPadding((int) res.getDimension(R.dimen.opt_out_dialog_title_padding_left),
									(int) res.getDimension(R.dimen.opt_out_dialog_title_padding_top),
									(int) res.getDimension(R.dimen.opt_out_dialog_title_padding_right),
									(int) res.getDimension(R.dimen.opt_out_dialog_title_padding_bottom));

		// Create dialog.
		AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
		ab.setCustomTitle(dialogTitleView);
		
		// Create checkBox.
		Spannable spanString = new SpannableString(mContext.getString(R.string.dalrodex_opt_enabled));
		spanString.setSpan(new AbsoluteSizeSpan((int) mContext.getResources().getDimension(R.dimen.opt_out_context_menu_item_text_size)), 0, 
																		spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
		// A single item whose initial check comes from the stored preference via the controller;
		// this object receives each toggle.
		ab.setMultiChoiceItems(new CharSequence[] {spanString}, new boolean[] {mController.getOptInStatus()}, this);

		// Create ok button.
		ab.setPositiveButton(R.string.dalrodex_dialog_ok, null);

		AlertDialog alert = ab.show();
		Button btn = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (btn != null) {
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.opt_out_dialog_negative_button_text_size));
		}

		// Returning true marks the click as handled.
		return true;
	}
}
