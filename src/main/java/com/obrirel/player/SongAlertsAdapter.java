/*
 * Builds list rows for song alerts. Each getView call inflates a new row and shades odd positions.
 * It colors the four text views with the app's main color and fills them from the SongAlertItem at
 * that position. It then loads album art through Glide at 100x100. A null art URL falls back to
 * the configured default, and the launcher icon shows while loading or if loading fails.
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

public class SongAlertsAdapter extends ArrayAdapter<SongAlertItem> {

	GlobalAppClass appConfig;

	private final Activity activity;
	private final ArrayList<SongAlertItem> songAlerts;

	public SongAlertsAdapter(Activity context, ArrayList<SongAlertItem> songAlerts) {
		super(context, R.layout.song_alerts_items_cell, songAlerts);

		appConfig = (GlobalAppClass)context.getApplicationContext();

		this.activity = context;
		this.songAlerts = songAlerts;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.song_alerts_items_cell, null, true);

		// Odd positions get a 20% black overlay (alpha 51 of 255) for alternating stripes.
		if(position % 2 == 1){
			rowView.setBackgroundColor(Color.argb(51, 0, 0, 0));
		}

		TextView title = rowView.findViewById(R.id.song_alerts_item_title);
		TextView artist = rowView.findViewById(R.id.song_alerts_item_artist);
		TextView album = rowView.findViewById(R.id.song_alerts_item_album);
		TextView alertCount = rowView.findViewById(R.id.song_alerts_item_alert_count);
		ImageView image = rowView.findViewById(R.id.song_alerts_item_image);

		title.setTextColor(Color.parseColor("#" +appConfig.colors.main));
		artist.setTextColor(Color.parseColor("#" +appConfig.colors.main));
		album.setTextColor(Color.parseColor("#" + appConfig.colors.main));
		alertCount.setTextColor(Color.parseColor("#" + appConfig.colors.main));

		title.setText(songAlerts.get(position).title);
		artist.setText(songAlerts.get(position).artist);
		album.setText(songAlerts.get(position).album);
		// The count is passed as a String, so the song_alert_count resource needs a %s slot. A %d
		// slot would throw IllegalFormatConversionException, for example with 3 giving "3 alerts"
		// only through %s.
		alertCount.setText(String.format(activity.getString(R.string.song_alert_count), String.valueOf(songAlerts.get(position).alertCount)));

		// Only null triggers the default art. An empty artUrl is still passed to Glide.
		String artUrl = songAlerts.get(position).artUrl != null ? songAlerts.get(position).artUrl : appConfig.urls.albumArtDefault;

		Glide.with(activity).load(artUrl)
				.placeholder(R.mipmap.ic_launcher)
				.error(R.mipmap.ic_launcher)
				.override(100, 100)
				.into(image);

		return rowView;
	}
}
