/*
 * Commits SharedPreferences and FilePref editors on an injected Executor instead of on the calling
 * thread. Each apply call hands one commit to the executor and returns at once, so the caller
 * cannot tell when, or whether, the write finished, and the order between commits depends on the
 * executor.
 */
package com.dalrodex.utils;

import android.content.SharedPreferences;

import java.util.concurrent.Executor;

public class SharedPreferencesHelper implements ISharedPreferencesHelper {

    private final Executor mExecutor;
    
    @Inject
    public SharedPreferencesHelper(Executor executer) {
        mExecutor = executer;
    }
    
    /* (non-Javadoc)
     * @see com.dalrodex.utils.ISharedPreferencesHelper#apply(android.content.SharedPreferences.Editor)
     */
    @Override
    public void apply(final SharedPreferences.Editor editor){
        mExecutor.execute(new Runnable() {
            
            @Override
            public void run() {
                editor.commit();
            }
        });
    }
    
    /* (non-Javadoc)
     * @see com.dalrodex.utils.ISharedPreferencesHelper#apply(com.dalrodex.utils.FilePref.Editor)
     */
    @Override
    public void apply(final FilePref.Editor editor){
        mExecutor.execute(new Runnable() {
            
            @Override
            public void run() {
                editor.commit();
            }
        });
    }
}
