/*
 * Renders each Station as a list row with its slogan in the configured main color and its logo
 * loaded through Glide, shading odd rows to give a striped list.
 */
package com.obrirel.player;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class OtherStationsAdapter extends ArrayAdapter<Station> {
    GlobalAppClass appConfig;
    private final Activity activity;
    private final ArrayList<Station> stations;

    public OtherStationsAdapter(Activity activity, ArrayList<Station> stations) {
        super(activity, R.layout.other_stations_cell, stations);

        appConfig = (GlobalAppClass) activity.getApplicationContext();
        this.activity = activity;
        this.stations = stations;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Each call inflates a fresh row, so no background or image from an earlier row carries
        // over.
        View rowView = inflater.inflate(R.layout.other_stations_cell, null, true);
        TextView textViewSlogan;
        ImageView imageView;

        // Positions 1, 3, 5 and so on get black at alpha 51 of 255, about 20 percent; even rows
        // keep the layout's own background.
        if (position % 2 == 1) rowView.setBackgroundColor(Color.argb(51, 0, 0, 0));

        textViewSlogan = rowView.findViewById(R.id.station_slogan);
        imageView = rowView.findViewById(R.id.station_image);

        // Apply UI configuration
        textViewSlogan.setTextColor(Color.parseColor("#"+appConfig.colors.main));

        textViewSlogan.setText(stations.get(position).slogan);

        // Glide loads the logo asynchronously and scales it to 100 by 38 pixels.
        Glide.with(activity).load(stations.get(position).logoUrl).override(100, 38).into(imageView);

        return rowView;
    }
}
