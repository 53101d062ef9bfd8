/*
 * Connects a rate-the-app dialog layout to listeners. The cancel button calls onCancel, and the OK
 * button or the optional star image call onOk. setSpecialTypeface only stores a typeface and
 * setRootLayout applies it, so it takes effect only if called first. When the package origin
 * matches the one constant checked, the dialog text is replaced by the string resource for that
 * origin.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.IRedirectToMarketView;

public class RedirectToMarketViewImpl extends BaseView implements
        IRedirectToMarketView {
    /**
     * Listeners are notified in the order they were added; a listener added twice is notified
     * twice.
     */
    private List<IRedirectToMarketView.Listener> mListeners = new ArrayList<IRedirectToMarketView.Listener>();
    private Typeface mTypeface;

    @Inject
    public RedirectToMarketViewImpl(Context context) {
        super(context);
    }

    @Override
    public void addListener(IRedirectToMarketView.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(IRedirectToMarketView.Listener listener) {
        mListeners.remove(listener);
    }


    @Override
    public void setSpecialTypeface(Typeface typeface) {
        // Read only in setRootLayout, so a typeface set after the layout is attached is never
        // applied.
        mTypeface = typeface;
    }

    @Override
    public void setRootLayout(View rootLayout) {
        super.setRootLayout(rootLayout);
        Button cancelButton = (Button) rootLayout
                .findViewById(R.id.redirect_cancel_button);
        // Each click notifies every listener in turn.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Iterator<IRedirectToMarketView.Listener> iterator = mListeners.iterator(); iterator
                        .hasNext(); ) {
                    IRedirectToMarketView.Listener listener = iterator.next();
                    listener.onCancel();
                }
            }
        });
        // One handler is shared by the OK button and the star image, so either one reports onOk.
        View.OnClickListener rateUsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Iterator<IRedirectToMarketView.Listener> iterator = mListeners.iterator(); iterator
                        .hasNext(); ) {
                    IRedirectToMarketView.Listener listener = iterator.next();
                    listener.onOk();
                }
            }
        };
        Button rateUsButton = (Button) rootLayout.findViewById(R.id.redirect_ok_button);
        rateUsButton.setOnClickListener(rateUsListener);
        ImageView rateUsStars = (ImageView) rootLayout.findViewById(R.id.rate_us_stars);
        // The star image and the special text are optional in the layout; findViewById returns
        // null when a layout lacks them.
        if(rateUsStars != null) {
            rateUsStars.setOnClickListener(rateUsListener);
        }
        TextView rateUsVerySpecialTextView = (TextView) rootLayout.findViewById(R.id.rate_us_special_text);
        if(rateUsVerySpecialTextView != null) {
            // Passes whatever setSpecialTypeface stored, which is null if it was never called.
            rateUsVerySpecialTextView.setTypeface(mTypeface);
        }
        TextView rateUsTextView = (TextView) rootLayout.findViewById(R.id.redirect_dialog_content);
        AndroidUtils.PackageOrigin pkgOrigin = AndroidUtils
                .getPackageOrigin(mContext, mContext.getPackageName());
        // Any other origin keeps the text already in the layout.
        if (pkgOrigin.getOrigin() == AndroidUtils.PackageOrigin.Origin.Amazon) {
            rateUsTextView
                    .setText(R.string.redirect_dialog_text_amazon);
        }

    }
}
