/*
 * Exposes a two-level browse tree of stations and their streams to media clients such as Android
 * Auto, and turns media session commands into playback on a bound AudioPlayerService. onCreate
 * loads the app config on a background thread, then on the main thread creates the session, starts
 * parsing the station XML feed (plus any podcast RSS feed) into stationData, and binds the player
 * service. Media ids have the form "station_stream"; stream 0 of a station is its live stream,
 * which passes a blackout check repeated on a timer and a geo check, and whose metadata is polled
 * each second from the station status URL. currentMediaId, isPlaying, curStreamUrl and
 * forceMetadataRefresh are shared between session callbacks, timer threads and polling threads.
 */
package com.obrirel.player;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.prof.rssparser.Article;
import com.prof.rssparser.Channel;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Media browser service whose browse tree, session state and playback choices all come from
 * stationData and the bound player service.
 */
public class MusicBrowserService extends MediaBrowserServiceCompat {

    public MusicBrowserService() {
    }

    /**
     * Application object cast to GlobalAppClass; supplies the feed, blackout bed and default art
     * URLs and the stream modes that the blackout check resets.
     */
    GlobalAppClass appConfig;
    /**
     * Filled by buildStreamData in the order stations finish parsing, so a podcast station, added
     * only when its RSS arrives, can sit later than its place in the feed; the list position, not
     * the station number stored inside, is the first part of every media id.
     */
    ArrayList<AutoStation> stationData;

    /**
     * Starts at the first station's live stream so a bare Play works before anything is chosen;
     * mediaSkip and the live poller both parse it.
     */
    private String currentMediaId = "0_0";
    /**
     * Set after each successful play so the next poll pushes the fetched song to the session even
     * when its title has not changed; the poller clears it.
     */
    private Boolean forceMetadataRefresh = false;
    /**
     * The service's own view of playback, passed to updatePlaybackState; it is set before the
     * player is asked to play and cleared when a live start is refused or on pause.
     */
    private Boolean isPlaying = false;

    /**
     * Decoded URL of the stream last chosen; the blackout timer thread can overwrite it with a
     * substitute stream.
     */
    private String curStreamUrl;

    /**
     * One-shot timer rebuilt by checkNextBlackout for each blackout check.
     */
    private Timer blackoutCheckTimer;
    /**
     * Repeating timer that drives the live metadata poll; only one is kept at a time.
     */
    private Timer liveMetadataUpdater;

    private Util util;

    private MediaSessionCompat mediaSession;

    /**
     * Assigned in onServiceConnected; playback, pause and blackout handling call it and so rely on
     * the bind having completed.
     */
    private AudioPlayerService audioPlayerServiceBinder;

    /**
     * Parent id handed out by onGetRoot; getMediaItems treats any other parent id as a station
     * index.
     */
    private final String ROOT_ID = "rootId";

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast requires the application class to be GlobalAppClass.
        appConfig = (GlobalAppClass) getApplicationContext();

        util = new Util(MusicBrowserService.this);

        // Create the app config and bind the media service when done
        Handler mainThreadHandler = new Handler();
        // Config creation runs off the main thread; the Handler was built in onCreate on the main
        // thread, so the posted block runs there.
        Thread backgroundThread = new Thread(() -> {

            // When this returns false only a log line follows: no session, station list or player
            // binding is made.
            boolean configLoaded = util.createAppConfig(null, null);

            if (configLoaded) {

                // Order matters: the session and its token exist before parsing can call
                // notifyChildrenChanged, and stationData is created before the parsing thread adds
                // to it.
                mainThreadHandler.post(() -> {
                    // run on ui thread
                    initMediaSession();
                    stationData = new ArrayList<AutoStation>();
                    // configAuto is the URL of the station XML feed; parsing runs on its own
                    // thread and returns at once.
                    buildStreamData(appConfig.urls.configAuto);
                    // BIND_AUTO_CREATE creates the player service if needed; its binder arrives
                    // later in serviceConnection.
                    bindService(new Intent(MusicBrowserService.this, AudioPlayerService.class), serviceConnection, BIND_AUTO_CREATE);
                });

            } else {

                // notify we can't create appConfig

                Log.d("PLAYERDEBUG", "createAppConfig error");

            }

        });
        backgroundThread.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the live metadata poller before the session it writes to is released.
        updateLiveMetadata(false);
        if (blackoutCheckTimer != null) {
            // Cancelling stops the blackout chain from firing, and rescheduling itself, after the
            // service is gone.
            blackoutCheckTimer.cancel();
        }
        mediaSession.release();
        // Releases the binding made at the end of onCreate.
        unbindService(serviceConnection);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Routes media button key events carried in the start intent to mediaSessionCallback.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        // Session built with MediaButtonReceiver as its media button component; the callback set
        // next receives every transport command.
        mediaSession = new MediaSessionCompat(getApplicationContext(), "mediaSessionTag", mediaButtonReceiver, null);

