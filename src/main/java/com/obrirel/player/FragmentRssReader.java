/*
 * Fetches the feed at the current RSS address with an asynchronous parser and lists its articles
 * once the parse finishes. The list is built from the article list and the channel image, if any.
 * Tapping an article opens its link through an ACTION_VIEW intent, which hands it to whatever app
 * handles the link. The view work is posted to the UI thread because the parser's callback may
 * arrive on another thread.
 */
package com.obrirel.player;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.prof.rssparser.Article;
import com.prof.rssparser.Channel;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

import java.util.ArrayList;

public class FragmentRssReader extends Fragment {

    private GlobalAppClass appConfig;
    private Util util;

    private ListView rssReaderView;
    /**
     * Holds an RssReaderAdapter and is created only when the feed has been parsed.
     */
    private ArrayAdapter rssReaderAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass)getActivity().getApplicationContext();
        util = new Util(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rss_reader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Parser parser = new Parser.Builder().build();

        parser.onFinish(new OnTaskCompleted() {

            @Override
            public void onTaskCompleted(final Channel channel) {

                // The adapter receives its own copy of the articles, taken in the same order as
                // the channel's list.
                final ArrayList<Article> articles = new ArrayList<>(channel.getArticles());
                // Null when the feed declares no channel image.
                final String channelImageUrl = channel.getImage() != null ? channel.getImage().getUrl() : null;

                // Views and the adapter are changed only on the UI thread. Posted through the
                // view, as the fragment may have left its activity before the feed arrives.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        rssReaderAdapter = new RssReaderAdapter(getActivity(),
                                articles,
                                channelImageUrl);

                        rssReaderView = view.findViewById(R.id.list_rss_items);
                        rssReaderView.setAdapter(rssReaderAdapter);

                        rssReaderView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    // position indexes the channel's own article list, which holds
                                    // the same articles in the same order as the copy given to the
                                    // adapter.
                                    Uri articleLink = Uri.parse(channel.getArticles().get(position).getLink());
                                    Intent articleIntent = new Intent(Intent.ACTION_VIEW, articleLink);
                                    startActivity(articleIntent);
                                }
                                catch (ActivityNotFoundException e) {
                                    // With no app able to open the link, the tap is only logged.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // A failed fetch or parse is only logged, and the list stays empty.
                e.printStackTrace();
            }
        });

        // The finish and error callbacks are registered above, so they are in place before this
        // call starts the fetch.
        parser.execute(appConfig.urls.currentRss.toString());
    }
}
