/*
 * Records whether the first part of the tutorial has been shown; the flag stays false until it is
 * set.
 */
package norrolio.gameconsole.core.models;

/**
 * Tutorial state bookkeeping struct
 */
public class TutorialState {
    private boolean mWasTutorialPart1Displayed;

    public void setTutorialPart1Displayed(boolean displayed) {
        mWasTutorialPart1Displayed = displayed;
    }

    public boolean wasTutorialPart1Displayed() {
        return mWasTutorialPart1Displayed;
    }
}
