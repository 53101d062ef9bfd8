/*
 * Base for overlays that keeps a duplicate-free listener list and notifies it when an overlay is
 * shown or closed. Subclasses call notifyOnCreate when shown and closeView to dismiss. closeView
 * tells listeners first, then plays the close animation. The view is detached from its parent only
 * when the animation ends, and then the optional follow-up action runs.
 */
package norrolio.gameconsole.views.impl;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dalrodex.publishingkit.R;

import java.util.Vector;

import norrolio.gameconsole.views.Overlay;

/**
 * Base class for overlays.
 * 
 */
public abstract class AbstractOverlay implements Overlay {

    /**
     * add and the notify methods lock this vector, so the contains-then-add check cannot
     * interleave with an iteration.
     */
    private Vector<Overlay.Listener> mListeners = new Vector<Overlay.Listener>();

    public AbstractOverlay() {

    }

    @Override
    public void addListener(Listener listener) {
        synchronized (mListeners) {
            // Adding an equal listener twice is a no-op, so each listener gets one callback per
            // event.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    protected void closeView(final View overlayView, final Bundle util, final Runnable actionAfterClosed) {
        // Listeners hear onClose before the animation starts, while the view is still attached.
        notifyOnExit(util);

        Animation closeAnimation =
                AnimationUtils.loadAnimation(overlayView.getContext(), R.anim.close_overlay);
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            // getParent must be a non-null ViewGroup at this point, or the cast and removal fail.
            @Override
            public void onAnimationEnd(Animation arg0) {
                ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                // Runs only after the view has left its parent, so the action sees the overlay
                // gone.
                if (actionAfterClosed != null) {
                    actionAfterClosed.run();
                }
            }
        });

        overlayView.startAnimation(closeAnimation);
    }

    protected void notifyOnCreate(Bundle util) {
        synchronized (mListeners) {
            // Walks a snapshot, so a listener may add or remove listeners from onShow without a
            // ConcurrentModificationException.
            for (Overlay.Listener l : mListeners.toArray(new Overlay.Listener[0])) {
                l.onShow(util, this);
            }
        }
    }

    protected void notifyOnExit(Bundle util) {
        synchronized (mListeners) {
            // A copy is walked: a listener may remove itself in onClose.
            for (Overlay.Listener l : mListeners.toArray(new Overlay.Listener[0])) {
                l.onClose(util, this);
            }
        }
    }

    @Override
    public void removeListener(Listener listener) {
        // No explicit block is needed: Vector.remove is synchronized on the same vector the other
        // methods lock.
        mListeners.remove(listener);
    }

}
