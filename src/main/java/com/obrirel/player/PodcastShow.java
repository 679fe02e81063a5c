/*
 * Middle level of the podcast tree: a show's id, name and image URL, together with the same list
 * of files that was passed in.
 */
package com.obrirel.player;

import java.util.ArrayList;

public class PodcastShow {
    String showId;
    String showName;
    String showImageUrl;
    ArrayList<PodcastFile> showFiles;

    public PodcastShow(String id, String name, String imageUrl, ArrayList<PodcastFile> files) {
        this.showId = id;
        this.showName = name;
        this.showImageUrl = imageUrl;
        this.showFiles = files;
    }
}
