package com.norrolio.logger;

import android.app.Activity;

/**
 * Common interface of objects that take part in logging with our system but are
 * located in other modules.
 */
public interface IOutsideRemoteLogger
{
    /**
     * Toggles debug behaviour on the outside logger only.
     */
    void setDebug(boolean debug);

    void sendEvent(String message);

    void startActivity( Activity activity );
    
    void stopActivity( Activity activity );
    
    void setReferrer(String referrer);
}
