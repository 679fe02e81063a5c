/*
 * Records a voice message from the microphone into a single file in the app's external cache
 * folder. It lets the user play the message back, delete it, or upload it together with a sender
 * name as a multipart form request. One button serves both recording and playback: btnRecordMode
 * chooses which, and two flags choose between starting and stopping. A one-second Timer advances
 * the progress bar. It stops recording after the configured maximum length, and stops playback
 * when the clip ends. The main stream is stopped when this screen opens. An upload runs on a
 * background thread, which itself starts a worker and waits for it.
 */
package com.obrirel.player;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentShoutout extends Fragment {

    /**
     * Only used to match the permission answer to this request in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * Static, so every instance shares one path. It is set in onCreate, and each new recording
     * overwrites the same file.
     */
    private static String shoutoutFileName;

    private GlobalAppClass appConfig;
    private Util util;
    private Timer timer;
    private TimerTask timerTask;
    private ImageButton btnDelete;
    private ImageButton btnRecord;
    private ImageButton btnUpload;
    private EditText inputNamelocation;
    private TextView label;
    private ProgressBar progress;
    private TextView progressValue;

    /**
     * The worker thread of the latest upload, replaced on every call to uploadAudio.
     */
    private Thread requestThread;

    private boolean permissionToRecordAccepted = false;
    private String [] recordPermissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * "record" makes the main button toggle recording and "play" makes it toggle playback. It is
     * changed only through setRecordButtonMode.
     */
    private String btnRecordMode = "record";

    /**
     * Each flag is true when the next tap in its mode should start rather than stop. Each is
     * flipped after every tap and reset to true when the timer ends the action.
     */
    private boolean shouldStartRecording = true;
    private boolean shouldStartPlaying = true;

    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass)getActivity().getApplicationContext();
        util = new Util(getContext());
        shoutoutFileName = getContext().getExternalCacheDir().getAbsolutePath();
        shoutoutFileName += "/shoutout.m4a";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shoutout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((MainActivity)getActivity()).stopPlayback();

        // get audio permission
        requestPermissions(recordPermissions, REQUEST_RECORD_AUDIO_PERMISSION);

        // buttons & inputs
        label = view.findViewById(R.id.label_shoutout);
        inputNamelocation = view.findViewById(R.id.input_namelocation_shoutout);
        progress = view.findViewById(R.id.progress_shoutout);
        progressValue = view.findViewById(R.id.progress_value_shoutout);
        btnDelete = view.findViewById(R.id.btn_delete_shoutout);
        btnRecord = view.findViewById(R.id.btn_record_shoutout);
        btnUpload = view.findViewById(R.id.btn_upload_shoutout);

        // set colors
        label.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        // MULTIPLY blends the transport colour into each icon's pixels, tinting the buttons.
        btnDelete.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + appConfig.colors.transport), PorterDuff.Mode.MULTIPLY));
        btnRecord.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + appConfig.colors.transport), PorterDuff.Mode.MULTIPLY));
        btnUpload.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + appConfig.colors.transport), PorterDuff.Mode.MULTIPLY));
        progress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + appConfig.colors.transport)));
        progressValue.setTextColor(Color.parseColor("#" + appConfig.colors.transport));

        // delete onClick
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File shoutoutFile = new File(shoutoutFileName);
                if (shoutoutFile.exists()) {
                    if (shoutoutFile.delete()) {
                        Log.d(appConfig.DEBUG_TAG, "Shoutout file deleted");
                    }
                    else {
                        Log.d(appConfig.DEBUG_TAG, "Shoutout file NOT deleted");
                    }
                }
                // The button returns to record mode whether or not a file existed or could be
                // deleted.
                setRecordButtonMode("record");
            }
        });

        // record onClick
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnRecordMode.equals("record")) {
                    if (permissionToRecordAccepted) {
                        onRecord(shouldStartRecording);
                        // The flag is flipped after the call. A failed start has already set it to
                        // false, so this flip makes it true again.
                        shouldStartRecording = !shouldStartRecording;
                    }
                }
                else if (btnRecordMode.equals("play")) {
                    onPlay(shouldStartPlaying);
                    shouldStartPlaying = !shouldStartPlaying;
                }
            }
        });

        // upload onClick
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name gives an alert and no upload.
                if (inputNamelocation.getText().length() > 0) {
                    // uploadAudio joins its worker thread, so it runs on a thread of its own here,
                    // and the answer is shown on the UI thread once the response arrives.
                    String senderName = inputNamelocation.getText().toString();
                    new Thread(() -> {
                        String result = uploadAudio(senderName);
                        label.post(() -> {
                            // Success is judged only by the word "success" appearing in the
                            // response text. The result is null when the upload threw an
                            // IOException.
                            if (result != null && result.contains("success")) {
                                util.showAlert(
                                        getContext(),
                                        getString(R.string.shoutout_thanks),
                                        getString(R.string.shoutout_success));
                            }
                            else {
                                util.showAlert(
                                        getContext(),
                                        getString(R.string.sorry),
                                        getString(R.string.sorry_error));
                            }
                            // After either outcome the button goes back to record mode, and the
                            // recorded file is kept.
                            setRecordButtonMode("record");
                        });
                    }).start();
                }
                else {
                    util.showAlert(getContext(),
                            getString(R.string.sorry),
                            getString(R.string.shoutout_namelocation_required));
                }
            }
        });
    }

    /**
     * Leaving for good releases the microphone, the player and the countdown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Make sure it's our original RECORD_AUDIO request
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // An empty grantResults array, as when the request is interrupted, counts as a
            // refusal.
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        // This check runs for any request code, so the alert appears whenever the flag is still
        // false.
        if (permissionToRecordAccepted == false) {
            util.showAlert(
                    getContext(),
                    getString(R.string.sorry),
                    getString(R.string.shoutout_permission_denied_message));
        }
    }

    // record start/stop
    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    // play start/stop
    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    private void startPlaying() {
        player = new MediaPlayer();
        try {
            player.setDataSource(shoutoutFileName);
            player.prepare();
            player.start();
            // The duration comes in milliseconds and is cut to whole seconds, so a 7500 ms clip
            // gives 7, and the timer stops playback at its seventh second.
            startTimer(player.getDuration() / 1000);
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_circle, null));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(appConfig.DEBUG_TAG, "Player prepare() failed");
        }
    }

    private void stopPlaying() {
        // startPlaying assigns player before its try block, so even after a failed prepare the
        // next tap finds a player here to release.
        player.release();
        player = null;
        btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_circle, null));
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    private void startRecording() {
        recorder = new MediaRecorder();
        // Android's MediaRecorder needs the source before the output format, and the format before
        // the encoder and its settings. The result is HE-AAC at 32 kbit/s and 44.1 kHz in an
        // MPEG-4 file.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        recorder.setAudioEncodingBitRate(32000);
        recorder.setAudioSamplingRate(44100);
        recorder.setOutputFile(shoutoutFileName);

        try {
            recorder.prepare();
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_circle, null));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(appConfig.DEBUG_TAG, "Recorder prepare() failed");
            // An unprepared recorder cannot start. It is dropped, and the flag is set so that the
            // tap's toggle leaves the next tap starting a recording again.
            recorder.release();
            recorder = null;
            shouldStartRecording = false;
            return;
        }

        recorder.start();
        // The maximum length is in milliseconds, so 30000 gives a 30-second countdown that ends
        // the recording.
        startTimer(appConfig.shoutoutMaxDuration / 1000);
    }

    private void stopRecording() {

        // recorder is null after a failed prepare, so this guard lets the stop tap that follows
        // pass without calling stop on nothing.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        // Switches the button to play mode, so the next tap plays back the clip just made.
        setRecordButtonMode("play");
    }

    public String uploadAudio(final String senderName) {
        // A one-element array lets the worker lambda hand back its answer. It stays null when the
        // request fails.
        final String[] response = new String[1];

        // interrupt request thread, if running
        if (requestThread != null)
        {
            // Any upload thread still referenced is interrupted and dropped before a new one
            // starts.
            requestThread.interrupt();
            requestThread = null;
        }

        requestThread = new Thread(() -> {
            File uploadFile = new File(shoutoutFileName);
            try {
                MultipartUtility multipart = new MultipartUtility(appConfig.urls.shoutout, "UTF-8");
                multipart.addFormField("stationCallsign", appConfig.callSign);
                multipart.addFormField("playSessionId", appConfig.playSessionId);
                multipart.addFormField("senderName", senderName);
                multipart.addFilePart("file", uploadFile);
                response[0] = multipart.finish();
                Log.d(appConfig.DEBUG_TAG, "Shoutout upload response = " + response[0]);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        });

        requestThread.start();
        try {
            // Blocks the caller until the worker ends. The join also guarantees the caller sees
            // the value the worker wrote into response[0].
            requestThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response[0];
    }

    /**
     * Only "play" and "record" change the icon. Any other string changes the mode but leaves the
     * icon as it is.
     */
    private void setRecordButtonMode(String mode) {
        btnRecordMode = mode;
        if (btnRecordMode.equals("play")) {
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_circle, null));
        }
        else if (btnRecordMode.equals("record")) {
            btnRecord.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_mic_circle_fill, null));
        }
    }

    private void startTimer(int seconds) {
        // An earlier countdown is cancelled first, so only one timer ever drives the bar.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // An array, so the posted runnable can count the ticks.
        final int[] timerProgress = {0};
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {

                // Must run this in the UI thread. Posted through the view, as the fragment may
                // have left its activity by the time a tick runs.
                progress.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String progressString = timerProgress[0] + "s";
                        // The bar shows elapsed seconds as a percentage, so tick 3 of 30 gives 10.
                        // When seconds is 0, the float 0/0 is NaN, which the int cast turns into
                        // 0, and the very first tick stops the action.
                        progress.setProgress((int)(((float)timerProgress[0] * 100) / ((float)seconds)), true);
                        progressValue.setText(progressString);
                        // Counting starts at 0 on the first tick, so the stop comes at the tick
                        // where the bar reaches 100, about seconds seconds after starting.
                        if (timerProgress[0] >= seconds) {
                            // The next tap starts again, as after a stop by hand.
                            if (btnRecordMode.equals("record")) {
                                stopRecording();
                                shouldStartRecording = true;
                            }
                            else if (btnRecordMode.equals("play")) {
                                stopPlaying();
                                shouldStartPlaying = true;
                            }
                        }
                        timerProgress[0]++;
                    }
                });
            }

        };

        // The first tick runs at once, then one every 1000 ms at a fixed rate, so late ticks catch
        // up rather than drift.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }
}
