package com.prof.rssparser;

import java.util.List;

/**
 * Part of the RSS parser replacement (the library is not served): one parsed feed.
 */
public class Channel {

    /** The feed's own picture, from channel/image/url. */
    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final Image image;
    private final List<Article> articles;

    Channel(Image image, List<Article> articles) {
        this.image = image;
        this.articles = articles;
    }

    public Image getImage() {
        return image;
    }

    public List<Article> getArticles() {
        return articles;
    }
}
