/*
 * Plays one cached track at a time in the foreground. A PLAY intent built by createPlayIntent
 * names a source URI and a cache file, and onStartCommand looks the URI up in the registered cache
 * map to get the local path. One MediaPlayer is reused across starts, and the notification is
 * titled with the last playlist handed over through onPlaylistLoaded or onPlaylistExpanded.
 * Completion or a failure to prepare stops the service, and onDestroy releases the player.
 */
package com.draderen.justintimberlakeofflinealbums;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays a cached track in the foreground, its notification naming the playlist that the playlist
 * managers last handed over, and stops when the track ends.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
	public static final String	ACTION_PLAY	= "com.sampledev.justintimberlakeofflinealbums.AudioService.action.PLAY";

	/**
	 * Shared by every instance and written from the playlist managers' threads, hence volatile; it
	 * is only read when a notification is built.
	 */
	private static volatile Playlist	playlist;
	MediaPlayer	player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Intent createPlayIntent(Context context, String uri, String cacheFilename) {
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			AudioCacheMap map = AudioCacheService.getCacheMap(intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
			// Without a registered map the empty path goes to the player; a failure there ends in
			// the catch below, which stops the service.
			String path = map != null ? map.getPath(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)) : "";
			try {
				if (player == null) {
					player = new MediaPlayer();
					player.setOnCompletionListener(this);
				}
				// reset returns a reused player to its idle state, which setDataSource needs after
				// an earlier track.
				player.reset();
				player.setDataSource(path);
				player.prepare();
				// Read once into a local so the null check and the title use see the same playlist
				// even if another thread swaps it meanwhile.
				Playlist kept = playlist;
				startForeground(R.id.audio_play_notification, new NotificationCompat.Builder(this, "audio_player")
						.setContentTitle(kept != null ? kept.name : getString(R.string.status_playing))
						.setContentText(new File(path).getName()).setSmallIcon(android.R.drawable.ic_media_play)
						.setOngoing(true).build());
				player.start();
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				stopSelf();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
