/*
 * Plays one ExoPlayer stream in the foreground, in live, on-demand or preroll mode, and mirrors
 * its state to the OS media session, a player notification and app-wide broadcasts. On creation it
 * requests audio focus and queues two jobs on the main looper: building the player, then attaching
 * the notification manager and session connector to it. Because both jobs go through the same
 * handler in that order, the player exists when they are attached. Bound clients reach the service
 * through the binder and call mediaPlay, mediaStop and seekTo, which post every player call to the
 * main thread. When playback starts, a one-second timer fills the static current* fields, and the
 * notification adapter and sendRemoteMetadata read those fields.
 */
package com.obrirel.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AudioPlayerService extends Service {

    /**
     * The same binder is returned for every bind; clients call getService on it to reach this
     * running instance.
     */
    private final IBinder audioServiceBinder = new AudioServiceBinder();
    /**
     * ExoPlayer must be used from the thread it was built on, so every build, control and release
     * of the player goes through this main-looper handler.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * The notification manager uses the channel id and notification id; onNotificationPosted then
     * passes the posted id to startForeground.
     */
    private final String CHANNEL_ID = "NOTIFICATION_CHANNEL";
    private final int NOTIFICATION_ID = 123;

    GlobalAppClass appConfig;
    SimpleExoPlayer player;
    private MediaSessionConnector mediaSessionConnector;
    private PlayerNotificationManager notificationManager;
    private Timer metadataUpdater;
    private Thread metadataLiveUpdateThread;
    private Util util;

    /**
     * When true, the next metadata tick republishes metadata even if the title has not changed;
     * each branch that publishes resets it to false.
     */
    private Boolean forceMetadataRefresh = false;
    /**
     * Set in initMediaPlayer when focus is requested, and used again in onDestroy to give focus
     * back.
     */
    private static AudioManager audioManager;
    /**
     * Passed to the focus request as the handler that delivers afChangeListener callbacks.
     */
    private static final Handler afChangeHandler = new Handler();

    /**
     * These static fields hold the only copy of the now-playing data. onCreate and the metadata
     * tick write them, on timer and worker threads. The notification adapter and
     * sendRemoteMetadata read them on the main thread.
     */
    private static String currentTitle = null;
    private static String currentArtist = null;
    private static String currentAlbum = null;
    private static String currentImageUrl = null;
    private static Bitmap currentArtBitmap = null;
    /**
     * Static and created in initMediaSession; sendRemoteMetadata and the player listener push
     * state into it.
     */
    static MediaSessionCompat mediaSession;

    //Handles audio focus when playing a sound file
    private final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // The player is built in a posted block and cleared in onDestroy's posted block, so a
            // focus callback can arrive while it is null.
            if(player != null) {
                // A transient loss only clears playWhenReady, so the prepared media item is kept
                // and can resume without reloading.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // On regaining focus, playback resumes only in live mode, from position 0 of
                    // the current item; on-demand and preroll audio stays paused.
                    if (appConfig.currentStreamMode.equals("live")) {
                        player.seekTo(0);
                        player.setPlayWhenReady(true);
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // A permanent loss pauses the same way; only a later AUDIOFOCUS_GAIN resumes,
                    // and only in live mode.
                    if (player.getPlayWhenReady()) player.setPlayWhenReady(false);
                }
            }

        }
    };

    // Initialize player, media session and notification
    @Override
    public void onCreate() {
        super.onCreate();

        // The three init calls queue their player work on the main looper, and that work runs only
        // after onCreate returns. So appConfig, assigned below, is already set when the player
        // listener first uses it.
        initMediaPlayer();
        initMediaSession();
        initNotification();

        appConfig = (GlobalAppClass) getApplicationContext();
        util = new Util(this);

        // Default now-playing text until the first metadata tick: the app name as title, and the
        // station slogan or an empty string as artist.
        currentTitle = getResources().getString(R.string.app_name);
        if (appConfig.stationSlogan != null) {
            currentArtist = appConfig.stationSlogan;
        } else {
            currentArtist = "";
        }

        // If either value is null, currentImageUrl keeps its current static value, which is null
        // on first creation, and the notification then shows no large icon.
        if (appConfig.urls != null && appConfig.urls.logo != null) {
            currentImageUrl = appConfig.urls.logo;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The metadata timer stops first, so no tick posts work for the released player
        getMetadata(false);
        audioManager.abandonAudioFocus(afChangeListener);
        // The notification manager and session connector are detached before the player is
        // released, so neither is left holding a released player.
        notificationManager.setPlayer(null);
        mediaSessionConnector.setPlayer(null);
        mediaSession.setActive(false);
        mediaSession.release();
        // Release is posted, so it runs after any player work already queued on the main looper.
        mainThreadHandler.post(() -> {
            player.release();
            player = null;
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return audioServiceBinder;
    }

    //Request audio focus and initialize the ExoPlayer
    private void initMediaPlayer(){
        // These attributes describe music playback and are used only to build the focus request.
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // Delayed gain is accepted: if focus cannot be granted now, the system can grant it later
        // by calling afChangeListener with AUDIOFOCUS_GAIN.
        AudioFocusRequest focusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(afChangeListener, afChangeHandler)
                        .build();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.requestAudioFocus(focusRequest);

        mainThreadHandler.post(() -> {
            // Built inside the posted block, so it is created on the main thread.
            player = new SimpleExoPlayer.Builder(this).build();
            player.addListener(new Player.EventListener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // Each change in isPlaying maps to one media-session state (playing, buffering
                    // or paused) and ends with an updateTransport broadcast.
                    String playerState;
                    if (isPlaying) {
                        // Only the playing state reports the real position and a speed of 1; the
                        // other states report position 0 and speed 0.
                        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                                .setState(PlaybackStateCompat.STATE_PLAYING, player.getCurrentPosition(), 1.0f)
                                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_FAST_FORWARD)
                                .build());

                        // Each start of playback restarts the metadata timer, and
                        // sendRemoteMetadata pushes the current fields at once rather than after
                        // the first tick.
                        getMetadata(true);
                        sendRemoteMetadata();
                        playerState = "playing";
                    } else {
                        int exoState = player.getPlaybackState();
                        Log.d(appConfig.DEBUG_TAG, "exoState = "+exoState);
                        // A stall while buffering leaves the metadata timer running, so position
                        // updates continue through it.
                        if (exoState == Player.STATE_BUFFERING) {
                            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                                    .setState(PlaybackStateCompat.STATE_BUFFERING, 0, 0f)
                                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_FAST_FORWARD)
                                    .build());
                            playerState = "buffering";
                        } else {
                            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0f)
                                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_FAST_FORWARD)
                                    .build());

                            // Paused, ended and idle all stop the metadata timer.
                            getMetadata(false);
                            // When a preroll clip finishes, prerollAudioEnded is broadcast.
                            if (exoState == Player.STATE_ENDED && appConfig.currentStreamMode.equals("preroll")) {
                                Intent intent = new Intent()
                                        .setAction("prerollAudioEnded");
                                sendBroadcast(intent);
                            }
                            playerState = "paused";
                        }
                    }
                    // Receivers get one of "playing", "buffering" or "paused" under the
                    // playerState extra.
                    Intent intent = new Intent()
                            .setAction("updateTransport");
                    intent.putExtra("playerState", playerState);
                    sendBroadcast(intent);
                }
            });
        });
    }

    //Initialize androidx.media MediaSession which allows us to control playback from the OS
    private void initMediaSession(){
        //Must specify which broadcast receiver will "receive" button presses from the OS
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        // The session is given the media button receiver component so the OS can route hardware
        // and headset buttons to it.
        mediaSession = new MediaSessionCompat(getApplicationContext(), "mediaSessionTag", mediaButtonReceiver, null);
        // The connector is bound to the player later, in initNotification's posted block.
        mediaSessionConnector = new MediaSessionConnector(mediaSession);

        //Start the session in the paused state
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_FAST_FORWARD)
                .build());
        // The session is made active so that the OS sends it media button events.
        mediaSession.setActive(true);

        //Create intent and broadcast receiver and add it to mediaSession object
        Intent btnIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        btnIntent.setClass(this, MediaButtonReceiver.class);
        // Request code 0 and no flags: every call yields the same broadcast to
        // MediaButtonReceiver.
        PendingIntent btnReceiver = PendingIntent.getBroadcast(this, 0, btnIntent, 0);
        mediaSession.setMediaButtonReceiver(btnReceiver);
    }

    private void initNotification() {
        // The manager creates the notification channel named after the app and reads the shown
        // text and art from DescriptionAdapter.
        notificationManager = PlayerNotificationManager.createWithNotificationChannel(this, CHANNEL_ID,
                R.string.app_name, NOTIFICATION_ID,
                new DescriptionAdapter(),
                new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        // Each time the notification is posted, startForeground is called with it.
                        startForeground(notificationId, notification);
                    }

                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        // When the notification is cancelled, for any reason, the service stops
                        // itself.
                        stopSelf();
                    }
                }
        );

        // This job is queued after the player-building job from initMediaPlayer on the same
        // handler, so player is non-null here.
        mainThreadHandler.post(() -> {
            notificationManager.setUseChronometer(false);
            notificationManager.setPlayer(player);
            mediaSessionConnector.setPlayer(player);
        });
    }

    public void mediaPlay(String mediaUrl, String mediaType, long mediaPos) {
        Log.d(appConfig.DEBUG_TAG, "mediaPlay mediaUrl = " + mediaUrl);
        Log.d(appConfig.DEBUG_TAG, "mediaPlay mediaType = " + mediaType);
        Log.d(appConfig.DEBUG_TAG, "mediaPlay mediaPos = " + mediaPos);

        // The mode and URL are stored on appConfig first, because the focus listener, the metadata
        // timer and mediaContinuePlay all read them.
        appConfig.currentStreamMode = mediaType;
        // If the URL is malformed, the stack trace is printed and currentStream keeps its old
        // value, but the string is still handed to the player below.
        try {
            appConfig.urls.currentStream = new URL(mediaUrl);
        }catch(Exception e){
            e.printStackTrace();
        }

        MediaItem mediaItem = new MediaItem.Builder().setUri(mediaUrl).build();
        // The order is set item, seek, prepare, play. Seeking before prepare makes the new item
        // start at mediaPos, given in milliseconds.
        mainThreadHandler.post(() -> {
            player.setMediaItem(mediaItem);
            player.seekTo(mediaPos);
            player.prepare();
            player.setPlayWhenReady(true);
        });
    }

    public void mediaContinuePlay() {
        // Only on-demand audio resumes where it stopped, from podcastLastPos. Live and preroll
        // streams restart at 0. For example, an episode stopped at 754000 ms resumes at 754000.
        long pos = 0;
        if (appConfig.currentStreamMode.equals("ondemand")) pos = podcastLastPos;
        mediaPlay(appConfig.urls.currentStream.toString(), appConfig.currentStreamMode, pos);
    }

    public void mediaStop(){
        // Skipped when the player is null, i.e. not yet built or already released.
        if(player != null) {
            mainThreadHandler.post(() -> {
                // stop(true) also resets the player, so resuming needs mediaPlay to set the item
                // again, which mediaContinuePlay does.
                player.stop(true);
                player.setPlayWhenReady(false);
            });
        }
    }

    /**
     * Returns false while the player is null.
     */
    public Boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        } else {
            return false;
        }
    }

    public void seekTo(int percentComplete) {
        // A percentage is turned into milliseconds of the current duration. For example, duration
        // 200000 and 25 gives 200000 * 0.25 = 50000.
        long position = (long)(player.getDuration() * (percentComplete/100.0));
        mainThreadHandler.post(() -> player.seekTo(position));
    }

    public void removeNotification() {
        // Detaching the player from the manager takes the notification down.
        notificationManager.setPlayer(null);
    }

    /**
     * The last on-demand position in ms. Each on-demand tick with an unchanged title records it,
     * and mediaContinuePlay reads it.
     */
    private static long podcastLastPos;

    /**
     * With true, any running timer is cancelled and a new one runs the tick every second, starting
     * at once. With false, the timer is only cancelled. So at most one timer is active at a time.
     */
    final void getMetadata(Boolean shouldUpdate) {
        Log.d(appConfig.DEBUG_TAG, "getMetadata(): "+shouldUpdate);
        if (shouldUpdate) {
            if (metadataUpdater != null) {
                metadataUpdater.cancel();
                metadataUpdater.purge();
            }
            // A cancelled Timer cannot be scheduled again, so each restart creates a new one.
            metadataUpdater = new Timer();

            TimerTask loadTrackInfo = new TimerTask() {
                @Override
                public void run() {

                    //Updating metadata is different for Preparsed and Live streams
                    if (appConfig.currentStreamMode.equals("live")) {
                        // Each live tick interrupts and drops the previous worker before it starts
                        // a new one.
                        if (metadataLiveUpdateThread != null) {
                            metadataLiveUpdateThread.interrupt();
                            metadataLiveUpdateThread = null;
                        }

                        metadataLiveUpdateThread = new Thread(() -> {
                            try {
                                // Without a status URL, each tick publishes a fixed title, the
                                // default cover URL, launcher-icon art and zero position and
                                // duration.
                                if (appConfig.urls.status == null) {
                                    forceMetadataRefresh = false;
                                    currentTitle = appConfig.liveStreamMenuTitle;
                                    currentArtist = "";
                                    currentAlbum = "";
                                    currentImageUrl = appConfig.urls.albumArtDefault;
                                    currentArtBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                                    Intent intent = new Intent()
                                            .setAction("updateMetadata");
                                    intent.putExtra("title", currentTitle);
                                    intent.putExtra("artist", currentArtist);
                                    intent.putExtra("album", "");
                                    intent.putExtra("cover", currentImageUrl);
                                    intent.putExtra("elapsed", 0);
                                    intent.putExtra("duration", 0);
                                    sendBroadcast(intent);

                                    // invalidate makes the notification manager rebuild the
                                    // notification, so DescriptionAdapter reads the updated
                                    // fields.
                                    notificationManager.invalidate();

                                    Intent positionIntent = new Intent()
                                            .setAction("updatePosition");
                                    positionIntent.putExtra("elapsed", 0);
                                    positionIntent.putExtra("duration", 0);
                                    positionIntent.putExtra("startTs", 0);
                                    sendBroadcast(positionIntent);

                                    sendRemoteMetadata();
                                } else {
                                    // The status document is fetched on this worker thread, away
                                    // from the timer and main threads.
                                    InputStream input = appConfig.urls.status.openStream();

                                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                    // Keep external entities out of the remote status document
                                    try {
                                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                    } catch (ParserConfigurationException ignored) {
                                        // Parser does not support these features
                                    }
                                    DocumentBuilder builder = factory.newDocumentBuilder();
                                    Document doc = builder.parse(input);
                                    input.close();
                                    // The document must have a playlist element with title,
                                    // artist, album, cover, duration and programStartTS children.
                                    // If one is missing, the resulting exception is caught below,
                                    // and the tick publishes nothing.
                                    Element playlist = (Element) doc.getElementsByTagName("playlist")
                                            .item(0);

                                    String title = playlist.getElementsByTagName("title")
                                            .item(0).getTextContent();
                                    String artist = playlist.getElementsByTagName("artist")
                                            .item(0).getTextContent();
                                    String album = playlist.getElementsByTagName("album")
                                            .item(0).getTextContent();
                                    // An empty cover element falls back to the default album-art
                                    // URL.
                                    String imageUrl = playlist.getElementsByTagName("cover").item(0).getTextContent().length() > 0 ? playlist.getElementsByTagName("cover").item(0).getTextContent() : appConfig.urls.albumArtDefault;

                                    float durationSeconds = Float.parseFloat(playlist.getElementsByTagName("duration")
                                            .item(0)
                                            .getTextContent());

                                    // duration is given in seconds and may be fractional. For
                                    // example, "212.5" becomes 212500 ms.
                                    long duration = Math.round(durationSeconds * 1000);

                                    String programStartTS = playlist.getElementsByTagName("programStartTS")
                                            .item(0)
                                            .getTextContent();

                                    // util works out the elapsed time from the program start
                                    // timestamp.
                                    long currentElapsed = util.getCurrentElapsed(programStartTS);

                                    Element preload = (Element) playlist.getElementsByTagName("preload")
                                            .item(0);

                                    //Get info for next song if it is broadcast with this metadata
                                    if (preload != null) {
                                        String pTitle = preload.getElementsByTagName("pTitle").item(0).getTextContent();
                                        String pArtist = preload.getElementsByTagName("pArtist").item(0).getTextContent();
                                        String pAlbum = preload.getElementsByTagName("pAlbum").item(0).getTextContent();
                                        String pCover = preload.getElementsByTagName("pCover").item(0).getTextContent();

                                        Intent preloadIntent = new Intent()
                                                .setAction("updatePreload");
                                        preloadIntent.putExtra("pTitle", pTitle);
                                        preloadIntent.putExtra("pArtist", pArtist);
                                        preloadIntent.putExtra("pAlbum", pAlbum);
                                        preloadIntent.putExtra("pCover", pCover);
                                        sendBroadcast(preloadIntent);
                                    }

                                    //Check if it is a new song
                                    if (!title.equals(currentTitle) || forceMetadataRefresh) {
                                        Log.d(appConfig.DEBUG_TAG, (forceMetadataRefresh ? "forced" : "") + "Song Change " + currentTitle + " -> " + title);
                                        forceMetadataRefresh = false;
                                        currentTitle = title;
                                        currentArtist = artist;
                                        currentAlbum = album;
                                        currentImageUrl = imageUrl;
                                        // The cover bitmap is downloaded here on the worker
                                        // thread, before the broadcasts below.
                                        currentArtBitmap = util.bitmapFromUrl(getApplicationContext(), imageUrl);

                                        Intent intent = new Intent()
                                                .setAction("updateMetadata");
                                        intent.putExtra("title", title);
                                        intent.putExtra("artist", artist);
                                        intent.putExtra("album", album);
                                        intent.putExtra("cover", imageUrl);
                                        intent.putExtra("elapsed", currentElapsed);
                                        intent.putExtra("duration", duration);
                                        sendBroadcast(intent);

                                        notificationManager.invalidate();

                                        sendRemoteMetadata();
                                    } else {
                                        // When the song is unchanged, only the position is sent,
                                        // with the program start timestamp as startTs.
                                        Intent intent = new Intent()
                                                .setAction("updatePosition");
                                        intent.putExtra("elapsed", currentElapsed);
                                        intent.putExtra("duration", duration);
                                        intent.putExtra("startTs", programStartTS);
                                        sendBroadcast(intent);
                                    }

                                }
                            } catch (Exception e) {
                                // Failures such as network or parse errors are only printed, and
                                // the next tick tries again.
                                e.printStackTrace();
                            }
                        });

                        metadataLiveUpdateThread.start();

                    } else if (appConfig.currentStreamMode.equals("ondemand")) {

                        //Parse the podcast, show and file indices of the file currently playing
                        int currentPodcast = Integer.parseInt(appConfig.currentFilePlaying.split("_")[0]);
                        int currentShow = Integer.parseInt(appConfig.currentFilePlaying.split("_")[1]);
                        int currentFile = Integer.parseInt(appConfig.currentFilePlaying.split("_")[2]);

                        final String theTitle = appConfig.podcasts.get(currentPodcast).channelShows.get(currentShow).showFiles.get(currentFile).title;
                        // Without podcastRss the stored duration is taken as seconds and scaled,
                        // so 1800 becomes 1800000 ms. Otherwise the player's own duration is used.
                        // The player's duration is read in the posted blocks, on the main thread.
                        final java.util.function.LongSupplier theDuration = () -> (appConfig.urls.podcastRss == null) ? (long) (appConfig.podcasts.get(currentPodcast).channelShows.get(currentShow).showFiles.get(currentFile).duration * 1000L) : player.getDuration();
                        // An empty image URL on the file falls back to the default album-art URL.
                        final String thisCover = (appConfig.podcasts.get(currentPodcast).channelShows.get(currentShow).showFiles.get(currentFile).imageUrl.length() > 0) ? appConfig.podcasts.get(currentPodcast).channelShows.get(currentShow).showFiles.get(currentFile).imageUrl : appConfig.urls.albumArtDefault;

                        // The static fields and the bitmap are set on the timer thread. The
                        // broadcast is posted to the main thread because it reads the player's
                        // position and duration.
                        if (!theTitle.equals(currentTitle) || forceMetadataRefresh) {
                            Log.d(appConfig.DEBUG_TAG, "song change: " + currentTitle + " -> " + theTitle);
                            forceMetadataRefresh = false;

                            currentTitle = theTitle;
                            currentArtist = "";
                            currentAlbum = "";
                            currentImageUrl = thisCover;
                            currentArtBitmap = util.bitmapFromUrl(getApplicationContext(), thisCover);

                            mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                Intent intent = new Intent()
                                        .setAction("updateMetadata");
                                    intent.putExtra("title", theTitle);
                                    intent.putExtra("artist", "");
                                    intent.putExtra("album", "");
                                    intent.putExtra("cover", thisCover);
                                    intent.putExtra("elapsed", player.getCurrentPosition());
                                    intent.putExtra("duration", theDuration.getAsLong());
                                    sendBroadcast(intent);

                                    notificationManager.invalidate();

                                    sendRemoteMetadata();
                                }
                            });

                        } else {
                            // When the title is unchanged, the tick posts a position update and
                            // records the position for mediaContinuePlay.
                            mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent positionIntent = new Intent()
                                            .setAction("updatePosition");
                                    positionIntent.putExtra("elapsed", player.getCurrentPosition());
                                    positionIntent.putExtra("duration", theDuration.getAsLong());
                                    sendBroadcast(positionIntent);

                                podcastLastPos = player.getCurrentPosition();
                                }
                            });
                       }
                    }
                }
            };

            // No initial delay, then a fixed rate of one tick every 1000 ms.
            metadataUpdater.scheduleAtFixedRate(loadTrackInfo, 0, 1000);
        } else {
            // Cancelling only stops future ticks; a live worker thread that has already started
            // runs to its end.
            if (metadataUpdater != null) {
                metadataUpdater.cancel();
                metadataUpdater.purge();
            }
        }

    }

    /**
     * Pushes the static fields into the session on the main thread. They are read when the posted
     * block runs, not when it is posted, and the duration comes from the player.
     */
    final void sendRemoteMetadata() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentAlbum)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentArtBitmap)
                .build()));
    }

    // Load album art from a URL and hand it to the notification callback
    private void loadBitmapFromUrlWithCallback(Context context, String url, PlayerNotificationManager.BitmapCallback callback) {
        // Glide loads the bitmap asynchronously and passes it to the callback, which updates the
        // notification's large icon.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        callback.onBitmap(bitmap);
                    }

                    // Left empty because the bitmap is handed to the callback and not kept.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    /**
     * The notification manager calls this adapter on each rebuild, so it always shows the latest
     * static now-playing fields.
     */
    private class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {

        @Override
        public String getCurrentContentTitle(Player player) {
            return currentTitle;
        }

        @Override
        public String getCurrentContentText(Player player) {
            return currentArtist;
        }

        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            // Returns null at once, and the art arrives later through the callback. With a null
            // URL, no icon is shown.
            if (currentImageUrl != null) {
                loadBitmapFromUrlWithCallback(getApplicationContext(), currentImageUrl, callback);
            }

            return null;
        }

        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT reuses any matching
            // pending intent and replaces its extras.
            return PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    public class AudioServiceBinder extends Binder {
        AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

}
