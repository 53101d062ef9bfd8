/*
 * Lists the activity callbacks that ActivityAspect forwards for the main activity. onBackPressed
 * has no advice there, and any Exception thrown by onCreate propagates.
 */
package com.dalrodex.lifecycle;

import android.content.Intent;
import android.os.Bundle;

public interface ActivityLifeCycle {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onStart();

    void onStop();

    void onDestroy();

    void onResume();

    void onPause();

    void onSaveInstanceState(Bundle outState);

    void onCreate(Bundle savedInstanceState) throws Exception;

    public void onBackPressed();

    public void onNewIntent(Intent intent);
}