        mediaSession.setCallback(mediaSessionCallback);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        // Broadcast that delivers media button presses to MediaButtonReceiver, which starts this
        // service with them, reaching onStartCommand above.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mediaSession.setMediaButtonReceiver(mediaPendingIntent);

        // Publishing the token is what lets browser clients connect to this session.
        setSessionToken(mediaSession.getSessionToken());

    }

    /* LOCAL LOGIC */

    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();

            // ensure tapping Play after stopping continues with same media
            mediaPlayFromId(currentMediaId);

        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            // mediaId is one of the "station_stream" ids built in getMediaItems.
            mediaPlayFromId(mediaId);
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            super.onPrepareFromSearch(query, extras);

            // Only logs; nothing is prepared ahead of a search play.
            Log.d("PLAYERDEBUG", "onPrepareFromSearch query = " + query);

        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);

            Log.d("PLAYERDEBUG", "onPlayFromSearch query = " + query);

            // Either exact phrase starts the first station's live stream; the title search below
            // still runs afterwards and can start a matching stream as well.
            if (query.equals("live stream") || query.equals("live streaming")) {
                mediaPlayFromId("0_0");
            }

            // Linear search over every station and stream; the first title containing the query,
            // matched case-sensitively, is played, with the id built from list positions, so a
            // match at station 1, stream 3 plays "1_3".
            for (int i = 0; i < stationData.size(); i++) {
                for (int j = 0; j < stationData.get(i).getStationStreams().size(); j++) {
                    if (stationData.get(i).getStationStreams().get(j).streamTitle.contains(query)) {

                        Log.d("PLAYERDEBUG", "Query match found: -> " + stationData.get(i).getStationStreams().get(j).streamTitle);

                        String mediaId = "" + i + "_" + j;
                        mediaPlayFromId(mediaId);
                        return;
                    } else {
                        // Logged once for every stream that does not match, not once per search.
                        Log.d("PLAYERDEBUG", "No query match found for -> " + query);
                    }
                }
            }

        }

        @Override
        public void onPause() {
            super.onPause();
            mediaPause();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            // Moves one stream forward within the current station, wrapping past the end.
            mediaSkip(1);
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            // Moves one stream back within the current station, wrapping past the start.
            mediaSkip(-1);
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            // Seeking is only logged; the player position is not changed.
            Log.d("PLAYERDEBUG", "onSeekTo pos = " + pos);
        }

    };

    /**
     * Schedules one blackout check after checkInSecs seconds; each check calls this method again
     * with the delay it is given, forming a chain. Element 0 of the Util result is compared with
     * "true", element 1 is parsed as seconds to the next check and element 2 picks the substitute
     * audio.
     */
    private void checkNextBlackout(long checkInSecs) {

        if (blackoutCheckTimer != null) {
            blackoutCheckTimer.cancel();
            // Cancelling any earlier timer keeps only one chain alive; when called from inside a
            // running task this cancels that task's own timer, which Timer allows, and the new
            // timer takes over.
            blackoutCheckTimer.purge();
        }

        // Each Timer runs its tasks on its own background thread, so the checks below run off the
        // main thread.
        blackoutCheckTimer = new Timer();
        TimerTask blackoutTask = new TimerTask() {
            @Override
            public void run() {
                String[] blackoutResult = util.checkForBlackout();
                Log.d("PLAYERDEBUG", "Blackout is " + (blackoutResult[0].equals("true") ? "" : "not ") + "active, checking again in " + blackoutResult[1] + "s");
                if (blackoutResult[0].equals("true")) {
                    // Current playback stops before the error state and any substitute audio
                    // replace it.
                    audioPlayerServiceBinder.mediaStop();
                    setErrorState(getString(R.string.blackout_message));
                    switch (blackoutResult[2]) {
                        case "REC":
                            // "REC" plays the configured blackout bed under the tag
                            // "blackout_rec".
                            audioPlayerServiceBinder.mediaPlay(appConfig.urls.blackoutBed.toString(), "blackout_rec", 0);
                            break;
                        case "BKA":
                            try {
                                // "BKA" plays stream 1 of the first station in stationData and
                                // overwrites curStreamUrl with its decoded URL.
                                curStreamUrl = URLDecoder.decode(stationData.get(0).getStationStreams().get(1).streamUrl, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            audioPlayerServiceBinder.mediaPlay(curStreamUrl, "androidauto", 0);
                            break;
                    }
                } else {
                    // Without a blackout the stream mode returns to the configured start mode.
                    appConfig.currentStreamMode = appConfig.streamStartMode;
                }
                // Checked again at the time given, with or without a blackout now
                checkNextBlackout(Long.parseLong(blackoutResult[1]));
            }
        };

        // The delay is in milliseconds, so a result of "30" schedules the next check 30000 ms
        // later.
        blackoutCheckTimer.schedule(blackoutTask, checkInSecs * 1000);

    }

    /**
     * Wraps within the current station: with four streams (0 to 3), "0_3" plus 1 gives 4, which
     * wraps to "0_0", and "0_0" minus 1 gives -1, which wraps to "0_3". Landing on stream 0 goes
     * through the live checks in mediaPlayFromId.
     */
    private void mediaSkip(int skip) {

        String[] lastMediaIdDigits = currentMediaId.split("_");
        int currentStationIndex = Integer.parseInt(lastMediaIdDigits[0]);
        int currentStreamIndex = Integer.parseInt(currentMediaId.split("_")[1]);
        int nextStreamIndex = currentStreamIndex + skip;

        if (nextStreamIndex < 0) {
            nextStreamIndex = stationData.get(currentStationIndex).getStationStreams().size() - 1;
        } else if (nextStreamIndex > stationData.get(currentStationIndex).getStationStreams().size() - 1) {
            nextStreamIndex = 0;
        }

        String nextMediaId = "" + currentStationIndex + "_" + nextStreamIndex;
        mediaPlayFromId(nextMediaId);

    }

    private void mediaPlayFromId(String mediaId) {
        // Recorded first, so onPlay, skipping and the poller use this id even when starting it
        // fails below.
        currentMediaId = mediaId;
        // Optimistic; the refusal branches below clear it again.
        isPlaying = true;

        int stationIndex = Integer.parseInt(mediaId.split("_")[0]);
        int streamIndex = Integer.parseInt(mediaId.split("_")[1]);

        try {
            // Stream URLs in the feed are percent-encoded UTF-8. An out-of-range id throws here
            // and is caught, leaving curStreamUrl at its previous value.
            curStreamUrl = URLDecoder.decode(stationData.get(stationIndex).getStationStreams().get(streamIndex).streamUrl, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without stations or a URL, the session gets the generic error state instead.
        if(stationData.size() > 0 && curStreamUrl != null) {
            // Stream 0 is the live stream and is the only one checked for blackout and geo rules.
            if (streamIndex == 0) {

                // start play and start checking every n secs for blackout change
                String[] blackoutInitCheck = util.checkForBlackout();
                Log.d("PLAYERDEBUG", "Blackout is " + (blackoutInitCheck[0].equals("true") ? "" : "not ") + "active, checking again in " + blackoutInitCheck[1] + "s");
                if (blackoutInitCheck[0].equals("true")) {
                    // A blackout refuses the live stream: playback stops, isPlaying is cleared and
                    // substitute audio may play as in checkNextBlackout.
                    audioPlayerServiceBinder.mediaStop();
                    isPlaying = false;
                    setErrorState(getString(R.string.blackout_message));
                    switch (blackoutInitCheck[2]) {
                        case "REC":
                            audioPlayerServiceBinder.mediaPlay(appConfig.urls.blackoutBed.toString(), "blackout_rec", 0);
                            break;
                        case "BKA":
                            try {
                                curStreamUrl = URLDecoder.decode(stationData.get(0).getStationStreams().get(1).streamUrl, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            audioPlayerServiceBinder.mediaPlay(curStreamUrl, "androidauto", 0);
                            break;
                    }
                } else {
                    // Geo rules apply only to the live stream, played under the tag "live".
                    if(util.isGeoLocAllowed()) {
                        audioPlayerServiceBinder.mediaPlay(curStreamUrl, "live", 0);
                    } else {
                        isPlaying = false;
                        setErrorState(getString(R.string.geo_restriction_message));
                    }
                }
                // The repeating blackout chain starts whatever the outcome, using the delay from
                // this first check.
                checkNextBlackout(Long.parseLong(blackoutInitCheck[1]));
                // a refused live start keeps its error state: no live metadata or playing state over it
                if (!isPlaying) {
                    updateLiveMetadata(false);
                    return;
                }

            } else {

                // Non-live streams play at once under the tag "androidauto", with no blackout or
                // geo check.
                audioPlayerServiceBinder.mediaPlay(curStreamUrl, "androidauto", 0);

            }

            // Polling runs only while a station's live stream plays and that station has a status
            // URL; any other choice stops a running poller.
            if (streamIndex == 0 && stationData.get(stationIndex).getStationStatusUrl().length() > 0) {

                updateLiveMetadata(true);

            } else {

                updateLiveMetadata(false);

            }

            mediaSession.setActive(true);
            // For the live stream this uses whatever song data the poller last wrote into
            // stationData.
            mediaSession.setMetadata(updateMetadata(mediaId));
            mediaSession.setPlaybackState(updatePlaybackState(isPlaying, 0));
            //force live metadata to update, else we'd need to wait for a song change before metadata changed (0 delay)
            forceMetadataRefresh = true;
        } else {

            // Shown when there are no stations or no URL could be found for the id.
            String error = getString(R.string.sorry_error);
            setErrorState(error);

        }

    }

    private void mediaPause() {
        // Cleared even when the player was not playing, so a later poll reports paused.
        isPlaying = false;
        // The paused state is sent only when the player reported it was playing.
        if(audioPlayerServiceBinder.isPlaying()) {
            audioPlayerServiceBinder.mediaStop();
            mediaSession.setPlaybackState(updatePlaybackState(false, 0));
        }
    }

    /**
     * Maps the flag to PLAYING or PAUSED at normal speed; the position is in milliseconds, which
     * the poller fills with time elapsed in the song. Play, pause and both skips are advertised in
     * every state built here.
     */
    private PlaybackStateCompat updatePlaybackState(Boolean isPlaying, long playbackPosition) {
        int playbackState = isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        return new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                )
                .setState(playbackState, playbackPosition, 1.0f)
                .build();
    }

    /**
     * Builds session metadata from stationData for a "station_stream" id. The live stream also
     * carries the album and artist written by the poller; its duration is -1 from the feed until a
     * poll replaces it. Other streams carry the feed duration in milliseconds, or 0 for podcast
     * items.
     */
    private MediaMetadataCompat updateMetadata(String mediaId) {

        int stationIndex = Integer.parseInt(mediaId.split("_")[0]);
        int streamIndex = Integer.parseInt(mediaId.split("_")[1]);

        if(streamIndex == 0) {
            return new MediaMetadataCompat.Builder()
                    .putText(MediaMetadataCompat.METADATA_KEY_TITLE, stationData.get(stationIndex).getStationStreams().get(streamIndex).streamTitle)
                    .putText(MediaMetadataCompat.METADATA_KEY_ALBUM, stationData.get(stationIndex).getStationStreams().get(streamIndex).streamAlbum)
                    .putText(MediaMetadataCompat.METADATA_KEY_ARTIST, stationData.get(stationIndex).getStationStreams().get(streamIndex).streamArtist)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, stationData.get(stationIndex).getStationStreams().get(streamIndex).streamImageUrl)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, stationData.get(stationIndex).getStationStreams().get(streamIndex).streamDuration)
                    .build();
        } else {
            return new MediaMetadataCompat.Builder()
                    .putText(MediaMetadataCompat.METADATA_KEY_TITLE, stationData.get(stationIndex).getStationStreams().get(streamIndex).streamTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, stationData.get(stationIndex).getStationStreams().get(streamIndex).streamImageUrl)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, stationData.get(stationIndex).getStationStreams().get(streamIndex).streamDuration)
                    .build();
        }

    }

    /**
     * true starts a fixed-rate timer that polls at once and then every 1000 ms; false cancels the
     * timer. Each tick starts a new thread for the network fetch, so a slow response never holds
     * up the timer thread.
     */
    private void updateLiveMetadata(Boolean updateLiveMetadata) {
        Log.d("PLAYERDEBUG", "updateLiveMetadata = " + updateLiveMetadata);

        if (updateLiveMetadata) {
            // stop any previous updater so only one keeps polling
            if (liveMetadataUpdater != null) {
                liveMetadataUpdater.cancel();
                liveMetadataUpdater.purge();
            }
            liveMetadataUpdater = new Timer();
            TimerTask sourceUpdateTask = new TimerTask() {
                @Override
                public void run() {

                    Thread liveMetadataThread = new Thread(() -> {

                        // Read on every tick, so a change of current item takes effect on the next
                        // poll.
                        int stationIndex = Integer.parseInt(currentMediaId.split("_")[0]);
                        int streamIndex = Integer.parseInt(currentMediaId.split("_")[1]);
                        long songElapsed = 0;

                        String stationStatusUrl = stationData.get(stationIndex).getStationStatusUrl();
                        // Last title stored for the live stream; a fetched title differing from it
                        // counts as a song change.
                        String currentMetadataSong = stationData.get(stationIndex).getStationStreams().get(0).streamTitle;

                        try {

                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            // The status document must hold a playlist element with title, artist,
                            // album, cover, duration and programStartTS; a missing element or
                            // failed fetch throws, the catch below logs it and that tick changes
                            // nothing.
                            Document doc = db.parse(new URL(stationStatusUrl).openStream());

                            Element statusElement = (Element) doc.getElementsByTagName("playlist").item(0);

                            String songTitle = statusElement.getElementsByTagName("title").item(0).getTextContent();
                            String songArtist = statusElement.getElementsByTagName("artist").item(0).getTextContent();
                            String songAlbum = statusElement.getElementsByTagName("album").item(0).getTextContent();
                            // An empty cover element falls back to the default album art URL.
                            String songArtUrl = statusElement.getElementsByTagName("cover").item(0).getTextContent().length() > 0 ? statusElement.getElementsByTagName("cover").item(0).getTextContent() : appConfig.urls.albumArtDefault;
                            float songDurationFloat = Float.parseFloat(statusElement.getElementsByTagName("duration").item(0).getTextContent());
                            // Duration is given in seconds, possibly fractional: "213.4" becomes
                            // 213400 ms.
                            long songDuration = Math.round(songDurationFloat * 1000);

                            String songProgramStartTs = statusElement.getElementsByTagName("programStartTS").item(0).getTextContent();
                            // Milliseconds since the program start, used below as the playback
                            // position.
                            songElapsed = getCurrentElapsed(songProgramStartTs);

                            //check for song change, or for forced refresh then update song data
                            if (!songTitle.equals(currentMetadataSong) || forceMetadataRefresh) {
                                forceMetadataRefresh = false;

                                Log.d("PLAYERDEBUG", "song change: " + currentMetadataSong + " -> " + songTitle);

                                // Writes into the station's live entry, which updateMetadata and
                                // the browse list read.
                                stationData.get(stationIndex).getStationStreams().get(0).streamTitle = songTitle;
                                stationData.get(stationIndex).getStationStreams().get(0).streamArtist = songArtist;
                                stationData.get(stationIndex).getStationStreams().get(0).streamAlbum = songAlbum;
                                stationData.get(stationIndex).getStationStreams().get(0).streamImageUrl = songArtUrl;
                                stationData.get(stationIndex).getStationStreams().get(0).streamDuration = songDuration;

                                //notify session of metadata change changed if we're streaming the live stream
                                if (streamIndex == 0) {
                                    // Only when the current item is this station's live stream do
                                    // metadata and position go to the session.
                                    mediaSession.setMetadata(updateMetadata(currentMediaId));
                                    mediaSession.setPlaybackState(updatePlaybackState(isPlaying, songElapsed));
                                }

                                //notify Android Auto of metadata change
                                notifyChildrenChanged(String.valueOf(stationIndex));

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    });

                    liveMetadataThread.start();

                }
            };
            // Period of 1000 ms; a slow fetch can overlap the next tick, since each tick starts
            // its own thread.
            liveMetadataUpdater.scheduleAtFixedRate(sourceUpdateTask, 0, 1000);
        } else {
            // Null means the poller was never started.
            if (liveMetadataUpdater != null) {
                liveMetadataUpdater.cancel();
                liveMetadataUpdater.purge();
            }
        }
    }

    /* MEDIA BROWSER SERVICE */

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root and extras whatever its package or uid; the extras
        // declare content style support and give the browsable and playable style hints the value
        // 1.
        Bundle extras = new Bundle();
        extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        return new BrowserRoot(ROOT_ID, extras);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // detach must come before the deferred send; getMediaItems sends before returning, so a
        // client gets whatever stationData holds now, and the root notification after parsing
        // makes clients ask again.
        result.detach();
        getMediaItems(parentId, result);
    }

    private void getMediaItems(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {

        List<MediaBrowserCompat.MediaItem> mediaItemList = new ArrayList<>();

        // The root lists each station as a browsable item whose id is its position in stationData.
        if (parentId.equals(ROOT_ID)) {

            //build list of stations
            for (int i = 0; i < stationData.size(); i++) {

                MediaBrowserCompat.MediaItem stationItem = new MediaBrowserCompat.MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId(String.valueOf(i))
                                .setTitle(stationData.get(i).getStationTitle())
                                .setIconUri(Uri.parse(stationData.get(i).getStationImageUrl()))
                                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                );

                mediaItemList.add(stationItem);

            }

        } else {

            //not our root id so build list of stations' streams
            int stationIndex = Integer.parseInt(parentId);

            //build station streams list
            for (int j = 0; j < stationData.get(stationIndex).getStationStreams().size(); j++) {

                // Titles the live entry for clients: a polled title "Song A" shows as "Live
                // Stream: Song A", while a title already equal to "Live Stream" is left as it is.
                String prefix = j == 0 && !stationData.get(stationIndex).getStationStreams().get(j).streamTitle.equals("Live Stream") ? "Live Stream: " : "";
                String streamTitle = prefix + stationData.get(stationIndex).getStationStreams().get(j).streamTitle;

                MediaBrowserCompat.MediaItem streamItem = new MediaBrowserCompat.MediaItem(
                        new MediaDescriptionCompat.Builder()
                                .setMediaId(stationIndex + "_" + j)
                                .setTitle(streamTitle)
                                .setIconUri(Uri.parse(stationData.get(stationIndex).getStationStreams().get(j).streamImageUrl))
                                .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                );

                mediaItemList.add(streamItem);
            }

        }

        // Before parsing finishes, or if it fails, a station list can be empty and is still sent.
        result.sendResult(mediaItemList);

    }

    /**
     * Parses the station XML feed on its own thread into AutoStation entries. Stations without a
     * podcast feed are added at once; the rest are added when their RSS callback completes, with
     * RSS items appended after the XML streams. A DispatchGroup is entered per station and left
     * when that station is added or its RSS fails.
     */
    private void buildStreamData(URL xmlFeed) {

        Thread streamDataThread = new Thread(() -> {

            try {

                //XML
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(xmlFeed.openStream()));
                // Merges adjacent text nodes so each getTextContent below reads whole values.
                doc.getDocumentElement().normalize();

                NodeList stationNodesList = doc.getElementsByTagName("station");

                // notify is handed dispatchNotification, which tells clients the root list has
                // changed.
                DispatchGroup dispatchGroup = new DispatchGroup();

                Runnable dispatchNotification = new Runnable() {
                    @Override
                    public void run() {
                        // Clients reload the station list, which now includes the stations added
                        // so far.
                        notifyChildrenChanged(ROOT_ID);
                    }
                };

                for (int i = 0; i < stationNodesList.getLength(); i++) {

                    dispatchGroup.enter();

                    //station
                    Element stationElem = (Element) stationNodesList.item(i);

                    // Every station must carry all five tags read here; a missing one throws and
                    // ends the whole parse in the catch at the bottom, with stations already added
                    // kept.
                    String stationCallsign = stationElem.getElementsByTagName("stationcallsign").item(0).getTextContent();
                    String stationTitle = stationElem.getElementsByTagName("stationtitle").item(0).getTextContent();
                    String stationImage = stationElem.getElementsByTagName("stationimage").item(0).getTextContent();
                    String stationStatusUrl = stationElem.getElementsByTagName("stationstatusurl").item(0).getTextContent();
                    String podcastRss = stationElem.getElementsByTagName("pOnDemandRssSrc").item(0).getTextContent();

                    // A non-empty RSS URL marks a podcast station: its XML streams are read first,
                    // then its RSS items.
                    if(podcastRss.length() > 0) {
                        //parse podcasts rss

                        ArrayList<AutoStream> metadataList = new ArrayList<>();
                        //station streams
                        NodeList streamsNodeList = stationElem.getElementsByTagName("stationstreams");

                        for (int j = 0; j < streamsNodeList.getLength(); j++) {

                            NodeList streamNodeList = ((Element) streamsNodeList.item(0)).getElementsByTagName("stream");

                            for (int k = 0; k < streamNodeList.getLength(); k++) {

                                Element streamElem = (Element) streamNodeList.item(k);

                                String streamTitle = streamElem.getElementsByTagName("streamtitle").item(0).getTextContent();
                                String streamImage = streamElem.getElementsByTagName("streamimage").item(0).getTextContent();
                                // Seconds are rounded before scaling: "95.6" becomes 96 and then
                                // 96000 ms.
                                long streamDuration = Math.round(Float.parseFloat(streamElem.getElementsByTagName("streamduration").item(0).getTextContent())) * 1000;
                                String streamUrl = streamElem.getElementsByTagName("streamurl").item(0).getTextContent();

                                // The first stream gets duration -1, which marks the live stream
                                // until the poller fills in the song length.
                                AutoStream stream = new AutoStream(k, streamTitle, streamImage, k == 0 ? -1 : streamDuration, streamUrl);

                                metadataList.add(stream);
                            }

                        }

                        // Final copy of the loop index for use inside the callback.
                        final int stationNumber = i;

                        // Results come back through the onFinish callback after the RSS feed is
                        // fetched and parsed, so this station is added after the loop has moved
                        // on.
                        Parser parser = new Parser.Builder().build();
                        parser.onFinish(new OnTaskCompleted() {

                            @Override
                            public void onTaskCompleted(Channel channel) {

                                ArrayList<Article> articleList = new ArrayList<>(channel.getArticles());

                                //each feed item is appended after the entries built from the XML feed, numbered on from them
                                for (int i = 0; i < articleList.size(); i++) {

                                    String streamUrl = articleList.get(i).getAudio();
                                    // Items without an image get the default album art URL.
                                    String streamImage = articleList.get(i).getImage() != null ? articleList.get(i).getImage() : appConfig.urls.albumArtDefault;
                                    String streamTitle = articleList.get(i).getTitle();
                                    // Numbering continues after the XML streams: with three of
                                    // them, the first item gets 3; podcast items carry duration 0.
                                    AutoStream stream = new AutoStream(metadataList.size(), streamTitle, streamImage, 0L, streamUrl);

                                    metadataList.add(stream);

                                }

                                // Added only now, so its stationData position depends on when its
                                // RSS finished.
                                stationData.add(new AutoStation(stationNumber, stationCallsign, stationTitle, stationImage, stationStatusUrl, metadataList));
                                dispatchGroup.leave();

                            }

                            @Override
                            public void onError(Exception e) {
                                e.printStackTrace();
                                // A failed RSS parse still leaves the group, but the station is
                                // never added and does not appear to clients.
                                dispatchGroup.leave();
                            }

                        });

                        parser.execute(podcastRss);

                    } else {

                        ArrayList<AutoStream> metadataList = new ArrayList<>();
                        //station streams
                        NodeList streamsNodeList = stationElem.getElementsByTagName("stationstreams");

                        for (int j = 0; j < streamsNodeList.getLength(); j++) {

                            NodeList streamNodeList = ((Element) streamsNodeList.item(0)).getElementsByTagName("stream");

                            for (int k = 0; k < streamNodeList.getLength(); k++) {

                                Element streamElem = (Element) streamNodeList.item(k);

                                String streamTitle = streamElem.getElementsByTagName("streamtitle").item(0).getTextContent();
                                String streamImage = streamElem.getElementsByTagName("streamimage").item(0).getTextContent();
                                long streamDuration = Math.round(Float.parseFloat(streamElem.getElementsByTagName("streamduration").item(0).getTextContent())) * 1000;
                                String streamUrl = streamElem.getElementsByTagName("streamurl").item(0).getTextContent();

                                AutoStream stream = new AutoStream(k, streamTitle, streamImage, k == 0 ? -1 : streamDuration, streamUrl);

                                metadataList.add(stream);

                            }

                        }

                        // Stations without a podcast feed are added at once, keeping feed order
                        // among themselves.
                        stationData.add(new AutoStation(i, stationCallsign, stationTitle, stationImage, stationStatusUrl, metadataList));
                        dispatchGroup.leave();

                    }

                    // Called once per station, right after that station's enter and either its
                    // leave or its pending RSS request.
                    dispatchGroup.notify(dispatchNotification);

                }

            } catch (Exception e) {
                // Any parse error stops the loop; stations already added stay in stationData.
                e.printStackTrace();
            }

        });
        streamDataThread.start();

    }

    /* MEDIA PLAYER SERVICE */

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the player service's own AudioServiceBinder, which hands back the
            // service object the playback calls use.
            audioPlayerServiceBinder = ((AudioPlayerService.AudioServiceBinder) service).getService();
            Log.d("PLAYERDEBUG", "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; the last service reference is kept.
            Log.d("PLAYERDEBUG", "onServiceDisconnected");
        }

    };

    /**
     * Every refusal here uses STATE_ERROR with ERROR_CODE_AUTHENTICATION_EXPIRED; the message text
     * is what tells blackout, geo restriction and the generic error apart.
     */
    void setErrorState(String errorMessage) {
        PlaybackStateCompat errorState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_ERROR, 0, 0)
                .setErrorMessage(PlaybackStateCompat.ERROR_CODE_AUTHENTICATION_EXPIRED, errorMessage)
                .build();
        mediaSession.setPlaybackState(errorState);
    }

    /**
     * Parses the start time in the device's default zone and subtracts it from localToGMT, which
     * is shifted by the same zone offset, so the offsets cancel; a program that started ten
     * minutes ago gives 600000. A start in the future is clamped to 0.
     */
    private long getCurrentElapsed(String programStartTs) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        Date dateObj = null;
        try {
            dateObj = sdf.parse(programStartTs);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date dateNow = localToGMT();

        long current = dateNow.getTime() - dateObj.getTime();

        return current < 0 ? 0 : current;

    }

    /**
     * Formats now as UTC wall-clock text and reads it back through Date(String), which treats
     * zone-less text as local time; the result's local reading equals the current UTC time,
     * matching a UTC programStartTS parsed in the local zone.
     */
    private static Date localToGMT() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcStr = sdf.format(date);
        return new Date(utcStr);
    }

}
