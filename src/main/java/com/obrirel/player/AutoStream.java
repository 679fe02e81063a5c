/*
 * Plain holder for one stream's title, image URL, duration, URL and ID; the constructor fills only
 * these, so streamArtist and streamAlbum stay null until assigned.
 */
package com.obrirel.player;

public class AutoStream {

    public String streamTitle;
    public String streamImageUrl;
    public Long streamDuration;
    public String streamUrl;
    public int streamId;
    public String streamArtist;
    public String streamAlbum;

    AutoStream(int id, String title, String imageUrl, Long duration, String url)
    {
        streamId = id;
        streamTitle = title;
        streamImageUrl = imageUrl;
        streamDuration = duration;
        streamUrl = url;
    }
}
