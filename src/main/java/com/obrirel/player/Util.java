/*
 * Loads a station's XML config into the shared GlobalAppClass and makes the station's web
 * requests. Every network read goes through fetch, which returns null on any failure. get runs the
 * read on a worker thread that the caller joins, while createAppConfig and sendMediaRatingRequest
 * call download on whatever thread runs them. XML answers are parsed to DOM elements, read with
 * text, child and children, and copied into objects by fill, which sets public fields by
 * reflection from leaf element names. Formatting helpers turn milliseconds and timestamps into
 * playlist times.
 */
package com.obrirel.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Loads the station's config and talks to the station's web services. Requests made from the UI
 * thread run on a worker thread that the caller joins, like sendMediaRating.
 */
public class Util {

    /** Seconds until the next blackout check when the station has no blackout check. */
    private static final String BLACKOUT_RECHECK_SECONDS = "300";
    /**
     * Two minutes in milliseconds (120000), compared against differences in Location.getTime.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private final Context context;
    /**
     * The application object cast to GlobalAppClass; the constructor throws ClassCastException if
     * the app's Application is another class.
     */
    private final GlobalAppClass appConfig;

    public Util(Context context) {
        this.context = context;
        this.appConfig = (GlobalAppClass) context.getApplicationContext();
    }

