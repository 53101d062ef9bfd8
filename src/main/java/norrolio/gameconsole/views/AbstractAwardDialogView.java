package norrolio.gameconsole.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Ln;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.mvc.BaseView;

/**
 * View used to show an award dialog to the user.
 */
public abstract class AbstractAwardDialogView extends BaseView implements AwardDialogView {

    /**
     * A copy-on-write list lets a listener remove itself during a notification without breaking
     * the iteration.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<AwardDialogView.Listener>();
    private final int mTitleResourceId;

    public AbstractAwardDialogView(Context c, int titleResourceId) {
        super(c);
        mTitleResourceId = titleResourceId;
    }

    // ----- Listeners Management ------- //

    @Override
    public void addListener(AwardDialogView.Listener listener) {
        // Removing first means re-adding an equal listener moves it to the end instead of storing
        // it twice.
        synchronized (mListeners) {
            // remove so it is not duplicated - we want to replace the existing
            // one with the newer one.
            mListeners.remove(listener);
            if (Ln.isDebugEnabled()) {
                Ln.d("%s is adding listener: %s", this.getClass().getSimpleName(), listener
                        .getClass().getSimpleName());
            }
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(final AwardDialogView.Listener listener) {
        synchronized (mListeners) {
            if (Ln.isDebugEnabled()) {
                Ln.d("%s is removing listener: %s", this.getClass().getSimpleName(), listener
                        .getClass().getSimpleName());
            }
            mListeners.remove(listener);
        }
    }

    // ----- Notification Helper Methods ------- //

    protected void notifyShareClicked() {
        synchronized (mListeners) {
            for (AwardDialogView.Listener l : mListeners) {
                l.onShareClicked();
            }
        }
    }

    protected void notifyNextClicked() {
        synchronized (mListeners) {
            for (AwardDialogView.Listener l : mListeners) {
                l.onNextClicked();
            }
        }
    }

    protected void notifyBackClicked() {
        synchronized (mListeners) {
            for (AwardDialogView.Listener l : mListeners) {
                l.onBackClicked();
            }
        }
    }

    // ---- Other Methods ----

    @Override
    public void setRootLayout(View view) {
        // Views are bound each time a root layout is set, so the layout must contain title_text,
        // share_button and next_button.
        super.setRootLayout(view);
        initAllViews();
    }

    /**
     * Only the share and next buttons are wired here. Back notifications must come from
     * subclasses.
     */
    protected void initAllViews() {
        View rootView = getRootLayout();

        // Init the title text view with the relevant title
        TextView titleText = (TextView) rootView.findViewById(R.id.title_text);
        titleText.setText(mTitleResourceId);

        // Init the buttons that are common for all dialogs
        ImageButton shareButton = (ImageButton) rootView.findViewById(R.id.share_button);
        ImageButton nextButton = (ImageButton) rootView.findViewById(R.id.next_button);

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AbstractAwardDialogView.this.notifyShareClicked();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AbstractAwardDialogView.this.notifyNextClicked();
            }
        });

        // Runs last, so subclasses can rely on the title and common buttons already being set up.
        initSpecificViews(rootView);
    }

    /**
     * Template method that allows the concrete views to do common initialization of views specific
     * to their concrete view.
     * 
     * @param rootView the root layout of the dialog
     */
    protected abstract void initSpecificViews(View rootView);
}
