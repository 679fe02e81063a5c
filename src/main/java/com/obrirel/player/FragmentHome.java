/*
 * Drives the player's home screen: it shows the playing or upcoming song, the transport buttons,
 * the vote and song-alert buttons, a song history list, and the splash, preroll and banner ads.
 * Startup is a chain run through notifyMethodDone: "prerollstart" shows the splash, "splash" runs
 * the PRB, "prb" runs the PRV/PRA, and "prvpra" enables playback, starts the stream and begins
 * banner ads; in a UI test the chain jumps straight to "prvpra". Each ad stage ends by calling
 * closeAd with its code, which hides the ad views and hands the code back to notifyMethodDone.
 * Player state arrives as broadcasts handled by playerReceiver, while playback commands go to
 * MainActivity. The shared GlobalAppClass supplies colors, URLs, ad settings and the stream mode,
 * and this class also writes back to it (vote flag, script to render).
 */
package com.obrirel.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Must be hosted by a MainActivity, since the buttons and the startup chain cast getActivity() to
 * it.
 */
public class FragmentHome extends Fragment {
    // Setup Globals
    private GlobalAppClass appConfig;
    /**
     * Private "prefs" store; only "device_uuid" and "song_alerts_json" are read from it here.
     */
    private SharedPreferences sharedPrefs;
    private Util util;

    // Setup Views
    private NestedScrollView mainContainer;
    private RelativeLayout videoLayout;
    private RelativeLayout splashLayout;
    private Button btnPlay;
    private Button btnVoteUp;
    private Button btnVoteDown;
    private Button btnAlertAdd;
    private Button btnNext;
    private Button btnPrev;
    private ImageView albumArt;
    private ImageView pAlbumArt;
    private ImageView splashImage;
    private TextView songTitle;
    private TextView songArtist;
    private TextView songAlbum;
    private TextView elapsedTime;
    private TextView totalTime;
    private WebView adView;
    private VideoView videoView;
    private SeekBar progress;
    private Button adViewClose;
    private Button videoClose;

    // Other Globals
    private Animation rotate;
    private Timer prerollTimer;
    /**
     * Code of the ad now on screen ("prb", "prvpra" or "bnr"); the close buttons pass it to
     * closeAd, so it decides which startup step, if any, follows.
     */
    private String currentAdType;
    private Timer bannerAdTimer;
    /**
     * Set once the "prvpra" step finishes; until then, unhiding the fragment or turning the screen
     * on does not start the banner rotator.
     */
    private Boolean prerollsDone = false;
    /**
     * True when the instrumented test class is on the class path; ads are then hidden and the
     * splash and preroll steps are skipped.
     */
    private Boolean isInUITest;
    /**
     * Pending auto-close of the PRB after prbDisplayFor seconds; closeAd removes it so a PRB
     * closed early is not closed a second time.
     */
    private Handler prbHandler;
    private Runnable prbRunnable;
    private ArrayList<PlaylistItem> playlistItems;
    /**
     * Start stamp and duration in ms of the current item, taken from the latest "updatePosition"
     * broadcast and sent with each vote; both stay unset until the first such broadcast.
     */
    private String startTsForMediaRate;
    private long durationForMediaRate;
    ListView playlistView;
    /**
     * Created only when a playlist URL was configured at view creation; updateSongHistory relies
     * on it.
     */
    ArrayAdapter playlistAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Setup Globals
         */

