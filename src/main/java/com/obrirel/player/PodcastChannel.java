/*
 * Top level of the podcast tree: a channel's id, name and image URL, together with the same list
 * of shows that was passed in.
 */
package com.obrirel.player;

import java.util.ArrayList;

public class PodcastChannel {
    String channelId;
    String channelName;
    String channelImageUrl;
    ArrayList<PodcastShow> channelShows;

    public PodcastChannel(String id, String name, String imageUrl, ArrayList<PodcastShow> shows) {
        channelId = id;
        channelName = name;
        channelImageUrl = imageUrl;
        channelShows = shows;
    }
}
