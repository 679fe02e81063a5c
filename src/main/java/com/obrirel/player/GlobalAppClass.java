/*
 * Serves as the application object that fragments and adapters cast their context to, and holds
 * app-wide settings in public mutable fields: menu ids, endpoint URLs, colors, stations, podcasts,
 * feature flags and playback state. On process start it makes sure a random device UUID is stored
 * under "device_uuid" in the "prefs" preferences, creating and committing one on first launch. It
 * then starts OneSignal push and registers that UUID as the external user id. Other screens read
 * the same key to send as deviceId in their server requests.
 */
package com.obrirel.player;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GlobalAppClass extends Application {

    /**
     * The fixed ids 900 to 917 and 999 lie outside the 1000 to 1999 block bounded by the two
     * custom constants.
     */
    public static final int MENU_ID_HOME = 900;
    public static final int MENU_ID_INFO_CONTACT = 901;
    public static final int MENU_ID_SONG_REQUEST = 902;
    public static final int MENU_ID_SONG_ALERTS = 903;
    public static final int MENU_ID_SHOUTOUT = 904;
    public static final int MENU_ID_OTHER_STATIONS = 905;
    public static final int MENU_ID_FACEBOOK = 906;
    public static final int MENU_ID_TWITTER = 907;
    public static final int MENU_ID_YOUTUBE = 908;
    public static final int MENU_ID_NEWS = 909;
    public static final int MENU_ID_SPORTS = 910;
    public static final int MENU_ID_ENTERTAINMENT = 911;
    public static final int MENU_ID_PODCAST = 912;
    public static final int MENU_ID_ALARM_CLOCK = 913;
    public static final int MENU_ID_SHARE = 914;
    public static final int MENU_ID_PRIVACY = 915;
    public static final int MENU_ID_USER_LOGIN = 916;
    public static final int MENU_ID_DEMOGRAPHICS = 917;
    public static final int MENU_ID_CUSTOM_BLOCK_START = 1000;
    public static final int MENU_ID_CUSTOM_BLOCK_END = 1999;
    public static final int MENU_ID_EXIT = 999;
    public static final int LOCATION_REQUEST_CODE = 456;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
    private static String uniqueID = null;
    public final String DEBUG_TAG = "CIRRUSDEBUG";

    public List<MenuItem> menuList;
    public String authToken;
    public Urls urls;
    public Colors colors;
    public Advertising ads;
    public ArrayList<Station> stations;
    public ArrayList<PodcastChannel> podcasts;
    public List<Map<String, String>> customMenuItems;
    public Drawable albumArtDefaultDrawable;
    /**
     * Fields without an initializer start as null, or 0 for shoutoutMaxDuration, until assigned.
     */
    public Double curLat, curLon;
    public int shoutoutMaxDuration;
    public Boolean enableAlarmClock, enableSongRequest, enableSongAlerts, enableShoutout,
            enableCustomAlarmSound, enableAlbumArt, enableMediaRating, enableAppStoreLinkShare,
            enableAccessControl, enableDemographics, showStationMenuFirst;
    public String callSign, initialCallSign, playSessionId, deviceOrientation, deviceType, currentFilePlaying,
            brandText, stationInfo, otherStationsTitle, liveStreamMenuTitle, podcastViewTitle;
    public Boolean userIsLoggedIn = false;
    public String currentStreamMode = "", streamStartMode;
    public Boolean persistSongInfo = false;
    public String stationSlogan = "";
    public Double splashDisplayTime = 0.0;
    public Boolean didSendMediaRating = false;

    /**
     * Plain holder for one menu entry: group id, item id, label text and icon resource, with
     * package-private fields.
     */
    public static class MenuItem {
        int groupId;
        int id;
        String label;
        int iconRes;

        public MenuItem(int groupId, int id, String label, int iconRes) {
            this.groupId = groupId;
            this.id = id;
            this.label = label;
            this.iconRes = iconRes;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String deviceUuid;
        // commit writes synchronously, so the new UUID is already stored when onCreate returns and
        // any later read of "device_uuid" sees it.
        if (sharedPreferences.getString("device_uuid", null) == null) {
            deviceUuid = UUID.randomUUID().toString();
            editor.putString("device_uuid", deviceUuid);
            editor.commit();
        } else {
            // Reusing the stored value keeps the device id the same across launches for as long as
            // the preference stays in place.
            deviceUuid = sharedPreferences.getString("device_uuid", null);
        }
        Log.d(DEBUG_TAG, "deviceUuid = " + deviceUuid);

        // Verbose messages go to logcat, and no log level is shown as on-screen alerts.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        if (deviceUuid != null) {
            // Ties the push user to the same id that server requests send as deviceId.
            OneSignal.setExternalUserId(deviceUuid);
        }
    }

}
