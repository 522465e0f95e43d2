package com.draderen.justintimberlakeofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the part of the Android host that Robolectric leaves out: it keeps one AudioCacheService
 * bound, and delivers every started service's intent to the one live instance of its class, then
 * runs the work that follows, until nothing is left. A service that stopped itself is destroyed.
 */
final class Host {
	final Application	app	= RuntimeEnvironment.getApplication();
	final AudioCacheService	cache;
	private final Map<Class<?>, Service>	live	= new HashMap<>();
	private int	startId;

	Host() {
		// The classes' static state outlives a test in Robolectric's class loader, the process does not.
		for (Class<?> type : new Class<?>[] {LocalBroadcastManager.class, AudioCacheService.class, AudioService.class,
				Audio471013_PlaylistManager.class, Audio472452_PlaylistManager.class, Audio472455_PlaylistManager.class,
				Audio472457_PlaylistManager.class, Audio472459_PlaylistManager.class, Audio472461_PlaylistManager.class}) {
			for (Field field : type.getDeclaredFields()) {
				// Final statics are left alone; only the non-final ones are set back to null.
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					try {
						field.set(null, null);
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		// AsyncTasks run at once on the calling thread, so their results are in place when execute
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every media source reports a 1000 ms duration and is prepared with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The cache is built and bound up front, so bindService hands out its binder and deliver
		// reuses it.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		live.put(AudioCacheService.class, cache);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				cache.onBind(null));
	}

	/** The text of one of a screen's rows, as the list shows it. */
	static String row(AudioActivity screen, int position, int textId) {
		ListView list = screen.findViewById(R.id.tracks);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
	}

	/** Taps a screen's row. */
	static void tap(AudioActivity screen, int position) {
		ListView list = screen.findViewById(R.id.tracks);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// Null when no instance of the class is live: never started, or destroyed after stopping
		// itself.
		return (T) live.get(type);
	}

	void pump() {
		// Repeats because work run by idle may start further services.
		do {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
				deliver(intent);
			}
			idle();
		} while (shadowOf(app).peekNextStartedService() != null);
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (type == AudioCacheService.class && intent.getAction() == null) {
				return; // Robolectric lists a bindService intent among the started ones
			}
			Service service = live.get(type);
			if (service == null) {
				service = Robolectric.buildService(type, intent).create().get();
				live.put(type, service);
			}
			// Start ids count up from 1 across all services of this host.
			service.onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs every looper until all are idle, the IntentService workers included. */
	private void idle() {
		boolean busy;
		do {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			// The main looper goes last, so what the workers posted to it runs in the same round.
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			// The round repeats until no live looper, the main one included, has work left.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				busy |= looper.getThread().isAlive() && !shadowOf(looper).isIdle();
			}
		} while (busy);
		live.values().removeIf(service -> {
			// The cache is never destroyed; a stopped service is dropped so the next intent for
			// its class builds a fresh one.
			if (service != cache && shadowOf(service).isStoppedBySelf()) {
				service.onDestroy();
				return true;
			}
			return false;
		});
	}
}
