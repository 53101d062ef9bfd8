/*
 * Runs a three-slide tutorial inside a ViewFlipper and reports user actions to listeners instead
 * of changing slides itself. Touches, the welcome button and the back key only call listener
 * methods. Slides move only through showNext or showPrevious, which keep the index between 0 and 2
 * and then call onSlideChanged. onSlideChanged builds styled text for the slide on screen from an
 * HTML string resource, adding size spans, typeface spans on listed phrases and image spans over
 * placeholders. setRootLayout has to come first, since the initView it triggers finds every widget
 * used later.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.TutorialView;

public class TutorialViewImpl extends BaseView implements TutorialView {

    /**
     * Replaced in the constructor; it decides which welcome text slide 0 builds.
     */
    private LaunchMode mLaunchMode = LaunchMode.Dalrodex;
    private ImageView mPointerXp;
    private ImageView mPointerCoins;
    private ViewFlipper mViewFlipper;
    /**
     * One touch handler is shared by the root view and each slide's text view, so a tap anywhere
     * on the tutorial behaves the same.
     */
    private View.OnTouchListener mOnTouchListener;
    private ImageButton mWelcomeNext;

    private List<Listener> mListeners = new ArrayList<Listener>();

    /**
     * Index of the coins slide: showNext stops here, and a tap here reports completion instead of
     * asking for the next slide.
     */
    private static final int LAST_SCREEN_INDEX = 2;

    @Inject
    public TutorialViewImpl(Context context) {
        super(context);
        // A standalone launch shows the Dalrodex welcome text; otherwise the in-game welcome text
        // is used.
        mLaunchMode = DalrodexSdk.isStandalone(mContext) ? LaunchMode.Dalrodex : LaunchMode.Game;
    }

    private void initView() {
        View rootView = getRootLayout();
        mPointerXp = (ImageView) rootView.findViewById(R.id.gt_arrow_pointer_xp);
        mPointerCoins = (ImageView) rootView.findViewById(R.id.gt_arrow_pointer_coins);
        mWelcomeNext = (ImageButton) rootView.findViewById(R.id.gt_close_ok_btn);

        mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.gt_award_flipper);
        // Lets the first slide fade in as well when the flipper is first displayed.
        mViewFlipper.setAnimateFirstView(true);

        //setup animation
        Animation in = AnimationUtils.
                loadAnimation(mContext,
                        android.R.anim.fade_in);
        mViewFlipper.setInAnimation(in);
        mViewFlipper.setOutAnimation(AnimationUtils.
                loadAnimation(mContext,
                        android.R.anim.fade_out));

        // The root must hold focus for its key listener to receive the back key.
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                Ln.d("click event received");
                // Only the key press is handled; the matching release and all other keys are
                // returned as unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    handled = true;
                    onBackClicked();

                }
                return handled;
            }
        });

        mOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on the press only but returns true for every event, so the whole gesture
                // stays with this view. Example: on slide 1 a tap asks listeners for the next
                // slide; on slide 2 it reports that the wizard is complete.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getCurrentViewIndex() != LAST_SCREEN_INDEX)
                        onNextClicked();
                    else
                        onWizardCompleted();
                }

                return true;
            }
        };


        rootView.setOnTouchListener(mOnTouchListener);
        rootView.setAnimation(in);

        // Formats whichever slide the flipper shows at start, normally slide 0.
        onSlideChanged();

    }

    private void onBackClicked() {
        Ln.d("back clicked");
        for (Listener listener : mListeners) {
            listener.onBackClicked();
        }

    }

    private void onSlideChanged() {
        Ln.d("slide changed - updating animations");

        TextView textToSetTypefaceTo = null;
        SpannableString str = null;
        int currentIndex = getCurrentViewIndex();
        View rootView = getRootLayout();
        // Every phrase and placeholder used below without a -1 check must occur in the string
        // resource: indexOf returns -1 for a missing one, and setSpan rejects a negative range.
        if (currentIndex == 0) {
            textToSetTypefaceTo = (TextView) rootView.findViewById(R.id.gt_welcome_text);
            textToSetTypefaceTo.setOnTouchListener(mOnTouchListener);
            if (mLaunchMode == LaunchMode.Dalrodex) {

                str = new SpannableString(
                        Html.fromHtml(
                                mContext
                                        .getResources()
                                        .getString(R.string.tutorial_welcome)));
                // Enlarges from the first "welcome" through the first "!" inclusive; for "Welcome
                // to X!" at the start, the span covers indexes 0 to 13.
                str.setSpan(
                        new RelativeSizeSpan(1.5f),
                        str.toString().toLowerCase().indexOf("welcome"),
                        str.toString().toLowerCase().indexOf("!") + 1, 0
                );
                resetToDefaultTypeFace(str, "welcome to");
                resetToDefaultTypeFace(str, "the easiest way to");
                resetToDefaultTypeFace(str, " and ");
                resetToDefaultTypeFace(str, "the games you love.");
                // "[logo]" is six characters, so startindex + 6 ends the image span exactly at the
                // placeholder's end.
                int startindex = str.toString().toLowerCase().indexOf("[logo]");
                if (startindex != -1)
                    str.setSpan(
                            new ImageSpan(mContext, R.drawable.ps_logo_tutorial,
                                    ImageSpan.ALIGN_BASELINE),
                            startindex,
                            startindex + 6, 0);

            } else if (mLaunchMode == LaunchMode.Game) {
                str = new SpannableString(
                        Html.fromHtml(
                                mContext
                                        .getResources()
                                        .getString(R.string.tutorial_welcome_from_game)));
                str.setSpan(
                        new RelativeSizeSpan(1.2f),
                        str.toString().toLowerCase().indexOf("this is"),
                        str.toString().toLowerCase().indexOf("play") + 1, 0
                );
                // Enlarges "[logo]" plus the one character after it; unlike the check below, this
                // span needs the placeholder to be present.
                str.setSpan(
                        new RelativeSizeSpan(1.2f),
                        str.toString().toLowerCase().indexOf("[logo]"),
                        str.toString().toLowerCase().indexOf("[logo]") + "[logo]".length() + 1, 0
                );
                resetToDefaultTypeFace(str, "you can easily");
                resetToDefaultTypeFace(str, "more of the");
                resetToDefaultTypeFace(str, "you love.");
                int startindex = str.toString().toLowerCase().indexOf("[logo]");
                if (startindex != -1)
                    str.setSpan(
                            new ImageSpan(mContext, R.drawable.ps_logo_tutorial,
                                    ImageSpan.ALIGN_BASELINE),
                            startindex,
                            startindex + 6, 0);

            }

            // Registered again each time slide 0 is formatted; like a tap, the button only asks
            // listeners for the next slide.
            mWelcomeNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextClicked();
                }
            });

        } else if (currentIndex == 1) {
            textToSetTypefaceTo = (TextView) rootView.findViewById(R.id.gt_xp_text);
            textToSetTypefaceTo.setOnTouchListener(mOnTouchListener);
            str = new SpannableString(Html.fromHtml(mContext.getResources().getString(
                    R.string.tutorial_xp)));
            resetToDefaultTypeFace(str, "This is your XP, it tells you");
            resetToDefaultTypeFace(str, "how");
            resetToDefaultTypeFace(str, "you are");
            // Starts the pointer animation each time slide 1 is formatted, including after moving
            // back to it.
            mPointerXp.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_down_animation));
        } else if (currentIndex == 2) {
            textToSetTypefaceTo = (TextView) rootView.findViewById(R.id.gt_coins_text);
            textToSetTypefaceTo.setOnTouchListener(mOnTouchListener);
            str = new SpannableString(Html.fromHtml(mContext.getResources().getString(
                    R.string.tutorial_coins)));
            resetToDefaultTypeFace(str, "This is how");
            resetToDefaultTypeFace(str, "you are.");
            resetToDefaultTypeFace(str, "You can buy stuff with");
            resetToDefaultTypeFace(str, "Dalrodex coins.");
            // The three-character "[s]" placeholder is replaced by the coin image; nothing is
            // drawn if it is absent.
            int startindex = str.toString().toLowerCase().indexOf("[s]");
            if (startindex != -1)
                str.setSpan(new ImageSpan(mContext, R.drawable.ps_tutorial_s), startindex,
                        startindex + 3,
                        0);
            mPointerCoins.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_down_animation));
        }
        // Stays null only for an index outside 0 to 2, in which case no text is changed.
        if (textToSetTypefaceTo != null) {
            // The font asset is loaded again on every slide change and applied to the whole text
            // view, with the spans set above layered over it.
            Typeface tf = (Typeface.createFromAsset(mContext.getAssets(),
                    "fonts/Floraless.ttf"));
            textToSetTypefaceTo.setTypeface(tf);
            textToSetTypefaceTo.setTextColor(Color.WHITE);
            textToSetTypefaceTo.setText(str);
        }

    }

    /**
     * Covers only the first case-insensitive match, for substr.length() characters, so a phrase
     * that appears twice is marked once.
     */
    private void resetToDefaultTypeFace(SpannableString str, String substr) {
        str.setSpan(
                new TypefaceSpan(""),
                str.toString().toLowerCase().indexOf(substr.toLowerCase()),
                str.toString().toLowerCase().indexOf(substr.toLowerCase()) + substr.length(), 0);

    }

    @Override
    public void addListener(Listener listener) {
        // Removing first keeps each listener at most once; adding an existing listener moves it to
        // the end of the notification order.
        synchronized (this) {
            //remove if it exists
            mListeners.remove(listener);
            //add it
            mListeners.add(listener);
        }
    }

    @Override
    public int getCurrentViewIndex() {
        // The flipper is looked up in initView, so this fails if called before setRootLayout.
        return mViewFlipper.getDisplayedChild();
    }

    /**
     * Only notifies listeners; the slide itself moves when showNext is called.
     */
    protected void onNextClicked() {
        synchronized (this) {
            for (Listener listener : mListeners) {
                listener.onNextClicked();
            }

        }
    }

    protected void onWizardCompleted() {
        synchronized (this) {
            Ln.d("wizard completed");
            for (Listener listener : mListeners) {
                listener.onWizardCompleted();
            }

        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (this) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void setRootLayout(View rootLayout) {
        super.setRootLayout(rootLayout);
        // Binds the widgets and formats the current slide as soon as the layout is known.
        initView();
    }

    @Override
    public void showNext() {
        Ln.d("Showing next screen");
        // Stops at the last slide instead of wrapping round to the first, as ViewFlipper.showNext
        // on its own would.
        if (getCurrentViewIndex() < LAST_SCREEN_INDEX) { //don't need to move if we're
            // already on last
            mViewFlipper.showNext();
            onSlideChanged();
        }
    }


    @Override
    public void showPrevious() {
        Ln.d("showing previous screen");
        // Likewise no wrap from slide 0 to the last slide.
        if (getCurrentViewIndex() > 0) { //don't need to move if we're on the
            // first
            mViewFlipper.showPrevious();
            onSlideChanged();
        }

    }


}
