/*
 * Shows a single-button opt-in dialog and sends both the button press and a cancel to the
 * controller's approval handler. As a result, each way the user closes it records an opt-in. The
 * constructor registers this object as the controller's view, which the controller needs before it
 * can dismiss the dialog. The dialog is built lazily on the first show and held in a field until
 * dismissed.
 */
package com.dalrodex.optin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;

public class OptInDialog implements View.OnClickListener, IOptInDialog {
	private OptInDialogController mController;
	private InnerDialog mDialog;
	

	@Inject
	public OptInDialog(OptInDialogController controller) {
		mController = controller;
		mController.setView(this);
	}


	@Override
	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
			// Clearing the field lets the next show build a fresh dialog.
			mDialog = null;
		}
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.opt_alright_button) {
			mController.onApprovalClick();
		}
	}


	@Override
	public void show(Activity activity) {
		// Only creates and shows a dialog when none is held, so a second call while it is up does
		// nothing.
		if (mDialog == null) {
			mDialog = new InnerDialog(activity);
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mController.onApprovalClick();
					
				}
			};

			mDialog.setOnCancelListener(cancelListener);
			mDialog.show();
		}
	}

	
	private class InnerDialog extends Dialog {
		
		public InnerDialog(Context context) {
			super(context, R.style.optin_dialog_style);
			initContent();
		}
		
		
		private void initContent() {
			// Must run before setContentView, because Android rejects window feature requests once
			// content has been set.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			Typeface light = Typeface.createFromAsset(getContext().getAssets(), "fonts/segoe/segoeuil.ttf");
			Typeface regular = Typeface.createFromAsset(getContext().getAssets(), "fonts/segoe/segoeui.ttf");
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View root = inflater.inflate(R.layout.layout_opt_dialog, null);
			Button button = (Button) root.findViewById(R.id.opt_alright_button);
			button.setTypeface(regular);
			button.setOnClickListener(OptInDialog.this);
			TextView titleText = (TextView) root.findViewById(R.id.opt_title_text_view);
			titleText.setTypeface(light);
			TextView detailText = (TextView) root.findViewById(R.id.opt_detail_text_view);
			detailText.setTypeface(light);
			
			setContentView(root);
		}
	}
}
