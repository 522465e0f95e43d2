package com.draderen.justintimberlakeofflinealbums;

/**
 * One track of a playlist. The path is the track's file, relative to the audio base URL.
 */
public class AudioItem {
	/**
	 * Title is the only field that can change after construction.
	 */
	public String	title;
	public final String	path;
	public final String	description;
	public final String	type;

	public AudioItem(String title, String path, String description, String type) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.type = type;
	}
}
