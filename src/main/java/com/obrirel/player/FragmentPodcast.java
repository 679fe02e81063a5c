/*
 * Builds a collapsible tree of podcast channels, their shows and each show's episode files from
 * the podcast list held in the application object, and places it in the fragment's frame. The tree
 * is rebuilt from scratch when the view is first created and again on every change of hidden
 * state, so it reflects the list as it stands at that moment. Each episode row carries an id made
 * of its channel, show and file positions. Tapping that row passes the id to the activity's
 * playFile. A show without files gets a single placeholder row that cannot be tapped.
 */
package com.obrirel.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.unnamed.b.atv.holder.SimpleViewHolder;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

public class FragmentPodcast extends Fragment {

    /**
     *  Fragment to show the list of podcasts in a tree view
     */

    private GlobalAppClass appConfig;
    /**
     * Kept from onViewCreated because onHiddenChanged is given no view, yet it must rebuild the
     * tree inside the same layout.
     */
    private View thisView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object supplies the podcast list, the title text and the colour scheme
        // that every rebuild reads.
        appConfig = (GlobalAppClass)getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_podcast, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        thisView = view;
        reloadPodcasts(view);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both hiding and showing, so the tree is rebuilt each time and picks up any
        // change made to the podcast list since the last build.
        reloadPodcasts(thisView);
    }

    private void reloadPodcasts(View view) {

        FrameLayout podcastsFrame = view.findViewById(R.id.fragment_podcast);
        // Clearing the frame first stops repeated reloads from stacking one tree on top of
        // another.
        podcastsFrame.removeAllViews();

        TreeNode root = TreeNode.root();
        // The title is the tree's plain text row; like the rows below it, it takes the station's
        // main colour, which suits the backdrop that shows behind this screen.
        TreeNode channels = new TreeNode(appConfig.podcastViewTitle).setViewHolder(new SimpleViewHolder(getContext()) {
            @Override
            public View createNodeView(TreeNode node, Object value) {
                TextView title = (TextView) super.createNodeView(node, value);
                title.setTextColor(Color.parseColor("#" + appConfig.colors.main));
                return title;
            }
        });
        // Only the title node is set expanded here, so its channel rows are visible as soon as the
        // tree appears.
        channels.setExpanded(true);

        for (int channelCount = 0; channelCount < appConfig.podcasts.size(); channelCount++) {

            PodcastChannel channel = appConfig.podcasts.get(channelCount);

            PodcastItemViewHolder.TreeImageItem channelItem = new PodcastItemViewHolder.TreeImageItem();
            channelItem.itemType = "channel";
            channelItem.itemImageUrl = channel.channelImageUrl;
            channelItem.itemText = channel.channelName;
            TreeNode channelNode = new TreeNode(channelItem)
                    .setViewHolder(new PodcastItemViewHolder(getContext()));

            for (int showCount = 0; showCount < channel.channelShows.size(); showCount++) {

                PodcastShow show = channel.channelShows.get(showCount);

                PodcastItemViewHolder.TreeImageItem showItem = new PodcastItemViewHolder.TreeImageItem();
                showItem.itemType = "show";
                showItem.itemImageUrl = show.showImageUrl;
                showItem.itemText = show.showName;
                TreeNode showNode = new TreeNode(showItem)
                        .setViewHolder(new PodcastItemViewHolder(getContext()));

                channelNode.addChild(showNode);

                if (show.showFiles.size() > 0) {

                    // sort files by playOrder
                    show.showFiles.sort((o1, o2) -> o1.playOrder - o2.playOrder);

                    for (int fileCount = 0; fileCount < show.showFiles.size(); fileCount++) {

                        PodcastFile showFile = show.showFiles.get(fileCount);

                        PodcastItemViewHolder.TreeImageItem fileItem = new PodcastItemViewHolder.TreeImageItem();
                        fileItem.itemType = "file";
                        // The id records the node's position in the lists: the third file of the
                        // first show of the second channel gets "1_0_2". playFile must therefore
                        // read the same lists in this same sorted order.
                        fileItem.itemId = channelCount + "_" + showCount + "_" + fileCount;
                        fileItem.itemImageUrl = showFile.imageUrl;
                        fileItem.itemText = showFile.title;
                        TreeNode showFileNode = new TreeNode(fileItem)
                                .setViewHolder(new PodcastItemViewHolder(getContext()));

                        // file node onclick
                        showFileNode.setClickListener(new TreeNode.TreeNodeClickListener() {
                            @Override
                            public void onClick(TreeNode node, Object value) {
                                // value is the TreeImageItem passed to this node's constructor, so
                                // its itemId is the position id built above.
                                PodcastItemViewHolder.TreeImageItem file = (PodcastItemViewHolder.TreeImageItem) value;
                                ((MainActivity)getActivity()).playFile(file.itemId);
                            }
                        });

                        showNode.addChild(showFileNode);
                    }
                }
                else {
                    // A placeholder row with no id, no image and no click listener, so tapping it
                    // does nothing.
                    PodcastItemViewHolder.TreeImageItem dummyItem = new PodcastItemViewHolder.TreeImageItem();
                    dummyItem.itemType = "dummy";
                    dummyItem.itemId = null;
                    dummyItem.itemImageUrl = null;
                    dummyItem.itemText = getString(R.string.no_podcasts);
                    TreeNode showFileNode = new TreeNode(dummyItem)
                            .setViewHolder(new PodcastItemViewHolder(getContext()));
                    showNode.addChild(showFileNode);
                }
            }
            channels.addChild(channelNode);
        }
        root.addChild(channels);
        AndroidTreeView tree = new AndroidTreeView(getActivity(), root);
        podcastsFrame.addView(tree.getView());
    }
}
