/*
 * Holds one song alert's id, alert count, track details, art URL and entry date, as
 * package-private fields that the constructor assigns.
 */
package com.obrirel.player;

public class SongAlertItem {

	int id;
	int alertCount;
	String title;
	String artist;
	String album;
	String artUrl;
	String dateEntered;

	public SongAlertItem(
			int id,
			int alertCount,
			String title,
			String artist,
			String album,
			String artUrl,
			String dateEntered) {

		this.id = id;
		this.alertCount = alertCount;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.artUrl = artUrl;
		this.dateEntered = dateEntered;
	}
}
