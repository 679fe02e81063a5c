/*
 * One playable podcast file: its id, stream URL, title, duration, image URL and integer play
 * order; duration is a boxed Double, so it can be null.
 */
package com.obrirel.player;

public class PodcastFile {
    String fileId;
    String streamUrl;
    String title;
    Double duration;
    String imageUrl;
    int playOrder;

    public PodcastFile(String id, String url, String title, Double duration, String imageUrl, int playOrder) {
        this.fileId = id;
        this.streamUrl = url;
        this.title = title;
        this.duration = duration;
        this.imageUrl = imageUrl;
        this.playOrder = playOrder;
    }
}
