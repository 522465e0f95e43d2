/*
 * Callback handed the TrackInfo tags read for one track.
 */
package com.draderen.justintimberlakeofflinealbums;

public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
