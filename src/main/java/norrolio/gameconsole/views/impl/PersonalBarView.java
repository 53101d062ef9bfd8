/*
 * Binds the personal bar's widgets (coin balance, XP value, rank and a progress image) and passes
 * a press on the bar to listeners. setRootLayout must run before any setter, because the initView
 * it calls looks up every widget the setters write to. Coin and XP values are formatted with the
 * default-locale NumberFormat, and progress is shown through the drawable level of the progress
 * image's background.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.IPersonalBarView;

public class PersonalBarView extends BaseView implements IPersonalBarView, View.OnTouchListener {

    private Drawable mProgressClip;
    private TextView mCoinsTextView;
    private TextView mExperienceLevelTextView;
    private TextView mExperienceLevelRankTextView;
    private View mRootLayout;
    /**
     * Listener order matters, because onTouch asks only the first listener in this list.
     */
    protected List<IPersonalBarView.Listener> mListeners = new ArrayList<IPersonalBarView.Listener>();
    private View mPersonalBarContainer;

    @Inject
    public PersonalBarView(Context context) {
        super(context);

    }

    /**
     * The progress drawable is taken from the ImageView's background, not its image source, so
     * setProgressPercentage changes the background's level.
     */
    private void initView() {
        ImageView imageView = (ImageView) mRootLayout.findViewById(R.id.pb_ProgressBar);
        mProgressClip = imageView.getBackground();
        mCoinsTextView = (TextView) mRootLayout.findViewById(
                R.id.pb_coinsValueTextView);
        mExperienceLevelTextView = (TextView) mRootLayout.findViewById(
                R.id.pb_xpValueTextView);
        mExperienceLevelRankTextView = (TextView) mRootLayout.findViewById(
                R.id.pb_rankTextView);
        mPersonalBarContainer = mRootLayout.findViewById(R.id.PersonalBarContainer);
        // Only touches on this container reach the listener dispatch in onTouch.
        mPersonalBarContainer.setOnTouchListener(this);
    }

    @Override
    public void addListener(IPersonalBarView.Listener listener) {
        synchronized (this) {
            mListeners.add(listener);
            AndroidUtils.printCollection("adding personal bar listeners: ", mListeners);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the initial press on the bar container counts. The loop returns on its first pass,
        // so the first registered listener's answer decides whether the touch is consumed; with no
        // listeners, or for any other event, false is returned.
        if (event.getAction() == MotionEvent.ACTION_DOWN && v.equals(mPersonalBarContainer)) {
            IPersonalBarView.Listener listener;
            synchronized (mListeners) {
                for (Iterator<IPersonalBarView.Listener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
                    listener = iterator.next();
                    return listener.onTouchDownAction();
                }
            }
        }
        return false;
    }

    @Override
    public void removeListener(IPersonalBarView.Listener listener) {
        synchronized (this) {
            mListeners.remove(listener);
            AndroidUtils.printCollection("removing personal bar listeners: ", mListeners);
        }
    }

    @Override
    public void setCurrentCoinBalance(int value) {
        // getInstance follows the default locale, so grouping follows it too; for example 12345
        // shows as 12,345 in an English locale.
        NumberFormat nf = NumberFormat.getInstance();
        mCoinsTextView.setText(nf.format(value));

    }

    @Override
    public void setCurrentExperienceLevelValue(int value) {
        Ln.d("Try to set the current experience level value to: %d", value);
        NumberFormat nf = NumberFormat.getInstance();
        mExperienceLevelTextView.setText(nf.format(value));
    }

    @Override
    public void setExperienceLevelName(String text) {
    }

    @Override
    public void setExperienceLevelRank(int value) {
        Ln.d("Try to set experience level rank to: %d", value);
        // The rank is shown as a plain decimal without grouping, unlike the coin and XP values.
        mExperienceLevelRankTextView.setText(Integer.toString(value));
    }

    @Override
    public void setProgressPercentage(int value) {
        Ln.d("Try to set the progress percentage to: %d", value);
        // Drawable levels run from 0 to 10000, so a 0 to 100 percentage is multiplied by 100; for
        // example 45 becomes level 4500.
        mProgressClip.setLevel(value * 100);

    }

    @Override
    public void setRootLayout(View rootLayout) {
        super.setRootLayout(rootLayout);
        // Kept for initView, which runs straight away; until then every widget field is null.
        mRootLayout = rootLayout;
        initView();
    }
}
