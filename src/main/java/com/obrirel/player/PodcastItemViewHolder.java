/*
 * Builds the view for one node of the podcast tree from the node's TreeImageItem. The item type
 * string picks the indent (channel 10 dp, show 30 dp, file or dummy 60 dp) and the icon: a folder
 * for channels and shows, the remote image for files through Glide, and an error icon for dummy
 * entries. Tinted icons and the text take the configured main color. An unrecognized type gets no
 * left margin and keeps the layout's default image.
 */
package com.obrirel.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.unnamed.b.atv.model.TreeNode;

public class PodcastItemViewHolder extends TreeNode.BaseNodeViewHolder<PodcastItemViewHolder.TreeImageItem> {
    GlobalAppClass appConfig;

    /**
     * Data carried by each tree node; itemType is compared with "channel", "show", "file" and
     * "dummy", and it must not be null because equals is called on it.
     */
    public static class TreeImageItem {
        public String itemId;
        public String itemType;
        public String itemText;
        public String itemImageUrl;
    }

    public PodcastItemViewHolder(Context context) {
        super(context);

        appConfig = (GlobalAppClass) context.getApplicationContext();
    }

    @Override
    public View createNodeView(TreeNode node, TreeImageItem item) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated with no parent, so the layout params built below are the only
        // source of its width, height and indent.
        final View view = inflater.inflate(R.layout.podcast_item_node, null, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are given in dp and turned into pixels; for example, 30 dp on a screen with
        // density 2.0 gives 60 pixels.
        if (item.itemType.equals("channel")) {
            params.leftMargin = dpToPx(context, 10);
        } else if (item.itemType.equals("show")) {
            params.leftMargin = dpToPx(context, 30);
        } else if (item.itemType.equals("file") || item.itemType.equals("dummy")) {
            params.leftMargin = dpToPx(context, 60);
        }
        view.setLayoutParams(params);

        final TextView itemText = view.findViewById(R.id.item_text);
        itemText.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        itemText.setText(item.itemText);

        final ImageView itemImage = view.findViewById(R.id.item_image);
        if (item.itemType.equals("channel") || item.itemType.equals("show")) {
            itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder));
            // MULTIPLY tints the icon by the main color: white areas take that color, black stays
            // black and transparent areas stay transparent.
            itemImage.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + appConfig.colors.main), PorterDuff.Mode.MULTIPLY));
        } else if (item.itemType.equals("file")) {
            // A file node shows its own image, loaded asynchronously and left untinted.
            Glide.with(context).load(item.itemImageUrl).into(itemImage);
        } else if (item.itemType.equals("dummy")) {
            itemImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_error_outline));
            itemImage.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + appConfig.colors.main), PorterDuff.Mode.MULTIPLY));
        }

        return view;
    }

    /**
     * applyDimension multiplies dp by the screen density and Math.round gives the nearest pixel;
     * for example, 10 dp at density 2.625 is 26.25, which becomes 26.
     */
    private int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

}
