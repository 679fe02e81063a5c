/*
 * Runs the one screen of an audio streaming app. It binds AudioPlayerService and loads the station
 * configuration on a background thread. It then themes the toolbar and drawer from that
 * configuration, rebuilds the drawer menu, and swaps fragment screens inside a single frame.
 * Public methods such as playLive, playFile, playNext, togglePlayback, selectNewStation and
 * checkLogin drive the bound service and update shared GlobalAppClass state, such as the stream
 * mode, the current file key, the login flag and the coordinates. Any call that uses the service
 * binder needs onServiceConnected to have run first, because that is the only place the binder is
 * set. Live playback starts a blackout check on a Timer that reschedules itself, and location
 * updates feed the geo restriction checks.
 */
package com.obrirel.player;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.navigation.NavigationView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    GlobalAppClass appConfig;
    Util util;

    DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private ImageView logo;
    private ActionBarDrawerToggle toggle;
    private Drawable menuIcon;
    private FrameLayout frame;
    /**
     * True only when the test class probed in onCreate can be loaded. The test path skips the
     * blackout, geo and demographics checks in playLive, togglePlayback, the location listener and
     * processConfig.
     */
    private Boolean isInUITest = false;

    /**
     * Set by selectNewStation so that a reload of the configuration after a station pick goes past
     * the station list instead of showing it again.
     */
    private Boolean didAlreadySelectStation = false;

    private Intent audioIntent;
    /**
     * Stays null until onServiceConnected runs. Methods that call it directly, such as
     * stopPlayback or seekTo, therefore assume the binding has completed.
     */
    private AudioPlayerService audioPlayerServiceBinder;

    private ServiceConnection audioPlayerServiceConnection;

    public LocationManager locationManager;
    public MyLocationListener locationListener;
    /**
     * The fix last accepted by the location listener. Each new fix is compared against it, and it
     * starts as null before any fix arrives.
     */
    public Location previousBestLocation = null;

    /**
     * Checked by the toolbar navigation click listener. While false, tapping the menu icon neither
     * opens nor closes the drawer, on top of any drawer lock mode.
     */
    Boolean menuButtonEnabled = true;

    /**
     * Holds at most one pending blackout check. checkNextBlackout cancels the old timer before
     * making a new one, so repeated calls do not stack checks.
     */
    private Timer blackoutCheckTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try{
            // Probes for a class named ExampleInstrumentedTest in the app package. The class loads
            // only when a test build is running, and a ClassNotFoundException leaves the flag
            // false.
            Class.forName(getApplicationContext().getPackageName()+".ExampleInstrumentedTest");
            isInUITest = true;
        } catch(ClassNotFoundException e){
            isInUITest = false;
        }

        appConfig = (GlobalAppClass) getApplicationContext();
        util = new Util(MainActivity.this);

        // Create the audio service connection w/ the AudioPlayerService binder
        audioPlayerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.d(appConfig.DEBUG_TAG, "onServiceConnected");
                // Casts the IBinder to the service's own binder type to reach the service
                // instance. Every later call to audioPlayerServiceBinder goes through this
                // reference.
                audioPlayerServiceBinder = ((AudioPlayerService.AudioServiceBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(appConfig.DEBUG_TAG, "onServiceDisconnected");
            }
        };

        // Bind to the audio service, creating it if needed
        audioIntent = new Intent(MainActivity.this, AudioPlayerService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The connection is
        // asynchronous, so the binder field stays null until the callback above fires.
        bindService(audioIntent, audioPlayerServiceConnection, Context.BIND_AUTO_CREATE);

        drawerLayout = findViewById(R.id.drawer);
        toolbar = findViewById(R.id.toolBar);
        frame = findViewById(R.id.frame);

        setSupportActionBar(toolbar);

        // Create the custom toggle for our hamburger-style main menu
        toggle = new ActionBarDrawerToggle(MainActivity.this,drawerLayout,toolbar,R.string.open,R.string.close);

        // Kept as a field so processConfig can tint it later with the configured text colour once
        // the configuration has loaded.
        menuIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu, null);

        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Turns off the toggle's built-in hamburger drawable and uses menuIcon instead. The custom
        // click listener then does the opening and closing itself, so it can respect
        // menuButtonEnabled.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(menuIcon);
        toggle.setToolbarNavigationClickListener(view -> {
            if(menuButtonEnabled){
                if(drawerLayout.isDrawerVisible(GravityCompat.START))
                    drawerLayout.closeDrawer(GravityCompat.START);
                else
                    drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        navigationView = findViewById(R.id.nav_view);
        // Handle main menu selections
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            int itemId = menuItem.getItemId();

            if(itemId == GlobalAppClass.MENU_ID_HOME){
                // Choosing Home while an on-demand file is selected switches back to the live
                // stream before the home screen is shown.
                if(appConfig.currentStreamMode.equals("ondemand"))
                    playLive();
                attachFragment(new FragmentHome(), "FRAGMENT_HOME");

            } else if (itemId == GlobalAppClass.MENU_ID_INFO_CONTACT){
                attachFragment(new FragmentInfoContact(), "FRAGMENT_INFO_CONTACT");

            } else if(itemId == GlobalAppClass.MENU_ID_SONG_REQUEST){
                attachFragment(new FragmentSongRequest(), "FRAGMENT_SONG_REQUEST");

            } else if (itemId == GlobalAppClass.MENU_ID_SONG_ALERTS){
                attachFragment(new FragmentSongAlerts(), "FRAGMENT_SONG_ALERTS");

            } else if (itemId == GlobalAppClass.MENU_ID_SHOUTOUT){
                attachFragment(new FragmentShoutout(), "FRAGMENT_SHOUTOUT");

            } else if (itemId == GlobalAppClass.MENU_ID_OTHER_STATIONS) {
                attachFragment(new FragmentOtherStations(), "FRAGMENT_OTHER_STATIONS");

            } else if (itemId == GlobalAppClass.MENU_ID_FACEBOOK){
                openBrowserIntent(appConfig.urls.facebook.toString());

            } else if (itemId == GlobalAppClass.MENU_ID_TWITTER){
                openBrowserIntent(appConfig.urls.twitter.toString());

            } else if (itemId == GlobalAppClass.MENU_ID_YOUTUBE){
                openBrowserIntent(appConfig.urls.youtube.toString());

            } else if(itemId == GlobalAppClass.MENU_ID_NEWS){
                // The shared currentRss URL is set before the reader is attached. Each feed uses
                // its own tag, so news, sports and entertainment each get a separate fragment, and
                // a revisit shows the existing one rather than the new instance.
                appConfig.urls.currentRss = appConfig.urls.newsRss;
                attachFragment(new FragmentRssReader(), "FRAGMENT_RSS_READER_NEWS");

            } else if(itemId == GlobalAppClass.MENU_ID_SPORTS){
                appConfig.urls.currentRss = appConfig.urls.sportsRss;
                attachFragment(new FragmentRssReader(), "FRAGMENT_RSS_READER_SPORTS");

            } else if(itemId == GlobalAppClass.MENU_ID_ENTERTAINMENT){
                appConfig.urls.currentRss = appConfig.urls.entertainmentRss;
                attachFragment(new FragmentRssReader(), "FRAGMENT_RSS_READER_ENTERTAINMENT");

            } else if(itemId == GlobalAppClass.MENU_ID_PODCAST){
                attachFragment(new FragmentPodcast(), "FRAGMENT_PODCAST");

            } else if(itemId >= GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START && itemId <= GlobalAppClass.MENU_ID_CUSTOM_BLOCK_END) {
                // This is where we handle custom menu items from the client config

                int thisIndex = itemId - GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START;

                // The index is the offset from the start of the custom block. For example, an
                // itemId of MENU_ID_CUSTOM_BLOCK_START + 2 reads customMenuItems entry 2, whose
                // keys are externalUrl and shouldPause.
                String externalUrl = appConfig.customMenuItems.get(thisIndex).get("externalUrl");
                // Only the exact string "1" counts as true. Any other value leaves playback
                // running after the browser opens.
                Boolean shouldPause = appConfig.customMenuItems.get(thisIndex).get("shouldPause").equals("1");

                openBrowserIntent(externalUrl);

                drawerLayout.closeDrawer(GravityCompat.START);

                // Pause streaming playback based on the client config
                if (shouldPause)
                    audioPlayerServiceBinder.mediaStop();

            } else if(itemId == GlobalAppClass.MENU_ID_ALARM_CLOCK){
                attachFragment(new FragmentAlarmClock(), "FRAGMENT_ALARM_CLOCK");

            } else if(itemId == GlobalAppClass.MENU_ID_SHARE){
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Fills the download_app_here format with the app name and the package name, then
                // sends the text through the system share chooser as plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.download_app_here),getString(R.string.app_name),getApplicationContext().getPackageName()));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                drawerLayout.closeDrawer(GravityCompat.START);

            } else if(itemId == GlobalAppClass.MENU_ID_PRIVACY){
                openBrowserIntent("http://www.appmaker.example/mobile-app-privacy/");
                drawerLayout.closeDrawer(GravityCompat.START);

            } else if(itemId == GlobalAppClass.MENU_ID_EXIT){
                // Exit the app
                if(audioPlayerServiceBinder != null) {
                    // The notification is removed and the service unbound only when a binder
                    // exists, and then the process ends with System.exit(0).
                    audioPlayerServiceBinder.removeNotification();
                    unbindService(audioPlayerServiceConnection);
                }
                System.exit(0);
            }

            return true;
        });

        // Passing null for both the call sign and the auth token asks createAppConfig for the
        // default configuration. selectNewStation later passes real values to reload for another
        // station.
        processConfig(null,null);

        // Check to see if location permissions are allowed
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
            requestPermissions( new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, GlobalAppClass.LOCATION_REQUEST_CODE);
        else
            startLocationUpdates();
    }

    private void startLocationUpdates() {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        // Both providers report to the same listener. Each is limited to one update per 60000 ms
        // and per 100 m of movement, and the listener keeps only fixes judged better.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, locationListener);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Every return to the foreground stops AlarmAudioService, so an alarm sound started while
        // the activity was away ends when the user comes back.
        stopService(new Intent(MainActivity.this, AlarmAudioService.class));
    }

    // Location updates start once the user grants the permission asked for in onCreate
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Updates start only for this request code with a non-empty, granted result. A denial
        // leaves locationManager null, and onDestroy then skips removeUpdates.
        if (requestCode == GlobalAppClass.LOCATION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startLocationUpdates();
    }

    // The location updates, the blackout checks and the service binding end with the activity
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        if (blackoutCheckTimer != null)
            blackoutCheckTimer.cancel();
        // Unbinds without checking whether the binder ever connected. The binding itself was
        // requested unconditionally in onCreate.
        unbindService(audioPlayerServiceConnection);
    }

    private void processConfig(String callSign, String authToken){
        // createAppConfig runs off the UI thread. All view changes are posted back with
        // runOnUiThread, and a false result only logs, leaving the screen as it was.
        new Thread(() -> {
            if (util.createAppConfig(callSign,authToken)){
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Colours are stored as hex digits without the leading hash. For example,
                        // "1A2B3C" becomes "#1A2B3C", which Color.parseColor accepts.
                        frame.setBackgroundColor(Color.parseColor("#" + appConfig.colors.background));

                        Glide.with(MainActivity.this)
                                .load(appConfig.urls.backgroundImage)
                                .into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                                        frame.setBackground(resource);
                                    }
                                });

                        // MULTIPLY blends the icon with the text colour, so a white icon takes on
                        // that colour exactly.
                        menuIcon.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + appConfig.colors.text), PorterDuff.Mode.MULTIPLY));

                        toolbar.setBackgroundColor(Color.parseColor("#" + appConfig.colors.titleBar));
                        toolbar.setTitleTextColor(Color.parseColor("#" + appConfig.colors.text));
                        toolbar.setTitle(appConfig.stationSlogan);

                        navigationView.setItemTextColor(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.text)));
                        navigationView.setBackgroundColor(Color.parseColor("#" + appConfig.colors.menu));
                        // menuAlpha is passed straight to Drawable.setAlpha, which takes 0
                        // (transparent) to 255 (opaque), and applies to the background set just
                        // above.
                        navigationView.getBackground().setAlpha(appConfig.colors.menuAlpha);
                        navigationView.setItemIconTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.text)));

                        logo = navigationView.getHeaderView(0).findViewById(R.id.logo);

                        Glide.with(MainActivity.this)
                                .load(appConfig.urls.logo)
                                .into(logo);

                        // The menu is cleared and rebuilt from menuList on each config load, so a
                        // station switch replaces the items instead of adding to them. Every item
                        // uses order 0 and keeps list order.
                        navigationView.getMenu().clear();

                        for(int i = 0; i< appConfig.menuList.size(); i++){
                            GlobalAppClass.MenuItem menu = appConfig.menuList.get(i);
                            navigationView.getMenu().add(menu.groupId, menu.id, 0, menu.label).setIcon(menu.iconRes);
                        }

                        // Show the station list first until a station has been selected
                        if(appConfig.showStationMenuFirst && !didAlreadySelectStation){
                            // Decides which screen comes first, in this priority: the station
                            // list, then login, then demographics, then the configured start mode.
                            // The first two also lock the drawer closed.
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            menuButtonEnabled = false;
                            attachFragment(new FragmentOtherStations(), "FRAGMENT_OTHER_STATIONS");
                        } else if(appConfig.enableAccessControl && !appConfig.userIsLoggedIn){
                            // Disable menu if user is not logged in
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            menuButtonEnabled = false;
                            attachFragment(new FragmentLogin(), "FRAGMENT_LOGIN");
                        } else {
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            menuButtonEnabled = true;
                            // In a UI test the start screen is chosen directly from
                            // streamStartMode, skipping the demographics form. A mode other than
                            // live or ondemand attaches nothing.
                            if(isInUITest) {
                                if (appConfig.streamStartMode.equals("live"))
                                    attachFragment(new FragmentHome(), "FRAGMENT_HOME");
                                else if (appConfig.streamStartMode.equals("ondemand"))
                                    attachFragment(new FragmentPodcast(), "FRAGMENT_PODCAST");
                            } else if(appConfig.enableDemographics && !getSharedPreferences("prefs",MODE_PRIVATE).getBoolean("didCompleteDemographics", false)) {
                                // Here we show the demographics form
                                // Here we hide the main menu because we want them to complete the demographics form before continuing
                                // Once they do, the main menu is enabled again
                                setMenuButton(false);
                                // The drawer lock mode stays unlocked here. Only the menu button
                                // is disabled until returnFromDemographics turns it back on.
                                attachFragment(new FragmentDemographics(), "FRAGMENT_DEMOGRAPHICS");
                            } else {
                                if (appConfig.streamStartMode.equals("live"))
                                    attachFragment(new FragmentHome(), "FRAGMENT_HOME");
                                else if (appConfig.streamStartMode.equals("ondemand"))
                                    attachFragment(new FragmentPodcast(), "FRAGMENT_PODCAST");
                            }
                        }
                    }
                });
            } else
                Log.d(appConfig.DEBUG_TAG, "createAppConfig error");

        }).start();
    }

    public void selectNewStation(int newStationIndex){
        // The flag is set before the reload so processConfig skips the station list. The stream is
        // stopped so the old station does not keep playing while the new configuration loads.
        didAlreadySelectStation = true;
        audioPlayerServiceBinder.mediaStop();
        // Pass in the callsign & authToken to reset the entire state using the new station
        processConfig(appConfig.stations.get(newStationIndex).callSign, appConfig.stations.get(newStationIndex).authToken);
    }

    public void setMenuButton(Boolean val){
        menuButtonEnabled = val;
    }

    /**
     * Cancelling and purging the previous timer keeps a single check chain alive. Each call
     * replaces any check still waiting.
     */
    private void checkNextBlackout(long checkInSeconds){
        if(blackoutCheckTimer != null) {
            blackoutCheckTimer.cancel();
            blackoutCheckTimer.purge();
        }

        blackoutCheckTimer = new Timer();

        TimerTask blackoutCheckTask = new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result array holds "true" or another value for an active blackout at
                        // index 0, the seconds until the next check at index 1, and the blackout
                        // type at index 2.
                        String[] blackoutResult = util.checkForBlackout();

                        Log.d(appConfig.DEBUG_TAG, "Blackout is " + (blackoutResult[0].equals("true") ? "" : "not ") + "active, checking again in " + blackoutResult[1] + "s");

                        // The check reschedules itself with the delay it returned, whether or not
                        // a blackout is active. Once one ends, the stream mode returns to the
                        // start mode.
                        if(blackoutResult[0].equals("true")){
                            // An active blackout stops the stream and alerts the user. Then, by
                            // type, it plays file key 0_0_0 (channel 0, show 0, file 0) or the
                            // blackout bed URL under the blackout_rec tag. Other types play
                            // nothing.
                            audioPlayerServiceBinder.mediaStop();
                            util.showAlert(MainActivity.this,getString(R.string.sorry),getString(R.string.blackout_message));

                            // Handle the blackout type (BKA or REC)
                            switch (blackoutResult[2]){
                                case "BKA":
                                    playFile("0_0_0");
                                    break;
                                case "REC":
                                    if(audioIntent != null){
                                        startForegroundService(audioIntent);
                                        audioPlayerServiceBinder.mediaPlay(appConfig.urls.blackoutBed.toString(), "blackout_rec",0);
                                    }
                                    break;
                            }
                        } else {
                            // Once no blackout is active, currentStreamMode goes back to
                            // streamStartMode, undoing the ondemand or blackout mode the last
                            // check may have left behind.
                            appConfig.currentStreamMode = appConfig.streamStartMode;
                        }
                        // The next check is scheduled from inside this one, so the chain runs
                        // until the timer is cancelled or a new call to checkNextBlackout replaces
                        // it.
                        checkNextBlackout(Long.parseLong(blackoutResult[1]));
                    }
                });
            }
        };

        // Seconds are turned into milliseconds. A returned delay of 300 runs the next check after
        // 300000 ms.
        blackoutCheckTimer.schedule(blackoutCheckTask,checkInSeconds * 1000);
    }

    // After user has completed the demographics form
    public void returnFromDemographics(){
        // Remember that the form was completed, re-enable the menu and show the home page
        SharedPreferences.Editor edit = getSharedPreferences("prefs",MODE_PRIVATE).edit();
        edit.putBoolean("didCompleteDemographics", true);
        // commit writes the flag synchronously, so processConfig reads it as set if it runs right
        // after this returns.
        edit.commit();
        // Also clears the flag in memory so a later processConfig on this session does not show
        // the form again, even before the preference is read.
        appConfig.enableDemographics = false;
        setMenuButton(true);
        goToHome();
    }

    public void goToHome(){
        attachFragment(new FragmentHome(), "FRAGMENT_HOME");
    }

    public void togglePlayback(){
        // Not playing in live mode goes through playLive, which adds the blackout check, once any
        // geo check outside tests passes. Not playing in another mode resumes with
        // mediaContinuePlay. Playing always stops.
        if (!audioPlayerServiceBinder.isPlaying()) {
            if(appConfig.currentStreamMode.equals("live")){
                if(isInUITest)
                    playLive();
                else {
                    if (util.isGeoLocAllowed())
                        playLive();
                    else
                        util.showAlert(MainActivity.this, getString(R.string.geo_restriction_title), getString(R.string.geo_restriction_message));
                }
            } else
                audioPlayerServiceBinder.mediaContinuePlay();
        } else {
            audioPlayerServiceBinder.mediaStop();
        }
    }

    public void stopPlayback(){
        audioPlayerServiceBinder.mediaStop();
    }

    public void playLive(){
        // The test path plays the live URL at once, with no blackout or geo check, and starts no
        // blackout timer.
        if(isInUITest){
            if(audioIntent != null){
                startForegroundService(audioIntent);
                audioPlayerServiceBinder.mediaPlay(appConfig.urls.liveStream, "live",0);
            }
        } else {
            // This is the same check the timer task runs. Calling it here decides right away
            // whether the live stream may start, instead of waiting for the timer.
            String[] blackoutResult = util.checkForBlackout();
            Log.d(appConfig.DEBUG_TAG, "Blackout is " + (blackoutResult[0].equals("true") ? "" : "not ") + "active, checking again in " + blackoutResult[1] + "s");
            if(blackoutResult[0].equals("true")){
                audioPlayerServiceBinder.mediaStop();
                util.showAlert(MainActivity.this,getString(R.string.sorry),getString(R.string.blackout_message));

                // Handle the blackout type (BKA or REC)
                switch (blackoutResult[2]){
                    case "BKA":
                        playFile("0_0_0");
                        break;
                    case "REC":
                        if(audioIntent != null){
                            startForegroundService(audioIntent);
                            audioPlayerServiceBinder.mediaPlay(appConfig.urls.blackoutBed.toString(), "blackout_rec",0);
                        }
                        break;
                }
            } else {
                // With no blackout, the stream starts only if the current coordinates pass
                // isGeoLocAllowed. Otherwise the geo restriction alert is shown and nothing plays.
                if(util.isGeoLocAllowed()) {
                    if (audioIntent != null) {
                        startForegroundService(audioIntent);
                        audioPlayerServiceBinder.mediaPlay(appConfig.urls.liveStream, "live", 0);
                    }
                } else {
                    util.showAlert(MainActivity.this, getString(R.string.geo_restriction_title), getString(R.string.geo_restriction_message));
                }
            }

            // A check chain starts whatever the result above, and it replaces any chain a previous
            // playLive started.
            checkNextBlackout(Long.parseLong(blackoutResult[1]));
        }
    }

    // Plays the episode after the one that is currently in progress
    public void playNext(){
        // Example of how the 'currentFilePlaying' will look = 1_2_3
        // The first number is the CHANNEL (podcast) index.
        // The second number represents the SHOW index within that channel.
        // The last number represents the streamFile that is currently playing.
        int nextChannelIndex = Integer.parseInt(appConfig.currentFilePlaying.split("_")[0]);
        // The key is split three times, once per index. For example, "1_2_3" gives channel 1, show
        // 2 and file 3 + 1 = 4.
        int nextShowIndex = Integer.parseInt(appConfig.currentFilePlaying.split("_")[1]);
        int nextFileIndex = Integer.parseInt(appConfig.currentFilePlaying.split("_")[2]) + 1;

        // If the file we are trying to navigate to exceeds the bounds of the show,
        // we need to navigate to the first file in the next show available, going so on to another channel if necessary
        if(nextFileIndex > appConfig.podcasts.get(nextChannelIndex).channelShows.get(nextShowIndex).showFiles.size() - 1){
            // Trace: with key "1_2_3", show 2 holding 4 files, channel 1 holding 3 shows and 2
            // podcasts in all, the file goes 4 to 0, the show goes 3 to 0, the channel goes 2 and
            // wraps to 0, and the result is "0_0_0".
            nextFileIndex = 0;
            nextShowIndex++;

            if(nextShowIndex > appConfig.podcasts.get(nextChannelIndex).channelShows.size() - 1){
                nextShowIndex = 0;
                nextChannelIndex++;
            }

            // If our index for the channel is greater than our channel count,
            // wrap around to the first channel
            if(nextChannelIndex > appConfig.podcasts.size() - 1)
                nextChannelIndex = 0;
        }

        playFile(nextChannelIndex + "_" + nextShowIndex + "_" + nextFileIndex);
    }

    public void playPrev(){
        int nextChannelIndex = Integer.parseInt(appConfig.currentFilePlaying.split("_")[0]);
        int nextShowIndex = Integer.parseInt(appConfig.currentFilePlaying.split("_")[1]);
        int nextFileIndex = Integer.parseInt(appConfig.currentFilePlaying.split("_")[2]) - 1;

        // If our index for the file is less than 0, step back a show
        // and take the last file index of that show's list
        if(nextFileIndex < 0){
            // Trace: from "0_0_0" with 3 channels, channel 2 holding 5 shows and its show 4
            // holding 7 files, the show and channel go below zero, the channel wraps to 2, the
            // show becomes 4 and the file becomes 6, giving "2_4_6".
            nextShowIndex--;

            // If our index for the show is less than 0, step back a channel
            // and take the last show index of that channel
            if(nextShowIndex < 0){
                nextChannelIndex--;

                // If our index for the channel is less than 0, wrap around to the last channel
                if(nextChannelIndex < 0)
                    nextChannelIndex = appConfig.podcasts.size() - 1;
                nextShowIndex = appConfig.podcasts.get(nextChannelIndex).channelShows.size() - 1;
            }
            nextFileIndex = appConfig.podcasts.get(nextChannelIndex).channelShows.get(nextShowIndex).showFiles.size() - 1;
        }

        playFile(nextChannelIndex + "_" + nextShowIndex + "_" + nextFileIndex);
    }

    // Stream the selected episode for playback
    public void playFile(final String selectedFile){
        // The key is recorded first, so playNext and playPrev step from it. The blackout BKA
        // branch also sets it by calling here with 0_0_0.
        appConfig.currentFilePlaying = selectedFile;

        int currentChannelIndex = Integer.parseInt(selectedFile.split("_")[0]);
        int currentShowIndex = Integer.parseInt(selectedFile.split("_")[1]);
        int currentFileIndex = Integer.parseInt(selectedFile.split("_")[2]);

        Log.d(appConfig.DEBUG_TAG, "playFile = " + selectedFile);

        try {
            if(audioIntent != null){
                startForegroundService(audioIntent);
                // Any channel, show or file index past its list throws IndexOutOfBoundsException.
                // The catch below shows a generic alert instead of playing, and the screen stays
                // where it was.
                audioPlayerServiceBinder.mediaPlay(appConfig.podcasts.get(currentChannelIndex).channelShows.get(currentShowIndex).showFiles.get(currentFileIndex).streamUrl, "ondemand",0);
            }

            // Once we start playing the ondemand file, go back to the home screen
            attachFragment(new FragmentHome(), "FRAGMENT_HOME");
        } catch (IndexOutOfBoundsException ea) {
            ea.printStackTrace();
            util.showAlert(MainActivity.this,getString(R.string.sorry),getString(R.string.sorry_error));
        }
    }

    public void playAudioAd(String audioUrl, String adType){
        if(audioIntent != null){
            startForegroundService(audioIntent);
            // The ad type string goes to the service in the same slot that other calls use for
            // live, ondemand or blackout_rec.
            audioPlayerServiceBinder.mediaPlay(audioUrl, adType,0);
        }
    }

    // Seek to ~play position~ during audio playback, based off completion percentage
    public void seekTo(int seekTo){
        // The value is passed through unchanged to the service, which interprets it.
        audioPlayerServiceBinder.seekTo(seekTo);
    }

    public void checkLogin(final String userName, final String password){
        // The credential check runs on a worker thread. Both outcomes return to the UI thread,
        // where they set userIsLoggedIn, the drawer lock and the menu button to match.
        new Thread(() -> {
            if(util.checkLogin(userName,password))
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appConfig.userIsLoggedIn = true;
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        menuButtonEnabled = true;
                        attachFragment(new FragmentHome(), "FRAGMENT_HOME");
                    }
                });
            else
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appConfig.userIsLoggedIn = false;
                        // Disable menu if user is not logged in
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        menuButtonEnabled = false;
                        attachFragment(new FragmentLogin(), "FRAGMENT_LOGIN");
                        util.showAlert(MainActivity.this,getString(R.string.sorry),getString(R.string.user_pass_incorrect));
                    }
                });
        }).start();
    }

    // This is how our various screens are selected / displayed / hidden from the multiple fragment 'screens' that populate the frame.
    final void attachFragment(Fragment fragment, String tag) {
        // Works like a tab switcher: every fragment is hidden, then the tagged one is added if new
        // or shown if present. When the tag already exists, the fragment passed in is never used,
        // so choosing Home twice keeps the first FragmentHome and its state.
        FragmentManager frag = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = frag.beginTransaction();

        for (Fragment f : frag.getFragments())
            fragmentTransaction.hide(f);

        if (frag.findFragmentByTag(tag) == null) {
            fragmentTransaction.add(R.id.frame, fragment, tag);
            // Both paths can run from background-thread callbacks and timers after the state
            // has been saved. Allowing state loss avoids the exception a plain commit would throw
            // there.
            fragmentTransaction.commitAllowingStateLoss();
        } else
            fragmentTransaction.show(frag.findFragmentByTag(tag)).commitAllowingStateLoss();

        // Every screen change also closes the drawer, so menu handlers that attach a fragment need
        // no close call of their own.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    // Open an external website (eg Facebook) with a view intent
    private void openBrowserIntent(String urlToLoad){
        try {
            // If no app can handle the VIEW intent, the exception is only printed and the user
            // sees nothing happen.
            Uri link = Uri.parse(urlToLoad);
            Intent intent = new Intent(Intent.ACTION_VIEW, link);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(final Location loc) {
            // isBetterLocation decides whether the new fix replaces the stored one. Only accepted
            // fixes update the shared coordinates used by isGeoLocAllowed.
            if (util.isBetterLocation(loc, previousBestLocation)) {
                previousBestLocation = loc;
                appConfig.curLat = loc.getLatitude();
                appConfig.curLon = loc.getLongitude();
                Log.d(appConfig.DEBUG_TAG, "Location changed - new Lat = " + loc.getLatitude());
                Log.d(appConfig.DEBUG_TAG, "Location changed - new Lon = " + loc.getLongitude());

                // A move outside the allowed area during live playback stops the stream right
                // away. The test flag suppresses this check.
                if(appConfig.currentStreamMode.equals("live") && !util.isGeoLocAllowed() && !isInUITest){
                    util.showAlert(MainActivity.this, getString(R.string.geo_restriction_title), getString(R.string.geo_restriction_message));
                    audioPlayerServiceBinder.mediaStop();
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras){}
        @Override
        public void onProviderDisabled(String provider){}
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation is stored as "l" for landscape and "p" for anything else, including
        // portrait and undefined.
        appConfig.deviceOrientation = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? "l" : "p";
    }

    /**
     * No super call here, so pressing back neither pops fragments nor finishes the activity.
     * Screens change only through the drawer and the methods above.
     */
    @Override
    public void onBackPressed(){
    }
}
