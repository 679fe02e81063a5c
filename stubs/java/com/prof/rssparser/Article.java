package com.prof.rssparser;

/**
 * Part of the RSS parser replacement (the library is not served): one feed item. Image and audio
 * are null when the item has none.
 */
public class Article {
    private final String title, link, pubDate, image, audio;

    Article(String title, String link, String pubDate, String image, String audio) {
        this.title = title;
        this.link = link;
        this.pubDate = pubDate;
        this.image = image;
        this.audio = audio;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getImage() {
        return image;
    }

    public String getAudio() {
        return audio;
    }
}
