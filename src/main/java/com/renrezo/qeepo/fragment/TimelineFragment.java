/*
 * Shows a list of posts, either the global timeline or one artist's, and lets the user like,
 * dislike, delete, comment on and unlock them. FetchList loads page 1 into the shared list and
 * binds a new CSectionAdapter. FetchNewPageList appends later pages when the list is scrolled to
 * its bottom. The action tasks send a request through the shared ArtistService, change matching
 * entries of the same list, and call notifyDataSetChanged so the rows rebind from the model. The
 * service field is assigned only inside the fetch tasks, so every action relies on a fetch having
 * run first. onCreate reads the arguments bundle, so the fragment must be built with one of the
 * two factory methods.
 */
package com.renrezo.qeepo.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrezo.qeepo.AudioPlayerActivity;
import com.renrezo.qeepo.CommentActivity;
import com.renrezo.qeepo.ExoPlayerActivityTest;
import com.renrezo.qeepo.GeneralSwipeRefreshLayout;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.Blur;
import com.renrezo.qeepo.utils.ImageLoaderUtil;
import com.renrezo.qeepo.utils.SettingUtil;
import com.renrezo.qeepo.utils.headerview.HeaderListView;
import com.renrezo.qeepo.utils.headerview.SectionAdapter;
import com.renrezo.qeepo.utils.view.AlertConnection;
import com.renrezo.qeepo.utils.view.TextViewCustom;
import com.renrezo.qeepo.utils.visualizer.TunnelPlayerWorkaround;
import com.renrezo.qeepo.utils.visualizer.VisualizerView;
import com.renrezo.qeepo.utils.visualizer.renderer.BarGraphRenderer;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class TimelineFragment extends Fragment {
    private HeaderListView mListView;
    private TextView txtEmptyList;
    private ProgressBar pBar;

    /**
     * Recreated in doInBackground of both fetch tasks; PostOpenContent, PostLike, PostDislike and
     * DeleteWallRecord use whichever instance is here, so they depend on a fetch having run before
     * them.
     */
    private ArtistService service;
    /**
     * Item count at which the last page fetch fired, so each distinct count at the bottom of the
     * list fires one fetch. Starts at 10 and initiateRefresh resets it to 10, so reaching the
     * bottom with exactly 10 items in total does not fire.
     */
    private int preLast = 10;
    /**
     * Next page to request: FetchList sets it to 2 after page 1 arrives, and FetchNewPageList
     * increments it only when a page comes back with status 1.
     */
    private int cPage = 1;
    /**
     * After FetchList this is the same object the adapter holds, so the tasks' changes to it
     * appear once notifyDataSetChanged is called.
     */
    private List<CommonModel> list;
    private GeneralSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The artist whose timeline is shown; it is set only when isGlobalTimeline is false and stays
     * null in global mode.
     */
    private CommonModel item;
    private CSectionAdapter adapter;
    private AlertConnection alertConnection;
    /**
     * Picks the endpoint in the fetch tasks and the key that holds a post's poster id: "id" in
     * global mode, "user_id" otherwise.
     */
    private boolean isGlobalTimeline;

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session follows the fragment's visible lifetime: it opens here and closes
        // in onStop, both with the host activity.
        FlurryAgent.onStartSession(getActivity());
    }


    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Creates the silent player each time the fragment resumes; onPause releases it.
        initTunnelPlayerWorkaround();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The silent player made in onResume is released here; the next resume makes a new one.
        if (mSilentPlayer != null) {
            mSilentPlayer.release();
            mSilentPlayer = null;
        }
    }

    /**
     * Stores the artist under "Item" with the flag false; onCreate reads "Item" back only in that
     * case.
     */
    public static TimelineFragment newInstance(final CommonModel item) {
        TimelineFragment fragment = new TimelineFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        args.putBoolean("IS_GLOBAL_TIMELINE", false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No "Item" is stored; in global mode the fragment never reads one.
     */
    public static TimelineFragment newInstanceGlobal() {
        TimelineFragment fragment = new TimelineFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_GLOBAL_TIMELINE", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here. A bundle without the flag counts as global,
        // because true is the default.
        if(getArguments().getBoolean("IS_GLOBAL_TIMELINE", true)){
            isGlobalTimeline = true;
            // Both branches only ever make quickButton visible; nothing in this fragment hides it
            // for non-artist users.
            boolean isArtist = SettingUtil.getInstance(getActivity()).getProperty("is_artist").equalsIgnoreCase("true");
            // Only global mode installs the custom action bar titled "Home"; artist mode requests
            // an options menu instead.
            ActionBarUtils.setCustomActionBar((ActionBarActivity) getActivity(), "Home", ActionBarUtils.TypeActionBar.ACTIVITY);
            if(isArtist)
                ActionBarUtils.quickButton.setVisibility(View.VISIBLE);
        }else{
            isGlobalTimeline = false;
            // The artist comes back from the Serializable written by newInstance; FetchList and
            // the name click read it.
            item = (CommonModel) getArguments().getSerializable("Item");
            boolean isArtist = SettingUtil.getInstance(getActivity()).getProperty("is_artist").equalsIgnoreCase("true");
            setHasOptionsMenu(true);
            if(isArtist)
                ActionBarUtils.quickButton.setVisibility(View.VISIBLE);
        }
        Log.d("IS GLOBAL TIMELINE", String.valueOf(isGlobalTimeline));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timeline_artist, container, false);
        mListView = (HeaderListView) v.findViewById(R.id.timelineArtist_list);
        txtEmptyList = (TextView) v.findViewById(R.id.timelineArtist_txtEmptyList);
        pBar = (ProgressBar) v.findViewById(R.id.timelineArtist_pBar);
        alertConnection = (AlertConnection) v.findViewById(R.id.network_alert);

        // Pages the list: each time the last visible item reaches the total count, the next page
        // is requested.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: firstVisibleItem 12 with 8 visible and a total of 20 gives lastItem 20,
                // which equals the total. preLast 10 differs, so preLast becomes 20 and a fetch
                // starts. Later callbacks at 20 do nothing until an appended page raises the
                // total.
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount && totalItemCount != 0) {
                    if (preLast != lastItem) { //to avoid multiple calls for last item
                        preLast = lastItem;
                        try {
                            // The task reads the field cPage when it runs in the background, not
                            // this argument.
                            new FetchNewPageList().execute(cPage);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });

        mSwipeRefreshLayout = (GeneralSwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        setColorScheme(R.color.color_scheme_1, R.color.color_scheme_2, R.color.color_scheme_3, R.color.color_scheme_4);
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                TimelineFragment.this.initiateRefresh();
            }
        });
        // Tells the refresh layout whether the list can still scroll up, which decides whether a
        // downward pull scrolls or refreshes.
        mSwipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                // A refresh pull is accepted only when a first child exists with its top at 0 or
                // below, and isFirst() is true. With an empty list there is no child, so this
                // returns true and no pull-to-refresh can start.
                return mListView.getChildAt(0) == null || mListView.getChildAt(0).getTop() < 0 || !mListView.isFirst();
            }
        });
        // Runs on every view creation. A fragment brought back from the back stack gets a new
        // view, so it reloads page 1.
        initiateRefresh();

        return v;
    }

    /**
     * Starts the task and then resets the paging guard. The task runs asynchronously, so the reset
     * always lands before its results.
     */
    private void initiateRefresh() {
        new TimelineFragment.FetchList().execute();
        preLast = 10;
    }

    /**
     * These thin wrappers pass straight to the refresh layout; setColorScheme takes color resource
     * ids, not color values.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        mSwipeRefreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3, colorRes4);
    }

    private void openContent(final CommonModel item){
        // Asks the user to spend the post's "token" amount before its content unlocks; toString()
        // needs that value to be present.
        AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
        adb.setMessage("Untuk bisa melihat content dari motivator ini, dibutuhkan " + item.getObject("token").toString() + " token");
        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The poster's id ("id" in the global timeline, "user_id" in an artist's) is what
                // PostOpenContent sends as user_id and later matches against each entry's poster.
                new PostOpenContent().execute((Integer)item.getObject(isGlobalTimeline ? "id" : "user_id"));
            }});
        // Cancel only dismisses the dialog; nothing is sent.
        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}});
        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.show();
    }

    private MediaPlayer mPlayer = null;
    private Boolean isPlaying = false;

    private void startPlayingAudio(String url, final ViewHolder holder){
        if(!mPlayer.isPlaying()){
            try {
                mPlayer.setDataSource(url);
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mPlayer.start();
                    }
                });
                mPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }else{
            mPlayer.release();
        }
    }

    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
        buf.append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds));
        return buf.toString();
    }

    private void addBarGraphRenderers(VisualizerView mVisualizerView) {
        Paint paint = new Paint();
        paint.setStrokeWidth(110);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(199, 217, 211));

        BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(30, paint, false);
        mVisualizerView.addRenderer(barGraphRendererBottom);
    }

    private void cleanUp(VisualizerView mVisualizerView) {
        if (mPlayer != null) {
            mVisualizerView.release();
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        if (mSilentPlayer != null) {
            mSilentPlayer.release();
            mSilentPlayer = null;
        }
    }

    private MediaPlayer mSilentPlayer;

    private void initTunnelPlayerWorkaround() {
        // The silent player is made only when the workaround reports tunnel decoding enabled;
        // otherwise the field stays null.
        if (TunnelPlayerWorkaround.isTunnelDecodeEnabled(getActivity())) {
            mSilentPlayer = TunnelPlayerWorkaround.createSilentMediaPlayer(getActivity());
        }
    }

    /**
     * Loads page 1 and replaces the shared list and the adapter. Swipe refresh and the first view
     * creation both use it.
     */
    private class FetchList extends AsyncTask<String, String, String> {
        CommonModel returnModel;
        private boolean isError = false;

        @Override
        protected String doInBackground(String... params) {
            // Builds a new service from the current activity on each run; the other tasks then
            // reuse this instance.
            service = new ArtistService(getActivity());
            try {
                // Global mode asks for the shared timeline; artist mode asks for the artist's
                // timeline, identified by the "id" of the fragment's item.
                if(isGlobalTimeline)
                    returnModel = service.getTimelineList(1);
                else
                    returnModel = service.getTimelineArtistList((Integer) item.getObject("id"), 1);
            } catch (UnknownHostException e) {
                // Both kinds of connection failure show the same text; any other exception shows
                // its own message.
                isError = true;
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                isError = true;
                return "No internet connection.";
            } catch (Exception ex) {
                isError = true;
                return ex.getMessage();
            }
            // A null result means success; onPostExecute checks isError, not the string.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any exception while handling the reply is printed and swallowed, so the refresh
            // indicator below is still turned off.
            try {
                if (isError) {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                } else {
                    // equals(1) matches only when status_code is stored as an Integer equal to 1.
                    if (returnModel.getObject("status_code").equals(1)) { //if true
                        list = (List<CommonModel>) returnModel.getObject("result");
                        // Page 1 has just loaded, so paging starts again from page 2 after each
                        // refresh.
                        cPage = 2;
                        // A new adapter over the new list drops any pages appended earlier.
                        adapter = new CSectionAdapter(list);
                        if (list.size() < 1)
                            txtEmptyList.setVisibility(View.VISIBLE);
                        else
                            txtEmptyList.setVisibility(View.GONE);
                        mListView.setAdapter(adapter);
                    } else if (returnModel.getObject("status_code").equals(0)) { //if false
                        // With status 0, an "unauthorized" error goes to AuthorizedUtil and any
                        // other error is shown as a toast; other status values are ignored.
                        if (returnModel.getProperty("errors").equalsIgnoreCase("unauthorized"))
                            AuthorizedUtil.unAuthorized(getActivity());
                        else
                            Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            setRefreshing(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is started only when a pull has not already started it.
            if (!isRefreshing()) {
                // Posting queues the call on the layout's message queue, so it runs after the
                // current pass, including the first fetch started from onCreateView.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(true);
                    }
                });
            }
        }
    }

    /**
     * Caches the looked-up child views on each recycled view's tag. Headers fill only name, role,
     * image and createDate; rows fill every field.
     */
    private static class ViewHolder {
        ImageView mainImage, image, imageLock, videoIcon, wallType, like, dislike, comment, trash;
        FrameLayout layoutVisualizer;
        TextView caption, name, role, createDate;
        View separator;
        TextView likeCounter, dislikeCounter, commentCounter;
        TextView timer;
        ProgressBar pBar;
        VisualizerView mVisualizerView;
    }

    /**
     * Maps each post to a section with one header and exactly one row, and binds both from
     * list.get(section).
     */
    private class CSectionAdapter extends SectionAdapter {

        private List<CommonModel> list;

        public CSectionAdapter(List<CommonModel> list) {
            this.list = list;
        }

        @Override
        public int numberOfSections() {
            return list.size();
        }

        @Override
        public int numberOfRows(int section) {
            return 1;
        }

        @Override
        public Object getRowItem(int section, int row) {
            // Rows carry no item object; binders and click handlers take the post from the section
            // index.
            return null;
        }

        @Override
        public boolean hasSectionHeaderView(int section) {
            return true;
        }

        @Override
        public View getRowView(int section, int row, View convertView, ViewGroup parent) {
            // Every widget below is set again on each bind, because a recycled view still shows
            // the previous post's state.
            final ViewHolder holder;
            final CommonModel item = list.get(section);

            // Views are inflated and looked up only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = (getActivity()).getLayoutInflater().inflate(getResources().getLayout(R.layout.layout_timeline_artist_list_body), null);
                holder = new ViewHolder();
                holder.mainImage = (ImageView) convertView.findViewById(R.id.layoutTimelineArtist_mainimage);
                holder.caption = (TextViewCustom) convertView.findViewById(R.id.layoutTimelineArtist_caption);
                holder.wallType = (ImageView) convertView.findViewById(R.id.layoutTimelineArtist_walltype);
                holder.videoIcon = (ImageView) convertView.findViewById(R.id.layoutTimelineArtist_videoIcon);
                holder.imageLock = (ImageView) convertView.findViewById(R.id.layoutTimelineArtist_lock);
                holder.likeCounter = (TextViewCustom) convertView.findViewById(R.id.layoutTimelineArtist_likeCounter);
                holder.dislikeCounter = (TextViewCustom) convertView.findViewById(R.id.layoutTimelineArtist_dislikeCounter);
                holder.commentCounter = (TextViewCustom) convertView.findViewById(R.id.layoutTimelineArtist_commentCounter);
                holder.layoutVisualizer = (FrameLayout) convertView.findViewById(R.id.layoutTimelineArtist_fragmentVisualizer);
                holder.timer = (TextViewCustom) convertView.findViewById(R.id.layoutTimelineArtist_timer);
                holder.mVisualizerView = (VisualizerView) convertView.findViewById(R.id.visualizerView);
                holder.like = (ImageView) convertView.findViewById(R.id.timelineArtist_like);
                holder.comment = (ImageView) convertView.findViewById(R.id.timelineArtist_comment);
                holder.dislike = (ImageView) convertView.findViewById(R.id.timelineArtist_dislike);
                holder.trash = (ImageView) convertView.findViewById(R.id.timelineArtist_trash);

                holder.name = (TextView) convertView.findViewById(R.id.layoutTimelineArtist_name);
                holder.name.setTypeface(null, Typeface.BOLD);
                holder.role = (TextView) convertView.findViewById(R.id.layoutTimelineArtist_role);
                holder.image = (ImageView) convertView.findViewById(R.id.layoutTimelineArtist_image);
                holder.createDate = (TextView) convertView.findViewById(R.id.layoutTimelineArtist_createDate);
                holder.separator = convertView.findViewById(R.id.text_separator);

                convertView.setTag(holder);
                convertView.setVerticalScrollbarPosition(convertView.getVerticalScrollbarPosition() + 50);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.caption.setText(item.getProperty("caption"));

            // The counters and the comment check below unbox these values as Integers.
            Integer likeCount = (Integer) item.getObject("like");
            Integer dislikeCount = (Integer) item.getObject("dislike");
            Integer commentCount = (Integer) item.getObject("count_comment");
            holder.likeCounter.setText(String.format("%d",likeCount));
            holder.dislikeCounter.setText(String.format("%d", dislikeCount));
            holder.commentCounter.setText(String.format("%d",commentCount));
            // Resets the icon and the timer that earlier binds may have changed.
            holder.videoIcon.setImageResource(R.drawable.ic_timeline_video);
            holder.timer.setText("");
            // In global mode a name tap opens the tapped post's profile; on an artist timeline it
            // opens the fragment's own artist.
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    populateProfileArtistFragment(isGlobalTimeline ? item : TimelineFragment.this.item);
                }
            });
            holder.name.setText(item.getProperty("full_name"));
            holder.role.setText(item.getProperty("role"));
            holder.createDate.setText(item.getProperty("created_at"));

            // These Booleans pick the on or off drawable and the counter color for like and
            // dislike.
            Boolean likes = (Boolean) item.getObject("is_like");
            Boolean dislikes = (Boolean) item.getObject("is_dislike");
            // Example: a count_comment of 3 shows btn_commenton with a white counter; 0 shows
            // btn_comment with textColor1.
            boolean commented = (commentCount > 0 ? true : false);
            if(commented){
                holder.comment.setImageResource(R.drawable.btn_commenton);
                holder.commentCounter.setTextColor(Color.WHITE);
            }else{
                holder.comment.setImageResource(R.drawable.btn_comment);
                holder.commentCounter.setTextColor(getResources().getColor(R.color.textColor1));
            }
            if(likes){
                holder.like.setImageResource(R.drawable.btn_likeon);
                holder.likeCounter.setTextColor(Color.WHITE);
            }else{
                holder.like.setImageResource(R.drawable.btn_likeoff);
                holder.likeCounter.setTextColor(getResources().getColor(R.color.textColor1));
            }
            if(dislikes){
                holder.dislike.setImageResource(R.drawable.btn_dislikeon);
                holder.dislikeCounter.setTextColor(Color.WHITE);
            }else{
                holder.dislike.setImageResource(R.drawable.btn_dislikeoff);
                holder.dislikeCounter.setTextColor(getResources().getColor(R.color.textColor1));
            }

            // The avatar URL is HOME_URL joined to "avatar_thumb", loaded with the rounded-square
            // option of 10.
            ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + item.getProperty("avatar_thumb"), holder.image, ImageLoaderUtil.getSquareRoundOption(10));

            // The icons change at once. The counters change only after PostLike finishes and the
            // row rebinds. If the request fails, the rebind restores the icons from the unchanged
            // is_like and is_dislike.
            holder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new PostLike().execute((Integer) item.getObject("wall_id"));
                    holder.like.setImageResource(R.drawable.btn_likeon);
                    holder.dislike.setImageResource(R.drawable.btn_dislikeoff);
                }
            });

            // Works like the like button, with the roles swapped, through PostDislike.
            holder.dislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new PostDislike().execute((Integer)item.getObject("wall_id"));
                    holder.dislike.setImageResource(R.drawable.btn_dislikeon);
                    holder.like.setImageResource(R.drawable.btn_likeoff);
                }
            });

            // Puts the lock tint back to white on every bind, because the locked-audio branch
            // tints the same drawable blue.
            holder.imageLock.getDrawable().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);

            // The non-short-circuit & evaluates both properties, so user_id must also be present.
            // Trash is kept only when the user is an artist and user_id equals the post's poster.
            boolean canDelete = SettingUtil.getInstance(getActivity()).getProperty("is_artist").equalsIgnoreCase("true") & SettingUtil.getInstance(getActivity()).getProperty("user_id").equalsIgnoreCase(item.getObject(isGlobalTimeline ? "id" : "user_id").toString());
            // Hidden trash gets no listener; a visible trash always gets one for the current
            // wall_id.
            if(!canDelete){
                holder.trash.setVisibility(View.GONE);
            }else{
                holder.trash.setVisibility(View.VISIBLE);
                holder.trash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new DeleteWallRecord().execute((Integer) item.getObject("wall_id"));
                    }
                });
            }
            if(mPlayer!=null) cleanUp(holder.mVisualizerView);
            // Only the audio branches below give these two icons a listener.
            holder.videoIcon.setOnClickListener(null);
            holder.videoIcon.setClickable(false);
            holder.imageLock.setOnClickListener(null);
            holder.imageLock.setClickable(false);
            holder.separator.setVisibility(View.GONE);
            // The branches below load the main image through two libraries; a recycled row drops
            // the previous post's pending load from either one.
            ImageLoader.getInstance().cancelDisplayTask(holder.mainImage);
            Picasso.with(getActivity()).cancelRequest(holder.mainImage);
            // wall_type picks the layout: "WallText" shows the separator and hides every media
            // view.
            if(item.getProperty("wall_type").equals("WallText")){
                holder.separator.setVisibility(View.VISIBLE);
                holder.wallType.setImageResource(R.drawable.ic_timeline_quote);
                holder.mainImage.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
                holder.imageLock.setVisibility(View.GONE);
                holder.layoutVisualizer.setVisibility(View.GONE);
            }else if(item.getProperty("wall_type").equals("WallPhoto")){
                // A photo shows the main image and hides the audio frame.
                holder.mainImage.setVisibility(View.VISIBLE);
                holder.layoutVisualizer.setVisibility(View.GONE);
                holder.wallType.setImageResource(R.drawable.ic_timeline_image);
                // is_open is unboxed, so every photo, video and audio post must carry it;
                // PostOpenContent sets it to true after an unlock.
                if(((Boolean) item.getObject("is_open")) == true){
                    ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + item.getProperty("image_medium"), holder.mainImage, ImageLoaderUtil.getGlobalOption());
                    holder.imageLock.setVisibility(View.GONE);
                    holder.videoIcon.setVisibility(View.GONE);
                    // The empty listener replaces any openContent listener left on a recycled view
                    // by a locked post.
                    holder.mainImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                }else{
                    holder.imageLock.setVisibility(View.VISIBLE);
                    // A locked photo loads the same "image_medium" through Picasso with a Blur
                    // transform of argument 40, and a tap starts the unlock dialog.
                    Picasso.with(getActivity()).load(getString(R.string.HOME_URL) + item.getProperty("image_medium"))
                            .transform(new Blur(getActivity(), 40))
                            .into(holder.mainImage);
                    holder.videoIcon.setVisibility(View.GONE);
                    holder.mainImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContent(item);
                        }
                    });
                }
            }else if(item.getProperty("wall_type").equals("WallVideo")){
                // A video shows "image_large" as its still image.
                holder.mainImage.setVisibility(View.VISIBLE);
                holder.layoutVisualizer.setVisibility(View.GONE);
                holder.wallType.setImageResource(R.drawable.ic_timeline_image);
                if(((Boolean) item.getObject("is_open")) == true){
                    // An unlocked video shows the video icon over the clear image.
                    ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + item.getProperty("image_large"), holder.mainImage, ImageLoaderUtil.getGlobalOption());
                    holder.imageLock.setVisibility(View.GONE);
                    holder.videoIcon.setVisibility(View.VISIBLE);
                    holder.mainImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The player gets the full URL of "video_original" under "link".
                            Intent i = new	Intent(getActivity(), ExoPlayerActivityTest.class);
                            i.putExtra("link", getString(R.string.HOME_URL) + item.getProperty("video_original"));
                            startActivity(i);

                            getActivity().overridePendingTransition(R.anim.animation_slide_in_bottom, R.anim.animation_slide_out_bottom);
                        }
                    });
                }else{
                    // A locked video shows the same image blurred, hides the video icon and shows
                    // the lock.
                    Picasso.with(getActivity()).load(getString(R.string.HOME_URL) + item.getProperty("image_large"))
                            .transform(new Blur(getActivity(), 40))
                            .into(holder.mainImage);
                    holder.videoIcon.setVisibility(View.GONE);
                    holder.imageLock.setVisibility(View.VISIBLE);
                    holder.videoIcon.setVisibility(View.GONE);
                    holder.mainImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContent(item);
                        }
                    });
                }
            }else if(item.getProperty("wall_type").equals("WallAudio")){
                // Audio hides the main image and shows the visualizer frame instead.
                holder.mainImage.setVisibility(View.GONE);
                holder.wallType.setImageResource(R.drawable.ic_timeline_image);
                holder.layoutVisualizer.setVisibility(View.VISIBLE);
                if(((Boolean) item.getObject("is_open")) == true){
                    holder.imageLock.setVisibility(View.GONE);
                    holder.videoIcon.setVisibility(View.VISIBLE);
                    // For unlocked audio the video icon becomes the play button, opening
                    // AudioPlayerActivity with the full "audio_original" URL.
                    holder.videoIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new	Intent(getActivity(), AudioPlayerActivity.class);
                            i.putExtra("link", getString(R.string.HOME_URL) + item.getProperty("audio_original"));
                            startActivity(i);

                            getActivity().overridePendingTransition(R.anim.animation_slide_in_bottom, R.anim.animation_slide_out_bottom);
                        }
                    });
                }else{
                    holder.videoIcon.setVisibility(View.GONE);
                    holder.imageLock.setVisibility(View.VISIBLE);
                    // For locked audio the lock is tinted blue and becomes the tap target for
                    // unlocking, because the main image is hidden.
                    holder.imageLock.getDrawable().setColorFilter(Color.parseColor("#42b4e6"), PorterDuff.Mode.MULTIPLY);
                    Picasso.with(getActivity()).load(R.drawable.ic_voicememo)
                            .transform(new Blur(getActivity(), 40))
                            .into(holder.mainImage);
                    holder.imageLock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContent(item);
                        }
                    });
                }

            }

            // The comment screen gets the whole post, serialized under "Item".
            holder.comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Item", item);
                    startActivity(new Intent(getActivity(), CommentActivity.class).putExtras(bundle));
                    getActivity().overridePendingTransition(R.anim.animation_slide_in_bottom, R.anim.animation_slide_out_bottom);

                }
            });

            return convertView;
        }

        @Override
        public int getSectionHeaderViewTypeCount() {
            // Two header view types let recycled headers stay with their own parity.
            return 2;
        }

        @Override
        public int getSectionHeaderItemViewType(int section) {
            // Alternates types by parity: section 0 gives 0, section 1 gives 1, section 2 gives 0.
            // Both types inflate the same layout.
            return section % 2;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The header binds "name", while the row binds "full_name", for the same post.
            CommonModel item = list.get(section);

            // Header views are inflated only when there is no recycled header.
            if (convertView == null) {
                convertView = (getActivity()).getLayoutInflater().inflate(getResources().getLayout(R.layout.layout_timeline_artist_list_header), null);
                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.layoutTimelineArtist_name);
                holder.name.setTypeface(null, Typeface.BOLD);
                holder.role = (TextView) convertView.findViewById(R.id.layoutTimelineArtist_role);
                holder.image = (ImageView) convertView.findViewById(R.id.layoutTimelineArtist_image);
                holder.createDate = (TextView) convertView.findViewById(R.id.layoutTimelineArtist_createDate);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(item.getProperty("name"));
            holder.role.setText(item.getProperty("role"));
            holder.createDate.setText(item.getProperty("created_at"));

            ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + item.getProperty("avatar_thumb"), holder.image, ImageLoaderUtil.getSquareRoundOption(10));

            // Fixes the header height at 10 pixels whatever the inflated layout holds.
            convertView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10));
            return convertView;
        }

        @Override
        public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
            // Defers to the base adapter; row taps do nothing beyond that.
            super.onRowItemClick(parent, view, section, row, id);
        }
    }

    /**
     * Sends the unlock request for a poster's content, then marks that poster's entries open so
     * they rebind unblurred.
     */
    private class PostOpenContent extends AsyncTask<Integer, String, String> {
        private CommonModel resModel;
        /**
         * Keeps the requested id on the task so onPostExecute can match entries against it.
         */
        int userId=0;
        private boolean isError = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (isError){
                Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
            }
            else{
                if(resModel.getObject("status_code").equals(1)){
                    // Every entry whose poster equals the opened id is unlocked, not only the tapped
                    // post.
                    for (int i = 0; i < list.size(); i++) {
                        // userId is boxed to an Integer, so an entry matches only when its stored
                        // id is an Integer with the same value.
                        if(list.get(i).getObject(isGlobalTimeline ? "id" : "user_id").equals(userId))
                            list.get(i).setProperty("is_open", true);
                    }
                    // Rebinding sends the unlocked entries through the is_open branches of
                    // getRowView.
                    adapter.notifyDataSetChanged();
                }else{
                    // Any non-success code, status 0 included, shows the server's errors text.
                    Toast.makeText(getActivity(), resModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected String doInBackground(Integer... integers) {
            try {
                userId = integers[0];
                CommonModel param= new CommonModel();
                // The poster's id is the only field of the request, under "user_id".
                param.setProperty("user_id", integers[0]);
                resModel= service.postOpenContent(param);
            } catch (UnknownHostException e) {
                isError = true;
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                isError = true;
                return "No internet connection.";
            } catch (Exception e) {
                // Unlike the other tasks, this one shows a fixed message instead of the
                // exception's text.
                isError=true;
                return "Something has gone wrong,\nPlease Try again later.";
            }
            return null;
        }

    }

    /**
     * Sends a like for one wall_id, then copies the counts from the server into the matching
     * entries.
     */
    private class PostLike extends AsyncTask<Integer, String, String> {
        private CommonModel resModel;
        /**
         * Kept on the task so onPostExecute can find the liked entry.
         */
        int wallId=0;
        private boolean isError = false;

        @Override
        protected String doInBackground(Integer... integers) {
            try {
                wallId = integers[0];
                // The wall id travels as a decimal string; the reply's "like" and "dislike" hold
                // the new counts.
                resModel= service.postLike(Integer.toString(integers[0]));
            } catch (UnknownHostException e) {
                isError = true;
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                isError = true;
                return "No internet connection.";
            } catch (Exception ex) {
                isError = true;
                return ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (!isError){
                    // There is no break, so every entry with this wall_id is updated.
                    for (int i = 0; i < list.size(); i++) {
                        if(list.get(i).getObject("wall_id").equals(wallId)){
                            // The counts are unboxed from the reply, so both must be Integers.
                            int like = (Integer)resModel.getObject("like");
                            int dislike = (Integer)resModel.getObject("dislike");
                            list.get(i).setProperty("like",like);
                            list.get(i).setProperty("dislike",dislike);
                            // Liking clears any dislike, so the two flags never end up true
                            // together here.
                            list.get(i).setProperty("is_like",true);
                            list.get(i).setProperty("is_dislike",false);
                        }
                    }
                }else{
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                }
                // This runs on both paths, so a failed request still rebinds and undoes the
                // click's icon change.
                adapter.notifyDataSetChanged();
            }catch (Exception ex){}
        }
    }
    /**
     * Mirrors PostLike for dislikes: the server's counts are copied, is_dislike is set and is_like
     * is cleared on the matching entries.
     */
    private class PostDislike extends AsyncTask<Integer, String, String> {
        private CommonModel resModel;
        int wallId=0;
        private boolean isError = false;
        @Override
        protected String doInBackground(Integer... integers) {
            try {
                wallId = integers[0];
                // The wall id travels as a decimal string, as in PostLike.
                resModel= service.postDislike(Integer.toString(integers[0]));
            } catch (UnknownHostException e) {
                isError = true;
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                isError = true;
                return "No internet connection.";
            } catch (Exception ex) {
                isError = true;
                return ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (!isError){
                    for (int i = 0; i < list.size(); i++) {
                        if(list.get(i).getObject("wall_id").equals(wallId)){
                            int like = (Integer)resModel.getObject("like");
                            int dislike = (Integer)resModel.getObject("dislike");
                            list.get(i).setProperty("like",like);
                            list.get(i).setProperty("dislike",dislike);
                            // Disliking clears the like, keeping the two flags exclusive.
                            list.get(i).setProperty("is_like",false);
                            list.get(i).setProperty("is_dislike",true);
                        }
                    }
                }else{
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                }
                // Runs on success and on failure, so the icons always follow the model after the
                // call.
                adapter.notifyDataSetChanged();
            }catch (Exception ex){}
        }
    }

    /**
     * Deletes one post on the server and removes it from the shared list.
     */
    private class DeleteWallRecord extends AsyncTask<Integer, String, String> {
        private CommonModel resModel;
        int wallId=0;
        private boolean isError = false;

        @Override
        protected String doInBackground(Integer... integers) {
            try {
                wallId = integers[0];
                // The reply is not inspected; only a thrown exception counts as failure.
                service.deleteWall(Integer.toString(integers[0]));
            } catch (UnknownHostException e) {
                isError = true;
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                isError = true;
                return "No internet connection.";
            } catch (Exception ex) {
                isError = true;
                return ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (!isError){
                    for (int i = 0; i < list.size(); i++) {
                        if(list.get(i).getObject("wall_id").equals(wallId)){
                            // Removes only the first entry with this wall_id; the break also stops
                            // the index loop from running past a shifted list.
                            list.remove(i);
                            break;
                        }
                    }
                }else{
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                }
                // Rebinding drops the deleted post's section from the list.
                adapter.notifyDataSetChanged();
            }catch (Exception ex){}
        }
    }

    private void populateProfileArtistFragment(CommonModel item){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ProfileArtistFragment profileArtistFragment = ProfileArtistFragment.newInstance(item);
        // The profile replaces this fragment in main_tabcontent; the back-stack entry lets Back
        // return to the timeline, which then reloads.
        fragmentTransaction.replace(R.id.main_tabcontent, profileArtistFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Requests the page in cPage and appends it to the shared list, showing the bottom progress
     * bar while it runs.
     */
    private class FetchNewPageList extends AsyncTask<Integer, String, String> {
        CommonModel returnModel;
        private boolean isError = false;

        @Override
        protected String doInBackground(Integer... params) {
            // Reassigns the shared service, just as FetchList does.
            service = new ArtistService(getActivity());
            try {
                // cPage is read here on the background thread, when the task runs.
                if(isGlobalTimeline)
                    returnModel = service.getTimelineList(cPage);
                else
                    returnModel = service.getTimelineArtistList((Integer)item.getObject("id"), cPage);
            } catch (UnknownHostException e) {
                isError = true;
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                isError = true;
                return "No internet connection.";
            } catch (Exception ex) {
                isError = true;
                return ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A connection failure shows a toast and leaves cPage unchanged.
                if (isError)
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                else {
                    if (returnModel.getObject("status_code").equals(1)) { //if true
                        // Example: with cPage at 2, page 2 arrives and cPage becomes 3 for the
                        // next bottom.
                        ++cPage; //increase counter page
                        // Appends to the list the adapter already holds. If FetchList has not
                        // succeeded, list is null, and the exception is caught and ignored.
                        list.addAll((List<CommonModel>) returnModel.getObject("result"));
                        adapter.notifyDataSetChanged();
                    } else if (returnModel.getObject("status_code").equals(0)) { //if false
                        // With status 0, an "unauthorized" error goes to AuthorizedUtil and any
                        // other error is shown as a toast.
                        if (returnModel.getProperty("errors").equalsIgnoreCase("unauthorized"))
                            AuthorizedUtil.unAuthorized(getActivity());
                        else
                            Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {}
            // Hidden on every outcome, because the catch above swallows exceptions.
            pBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This bottom bar is separate from the swipe indicator, which only FetchList uses.
            pBar.setVisibility(View.VISIBLE);
        }
    }
}
