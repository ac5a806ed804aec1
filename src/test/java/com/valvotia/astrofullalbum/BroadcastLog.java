/*
 * Collects every local broadcast of the actions given to its constructor, in order of arrival, for
 * tests to inspect. It registers itself with the application's LocalBroadcastManager as it is
 * built.
 */
package com.valvotia.astrofullalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions. */
public class BroadcastLog extends BroadcastReceiver {
    /**
     * Arrival order is kept, so later broadcasts sit at higher indexes.
     */
    public final List<Intent> intents = new ArrayList<>();

    public BroadcastLog(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    public Intent last(String action) {
        // Scans from the end so the most recent matching broadcast wins; returns null when no
        // broadcast of that action arrived.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction()))
                return intents.get(i);
        }
        return null;
    }
}
