/*
 * Base for typed settings stored in SharedPreferences under the decimal text of an integer id.
 * Each instance registers itself in the owning RemoteConfig's settingsById map and loads its
 * stored value, or the default, at construction through the subclass normalize. On a real change
 * it commits through the subclass write, logs, and then notifies listeners in the order they were
 * added.
 */
package com.dalrito.sdk;

import android.content.SharedPreferences;

import com.dalrito.http.RetryPolicy;
import com.dalrito.sdk.storage.RecordLog;

import java.util.ArrayList;
import java.util.List;

public abstract class Setting implements RetryPolicy {
    final RemoteConfig sdk;
    protected final String key;
    protected Object value;
    private final List listeners;

    Setting(RemoteConfig sdk, int id, Object defaultValue) {
        // A second setting with the same id is logged with code 207 and then replaces the first
        // one in the map.
        if (sdk.settingsById.get(id) != null) {
            RecordLog.log(sdk.configVersion, 207, new Object[]{Integer.valueOf(id)});
        }
        // sdk and key must be set before normalize runs, because subclasses read preferences
        // through them. listeners is still null while normalize runs.
        this.sdk = sdk;
        sdk.settingsById.put(id, this);
        this.key = Integer.toString(id);
        this.value = normalize(defaultValue);
        this.listeners = new ArrayList();
    }

    protected abstract Object normalize(Object obj);

    protected abstract Object parse(String str);

    protected abstract void write(SharedPreferences.Editor editor);

    private void load(String value) throws SchedulingException {
        setValue(parse(value));
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    /**
     * Uses commit, so the write is synchronous and its success is known before any listener runs.
     */
    protected void setValue(Object newValue) throws SchedulingException {
        // Equal values do nothing: no write, no log, no listener calls. The current value may be null.
        if (this.value == null ? newValue != null : !this.value.equals(newValue)) {
            // The field changes before the commit, so it keeps the new value even when the commit
            // fails and SchedulingException is thrown.
            this.value = newValue;
            SharedPreferences.Editor editor = this.sdk.preferences.edit();
            write(editor);
            if (editor.commit()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append('[');
                stringBuilder.append(this.key);
                stringBuilder.append(']');
                RecordLog.log(this.sdk.configVersion, 41, new Object[]{stringBuilder.toString(), this.value.toString()});
                for (ChangeListener changeListener : (List<ChangeListener>) this.listeners) {
                    // A listener that throws ends the loop, and the listeners after it are not
                    // called.
                    changeListener.onChanged();
                }
                return;
            }
            throw new SchedulingException();
        }
    }

    public void addListener(ChangeListener listener) {
        this.listeners.add(listener);
    }
}
