/*
 * Holds one playlist row's title, artist, album, play time as text and cover art URL, which
 * PlaylistAdapter reads field by field.
 */
package com.obrirel.player;

public class PlaylistItem {
    String title;
    String artist;
    String album;
    String playTime;
    String artUrl;

    public PlaylistItem(String title, String artist, String album, String playTime, String artUrl) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.playTime = playTime;
        this.artUrl = artUrl;
    }
}
