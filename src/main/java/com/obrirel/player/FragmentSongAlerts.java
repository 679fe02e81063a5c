package com.obrirel.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the song alerts stored for this device. Tapping a row deletes that alert and reloads the
 * list.
 */
public class FragmentSongAlerts extends Fragment {

    private GlobalAppClass appConfig;
    private Util util;
    private SharedPreferences sharedPrefs;

    private TextView songAlertsHeading;
    private ListView songAlertsView;
    private ArrayAdapter songAlertsAdapter;
    private Thread songAlertsThread;
    private ArrayList<SongAlertItem> songAlertItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Application is cast to GlobalAppClass to read the song alert URL, the call sign and
        // the colors.
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());
        // This is the same "prefs" file in which GlobalAppClass stores device_uuid at startup.
        sharedPrefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_song_alerts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        songAlertsHeading = view.findViewById(R.id.song_alerts_heading);

        // colors.main is stored without a leading '#', so one is prepended before parsing.
        songAlertsHeading.setTextColor(Color.parseColor("#" + appConfig.colors.main));

        // The adapter keeps this same list instance, so later refreshes clear and refill it in
        // place instead of replacing it.
        songAlertItems = new ArrayList<SongAlertItem>();
        songAlertsAdapter = new SongAlertsAdapter(getActivity(), songAlertItems);
        songAlertsView = view.findViewById(R.id.list_song_alerts);
        songAlertsView.setAdapter(songAlertsAdapter);
        songAlertsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list reloads whenever deleteSongAlert returns true, that is once the server
                // has answered. deleteSongAlert waits for its request, so it runs on a worker
                // thread, and the answer is shown on the UI thread.
                int alertId = songAlertItems.get(i).id;
                new Thread(() -> {
                    if (deleteSongAlert(alertId, sharedPrefs.getString("device_uuid", null))) {
                        songAlertsView.post(() -> {
                            util.showAlert(getContext(), getString(R.string.song_alerts), getString(R.string.song_alert_removed));
                            doGetSongAlerts();
                        });
                    }
                }).start();
            }
        });

        doGetSongAlerts();
    }

    /**
     * The list refreshes on every visibility change, both hide and show, because hidden is not
     * checked.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Refresh song alerts list
        doGetSongAlerts();
    }

    /**
     * Rebuilds songAlertItems from the server's JSON array. Each element must have id, alertCount,
     * title, artist, album, cover and dateEntered. getSongAlerts waits for its request, so it runs
     * on a worker thread, and the list is rebuilt and the adapter notified on the UI thread.
     */
    private void doGetSongAlerts() {
        new Thread(() -> {
            String songAlertsJson = getSongAlerts(sharedPrefs.getString("device_uuid", null));
            songAlertsView.post(() -> {
                int id, alertCount, i = 0;
                String title, artist, album, cover, dateEntered;

                // Clearing first keeps repeated refreshes from duplicating rows.
                songAlertItems.clear();

                try {
                    // If the fetch returned null, parsing fails here and the catch below leaves
                    // the list empty.
                    JSONArray jsonArr = new JSONArray(songAlertsJson);
                    for (i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = jsonArr.getJSONObject(i);

                        id = jsonObj.getInt("id");
                        alertCount = jsonObj.getInt("alertCount");
                        title = jsonObj.getString("title");
                        artist = jsonObj.getString("artist");
                        album = jsonObj.getString("album");
                        cover = jsonObj.getString("cover");
                        dateEntered = jsonObj.getString("dateEntered");

                        SongAlertItem item = new SongAlertItem(
                                id, alertCount, title, artist, album, cover, dateEntered
                        );
                        songAlertItems.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Notified on any outcome, so the list never shows rows that were cleared.
                songAlertsAdapter.notifyDataSetChanged();
            });
        }).start();
    }

    /**
     * Runs the list request on a worker thread and waits for it with join, so the caller gets the
     * body back directly. The result is null if the request failed or the wait was interrupted.
     */
    private synchronized String getSongAlerts(String deviceUuid) {
        // The lambda can only capture effectively final locals, so a one-element array carries the
        // result out.
        final String[] result = new String[1];

        // This thread field is shared with deleteSongAlert; both are synchronized, so their
        // callers' worker threads take turns. Any earlier request thread is interrupted before it
        // is replaced.
        if (songAlertsThread != null) {
            songAlertsThread.interrupt();
            songAlertsThread = null;
        }
        songAlertsThread = new Thread(() -> {
            try {
                URL songAlertUrl = new URL(appConfig.urls.songAlert+
                        "?saAction=list"+
                        "&stationCallSign="+appConfig.callSign+
                        "&deviceId="+deviceUuid
                );
                HttpURLConnection connection = (HttpURLConnection) songAlertUrl.openConnection();
                connection.connect();
                InputStream iStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine() ) != null) {
                    // readLine drops line endings, so "\n" is added back. The body therefore
                    // always ends with a newline.
                    buffer.append(line+"\n");
                }
                reader.close();
                result[0] = buffer.toString();
                // Kept for the home screen, which tints its alert button for songs on this list.
                sharedPrefs.edit().putString("song_alerts_json", result[0]).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        songAlertsThread.start();

        try {
            // After join returns, the worker's write to result[0] is visible to this thread.
            songAlertsThread.join();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result[0];
    }

    /**
     * Sends the delete request and reads the body, then discards it. Returns true once the server
     * has answered, false if the request failed or join is interrupted.
     */
    private synchronized Boolean deleteSongAlert(int alertId, String deviceUuid) {
        final boolean[] deleted = {false};
        if (songAlertsThread != null) {
            songAlertsThread.interrupt();
            songAlertsThread = null;
        }
        songAlertsThread = new Thread(() -> {
            try {
                URL songAlertUrl = new URL(appConfig.urls.songAlert+
                        "?saAction=delete"+
                        "&stationCallSign="+appConfig.callSign+
                        "&deviceId="+deviceUuid+
                        "&alertId="+alertId
                );
                HttpURLConnection connection = (HttpURLConnection) songAlertUrl.openConnection();
                connection.connect();
                InputStream iStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine() ) != null) {
                    buffer.append(line+"\n");
                }
                reader.close();
                deleted[0] = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        songAlertsThread.start();

        try {
            songAlertsThread.join();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return deleted[0];
    }
}
