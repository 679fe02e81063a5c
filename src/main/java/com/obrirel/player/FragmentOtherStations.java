/*
 * Lists the stations from GlobalAppClass through an OtherStationsAdapter, under a branding image
 * and themed branding text. Tapping a row passes its position to MainActivity, which switches to
 * that station.
 */
package com.obrirel.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public class FragmentOtherStations extends Fragment {

    private GlobalAppClass appConfig;
    private ListView otherStationsView;
    private ArrayAdapter otherStationsAdapter;
    private ImageView brandingImage;
    private TextView brandingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_other_stations, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        brandingImage = view.findViewById(R.id.branding_image);
        // Glide loads the brand image from its URL asynchronously into the view, so the rest of
        // the setup does not wait for it.
        Glide.with(getActivity()).load(appConfig.urls.brandImage).into(brandingImage);
        brandingText = view.findViewById(R.id.branding_text);
        brandingText.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        brandingText.setText(appConfig.brandText);
        // The adapter is built directly from appConfig.stations, so each row's position is also
        // that station's index in the list.
        otherStationsAdapter = new OtherStationsAdapter(getActivity(), appConfig.stations);
        otherStationsView = view.findViewById(R.id.list_other_stations);
        otherStationsView.setAdapter(otherStationsAdapter);
        // selectNewStation receives the tapped list position, which works as an index into
        // appConfig.stations because the adapter was built from that list in the same order.
        otherStationsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).selectNewStation(position);
            }
        });
    }
}
