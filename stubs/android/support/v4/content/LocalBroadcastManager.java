/*
 * Stand-in for the support library's LocalBroadcastManager, which the registry does not serve in a
 * version this code compiles against. Only the members the app calls: one instance per process,
 * and each broadcast reaches every registered receiver whose filter matches it, on the main looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Object[]> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Object[] {receiver, filter});
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(registration -> registration[0] == receiver);
        }
    }

    public boolean sendBroadcast(Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Object[] registration : registrations) {
                IntentFilter filter = (IntentFilter) registration[1];
                if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add((BroadcastReceiver) registration[0]);
                }
            }
        }
        for (BroadcastReceiver receiver : matched) {
            // A receiver unregistered after this post still gets the broadcast here; the library's
            // manager skips it.
            mainHandler.post(() -> receiver.onReceive(appContext, intent));
        }
        return !matched.isEmpty();
    }
}
