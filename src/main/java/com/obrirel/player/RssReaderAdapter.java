/*
 * Builds the list rows for parsed RSS articles. Each getView call inflates a new row and shades
 * odd rows. It colors the title and date with the app's main color and rewrites the publish date
 * in 12-hour form. It then loads a 100x100 image with Glide, trying the article's own image, then
 * the channel image, then the app logo. The article list given to the constructor is the one that
 * both the superclass and getView index by position.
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
import com.prof.rssparser.Article;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RssReaderAdapter extends ArrayAdapter<Article> {

	GlobalAppClass appConfig;

	private final Activity activity;
	private final ArrayList<Article> articles;
	private final String channelImageUrl;

	public RssReaderAdapter(Activity context, ArrayList<Article> articles, String channelImageUrl) {
		super(context, R.layout.rss_items_cell, articles);

		appConfig = (GlobalAppClass)context.getApplicationContext();

		this.activity = context;
		this.articles = articles;
		this.channelImageUrl = channelImageUrl;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.rss_items_cell, null, true);

		// Odd positions get black at alpha 51 of 255, about 20%, so rows alternate plain and
		// shaded, starting plain at position 0.
		if(position % 2 == 1){
			rowView.setBackgroundColor(Color.argb(51, 0, 0, 0));
		}

		TextView title = rowView.findViewById(R.id.rss_item_title);
		TextView pubDate = rowView.findViewById(R.id.rss_item_pubdate);
		ImageView image = rowView.findViewById(R.id.rss_item_image);

		// colors.main is expected as bare hex digits, for example "1A2B3C" becomes "#1A2B3C".
		// Color.parseColor throws IllegalArgumentException on anything it cannot read.
		title.setTextColor(Color.parseColor("#" + appConfig.colors.main));
		title.setText(articles.get(position).getTitle());

		pubDate.setTextColor(Color.parseColor("#" + appConfig.colors.main));
		// "Tue, 05 Mar 2019 14:30:00 +0000" becomes "Tue, 05 Mar 2019 2:30 PM". DateFormat.parse
		// need not consume the whole text, so a trailing zone is ignored. On any failure the date
		// view keeps its layout text.
		try {
			DateFormat parser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
			SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy h:mm a", Locale.US);
			pubDate.setText(formatter.format(parser.parse(articles.get(position).getPubDate())));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String imageUrl;

		// The image comes from the first non-null source: the article image, then the channel
		// image, then the configured logo.
		if (articles.get(position).getImage() != null) {
			imageUrl = articles.get(position).getImage();
		} else if (channelImageUrl != null) {
			imageUrl = channelImageUrl;
		} else {
			imageUrl = appConfig.urls.logo;
		}

		Glide.with(activity).load(imageUrl).override(100, 100).into(image);

		return rowView;
	}
}
