/*
 * Shows a demographics form and submits it to the configured web service on a background thread.
 * Submit first checks that every text field and the gender selection are non-empty. It then builds
 * a GET query from the URL-encoded inputs, parses the XML reply and takes the text of its first
 * message element. That text, or a generic error string after any exception, is posted to the
 * label on the UI thread. Control then returns to MainActivity through returnFromDemographics,
 * which the no-thanks button also calls straight away.
 */
package com.obrirel.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FragmentDemographics extends Fragment {

    private GlobalAppClass appConfig;
    private Util util;
    private Thread requestThread;
    private TextView label;
    private EditText inputName;
    private EditText inputPostalCode;
    private EditText inputEmail;
    private EditText inputHowFound;
    private EditText inputAge;
    private Spinner inputGender;
    private Button btnSubmit;
    private Button btnNoThanks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        util = new Util(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_demographics, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        label = view.findViewById(R.id.label_demographics);
        inputName = view.findViewById(R.id.input_name_demographics);
        inputPostalCode = view.findViewById(R.id.input_postal_code_demographics);
        inputEmail = view.findViewById(R.id.input_email_demographics);
        inputHowFound = view.findViewById(R.id.input_how_found_demographics);
        inputAge = view.findViewById(R.id.input_age_demographics);
        inputGender = view.findViewById(R.id.input_gender_demographics);
        btnSubmit = view.findViewById(R.id.btn_submit_demographics);
        btnNoThanks = view.findViewById(R.id.btn_no_thanks_demographics);

        // "#" is added to colors.main before parsing, the same as in the other fragments.
        label.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        btnSubmit.setBackgroundColor(Color.LTGRAY);
        btnSubmit.setTextColor(Color.BLACK);
        btnNoThanks.setBackgroundColor(Color.LTGRAY);
        btnNoThanks.setTextColor(Color.BLACK);

        // When any field is empty, an alert with all_fields_required is shown and nothing is sent.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check that all fields have been filled in
                if(inputName.getText().length() > 0 &&
                        inputPostalCode.getText().length() > 0 &&
                        inputEmail.getText().length() > 0 &&
                        inputHowFound.getText().length() > 0 &&
                        inputAge.getText().length() > 0 &&
                        inputGender.getSelectedItem().toString().length() > 0)
                {
                    // A one-element array lets the worker lambda hand its result to the posted UI
                    // lambda, since captured locals must be effectively final.
                    final String[] message = new String[1];

                    // Create thread to submit the demographics form
                    if(requestThread != null)
                    {
                        // A second press interrupts the earlier thread and drops its reference, so
                        // requestThread only ever holds the newest request.
                        requestThread.interrupt();
                        requestThread = null;
                    }

                    // The blocking openStream and parse run on this worker thread rather than the
                    // UI thread. demographicsForm3rdPartyOK is always sent as no, and
                    // playSessionId and callSign are appended as they are.
                    requestThread = new Thread(() -> {
                        try
                        {
                            // Build URL
                            URL apiUrl = new URL(appConfig.urls.webService + "?requestType=demographicsForm" +
                                    "&demographicsFormName=" + URLEncoder.encode(inputName.getText().toString(), "UTF-8") +
                                    "&demographicsFormEmail=" + URLEncoder.encode(inputEmail.getText().toString(), "UTF-8") +
                                    "&demographicsFormAge=" + URLEncoder.encode(inputAge.getText().toString(), "UTF-8") +
                                    "&demographicsFormGender=" + URLEncoder.encode(inputGender.getSelectedItem().toString(), "UTF-8") +
                                    "&demographicsFormZipCode=" + URLEncoder.encode(inputPostalCode.getText().toString(), "UTF-8") +
                                    "&demographicsFormHeardAbout=" + URLEncoder.encode(inputHowFound.getText().toString(), "UTF-8") +
                                    "&demographicsForm3rdPartyOK=no" +
                                    "&playSessionID=" + appConfig.playSessionId +
                                    "&stationCallSign=" + appConfig.callSign);

                            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                            // With entity-reference expansion turned off, entity references in the
                            // reply stay as nodes instead of being replaced by their text.
                            docBuilderFactory.setExpandEntityReferences(false);
                            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                            InputStream apiStream = apiUrl.openStream();
                            Document doc = docBuilder.parse (new InputSource(apiStream));
                            apiStream.close();

                            // Normalize text representation
                            doc.getDocumentElement().normalize();
                            // If the reply has no message element, item(0) returns null and
                            // getTextContent throws a NullPointerException, which the catch turns
                            // into the sorry_error text.
                            NodeList listOfResults = doc.getElementsByTagName("message");
                            org.w3c.dom.Node firstResultNode = listOfResults.item(0);
                            message[0] = firstResultNode.getTextContent();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Network, parse and missing-element failures all end here, so the
                            // user sees one generic message for each of them.
                            message[0] = getString(R.string.sorry_error);
                        }

                        // The UI thread does not wait for the request: the label is set on it
                        // only once the result exists.
                        label.post(() -> {
                            // The label shows the result, and returnFromDemographics follows in
                            // the same UI-thread task.
                            label.setText(message[0]);
                            ((MainActivity) getActivity()).returnFromDemographics();
                        });
                    });

                    requestThread.start();
                }
                else
                    util.showAlert(getContext(), getString(R.string.error), getString(R.string.all_fields_required));
            }
        });

        // Skipping the form returns to MainActivity without sending any request.
        btnNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).returnFromDemographics();
            }
        });
    }
}
