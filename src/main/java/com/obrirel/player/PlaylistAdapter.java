/*
 * Turns each PlaylistItem into a list row showing title, artist, album and play time in the
 * configured main color, with cover art loaded through Glide and odd rows shaded. Rows are read
 * from the list passed to the constructor, so callers change that list and notify the adapter to
 * refresh. Each call inflates a new row, so the shading and texts are set from scratch every time.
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

public class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {
    GlobalAppClass appConfig;
    private final Activity activity;
    private final ArrayList<PlaylistItem> playlist;

    public PlaylistAdapter(Activity context, ArrayList<PlaylistItem> playlistItems) {
        super(context, R.layout.playlist_cell, playlistItems);

        appConfig = (GlobalAppClass) context.getApplicationContext();
        this.activity = context;
        this.playlist = playlistItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.playlist_cell, null, true);

        TextView textViewTitle, textViewArtist, textViewAlbum, textViewPlayTime;
        ImageView imageView;

        // Odd positions (1, 3, 5 and so on) get black at alpha 51 of 255, about 20 percent; even
        // rows keep the inflated default background.
        if (position % 2 == 1) {
            rowView.setBackgroundColor(Color.argb(51, 0, 0, 0));
        }

        textViewTitle = rowView.findViewById(R.id.playlist_song_title);
        textViewArtist = rowView.findViewById(R.id.playlist_song_artist);
        textViewAlbum = rowView.findViewById(R.id.playlist_song_album);
        textViewPlayTime = rowView.findViewById(R.id.playlist_song_playtime);
        imageView = rowView.findViewById(R.id.playlist_song_image);

        // Apply UI configuration
        textViewTitle.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        textViewArtist.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        textViewAlbum.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        textViewPlayTime.setTextColor(Color.parseColor("#" + appConfig.colors.main));

        textViewTitle.setText(playlist.get(position).title);
        textViewArtist.setText(playlist.get(position).artist);
        textViewAlbum.setText(playlist.get(position).album);
        // playTime is already a String, so valueOf returns it unchanged, except that a null field
        // shows as the text "null" rather than as empty.
        textViewPlayTime.setText(String.valueOf(playlist.get(position).playTime));

        // The art is fetched asynchronously, resized to 200 by 200 pixels and center-cropped, so a
        // non-square cover is trimmed rather than stretched.
        Glide.with(activity).load(playlist.get(position).artUrl).override(200, 200).centerCrop().into(imageView);

        return rowView;
    }
}