    /**
     * Loads the config of the default station (null call sign and token) or of the given one,
     * fills appConfig and builds its menu. Returns false on any failure.
     */
    public boolean createAppConfig(String callSign, String authToken) {
        // Any exception below is caught at the end and turns into false, including parse errors,
        // missing required elements and malformed URLs.
        try {
            Urls urls = new Urls();
            if (callSign != null) {
                String page = urls.config.toString();
                // Keeps everything before the first '?' of the default config URL and replaces the
                // query with this station's call sign and token. The default URL must contain '?',
                // or substring throws and the load returns false.
                urls.config = new URL(page.substring(0, page.indexOf('?')) + "?stationcallsign=" + encode(callSign) + "&authtoken=" + encode(authToken));
                // The car config URL is the same request on another page, e.g.
                // ".../config_app.cfm?stationcallsign=X&authtoken=Y" becomes
                // ".../config_app_carplay.cfm?platform=androidauto&stationcallsign=X&authtoken=Y".
                urls.configAuto = new URL(urls.config.toString().replace("config_app.cfm?", "config_app_carplay.cfm?platform=androidauto&"));
            }
            Element config = parseXml(download(urls.config.toString()));
            // Only a root element named "config" counts as a config; an error page or a failed
            // download gives false.
            if (config == null || !config.getTagName().equals("config")) return false;

            // Root-level leaf elements fill GlobalAppClass fields directly, such as stationInfo or
            // the enable flags. Nested blocks like urls or colors are skipped here because they
            // have child elements.
            fill(appConfig, config);
            Element urlsElement = child(config, "urls");
            if (urlsElement != null) fill(urls, urlsElement);
            Colors colors = new Colors();
            // A missing colors block gives a null element; children treats null as empty, so fill
            // does nothing and the defaults stay.
            fill(colors, child(config, "colors"));
            Advertising ads = new Advertising();
            Element adsElement = child(config, "ads");
            if (adsElement != null) fill(ads, adsElement);

            ArrayList<Station> stations = new ArrayList<>();
            // Each station needs a logoUrl: a missing one gives null, new URL throws, and the
            // whole load fails.
            for (Element s : children(child(config, "stations"), "station"))
                stations.add(new Station(text(s, "callSign"), text(s, "authToken"), text(s, "slogan"), new URL(text(s, "logoUrl"))));
            List<Map<String, String>> customMenuItems = new ArrayList<>();
            for (Element item : children(child(config, "customMenuItems"), "item")) {
                Map<String, String> menuItem = new HashMap<>();
                // Each custom item becomes a map from child tag to trimmed text; buildMenu later
                // reads its "title".
                for (Element value : children(item, null)) menuItem.put(value.getTagName(), value.getTextContent().trim());
                customMenuItems.add(menuItem);
            }
            ArrayList<PodcastChannel> podcasts = new ArrayList<>();
            // A podcast RSS URL takes precedence, and the inline podcasts block is then ignored
            // entirely.
            if (urls.podcastRss != null) podcasts = podcastsFromRss(urls.podcastRss);
            else for (Element c : children(child(config, "podcasts"), "channel")) {
                ArrayList<PodcastShow> shows = new ArrayList<>();
                for (Element s : children(c, "show")) {
                    ArrayList<PodcastFile> files = new ArrayList<>();
                    for (Element f : children(s, "file"))
                        files.add(new PodcastFile(text(f, "fileId"), text(f, "streamUrl"), text(f, "title"),
                                Double.valueOf(text(f, "duration")), text(f, "imageUrl"), Integer.parseInt(text(f, "playOrder"))));
                    // Files are sorted by ascending playOrder, e.g. 3, 1, 2 becomes 1, 2, 3,
                    // whatever their order in the XML.
                    files.sort((o1, o2) -> o1.playOrder - o2.playOrder);
                    shows.add(new PodcastShow(text(s, "showId"), text(s, "showName"), text(s, "showImageUrl"), files));
                }
                podcasts.add(new PodcastChannel(text(c, "channelId"), text(c, "channelName"), text(c, "channelImageUrl"), shows));
            }

            // The station's default album art is downloaded when configured. A missing URL or a
            // failed download or decode falls back to the bundled drawable.
            Bitmap albumArt = urls.albumArtDefault != null ? bitmapFromUrl(context, urls.albumArtDefault) : null;
            appConfig.albumArtDefaultDrawable = albumArt != null ? new BitmapDrawable(context.getResources(), albumArt)
                    : ContextCompat.getDrawable(context, R.drawable.ic_album_art_default);
            // Takes the token back out of the query, e.g. "stationcallsign=ABC&authtoken=xyz"
            // gives "xyz".
            appConfig.authToken = urls.config.getQuery().replaceAll(".*authtoken=([^&]*).*", "$1");
            // Set only on the first successful load, so switching to another station later keeps
            // the first call sign.
            if (appConfig.initialCallSign == null) appConfig.initialCallSign = appConfig.callSign;
            // These are assigned only after every part above parsed, so a failed load leaves the
            // previous objects in place. Root-level fields filled earlier may already have
            // changed.
            appConfig.urls = urls;
            appConfig.colors = colors;
            appConfig.ads = ads;
            appConfig.stations = stations;
            appConfig.customMenuItems = customMenuItems;
            appConfig.podcasts = podcasts;
            // buildMenu must run last, since it reads urls, stations, podcasts and customMenuItems
            // from appConfig, which are set just above.
            appConfig.menuList = buildMenu();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Home first, then each entry that the config enables or gives a URL for, custom entries, and exit last. */
    private List<GlobalAppClass.MenuItem> buildMenu() {
        // The order of the adds is the order shown in the menu. Privacy is always present and
        // comes just before the custom entries.
        List<GlobalAppClass.MenuItem> menu = new ArrayList<>();
        menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_HOME, context.getString(R.string.menu_home), R.drawable.ic_menu_home));
        if (appConfig.stationInfo != null && !appConfig.stationInfo.isEmpty())
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_INFO_CONTACT, context.getString(R.string.menu_info_contact), R.drawable.ic_menu_info));
        if (appConfig.enableSongRequest)
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SONG_REQUEST, context.getString(R.string.menu_song_request), R.drawable.ic_menu_song_request));
        if (appConfig.enableSongAlerts)
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SONG_ALERTS, context.getString(R.string.menu_song_alerts), R.drawable.ic_menu_song_alerts));
        if (appConfig.enableShoutout)
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SHOUTOUT, context.getString(R.string.menu_shoutout), R.drawable.ic_menu_shoutout));
        // Other stations and podcasts appear only when their lists are non-empty, and they use the
        // titles from the config.
        if (!appConfig.stations.isEmpty())
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_OTHER_STATIONS, appConfig.otherStationsTitle, R.drawable.ic_menu_stations));
        if (appConfig.urls.facebook != null)
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_FACEBOOK, context.getString(R.string.menu_facebook), R.drawable.ic_menu_facebook));
        if (appConfig.urls.twitter != null)
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_TWITTER, context.getString(R.string.menu_twitter), R.drawable.ic_menu_twitter));
        if (appConfig.urls.youtube != null)
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_YOUTUBE, context.getString(R.string.menu_youtube), R.drawable.ic_menu_youtube));
        if (appConfig.urls.newsRss != null)
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_NEWS, context.getString(R.string.menu_news), R.drawable.ic_menu_news));
        if (appConfig.urls.sportsRss != null)
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SPORTS, context.getString(R.string.menu_sports), R.drawable.ic_menu_sports));
        if (appConfig.urls.entertainmentRss != null)
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_ENTERTAINMENT, context.getString(R.string.menu_entertainment), R.drawable.ic_menu_entertainment));
        if (!appConfig.podcasts.isEmpty())
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_PODCAST, appConfig.podcastViewTitle, R.drawable.ic_menu_podcast));
        if (appConfig.enableAlarmClock)
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_ALARM_CLOCK, context.getString(R.string.menu_alarm_clock), R.drawable.ic_menu_alarm));
        if (appConfig.enableAppStoreLinkShare)
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_SHARE, context.getString(R.string.menu_share), R.drawable.ic_menu_share));
        menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_PRIVACY, context.getString(R.string.menu_privacy), R.drawable.ic_menu_privacy));
        // Custom entries get consecutive ids from MENU_ID_CUSTOM_BLOCK_START, e.g. the third one
        // gets START + 2, so its index can be recovered from the id.
        for (int i = 0; i < appConfig.customMenuItems.size(); i++)
            menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START + i, appConfig.customMenuItems.get(i).get("title"), R.drawable.ic_menu_link));
        menu.add(new GlobalAppClass.MenuItem(0, GlobalAppClass.MENU_ID_EXIT, context.getString(R.string.menu_exit), R.drawable.ic_menu_exit));
        return menu;
    }

    /** One channel with one show holding the feed's audio items; their duration is left to the player. */
    private ArrayList<PodcastChannel> podcastsFromRss(URL feed) throws Exception {
        // A feed that fails to download or parse leaves channel null. Reading its title below then
        // throws, which fails the whole config load.
        Element channel = child(parseXml(download(feed.toString())), "channel");
        Element image = child(channel, "image");
        String imageUrl = image != null ? text(image, "url") : "";
        ArrayList<PodcastFile> files = new ArrayList<>();
        for (Element item : children(channel, "item")) {
            Element enclosure = child(item, "enclosure");
            // Only enclosures whose type starts with "audio", such as "audio/mpeg", are kept. Ids
            // and play order come from the count kept so far, so kept items are numbered 0, 1, 2
            // in feed order with no gaps for skipped ones.
            if (enclosure != null && enclosure.getAttribute("type").startsWith("audio"))
                files.add(new PodcastFile(String.valueOf(files.size()), enclosure.getAttribute("url"), text(item, "title"), 0.0, imageUrl, files.size()));
        }
        ArrayList<PodcastShow> shows = new ArrayList<>();
        shows.add(new PodcastShow("0", text(channel, "title"), imageUrl, files));
        ArrayList<PodcastChannel> podcasts = new ArrayList<>();
        podcasts.add(new PodcastChannel("0", text(channel, "title"), imageUrl, shows));
        return podcasts;
    }

    public void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** {"true" or "false", seconds until the next check, type "BKA" or "REC"}. */
    public String[] checkForBlackout() {
        // With no blackout service, or an answer that does not parse, playback counts as not
        // blacked out and is checked again in 300 seconds.
        if (appConfig.urls.blackoutCheck == null) return new String[]{"false", BLACKOUT_RECHECK_SECONDS, ""};
        Element answer = parseXml(get(appConfig.urls.blackoutCheck.toString()));
        if (answer == null) return new String[]{"false", BLACKOUT_RECHECK_SECONDS, ""};
        // Values are passed on as text; a missing element leaves null in its slot.
        return new String[]{text(answer, "active"), text(answer, "nextCheck"), text(answer, "type")};
    }

    public boolean isGeoLocAllowed() {
        // Without a geo check URL, every location is allowed.
        if (appConfig.urls.geoCheck == null) return true;
        // Unknown coordinates are sent as empty parameters rather than left out.
        Element answer = parseXml(get(appConfig.urls.geoCheck + "?stationCallSign=" + encode(appConfig.callSign)
                + "&lat=" + (appConfig.curLat != null ? appConfig.curLat : "") + "&lon=" + (appConfig.curLon != null ? appConfig.curLon : "")));
        // Only an answer whose allowed element is exactly "true" permits playback; a failed
        // request denies it.
        return answer != null && "true".equals(text(answer, "allowed"));
    }

    /** Whether a new fix is better than the current best: newer, more accurate, or as accurate from the same provider. */
    public boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) return true;
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // A fix more than two minutes newer wins outright, and one more than two minutes older
        // loses outright, whatever their accuracy.
        if (timeDelta > TWO_MINUTES) return true;
        if (timeDelta < -TWO_MINUTES) return false;
        // Accuracy is a radius in meters, so a negative delta means the new fix is tighter. The
        // cast truncates toward zero, e.g. 0.6 m worse counts as 0.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean sameProvider = location.getProvider() == null ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());
        if (accuracyDelta < 0) return true;
        if (timeDelta > 0 && accuracyDelta == 0) return true;
        // Example: a fix 30 s newer with accuracy 50 m against 40 m gives a delta of 10. It wins
        // only if it comes from the same provider.
        return timeDelta > 0 && accuracyDelta <= 200 && sameProvider;
    }

    /** The first map holds "isError", "vote" and "newVote". */
    public List<Map<String, String>> sendMediaRating(Boolean isUpVote, String title, String artist, String album, long duration, String startTs) {
        // Starts as an error answer; the values are overwritten only when the server returns both
        // vote and newVote.
        String[] answer = {"true", null, null};
        // The task receives the shared array and is joined, so answer is read only after it has
        // finished.
        runJoined(new UtilSendMediaRatingTask(this, isUpVote, title, artist, album, duration, startTs, answer));
        Map<String, String> result = new HashMap<>();
        result.put("isError", answer[0]);
        result.put("vote", answer[1]);
        result.put("newVote", answer[2]);
        // One immutable map, wrapped in a list.
        return Collections.singletonList(result);
    }

    /** Sends the vote and leaves {isError, vote, newVote} in answer. */
    public void sendMediaRatingRequest(Boolean isUpVote, String title, String artist, String album, long duration, String startTs, String[] answer) {
        // Calls download directly with no worker thread of its own, so it blocks the thread that
        // calls it. An up vote is sent as 1 and a down vote as -1, and a missing stored device id
        // becomes an empty parameter.
        Element rating = parseXml(download(appConfig.urls.mediaRate + "?vote=" + (isUpVote ? "1" : "-1")
                + "&title=" + encode(title) + "&artist=" + encode(artist) + "&album=" + encode(album)
                + "&duration=" + duration + "&startTs=" + encode(startTs)
                + "&deviceId=" + encode(prefs().getString("device_uuid", null)) + "&stationCallSign=" + encode(appConfig.callSign)));
        // Both vote and newVote must be present; otherwise answer keeps its error values.
        if (rating != null && text(rating, "vote") != null && text(rating, "newVote") != null) {
            answer[0] = "false";
            answer[1] = text(rating, "vote");
            answer[2] = text(rating, "newVote");
        }
    }

    /** True when added, false when the device already has it; the device's list is kept in prefs. */
    public boolean addSongAlert(String deviceUuid, String title, String artist) {
        // The station and device parameters shared by both requests below.
        String device = "&stationCallSign=" + encode(appConfig.callSign) + "&deviceId=" + encode(deviceUuid);
        String answer = get(appConfig.urls.songAlert + "?saAction=add" + device + "&title=" + encode(title) + "&artist=" + encode(artist));
        // The list is fetched whatever the add returned. It is stored raw under "song_alerts_json"
        // only when the request succeeded, so a failure keeps the old list.
        String list = get(appConfig.urls.songAlert + "?saAction=list" + device);
        if (list != null) prefs().edit().putString("song_alerts_json", list).apply();
        try {
            // The add answer must be JSON with a boolean "added"; a failed request, bad JSON or a
            // missing key gives false.
            return answer != null && new JSONObject(answer).getBoolean("added");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean checkLogin(String userName, String password) {
        Element answer = parseXml(get(appConfig.urls.webService + "?requestType=login&userName=" + encode(userName)
                + "&password=" + encode(password) + "&stationCallSign=" + encode(appConfig.callSign)));
        // Only an answer whose loggedIn element is exactly "true" logs in; a failed request gives
        // false.
        return answer != null && "true".equals(text(answer, "loggedIn"));
    }

    public String msToPlaylistHms(long ms) {
        // Milliseconds are truncated to whole seconds, e.g. 65999 ms becomes 65 s and then "1:05".
        return secondsToHmsString((int) (ms / 1000));
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public String secondsToHmsString(int seconds) {
        // Example: 3725 s gives h = 1, m = 62 % 60 = 2, s = 5, so "1:02:05"; 125 s gives "2:05".
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** Milliseconds since programStartTS ("dd MMM yyyy HH:mm:ss", UTC), never negative. */
    public long getCurrentElapsed(String programStartTS) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A start time still in the future is clamped to 0.
            return Math.max(0, System.currentTimeMillis() - sdf.parse(programStartTS).getTime());
        } catch (Exception e) {
            e.printStackTrace();
            // A null or unparseable timestamp counts as just started.
            return 0;
        }
    }

    public Bitmap bitmapFromUrl(Context context, String url) {
        byte[] bytes = fetch(url);
        // decodeByteArray returns null for bytes that are not an image, so null means either a
        // failed download or an undecodable body.
        return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
    }

    /** The body of a GET, fetched on a worker thread that this call joins; null on failure. */
    String get(String url) {
        String[] body = new String[1];
        // The lambda writes into a one-element array because a captured local must be effectively
        // final.
        runJoined(() -> body[0] = download(url));
        return body[0];
    }

    /** Runs the task on a worker thread and waits for it, so that network work stays off the UI thread. */
    private static void runJoined(Runnable task) {
        // The thread starts and is joined right away, so the caller blocks for the whole request;
        // only the network work itself runs off the calling thread.
        Thread thread = new Thread(task);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // An interrupt only ends the waiting. The worker keeps running, and the caller may see
            // its result still null.
            e.printStackTrace();
        }
    }

    private String download(String url) {
        byte[] bytes = fetch(url);
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    private static byte[] fetch(String url) {
        try {
            // An HTTP error status makes getInputStream throw, so the result is null just as for a
            // network error. The connection is disconnected in either case.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private static String encode(String value) {
        try {
            // null becomes an empty parameter value, and spaces are encoded as '+'.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The root element of an XML text, or null when there is none or it does not parse. */
    static Element parseXml(String xml) {
        if (xml == null) return null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references stay as reference nodes instead of being replaced by their text.
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Text of the first descendant with that tag, or null. */
    static String text(Element parent, String tag) {
        NodeList found = parent.getElementsByTagName(tag);
        // getElementsByTagName searches all descendants in document order, so the first match may
        // lie inside a nested element rather than be a direct child.
        return found.getLength() > 0 ? found.item(0).getTextContent().trim() : null;
    }

    private static Element child(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        // Unlike text, this looks only at direct children.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Direct child elements, all of them when tag is null. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        if (parent == null) return found;
        // Text and comment nodes are skipped; only element nodes are collected.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || n.getNodeName().equals(tag))) found.add((Element) n);
        return found;
    }

    /** Sets each public field that a leaf child element names; empty elements leave the field as it is. */
    private static void fill(Object target, Element parent) throws Exception {
        for (Element e : children(parent, null)) {
            String value = e.getTextContent().trim();
            // Elements with child elements and empty leaves are skipped, so empty values keep the
            // field's default.
            if (!children(e, null).isEmpty() || value.isEmpty()) continue;
            Field field;
            try {
                // getField finds only public fields, inherited ones included; a tag with no
                // matching field is ignored.
                field = target.getClass().getField(e.getTagName());
            } catch (NoSuchFieldException ignored) {
                continue;
            }
            Class<?> type = field.getType();
            // The value is converted by the field's declared type, e.g.
            // <prbDisplayFor>15</prbDisplayFor> sets the int 15. Any other type gets the String
            // itself, and setting a String on a field of another type throws, which fails the
            // load.
            field.set(target, type == URL.class ? new URL(value)
                    : type == Boolean.class ? Boolean.valueOf(value)
                    : type == Double.class ? Double.valueOf(value)
                    : type == int.class ? Integer.valueOf(value)
                    : value);
        }
    }
}
