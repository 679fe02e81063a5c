/*
 * Inflates the info and contact layout. Once the view exists, it tints the heading and the body
 * with the station's main color and puts the station info text from the loaded config into the
 * body.
 */
package com.obrirel.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Shows the station's info and contact text from the config.
 */
public class FragmentInfoContact extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info_contact, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loaded config lives on the application object, so the fragment reads it from there
        // rather than holding its own copy.
        GlobalAppClass appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        TextView heading = view.findViewById(R.id.info_contact_heading);
        TextView text = view.findViewById(R.id.info_contact_text);
        // colors.main is a bare hex color, so a '#' is added before parsing, e.g. "1A2B3C" becomes
        // "#1A2B3C"; a value that is not a valid color makes parseColor throw.
        heading.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        text.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        text.setText(appConfig.stationInfo);
    }
}