        // Check if this is a UI test.
        try {
            // Probes for the test class by name under the app's package; a ClassNotFoundException
            // means normal use.
            Class.forName(this.getContext().getApplicationContext().getPackageName() + ".ExampleInstrumentedTest");
            isInUITest = true;
        } catch(ClassNotFoundException e) {
            isInUITest = false;
        }
        sharedPrefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());

        /*
         * Receiver for the player broadcasts.
         */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("updateTransport");
        intentFilter.addAction("updateMetadata");
        intentFilter.addAction("updatePreload");
        intentFilter.addAction("updatePosition");
        intentFilter.addAction("prerollAudioEnded");
        // Registered here and unregistered in onDestroy, so it listens for the fragment's whole
        // life, even while hidden; RECEIVER_NOT_EXPORTED keeps other apps from delivering these
        // actions.
        ContextCompat.registerReceiver(getActivity(), playerReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        /*
         * Receiver To Pick Up Screen ON/OFF to pause/resume banner ad
         * rotator.
         */
        IntentFilter screenOnOffFilter = new IntentFilter();
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off are only delivered to receivers registered at runtime, so this one has
        // to be registered in code.
        getActivity().registerReceiver(screenOnReceiver, screenOnOffFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bind views to globals
        btnPlay = view.findViewById(R.id.btn_play);
        btnVoteUp = view.findViewById(R.id.btn_vote_up);
        btnVoteDown = view.findViewById(R.id.btn_vote_down);
        btnAlertAdd = view.findViewById(R.id.btn_alert_add);
        btnNext = view.findViewById(R.id.btn_next);
        btnPrev = view.findViewById(R.id.btn_prev);
        albumArt = view.findViewById(R.id.album_art);
        // Shows the default art until the first metadata broadcast loads a cover.
        albumArt.setImageDrawable(appConfig.albumArtDefaultDrawable);
        pAlbumArt = view.findViewById(R.id.preload_album_art);
        songTitle = view.findViewById(R.id.song_title);
        songArtist = view.findViewById(R.id.song_artist);
        songAlbum = view.findViewById(R.id.song_album);
        elapsedTime = view.findViewById(R.id.current_time);
        totalTime = view.findViewById(R.id.total_time);
        progress = view.findViewById(R.id.song_progress);
        adView = view.findViewById(R.id.adview);
        adViewClose = view.findViewById(R.id.adview_close);

        // Make the view transparent
        adView.setBackgroundColor(Color.TRANSPARENT);

        // The banner and preroll content loaded into this view is HTML with script, and
        // onPageFinished injects more script, so JavaScript must be on.
        adView.getSettings().setJavaScriptEnabled(true);
        adView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every page this view finishes loading, whether a banner URL or preroll
                // HTML from loadData.
                if (isInUITest) {
                    adView.setVisibility(View.INVISIBLE);
                    adViewClose.setVisibility(View.INVISIBLE);
                } else {
                    adView.setVisibility(View.VISIBLE);
                    // In the "preroll" stream mode the close button's state is left as the preroll
                    // code set it.
                    if (!appConfig.currentStreamMode.equals("preroll")) {
                        adViewClose.setVisibility(View.VISIBLE);
                        adViewClose.setText(getString(R.string.close_ad));
                    }
                    // Runs the script held in jsStringToRender when the page finishes; getBannerAd
                    // sets that script right after queuing the page load.
                    adView.evaluateJavascript(appConfig.ads.jsStringToRender, null);
                }
            }
        });
        // These lookups use getView(), which is the view passed in, since onCreateView has already
        // returned.
        mainContainer = getView().findViewById(R.id.main_container);
        videoLayout = getView().findViewById(R.id.video_layout);
        videoView = videoLayout.findViewById(R.id.video_view);
        videoClose = videoLayout.findViewById(R.id.video_close);
        splashLayout = getView().findViewById(R.id.splash_layout);
        splashImage = splashLayout.findViewById(R.id.splash_image);
        playlistView = view.findViewById(R.id.list_playlist);

        // Spin animation for the play button while buffering; the same instance is started,
        // cancelled and reset in updatePlaybackState.
        rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);

        // Reset the UI
        resetUi();

        /*
         * Create click listener actions for our buttons
         */
        btnPlay.setOnClickListener(view1 -> {
            // Toggle playback through MainActivity
            ((MainActivity)getActivity()).togglePlayback();
        });
        // Seeks only when the finger lifts, and only in "ondemand" mode; updatePosition fills the
        // bar with a rounded percentage, so seekTo receives the bar's own progress value rather
        // than a time.
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // do nothing here
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing here
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Bind to MainActivity and seek to new position
                if (appConfig.currentStreamMode.equals("ondemand")) {
                    ((MainActivity)getActivity()).seekTo(progress.getProgress());
                }
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bind to MainActivity and play the next item
                ((MainActivity)getActivity()).playNext();
            }
        });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bind to MainActivity and play the previous item
                ((MainActivity)getActivity()).playPrev();
            }
        });
        btnVoteUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the request on the click thread and expects at least one result map holding
                // "isError", "vote" and "newVote" strings; the shown title, artist and album plus
                // the last position data identify the item.
                List<Map<String,String>> result = util.sendMediaRating(
                        true,
                        songTitle.getText().toString(),
                        songArtist.getText().toString(),
                        songAlbum.getText().toString(),
                        durationForMediaRate,
                        startTsForMediaRate
                );
                if (result.get(0).get("isError").equals("false")) {
                    appConfig.didSendMediaRating = true;
                    // When the returned newVote equals the vote just sent, the vote stands and
                    // this button gets the text tint; a differing newVote is treated as a
                    // withdrawn vote, so both buttons go back to the transport tint and the flag
                    // is cleared.
                    if (result.get(0).get("vote").equals(result.get(0).get("newVote"))) {
                        btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                        util.showAlert(getContext(), getString(R.string.vote_result), getString(R.string.vote_success));
                    } else {
                        appConfig.didSendMediaRating = false;
                        btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        util.showAlert(getContext(), getString(R.string.vote_result), getString(R.string.vote_cancelled));
                    }
                } else {
                    // On error both buttons return to their neutral tint so no vote appears
                    // recorded.
                    appConfig.didSendMediaRating = false;
                    btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
                }
            }
        });
        btnVoteDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Map<String,String>> result = util.sendMediaRating(
                        false,
                        songTitle.getText().toString(),
                        songArtist.getText().toString(),
                        songAlbum.getText().toString(),
                        durationForMediaRate,
                        startTsForMediaRate
                );
                // Same handling as the up vote, with the down button tinted on success.
                if (result.get(0).get("isError").equals("false")) {
                    appConfig.didSendMediaRating = true;
                    if (result.get(0).get("vote").equals(result.get(0).get("newVote"))) {
                        btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                        util.showAlert(getContext(), getString(R.string.vote_result), getString(R.string.vote_success));
                    } else {
                        appConfig.didSendMediaRating = false;
                        btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        util.showAlert(getContext(), getString(R.string.vote_result), getString(R.string.vote_cancelled));
                    }
                } else {
                    appConfig.didSendMediaRating = false;
                    btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                    util.showAlert(getContext(), getString(R.string.sorry), getString(R.string.sorry_error));
                }
            }
        });
        btnAlertAdd.setOnClickListener(view1 -> {
            // Without a stored device id the tap does nothing.
            if (sharedPrefs.getString("device_uuid", null) != null) {
                // add the song alert
                if (util.addSongAlert(
                        sharedPrefs.getString("device_uuid", null),
                        songTitle.getText().toString(),
                        songArtist.getText().toString()
                )) {
                    // A true result means a new alert was stored; false is reported as an alert
                    // that already exists.
                    btnAlertAdd.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                    util.showAlert(getContext(), getString(R.string.song_alert), getString(R.string.song_alert_added));
                } else {
                    util.showAlert(getContext(), getString(R.string.song_alert), getString(R.string.song_alert_already));
                }
            }
        });
        // Both close buttons end whatever ad currentAdType names, which also moves the startup
        // chain on when that ad is a preroll.
        adViewClose.setOnClickListener(view1 -> {
            closeAd(currentAdType);
        });
        videoClose.setOnClickListener(view1 -> {
            closeAd(currentAdType);
        });

        // Init the song history list
        playlistItems = new ArrayList<PlaylistItem>();
        // The list is shown only when a playlist URL is configured; the adapter wraps
        // playlistItems itself, so later updates change that list in place and notify the adapter.
        if (appConfig.urls.playlist != null) {
            playlistItems.clear();
            playlistAdapter = new PlaylistAdapter(getActivity(), playlistItems);
            playlistView.setVisibility(View.VISIBLE);
            playlistView.setAdapter(playlistAdapter);
            // Sizes the list to the total height of its rows; the list is still empty here, so its
            // height starts at 0 until updateSongHistory adds rows.
            getTotalHeightOfListView(playlistView);
        } else {
            playlistItems.clear();
            playlistView.setVisibility(View.INVISIBLE);
        }

        /*
         * Start Prerolls
         */
        if (isInUITest) {
            // Tests skip the splash and all prerolls and go straight to the final startup step.
            notifyMethodDone("prvpra");
        } else {
            // Begins the startup chain with the splash screen.
            notifyMethodDone("prerollstart");
        }
    }

    @Override
    public void onDestroy() {
        // Both receivers were registered on the activity in onCreate, so they are unregistered on
        // that same activity; unregistering a receiver that is not registered throws.
        super.onDestroy();

        // Unregister receivers
        getActivity().unregisterReceiver(playerReceiver);
        getActivity().unregisterReceiver(screenOnReceiver);

        // Cancel timers if active
        if (this.prerollTimer != null) {
            // Cancelling and nulling both timers stops skip-countdown and banner ticks that would
            // otherwise keep touching views after the fragment is gone.
            this.prerollTimer.cancel();
            this.prerollTimer.purge();
            this.prerollTimer = null;
        }
        if (this.bannerAdTimer != null) {
            this.bannerAdTimer.cancel();
            this.bannerAdTimer.purge();
            this.bannerAdTimer = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Hiding stops banner rotation; showing again reapplies colors and restarts rotation only
        // after prerolls finished and with a positive interval, which scheduleAtFixedRate
        // requires.
        if(!hidden){
            // Reset the UI
            resetUi();

            // Start/Stop the banner ad rotator as necessary
            if (appConfig.ads.bnrDisplayFor > 0 && prerollsDone) {
                bannerAdRotator("start");
            }
        } else{
            bannerAdRotator("stop");
        }
    }

    /**
     * Colors are stored as bare hex digits and prefixed with "#", e.g. "1A2B3C" becomes "#1A2B3C";
     * Color.parseColor throws on any other form. Vote visibility follows enableMediaRating, while
     * alert-button visibility is left to the metadata handler.
     */
    private void resetUi() {
        // Apply the configured colors
        songTitle.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        songArtist.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        songAlbum.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        elapsedTime.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        totalTime.setTextColor(Color.parseColor("#" + appConfig.colors.main));

        btnPlay.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        btnAlertAdd.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        btnNext.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        btnPrev.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));

        // The progress line uses the transport color too, matching the buttons.
        progress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));

        // Should we display the vote buttons?
        if (appConfig.enableMediaRating) {
            btnVoteUp.setVisibility(View.VISIBLE);
            btnVoteDown.setVisibility(View.VISIBLE);
        } else {
            btnVoteUp.setVisibility(View.INVISIBLE);
            btnVoteDown.setVisibility(View.INVISIBLE);
        }
    }

    /*
     * Update Playback Status
     */
    public void updatePlaybackState(String playbackState) {
        // Any other state keeps the current icon but still gets the tint, animation and mode
        // handling below.
        switch(playbackState) {
            case "paused":
                btnPlay.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_circle, null));
                break;
            case "playing":
                btnPlay.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_circle, null));
                break;
            case "buffering":
                btnPlay.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_waveform_circle, null));
                break;
        }

        // Tint the play button
        if (appConfig.colors.transport != null) {
            // A freshly loaded drawable carries no tint, so the transport color is applied after
            // each swap; with no transport color set the icon keeps its own color.
            btnPlay.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
        }

        // Start a rotate animation if we are in buffering state
        if (playbackState.equals("buffering")) {
            // Only "buffering" spins the button; every other state stops the spin and rewinds the
            // animation for its next use.
            btnPlay.startAnimation(rotate);
        } else {
            btnPlay.clearAnimation();
            rotate.cancel();
            rotate.reset();
        }

        // Should we display the thumb and previous/next buttons?
        if (appConfig.currentStreamMode.equals("ondemand")) {
            // mutate() gives this bar its own thumb drawable so the alpha change does not reach
            // other views sharing it; modes other than "ondemand" hide the thumb (alpha 0) and the
            // prev and next buttons.
            progress.getThumb().mutate().setAlpha(255);
            btnPrev.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
        } else {
            progress.getThumb().mutate().setAlpha(0);
            btnPrev.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
        }
    }

    /*
     * Get the latest song history (playlist) and display in a ListView.
     * This is called on every metadata update.
     */
    private void updateSongHistory() {
        // The songs are gathered here, and the adapter's list is replaced only on the main thread
        ArrayList<PlaylistItem> songs = new ArrayList<PlaylistItem>();

        // Fetch in another thread
        Handler handler = new Handler();
        // The network read and parsing run off the main thread; the Handler above was created on
        // the calling thread, the receiver's main thread, and hands the results back to it.
        Thread thread = new Thread(() -> {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Don't resolve external entities from the remote document
                try {
                    // Turns off external entity and DTD loading; the first unsupported feature
                    // throws, ends this block and leaves any later features unset, and parsing
                    // goes on with the parser's defaults.
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (ParserConfigurationException e) {
                    // Parser doesn't support these features
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                // The playlist URL is read anew on each metadata update.
                Document doc = db.parse(new InputSource(appConfig.urls.playlist.openStream()));
                doc.getDocumentElement().normalize();
                // Song elements at any depth are matched in document order; the loop below starts
                // at index 1, so the first one is not listed.
                NodeList nodeList = doc.getElementsByTagName("song");
                // Iterate through the nodes and add them to the ArrayList
                for (int i = 1; i < nodeList.getLength(); i++) {
                    // Each node is a Song
                    Node node = nodeList.item(i);
                    // Each song must hold title, artist, album, programStartTS and cover children;
                    // a missing one yields a null item and the resulting exception stops the loop.
                    Element elem = (Element) node;
                    // Get the value of all sub-elements
                    String title = elem.getElementsByTagName("title").item(0).getTextContent();
                    String artist = elem.getElementsByTagName("artist").item(0).getTextContent();
                    String album = elem.getElementsByTagName("album").item(0).getTextContent();
                    // Time elapsed since the song's start stamp, as formatted by Util for the
                    // list.
                    String hmsElapsed = util.msToPlaylistHms(util.getCurrentElapsed(elem.getElementsByTagName("programStartTS").item(0).getTextContent()));
                    // An empty cover falls back to the default album art URL.
                    String cover = elem.getElementsByTagName("cover").item(0).getTextContent().length() > 0 ? elem.getElementsByTagName("cover").item(0).getTextContent() : appConfig.urls.albumArtDefault;
                    // Add to the ArrayList
                    songs.add(new PlaylistItem(title, artist, album, hmsElapsed, cover));
                }
            } catch (Exception e) {
                // Any failure is only logged; the songs parsed before it are still posted below,
                // so a failed fetch can leave the list short or empty.
                e.printStackTrace();
            }

            // Update the adapter on the main thread
            handler.post(() -> {
                // Replace the existing set
                playlistItems.clear();
                // playlistItems is only changed here, on the main thread, which is also where the
                // adapter reads it.
                playlistItems.addAll(songs);
                playlistAdapter.notifyDataSetChanged();
                // The rows changed, so the list height is recomputed to fit them.
                getTotalHeightOfListView(playlistView);
                playlistView.invalidate();
            });
        });
        thread.start();
    }

    /*
     * Receiver for the player broadcasts - used to update
     * the seekbar, song metadata and actively play when we're ready.
     */
    BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All five actions registered in onCreate are handled here; onReceive runs on the main
            // thread, so views are updated directly.
            switch (intent.getAction()) {
                case "updateTransport":
                    // Set the playback status (pause, buffer, play)
                    updatePlaybackState(intent.getStringExtra("playerState"));
                    break;
                case "updatePreload":
                    // An upcoming item is previewed: the vote and alert buttons hide, the preload
                    // art shows, and the title uses the coming_up format string.
                    btnVoteUp.setVisibility(View.INVISIBLE);
                    btnVoteDown.setVisibility(View.INVISIBLE);
                    btnAlertAdd.setVisibility(View.INVISIBLE);
                    pAlbumArt.setVisibility(View.VISIBLE);
                    songTitle.setText(String.format(getString(R.string.coming_up), intent.getStringExtra("pTitle")));
                    songArtist.setText(intent.getStringExtra("pArtist"));
                    songAlbum.setText(intent.getStringExtra("pAlbum"));
                    Glide.with(getContext()).load(intent.getStringExtra("pCover")).into(pAlbumArt);
                    break;
                case "prerollAudioEnded":
                    // The audio preroll has ended, so the PRV/PRA step is closed and startup goes
                    // on.
                    Log.d(appConfig.DEBUG_TAG, "PRA ended... continuing");
                    closeAd("prvpra");
                    break;
                case "updateMetadata":
                    // Set metadata of playing song
                    if (appConfig.enableMediaRating) {
                        btnVoteUp.setVisibility(View.VISIBLE);
                        btnVoteDown.setVisibility(View.VISIBLE);
                        // Each new song clears the previous vote's tint and flag.
                        btnVoteUp.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        btnVoteDown.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                        appConfig.didSendMediaRating = false;
                    }
                    // Alerts are offered only for live streams with alerts enabled.
                    if (!appConfig.enableSongAlerts || !appConfig.currentStreamMode.equals("live")) {
                        btnAlertAdd.setVisibility(View.INVISIBLE);
                    } else {
                        btnAlertAdd.setVisibility(View.VISIBLE);
                    }
                    pAlbumArt.setVisibility(View.INVISIBLE);
                    songTitle.setText(intent.getStringExtra("title"));
                    songArtist.setText(intent.getStringExtra("artist"));
                    songAlbum.setText(intent.getStringExtra("album"));
                    // The cast binds before the division, so the millisecond long is narrowed to
                    // int first; e.g. 185000 ms becomes 185 s.
                    elapsedTime.setText(util.secondsToHmsString((int) intent.getLongExtra("elapsed", 0) / 1000));
                    totalTime.setText(util.secondsToHmsString((int) intent.getLongExtra("duration", 0) / 1000));
                    // The default art shows while the cover loads.
                    Glide.with(getContext()).load(intent.getStringExtra("cover")).placeholder(appConfig.albumArtDefaultDrawable).into(albumArt);

                    // Should we display the song history list?
                    if (appConfig.currentStreamMode.equals("live") && appConfig.urls.status != null && appConfig.urls.playlist != null) {
                        // The history list is refreshed on each metadata update, but only for live
                        // streams with both a status URL and a playlist URL.
                        playlistView.setVisibility(View.VISIBLE);
                        updateSongHistory();
                    } else {
                        playlistView.setVisibility(View.INVISIBLE);
                    }

                    // If nonstop banner ad display, fetch one
                    if (appConfig.ads.bnrDisplayFor == 0) {
                        // With bnrDisplayFor at 0 no rotator runs, so a new banner is fetched with
                        // each song instead.
                        getBannerAd();
                    }

                    // Set song alert button to alert color if need be
                    if (!sharedPrefs.getString("song_alerts_json", "").equals("")) {
                        try {
                            // The stored alerts are a JSON array of objects with title, artist and
                            // album.
                            JSONArray alerts = new JSONArray(sharedPrefs.getString("song_alerts_json", ""));
                            for (int i = 0; i < alerts.length(); i++) {
                                JSONObject alert = alerts.getJSONObject(i);
                                // A match needs all three fields equal; a null extra or bad JSON
                                // throws and is caught below, leaving the tint as it was set so
                                // far.
                                if (
                                        intent.getStringExtra("title").equals(alert.getString("title")) &&
                                                intent.getStringExtra("artist").equals(alert.getString("artist")) &&
                                                intent.getStringExtra("album").equals(alert.getString("album"))
                                ) {
                                    // The first match tints with the text color and stops; each
                                    // earlier non-match set the transport tint, so the button ends
                                    // with the text tint when any alert matches and the transport
                                    // tint otherwise. An empty array changes nothing.
                                    btnAlertAdd.getBackground().setTint(Color.parseColor("#" + appConfig.colors.text));
                                    break;
                                } else {
                                    btnAlertAdd.getBackground().setTint(Color.parseColor("#" + appConfig.colors.transport));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "updatePosition":
                    // Update seekbar position
                    long elapsed = intent.getLongExtra("elapsed", 0);
                    long duration = intent.getLongExtra("duration", 0);
                    // Kept for the vote buttons, which send these values with the rating.
                    durationForMediaRate = duration;
                    startTsForMediaRate = intent.getStringExtra("startTs");
                    // Percent of the item played, e.g. 90000 ms of 180000 ms gives 50.0. A zero
                    // duration gives infinity when elapsed is positive and NaN when it is zero;
                    // NaN fails the check below and rounds to 0.
                    double percent = (((double)elapsed/duration)*100);

                    // Past 100 percent the item has run over its stated length; unless
                    // persistSongInfo is set, placeholders replace the song info and the bar is
                    // pinned full.
                    if (percent > 100 && appConfig.persistSongInfo == false) {
                        // turn off song info
                        songTitle.setText(getString(R.string.live_stream));
                        songArtist.setText(getString(R.string.artist_default));
                        songAlbum.setText(getString(R.string.album_default));
                        elapsedTime.setText(getString(R.string.time_placeholder));
                        totalTime.setText(getString(R.string.time_placeholder));
                        progress.setProgress(100);
                        // The default art goes into the preload image, not the main art.
                        Glide.with(getContext()).load(appConfig.urls.albumArtDefault).into(pAlbumArt);
                    } else {
                        elapsedTime.setText(util.secondsToHmsString((int) (elapsed / 1000L)));
                        totalTime.setText(util.secondsToHmsString((int) (duration / 1000L)));
                        // Math.round on a double gives a long, cast down to the bar's int.
                        progress.setProgress((int) Math.round(percent));
                    }
                    progress.invalidate();
                    break;
            }
        }
    };

    /*
     * Receiver to pick up the screen state changes
     */
    BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off always stops banner rotation; screen on restarts it under the same
            // conditions as unhiding the fragment.
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                bannerAdRotator("stop");
            } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                if (appConfig.ads.bnrDisplayFor > 0 && prerollsDone == true) {
                    bannerAdRotator("start");
                }
            }
        }
    };

    /*
     * Close Ad function
     */
    private void closeAd(String adType) {
        Log.d(appConfig.DEBUG_TAG, "closeAd: " + adType);
        // Stops the skip countdown first so it cannot re-enable or relabel a button after the ad
        // is gone.
        if (prerollTimer != null) {
            prerollTimer.cancel();
            prerollTimer.purge();
            prerollTimer = null;
        }
        // Drops a pending PRB auto-close, so a PRB closed by hand does not run the next step a
        // second time.
        if (prbHandler != null) {
            prbHandler.removeCallbacks(prbRunnable);
            prbHandler = null;
            prbRunnable = null;
        }
        adView.setVisibility(View.INVISIBLE);
        adViewClose.setVisibility(View.INVISIBLE);
        videoLayout.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.INVISIBLE);
        videoClose.setVisibility(View.INVISIBLE);
        videoView.stopPlayback();
        // Restores the main screen that getSplash and the PRV hid; the ad code then picks the next
        // step, and "bnr" matches no step, so a banner close ends here.
        mainContainer.setVisibility(View.VISIBLE);

        // Notify app this method is done
        notifyMethodDone(adType);
    }

    /*
     * Get Splash Image
     */
    private void getSplash() {
        Log.d(appConfig.DEBUG_TAG, "calling getSplash()");
        // The main content stays hidden under the splash until the fade ends.
        mainContainer.setVisibility(View.INVISIBLE);
        splashLayout.setVisibility(View.VISIBLE);
        splashLayout.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));
        Glide.with(getActivity()).load(appConfig.urls.logo).into(splashImage);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1F, 0F);
        // Holds full opacity for splashDisplayTime ms, then fades over 3 s; e.g. 2000 gives a 2 s
        // hold and the fade ends about 5 s after start. A time of 0 sets both to zero, so the end
        // listener fires almost at once.
        alphaAnimation.setDuration(appConfig.splashDisplayTime.doubleValue() > 0 ? 3000 : 0);
        alphaAnimation.setStartOffset(appConfig.splashDisplayTime.longValue());
        // Fill-after keeps the splash transparent after the fade instead of snapping back to
        // opaque.
        alphaAnimation.setFillAfter(true);
        splashLayout.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of the fade is what moves startup on to the PRB step.
                mainContainer.setVisibility(View.VISIBLE);
                splashImage.setVisibility(View.INVISIBLE);
                splashLayout.setVisibility(View.INVISIBLE);
                notifyMethodDone("splash");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
    }

    /*
     * Get PRB function
     */
    private void getPrb() {
        currentAdType = "prb";
        // A null result means there is no PRB and the step is skipped.
        String prbCode = appConfig.ads.getPrb(appConfig);
        if (prbCode != null) {
            adView.setVisibility(View.VISIBLE);
            // An allowPrerollSkip of -1 means no skipping; any other value starts the skip
            // countdown on the close button.
            if (appConfig.ads.allowPrerollSkip != -1) {
                adViewClose.setVisibility(View.VISIBLE);
                prerollSkipHandler(adViewClose);
            } else {
                adViewClose.setVisibility(View.INVISIBLE);
            }
            // Loading this HTML also fires onPageFinished, which shows the view and runs
            // jsStringToRender.
            adView.loadData(prbCode, "text/html; charset=utf-8", "UTF-8");

            // Run a handler to close the ad when done
            prbHandler = new Handler();
            prbRunnable = new Runnable() {
                @Override
                public void run() {
                    closeAd("prb");
                }
            };
            // prbDisplayFor is in seconds, e.g. 15 closes the PRB after 15000 ms.
            prbHandler.postDelayed(prbRunnable, appConfig.ads.prbDisplayFor*1000L);

        } else {
            Log.d(appConfig.DEBUG_TAG, "NO PRB found... continuing");
            // With no PRB shown there is nothing for closeAd to hide, so the chain goes on
            // directly.
            notifyMethodDone("prb");
        }
    }

    /*
     * Get PRV/PRA function
     */
    private void getPrvPra() {
        currentAdType = "prvpra";
        // Index 0 holds display HTML, index 1 the preroll audio URL and index 2 the preroll video
        // URL; each may be null.
        String[] urls = appConfig.ads.getPrvPra(appConfig);
        // Without audio or video the step ends at once, even if display HTML exists.
        if (urls[1] == null && urls[2] == null ) {
            Log.d(appConfig.DEBUG_TAG, "No PRV or PRA found... continuing");
            closeAd("prvpra");
        } else {
            // if we have display code, show it
            if (urls[0] != null) {
                // Display HTML accompanies the audio or video with its own skip countdown.
                adView.setVisibility(View.VISIBLE);
                if (appConfig.ads.allowPrerollSkip != -1) {
                    adViewClose.setVisibility(View.VISIBLE);
                    prerollSkipHandler(adViewClose);
                } else {
                    adViewClose.setVisibility(View.INVISIBLE);
                }
                adView.loadData(urls[0], "text/html; charset=utf-8", "UTF-8");
            }

            // if we have PRA fire it
            if (urls[1] != null) {
                ((MainActivity)getActivity()).playAudioAd(urls[1], "preroll");
                // The audio ad plays through MainActivity; its end arrives as "prerollAudioEnded",
                // which closes this step.
                btnPlay.setEnabled(true);
            }

            // if we have PRV play it
            if (urls[2] != null) {
                // A one-element array so the callbacks below can record that playback started.
                final Boolean[] prvPlaying = {false};
                mainContainer.setVisibility(View.INVISIBLE);
                videoLayout.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.VISIBLE);
                videoClose.setVisibility(View.VISIBLE);
                videoView.setVideoURI(Uri.parse(urls[2]));
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d(appConfig.DEBUG_TAG, "PRV error... skipping it");
                        closeAd(currentAdType);
                        // Handled: no error dialog and no completion call close the ad again
                        return true;
                    }
                });
                // Playback starts only once the video is prepared, and the skip countdown restarts
                // here so it counts from when the video actually plays.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(false);
                        videoView.start();
                        prvPlaying[0] = true;
                        if (appConfig.ads.allowPrerollSkip != -1) {
                            prerollSkipHandler(videoClose);
                        } else {
                            videoClose.setVisibility(View.GONE);
                        }
                    }
                });
                // A finished video closes the ad just as the close button would.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        closeAd(currentAdType);
                    }
                });
                // Kill PRV if it won't play
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An ad already closed, by the user or an error, is left alone
                        if (!prvPlaying[0] && videoLayout.getVisibility() == View.VISIBLE) {
                            // Ten seconds after setup, a video that never prepared is closed; the
                            // visibility check leaves alone an ad already closed another way.
                            Log.d(appConfig.DEBUG_TAG, "PRV wouldn't play... killing it");
                            closeAd(currentAdType);
                        }
                    }
                }, 10000);
            }
        }
    }

    /*
     * Banner Ad Rotator
     */
    private void bannerAdRotator(String state) {
        Log.d(appConfig.DEBUG_TAG, "bannerAdRotator: " + state);
        // A start cancels any earlier timer and builds a new one, since a cancelled Timer cannot
        // be scheduled again; the first banner is fetched at once (delay 0), then every
        // bnrDisplayFor seconds, e.g. 30 gives one every 30000 ms.
        if (state.equals("start")) {
            if (bannerAdTimer != null) {
                this.bannerAdTimer.cancel();
                this.bannerAdTimer.purge();
            }
            bannerAdTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getBannerAd();
                }
            };
            bannerAdTimer.scheduleAtFixedRate(timerTask, 0, appConfig.ads.bnrDisplayFor*1000L);
        } else if (state.equals("stop")) {
            // Stop cancels the timer but keeps the reference; the next start replaces it.
            if (bannerAdTimer != null) {
                this.bannerAdTimer.cancel();
                this.bannerAdTimer.purge();
            }
        }
    }

    /*
     * Get Banner Ad
     */
    private void getBannerAd() {
        if (isInUITest) {
            adView.setVisibility(View.INVISIBLE);
            adViewClose.setVisibility(View.INVISIBLE);
        } else {
            // Called from the main thread or from the rotator's timer thread, so the page load is
            // posted to the UI thread.
            currentAdType = "bnr";
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.loadUrl(appConfig.urls.adRenderUrl);
                }
            });
            // In "ADN" mode, or when getBanner answers "resetToADN", the prebid request script is
            // rendered; a null banner leaves the previous script in place.
            if (appConfig.ads.adMode.equals("ADN")) {
                appConfig.ads.jsStringToRender = appConfig.ads.prebidRequestJsString;
            } else {
                String bnrCode = appConfig.ads.getBanner(appConfig);
                if (bnrCode != null) {
                    if (bnrCode.equals("resetToADN")) {
                        appConfig.ads.jsStringToRender = appConfig.ads.prebidRequestJsString;
                    } else {
                        appConfig.ads.jsStringToRender = bnrCode;
                    }
                }
            }
        }
    }

    private void prerollSkipHandler(Button thisButton) {
        // The counter sits in a one-element array so the timer task can change it; it starts at
        // the allowed skip delay in seconds.
        final int[] prerollCountdown = {appConfig.ads.allowPrerollSkip};
        // Only one countdown runs at a time; a new ad replaces the old timer.
        if (prerollTimer != null) {
            prerollTimer.cancel();
            prerollTimer.purge();
        }
        prerollTimer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run()    {
                // The first tick runs at once and already counts down, e.g. 5 shows "skip in 4",
                // then 3, 2, 1, and at 4 s the button is enabled. A start of 0 is clamped and
                // enables the button at once.
                prerollCountdown[0] -= 1;
                if (prerollCountdown[0] < 0) {
                    prerollCountdown[0] = 0;
                }
                if (prerollCountdown[0] == 0) {
                    // Ticks run on the timer thread, so the button is changed on the UI thread.
                    // Once at zero the task keeps re-enabling the button each second until closeAd
                    // cancels the timer.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            thisButton.setEnabled(true);
                            thisButton.setText(getString(R.string.skip_ad));
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            thisButton.setEnabled(false);
                            thisButton.setText(String.format(getString(R.string.skip_in), prerollCountdown[0]));
                        }
                    });
                }
            }
        };
        prerollTimer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    public void notifyMethodDone(String code) {
        // Each finished startup step passes its code here and the next step begins; codes not
        // listed, such as "bnr", do nothing.
        switch (code) {
            // During the splash and PRB steps the menu and play button stay disabled.
            case "splash":
                ((MainActivity)getActivity()).setMenuButton(false);
                btnPlay.setEnabled(false);
                getPrb();
                break;
            case "prb":
                ((MainActivity)getActivity()).setMenuButton(false);
                btnPlay.setEnabled(false);
                getPrvPra();
                break;
            case "prvpra":
                // Prerolls are over: the menu and play button come back and the stream starts. A
                // "live" start mode wins; otherwise "ondemand" mode starts the file with id
                // "0_0_0", and any other mode starts nothing.
                prerollsDone = true;
                ((MainActivity)getActivity()).setMenuButton(true);
                btnPlay.setEnabled(true);

                // Should we start with a live stream?
                if (appConfig.streamStartMode.equals("live")) {
                    ((MainActivity) getActivity()).playLive();
                } else if (appConfig.currentStreamMode.equals("ondemand")) {
                    ((MainActivity) getActivity()).playFile("0_0_0");
                }

                // If there's an ad refresh interval set, start the refresh timer and
                // fetch the initial ad. If no refresh interval, then fetch a one-time static
                // banner ad.
                if (appConfig.ads.bnrDisplayFor > 0) {
                    // A positive interval fetches a banner now and schedules rotation; otherwise a
                    // single banner is fetched.
                    getBannerAd();
                    bannerAdRotator("start");
                } else {
                    getBannerAd();
                }
                break;
            case "prerollstart":
                ((MainActivity)getActivity()).setMenuButton(false);
                btnPlay.setEnabled(false);
                getSplash();
                break;
        }

    }

    private void getTotalHeightOfListView(ListView listView) {
        // Needs an adapter set on the list, which onViewCreated only does when a playlist URL is
        // configured.
        ListAdapter mAdapter = listView.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);
            // Each row is built and measured with no size limit so that its natural height is
            // used.
            mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += mView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus one divider between each pair, e.g. 3 rows of 60 px and a 2 px divider give
        // 180 + 4 = 184 px; an empty list gives 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, mAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
