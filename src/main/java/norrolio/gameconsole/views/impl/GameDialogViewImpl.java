/*
 * A BaseView dialog whose content is replaced all at once: setContainedLayout empties the root
 * layout and adds the given view.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dalrodex.utils.Inject;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.GameDialogView;

public class GameDialogViewImpl extends BaseView implements GameDialogView {

	@Inject
	public GameDialogViewImpl(Context context) {
		super(context);
	}
	
	@Override
	public void setContainedLayout(View layout) {
		ViewGroup root = (ViewGroup) (getRootLayout());
		root.removeAllViews();
		// A null layout leaves the root empty.
		if (layout != null) {
			root.addView(layout);
		}
	}
}
