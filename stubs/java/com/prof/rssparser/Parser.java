package com.prof.rssparser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Replacement for the RSS parser library, which is not served: fetches an RSS 2.0 feed on a worker
 * thread, parses it with the JDK's XML parser and hands the channel to the onFinish callback.
 * An item's image comes from an image enclosure or a media:content/media:thumbnail url, its audio
 * from an audio enclosure.
 */
public class Parser {

    public static class Builder {
        public Parser build() {
            return new Parser();
        }
    }

    private OnTaskCompleted callback;

    public void onFinish(OnTaskCompleted callback) {
        this.callback = callback;
    }

    public void execute(String url) {
        new Thread(() -> {
            Channel channel;
            try (InputStream in = new URL(url).openStream()) {
                channel = parse(in);
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onTaskCompleted(channel);
        }).start();
    }

    static Channel parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        Document doc = factory.newDocumentBuilder().parse(in);
        Element channel = (Element) doc.getElementsByTagName("channel").item(0);
        Channel.Image image = null;
        for (Node n = channel.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("image")) {
                image = new Channel.Image(text((Element) n, "url"));
            }
        }
        List<Article> articles = new ArrayList<>();
        NodeList items = channel.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String itemImage = null, audio = null;
            NodeList children = item.getElementsByTagName("*");
            for (int j = 0; j < children.getLength(); j++) {
                Element child = (Element) children.item(j);
                String name = child.getNodeName(), type = child.getAttribute("type"), url = child.getAttribute("url");
                if (name.equals("enclosure") && type.startsWith("audio")) {
                    audio = url;
                } else if ((name.equals("enclosure") && type.startsWith("image"))
                        || ((name.equals("media:content") || name.equals("media:thumbnail")) && !url.isEmpty())) {
                    itemImage = url;
                }
            }
            articles.add(new Article(text(item, "title"), text(item, "link"), text(item, "pubDate"), itemImage, audio));
        }
        return new Channel(image, articles);
    }

    private static String text(Element parent, String tag) {
        NodeList found = parent.getElementsByTagName(tag);
        return found.getLength() > 0 ? found.item(0).getTextContent().trim() : null;
    }
}
