/*
 * Collects a name, an email and a song request, and on submit sends them as query parameters, with
 * the play session id and the call sign, to the configured song request address. The reply is
 * parsed as XML on a worker thread. The text of its first message element, or a generic error
 * string on any failure, then replaces the label text and hides the inputs and the button. Showing
 * the fragment again makes the inputs and the button visible, so another request can be sent.
 */
package com.obrirel.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FragmentSongRequest extends Fragment {

    private GlobalAppClass appConfig;
    private Util util;

    private TextView label;
    private EditText inputName;
    private EditText inputEmail;
    private EditText inputSongRequest;
    private Button btnSubmit;
    /**
     * Holds the worker thread of the latest submission; each valid submit interrupts the previous
     * one before replacing it.
     */
    private Thread requestThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException unless the application object is a GlobalAppClass;
        // its urls, colors, playSessionId and callSign are read when the request is built.
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_song_request, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        label = view.findViewById(R.id.label_song_request);
        inputName = view.findViewById(R.id.input_name_song_request);
        inputEmail = view.findViewById(R.id.input_email_song_request);
        inputSongRequest = view.findViewById(R.id.input_song_request);
        btnSubmit = view.findViewById(R.id.btn_submit_song_request);

        // Apply UI configuration
        label.setTextColor(Color.parseColor("#"+appConfig.colors.main));
        btnSubmit.setBackgroundColor(Color.LTGRAY);
        btnSubmit.setTextColor(Color.BLACK);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only length is checked, so text made only of spaces counts as filled; if any
                // field is empty, an alert is shown and nothing is sent.
                if (inputName.getText().length() > 0 &&
                        inputEmail.getText().length() > 0 &&
                        inputSongRequest.getText().length() > 0
                ) {
                    // A one-element array lets the lambda store the reply text that the UI post
                    // reads later; a plain local String could not be reassigned inside the lambda.
                    final String[] message = new String[1];
                    if (requestThread != null) {
                        requestThread.interrupt();
                        requestThread = null;
                    }
                    requestThread = new Thread(() -> {
                        try {
                            // Only the three user fields are URL-encoded as UTF-8, so "Tom & Ann"
                            // becomes "Tom+%26+Ann" and its ampersand cannot start a new
                            // parameter; playSessionId and callSign are appended as they stand.
                            URL requestUrl = new URL(appConfig.urls.songRequest+
                                    "?songRequestName="+URLEncoder.encode(inputName.getText().toString(), "UTF-8")+
                                    "&songRequestEmail="+URLEncoder.encode(inputEmail.getText().toString(), "UTF-8")+
                                    "&songRequestTitle="+URLEncoder.encode(inputSongRequest.getText().toString(), "UTF-8")+
                                    "&requestType=songRequest"+
                                    "&playSessionID="+appConfig.playSessionId+
                                    "&stationCallSign="+appConfig.callSign
                            );

                            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                            try {
                                // Reject DOCTYPE declarations to keep external entities out
                                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            } catch (ParserConfigurationException ignored) {
                                // Feature not supported by this parser
                            }
                            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                            // openStream sends a GET to the built URL, and its body is handed
                            // straight to the XML parser.
                            InputStream requestStream = requestUrl.openStream();
                            Document doc = dBuilder.parse(new InputSource(requestStream));
                            requestStream.close();
                            doc.getDocumentElement().normalize();

                            // Takes the first message element anywhere in the reply; if there is
                            // none, item(0) returns null and the NullPointerException from
                            // getTextContent falls into the catch below.
                            message[0] = doc.getElementsByTagName("message").item(0).getTextContent();

                        } catch (Exception e) {
                            e.printStackTrace();

                            // A bad URL, a network error, malformed XML or a missing message
                            // element all end here, so message[0] always holds text before the UI
                            // post.
                            message[0] = getString(R.string.sorry_error);
                        }

                        // The reply is posted to the UI thread, which does not wait for it, once
                        // message[0] is set.
                        label.post(() -> {
                            label.setText(message[0]);

                            // INVISIBLE keeps the fields' space in the layout, so the label does
                            // not move; the typed text is not cleared and reappears when
                            // onHiddenChanged restores them.
                            inputName.setVisibility(View.INVISIBLE);
                            inputEmail.setVisibility(View.INVISIBLE);
                            inputSongRequest.setVisibility(View.INVISIBLE);
                            btnSubmit.setVisibility(View.INVISIBLE);
                        });
                    });
                    requestThread.start();
                } else {
                    util.showAlert(getContext(), getString(R.string.error), getString(R.string.all_fields_required));
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Make UI reusable
        if (!hidden) {
            // Runs only when the fragment becomes visible; the label keeps the previous reply
            // until the next submit replaces it.
            inputName.setVisibility(View.VISIBLE);
            inputEmail.setVisibility(View.VISIBLE);
            inputSongRequest.setVisibility(View.VISIBLE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }
}
