/*
 * Shows a scrolling timeline of posts for the profile item passed in, loaded page by page through
 * ArtistService, with pull-to-refresh and per-post like, dislike, delete and unlock actions.
 * FetchList loads page one and builds a new CSectionAdapter over the returned list. Reaching the
 * end of the list runs FetchNewPageList, which appends page cPage to that same list object. Each
 * post is one section with one row, and the row binds text, photo, video or audio content,
 * blurring locked media behind an unlock dialog. Action tasks change matching entries in the
 * shared list on the UI thread and redraw through notifyDataSetChanged. Audio plays through one
 * fragment-wide MediaPlayer linked to the tapped row's visualizer, with a one-second timer showing
 * the remaining time and tearing playback down once it stops.
 */
package com.renrezo.qeepo.fragment;

import android.app.Activity;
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

import com.nostra13.universalimageloader.core.ImageLoader;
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
import com.renrezo.qeepo.utils.view.TextViewCustom;
import com.renrezo.qeepo.utils.visualizer.TunnelPlayerWorkaround;
import com.renrezo.qeepo.utils.visualizer.VisualizerView;
import com.renrezo.qeepo.utils.visualizer.renderer.BarGraphRenderer;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Create this fragment through newInstance, because onCreateView reads the post owner's item from
 * the arguments under "Item" and casts it without a check.
 */
public class TimelineProfileArtistFragment extends Fragment {

    /**
     * The list view that FetchList gives a fresh adapter on every successful refresh.
     */
    private HeaderListView mListView;
    /**
     * Replaced by FetchList on each successful page-one load, and redrawn by every action task
     * after it finishes.
     */
    private CSectionAdapter adapter;
    /**
     * The same object the current adapter holds, so changes made here through addAll, remove or
     * setProperty show in the adapter after notifyDataSetChanged.
     */
    private List<CommonModel> list;
    /**
     * Only the fetch tasks assign this, so the like, dislike, delete and unlock tasks depend on a
     * fetch having started first. Rows with those buttons appear only after one has finished.
     */
    private ArtistService service;
    /**
     * The profile item from the arguments. Its "id" is sent with every timeline fetch.
     */
    private CommonModel item;
    /**
     * Progress indicator shown only while a further page loads, separate from the swipe spinner
     * used for page one.
     */
    private ProgressBar pBar;
    /**
     * The end-of-list position that last triggered a page load. It starts at 20, and
     * initiateRefresh sets it back to 20.
     */
    private int preLast = 20;
    /**
     * The next page to request. FetchList sets it to 2 after loading page one, and
     * FetchNewPageList raises it by one after each successful append.
     */
    private int cPage = 1;
    /**
     * At most one audio player exists for the whole list. It is created on an icon tap, and
     * cleanUp releases it and sets it back to null.
     */
    private MediaPlayer mPlayer = null;
    GeneralSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Exists only between onResume and onPause, and only when tunnel decoding is enabled.
     */
    private MediaPlayer mSilentPlayer;
    /**
     * The visualizer of the row that started the current playback, so cleanUp can release it from
     * places that have no holder, such as other rows' bindings.
     */
    private VisualizerView mLinkedVisualizer;

    @Override
    public void onResume() {
        super.onResume();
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Playback ends with the rows it draws on; the timer's next tick then stops itself.
        cleanUp(mLinkedVisualizer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item, not only home, pops this fragment off the back stack before the default
        // handling runs.
        this.getFragmentManager().popBackStack();
        return super.onOptionsItemSelected(menuItem);
    }

    public static TimelineProfileArtistFragment newInstance(CommonModel item) {
        TimelineProfileArtistFragment f = new TimelineProfileArtistFragment();

        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning activity reloads page one, whatever its request or result code.
        initiateRefresh();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "is_artist" setting must be present, because it is dereferenced directly. The match
        // ignores case, so "TRUE" also counts as an artist.
        boolean isArtist = SettingUtil.getInstance(getActivity()).getProperty("is_artist").equalsIgnoreCase("true");
        // Needed so onOptionsItemSelected is called for this fragment at all.
        this.setHasOptionsMenu(true);
        if (isArtist) {
            // The action bar button is static and shared. This fragment only ever makes it
            // visible.
            ActionBarUtils.quickButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read again on every view creation, so a recreated view keeps the same profile.
        item = (CommonModel) getArguments().getSerializable("Item");
        View v = inflater.inflate(
                R.layout.fragment_timeline_profile_artist, container, false);
        mListView = (HeaderListView) v.findViewById(R.id.timelineProfileArtist_list);
        pBar = (ProgressBar) v.findViewById(R.id.timelineProfileArtist_pBar);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                int lastItem = firstVisibleItem + visibleItemCount;
                // lastItem equals totalItemCount only while the final adapter position is on
                // screen, which means the user has reached the end.
                if (lastItem == totalItemCount) {
                    // Layout can report an empty list before any data arrives, and that must not
                    // count as reaching the end.
                    if (totalItemCount == 0)
                        return;

                    // Example: preLast is 20 and the end shows with lastItem 36. A load of page
                    // cPage starts and preLast becomes 36, so further callbacks at 36 do nothing
                    // until appended rows change the total. An end position of exactly 20 triggers
                    // nothing while preLast still holds its reset value.
                    if (preLast != lastItem) //to avoid multiple calls for last item
                    {
                        preLast = lastItem;
                        try {
                            // Only failures while starting the task reach this catch, such as the
                            // cast of "id" to Integer. Network errors are handled inside the task
                            // itself.
                            new FetchNewPageList().execute((Integer) item.getObject("id"), cPage);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            }
        });
        mSwipeRefreshLayout = (GeneralSwipeRefreshLayout) v.findViewById(R.id.swipe_container);

        // Four color resources, cycled by the refresh spinner.
        setColorScheme(R.color.color_scheme_1, R.color.color_scheme_2, R.color.color_scheme_3, R.color.color_scheme_4);
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads page one and replaces the whole adapter, so pages appended
                // earlier are dropped.
                initiateRefresh();
            }
        });

        mSwipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                // Pull-to-refresh may start only when this returns false. That needs a first child
                // on screen, with its top not scrolled above the list edge, and the list's
                // isFirst() holding. Any other state, including a list with no children yet,
                // counts as still able to scroll up.
                if (mListView.getChildAt(0) == null || mListView.getChildAt(0).getTop() < 0 || !mListView.isFirst()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Each new view loads page one, including when the fragment returns from the back stack.
        initiateRefresh();
        return v;
    }

    private void initiateRefresh() {
        // FetchList always asks for page one, whatever cPage holds.
        new FetchList().execute((Integer) item.getObject("id"));
        // Resetting the guard lets end-of-list loads start again for the new data.
        preLast = 20;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        // This and the three delegates below need onCreateView to have found the swipe layout
        // first. Before that the field is null.
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    /**
     * Returns whether the {@link GeneralSwipeRefreshLayout} is currently refreshing or not.
     */
    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * @see android.support.v4.widget.SwipeRefreshLayout#setColorScheme(int, int, int, int)
     */
    public void setColorScheme(int colorRes1, int colorRes2,
                               int colorRes3, int colorRes4) {
        mSwipeRefreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3, colorRes4);
    }

    /**
     * Releases the visualizer before resetting the player it is linked to (reset stops it in any
     * state, preparing included). The silent tunnel-decode player is released here as well, and
     * onResume creates it again.
     */
    private void cleanUp(VisualizerView mVisualizerView) {
        if (mPlayer != null) {
            mVisualizerView.release();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        // onPause releases the silent player as well. The null check and reset to null make
        // whichever call comes second do nothing.
        if (mSilentPlayer != null) {
            mSilentPlayer.release();
            mSilentPlayer = null;
        }
    }


    private void openContent(final CommonModel item) {
        // The message shows the item's "token" value through toString, so that key must be
        // present.
        new AlertDialog.Builder(getActivity())
                .setMessage("Untuk bisa melihat content dari motivator ini, dibutuhkan " + item.getObject("token").toString() + " token")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the post owner's user_id rather than the post id. On success,
                        // PostOpenContent unlocks every listed post by that user.
                        new PostOpenContent().execute((Integer) item.getObject("user_id"));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Expects mPlayer to be the new, idle player just created by the icon's click handler, since
     * setDataSource needs the idle state.
     */
    private void startPlayingAudio(String url, final ViewHolder holder) {
        try {
            mPlayer.setDataSource(url);
            // One Timer thread for each playback. It is cancelled on the first tick that finds
            // playback over.
            final Timer timer = new Timer();
            // Taken while attached, so a tick after the fragment leaves can still reach the UI thread.
            final Activity activity = getActivity();
            // When the track ends, cleanUp releases and clears mPlayer. The next timer tick then
            // sees null, resets the icon and cancels the timer.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    cleanUp(holder.mVisualizerView);
                }
            });
            mPlayer.prepareAsync();
            // The prepared callback arrives through the main thread's message queue, where the
            // player was created. Setting the listener right after prepareAsync in the same call
            // still catches it.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mPlayer.start();
                    // The first tick runs at once after start, and the next ones every 1000 ms at
                    // a fixed rate.
                    timer.scheduleAtFixedRate(new TimerTask() {

                                                  @Override
                                                  public void run() {
                                                      // Timer ticks run on the Timer's own thread. Moving
                                                      // the check and teardown to the UI thread keeps them
                                                      // in step with the click handlers and row bindings
                                                      // that also change mPlayer.
                                                      activity.runOnUiThread(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              // This covers the player being released by
                                                              // completion, by another row's binding, by
                                                              // onDestroyView, or being stopped by a second tap.
                                                              if (mPlayer == null || !mPlayer.isPlaying()) {
                                                                  holder.videoIcon.setImageResource(R.drawable.ic_timeline_audio);
                                                                  cleanUp(holder.mVisualizerView);
                                                                  timer.cancel();
                                                                  timer.purge();
                                                                  return;
                                                              } else {
                                                                  holder.timer.post(new Runnable() {
                                                                      @Override
                                                                      public void run() {
                                                                          // Shows the time remaining, not the time played. A
                                                                          // 95000 ms track at position 30000 shows 01:05.
                                                                          // The player may have been stopped since this was posted.
                                                                          if (mPlayer != null)
                                                                              holder.timer.setText(getTimeString(mPlayer.getDuration() - mPlayer.getCurrentPosition()));
                                                                      }
                                                                  });
                                                              }
                                                          }
                                                      });
                                                  }

                                              }
                    , 0, 1000);
                }
            });
        } catch (IOException e) {
            // When the source cannot be set, this is only logged, and no completion listener,
            // prepare or timer is set up for it.
            e.printStackTrace();
        }

    }

    /**
     * Formats mm:ss and drops whole hours. Example: 3,725,000 ms gives 3,725,000 % 3,600,000 =
     * 125,000, so minutes = 125,000 / 60,000 = 2 and seconds = 5,000 / 1,000 = 5, shown as
     * "02:05".
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
        buf
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));
        return buf.toString();
    }

    /**
     * Needs a non-null mPlayer. Unlike cleanUp, it neither releases the visualizer nor touches the
     * silent player.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Gives the row's visualizer one bar renderer drawn with this paint. It is called each time a
     * row starts a new playback.
     */
    private void addBarGraphRenderers(VisualizerView mVisualizerView) {
        Paint paint = new Paint();

        paint.setStrokeWidth(110);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(199, 217, 211));

        BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(30, paint, false);
        mVisualizerView.addRenderer(barGraphRendererBottom);
    }

    /**
     * Creates the silent media player when tunnel decoding is enabled.
     */
    private void initTunnelPlayerWorkaround() {
        // When tunnel decoding is disabled, mSilentPlayer stays as it is, normally null after the
        // last onPause.
        if (TunnelPlayerWorkaround.isTunnelDecodeEnabled(getActivity())) {
            mSilentPlayer = TunnelPlayerWorkaround.createSilentMediaPlayer(getActivity());
        }
    }

    /**
     * Shared by the body and header layouts. The header binding fills only name, role, image and
     * createDate, and the body binding fills every view field except pBar and header.
     */
    private static class ViewHolder {
        ImageView mainImage;
        ImageView wallType;
        ImageView videoIcon;
        ImageView imageLock;
        TextView caption;
        ImageView like;
        ImageView dislike;
        ImageView trash;
        TextView likeCounter;
        TextView dislikeCounter;
        TextView timer;
        FrameLayout layoutVisualizer;
        VisualizerView mVisualizerView;
        TextView name;
        TextView role;
        ImageView image;
        TextView createDate;
        ProgressBar pBar;
        LinearLayout header;
        View separator;

        /**
         * Not read or written in this class.
         */
        int previousTop = 0;
    }

    /**
     * Takes one wall id and returns an error message, or null on success. isError tells
     * onPostExecute which result it got.
     */
    private class PostLike extends AsyncTask<Integer, String, String> {
        private CommonModel resModel;
        int wallId = 0;
        private boolean isError = false;

        @Override
        protected String doInBackground(Integer... integers) {
            String result = null;
            try {
                // Kept so onPostExecute can find the post in the list on the UI thread.
                wallId = integers[0];
                // Uses the service created by the latest fetch task.
                resModel = service.postLike(Integer.toString(integers[0]));
            } catch (UnknownHostException e) {
                result = "No internet connection.";
                isError = true;
            } catch (HttpHostConnectException e) {
                result = "No internet connection.";
                isError = true;
            } catch (Exception ex) {
                result = ex.getMessage();
                isError = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (!isError) {
                    // Every entry with this wall_id is updated, not only the first. equals matches
                    // only when the stored id is an Integer with the same value.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getObject("wall_id").equals(wallId)) {
                            // The counts come from the server's reply and replace the local ones,
                            // rather than being raised by one locally.
                            int like = (Integer) resModel.getObject("like");
                            int dislike = (Integer) resModel.getObject("dislike");
                            list.get(i).setProperty("like", like);
                            list.get(i).setProperty("dislike", dislike);
                            list.get(i).setProperty("is_like", true);
                            list.get(i).setProperty("is_dislike", false);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {

            }
            // This runs on both paths. After an error, the redraw uses the unchanged flags, so the
            // icons flipped at tap time go back to the stored state.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Works like PostLike, but marks the post disliked and not liked. The new counts again come
     * from the server's reply.
     */
    private class PostDislike extends AsyncTask<Integer, String, String> {
        private CommonModel resModel;
        int wallId = 0;
        private boolean isError = false;

        @Override
        protected String doInBackground(Integer... integers) {
            String result = null;
            try {
                wallId = integers[0];
                resModel = service.postDislike(Integer.toString(integers[0]));
            } catch (UnknownHostException e) {
                result = "No internet connection.";
                isError = true;
            } catch (HttpHostConnectException e) {
                result = "No internet connection.";
                isError = true;
            } catch (Exception ex) {
                result = ex.getMessage();
                isError = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (!isError) {
                    for (int i = 0; i < list.size(); i++) {
                        // Integer equality again, so only entries whose stored wall_id is an
                        // Integer of this value are updated.
                        if (list.get(i).getObject("wall_id").equals(wallId)) {
                            int like = (Integer) resModel.getObject("like");
                            int dislike = (Integer) resModel.getObject("dislike");
                            list.get(i).setProperty("like", like);
                            list.get(i).setProperty("dislike", dislike);
                            list.get(i).setProperty("is_like", false);
                            list.get(i).setProperty("is_dislike", true);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {

            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes one post on the server and, on success, removes it from the shared list.
     */
    private class DeleteWallRecord extends AsyncTask<Integer, String, String> {
        private CommonModel resModel;
        int wallId = 0;
        private boolean isError = false;

        @Override
        protected String doInBackground(Integer... integers) {
            String result = null;
            try {
                wallId = integers[0];
                // The reply is not read. Success is simply the absence of an exception.
                service.deleteWall(Integer.toString(wallId));
            } catch (UnknownHostException e) {
                result = "No internet connection.";
                isError = true;
            } catch (HttpHostConnectException e) {
                result = "No internet connection.";
                isError = true;
            } catch (Exception ex) {
                result = ex.getMessage();
                isError = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                if (!isError) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getObject("wall_id").equals(wallId)) {
                            list.remove(i);
                            // Only the first match is removed. Stopping here also avoids walking
                            // indices that shifted after the removal.
                            break;
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {

            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the server to unlock one user's content and marks that user's posts open on success.
     */
    private class PostOpenContent extends AsyncTask<Integer, String, String> {
        private CommonModel resModel;
        int userId = 0;
        private boolean isError = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // A transport error shows its message. A reply whose status_code is not the
                // Integer 1 shows the server's "errors" text instead.
                if (isError) {
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                } else if (resModel.getObject("status_code").equals(1)) {
                    for (int i = 0; i < list.size(); i++) {
                        // Each post by the same user is unlocked, so one payment opens all of that
                        // user's rows in the list.
                        if (list.get(i).getObject("user_id").equals(userId))
                            list.get(i).setProperty("is_open", true);
                    }
                    // Only the success path redraws here. The error paths leave the rows as they
                    // were.
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), resModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {

            }
        }

        @Override
        protected String doInBackground(Integer... integers) {
            String result = null;
            try {
                userId = integers[0];
                // The request model carries only the user_id.
                CommonModel item = new CommonModel();
                item.setProperty("user_id", integers[0]);
                resModel = service.postOpenContent(item);
            } catch (UnknownHostException e) {
                result = "No internet connection.";
                isError = true;
            } catch (HttpHostConnectException e) {
                result = "No internet connection.";
                isError = true;
            } catch (Exception ex) {
                result = ex.getMessage();
                isError = true;
            }

            return result;
        }
    }

    /**
     * Maps each post to one section made of a header view and one body row.
     */
    private class CSectionAdapter extends SectionAdapter {

        /**
         * Holds the list FetchList passed in, which is the fragment's own list object, so appends
         * made through the fragment's field appear here too.
         */
        private List<CommonModel> list;

        public CSectionAdapter(List<CommonModel> list) {
            this.list = list;
        }

        @Override
        public int numberOfSections() {
            // One section per post. An empty list gives no sections.
            return list.size();
        }

        @Override
        public int numberOfRows(int section) {
            return 1;
        }

        @Override
        public Object getRowItem(int section, int row) {
            // Rows carry no item of their own. getRowView reads the post through the section
            // index.
            return null;
        }

        @Override
        public boolean hasSectionHeaderView(int section) {
            return true;
        }

        @Override
        public View getRowView(final int section, int row, View convertView, ViewGroup parent) {
            // The section index is the post's index in the list.
            final CommonModel item = list.get(section);
            final ViewHolder holder;
            // A new view builds its holder once and stores it as the tag. Recycled views reuse it,
            // so every field set below must be set again on each binding.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().
                        inflate(getResources().getLayout(R.layout.layout_timeline_artist_list_body), null);

                holder = new ViewHolder();
                holder.mainImage = (ImageView) convertView.findViewById(R.id.layoutTimelineArtist_mainimage);
                holder.caption = (TextViewCustom) convertView.findViewById(R.id.layoutTimelineArtist_caption);
                holder.wallType = (ImageView) convertView.findViewById(R.id.layoutTimelineArtist_walltype);
                holder.videoIcon = (ImageView) convertView.findViewById(R.id.layoutTimelineArtist_videoIcon);
                holder.imageLock = (ImageView) convertView.findViewById(R.id.layoutTimelineArtist_lock);
                holder.likeCounter = (TextViewCustom) convertView.findViewById(R.id.layoutTimelineArtist_likeCounter);
                holder.dislikeCounter = (TextViewCustom) convertView.findViewById(R.id.layoutTimelineArtist_dislikeCounter);
                holder.layoutVisualizer = (FrameLayout) convertView.findViewById(R.id.layoutTimelineArtist_fragmentVisualizer);
                holder.timer = (TextViewCustom) convertView.findViewById(R.id.layoutTimelineArtist_timer);
                holder.mVisualizerView = (VisualizerView) convertView.findViewById(R.id.visualizerView);
                holder.like = (ImageView) convertView.findViewById(R.id.timelineArtist_like);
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
            // Each post must carry "like" and "dislike" as Integers. These are cast and converted
            // to strings directly.
            Integer likeCount = (Integer) item.getObject("like");
            Integer dislikeCount = (Integer) item.getObject("dislike");
            holder.likeCounter.setText(likeCount.toString());
            holder.dislikeCounter.setText(dislikeCount.toString());
            // Every binding starts from the idle audio icon and an empty timer, so a recycled row
            // never shows another post's playback state.
            holder.videoIcon.setImageResource(R.drawable.ic_timeline_audio);
            holder.timer.setText("");
            holder.name.setText(item.getProperty("full_name"));
            holder.role.setText(item.getProperty("role"));
            holder.createDate.setText(item.getProperty("created_at"));
            // "is_like" and "is_dislike" must be non-null Booleans, because the tests below unbox
            // them.
            Boolean isLike = (Boolean) item.getObject("is_like");
            Boolean isDislike = (Boolean) item.getObject("is_dislike");
            if (isLike) {
                holder.like.setImageResource(R.drawable.btn_likeon);
                holder.likeCounter.setTextColor(Color.WHITE);
            } else {
                holder.like.setImageResource(R.drawable.btn_likeoff);
                holder.likeCounter.setTextColor(getResources().getColor(R.color.textColor1));
            }
            if (isDislike) {
                holder.dislike.setImageResource(R.drawable.btn_dislikeon);
                holder.dislikeCounter.setTextColor(Color.WHITE);
            } else {
                holder.dislike.setImageResource(R.drawable.btn_dislikeoff);
                holder.dislikeCounter.setTextColor(getResources().getColor(R.color.textColor1));
            }
            ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + item.getProperty("avatar_thumb"), holder.image, ImageLoaderUtil.getSquareRoundOption(10));
            holder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task starts first and the icons flip at once. The counters change only
                    // when PostLike finishes and redraws from the server's counts.
                    new PostLike().execute((Integer) item.getObject("wall_id"));
                    holder.like.setImageResource(R.drawable.btn_likeon);
                    holder.dislike.setImageResource(R.drawable.btn_dislikeoff);
                }
            });
            holder.dislike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the like handler: it starts PostDislike, then flips both icons at
                    // once.
                    new PostDislike().execute((Integer) item.getObject("wall_id"));
                    holder.dislike.setImageResource(R.drawable.btn_dislikeon);
                    holder.like.setImageResource(R.drawable.btn_likeoff);
                }
            });
            holder.imageLock.getDrawable().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);

            // Read again on every binding, so a settings change shows on the next redraw.
            boolean isArtist = SettingUtil.getInstance(getActivity()).getProperty("is_artist").equalsIgnoreCase("true");
            if (!isArtist) {
                holder.trash.setVisibility(View.GONE);
            } else {
                holder.trash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletes this post by its wall_id. DeleteWallRecord then removes it from
                        // the list.
                        new DeleteWallRecord().execute((Integer) item.getObject("wall_id"));
                    }
                });
            }
            // Binding any row while a player exists stops and releases it. Scrolling that binds a
            // row, or any redraw after an action task, therefore ends playback.
            if (mPlayer != null) {
                cleanUp(mLinkedVisualizer);
            }

            // Only text posts show the separator. The WallText branch turns it back on.
            holder.separator.setVisibility(View.GONE);
            // Only the audio branches below give these two icons a listener.
            holder.videoIcon.setOnClickListener(null);
            holder.videoIcon.setClickable(false);
            holder.imageLock.setOnClickListener(null);
            holder.imageLock.setClickable(false);
            // The branches below load the main image through two libraries; a recycled row drops
            // the previous post's pending load from either one.
            ImageLoader.getInstance().cancelDisplayTask(holder.mainImage);
            Picasso.with(getActivity()).cancelRequest(holder.mainImage);
            // "wall_type" must be present, and it selects one of four layouts. Any other value
            // leaves the visibilities from this view's previous binding.
            if (item.getProperty("wall_type").equals("WallText")) {
                holder.separator.setVisibility(View.VISIBLE);
                holder.wallType.setImageResource(R.drawable.ic_timeline_quote);
                holder.mainImage.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
                holder.imageLock.setVisibility(View.GONE);
                holder.layoutVisualizer.setVisibility(View.GONE);
            } else if (item.getProperty("wall_type").equals("WallPhoto")) {
                holder.mainImage.setVisibility(View.VISIBLE);
                holder.layoutVisualizer.setVisibility(View.GONE);
                holder.wallType.setImageResource(R.drawable.ic_timeline_image);
                // "is_open" must be a non-null Boolean, because it is unboxed here.
                boolean isOpen = (Boolean) item.getObject("is_open");
                if (isOpen) {
                    // Open photos load the medium image unblurred through ImageLoader.
                    ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + item.getProperty("image_medium"), holder.mainImage, ImageLoaderUtil.getGlobalOption());
                    holder.imageLock.setVisibility(View.GONE);
                    holder.videoIcon.setVisibility(View.GONE);
                    // This replaces any unlock listener left on this recycled view by a locked
                    // post, so tapping an open photo does nothing.
                    holder.mainImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                } else {
                    holder.imageLock.setVisibility(View.VISIBLE);
                    // Locked photos load the same image through Picasso with a Blur transform of
                    // 20, and a tap asks to unlock.
                    Picasso.with(getActivity()).load(getString(R.string.HOME_URL) + item.getProperty("image_medium")).transform(new Blur(getActivity(), 20)).into(holder.mainImage);
                    holder.videoIcon.setVisibility(View.GONE);
                    holder.mainImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContent(item);
                        }
                    });
                }

            } else if (item.getProperty("wall_type").equals("WallVideo")) {
                holder.mainImage.setVisibility(View.VISIBLE);
                holder.layoutVisualizer.setVisibility(View.GONE);
                // Videos use the same type icon as photos. The large image serves as the preview.
                holder.wallType.setImageResource(R.drawable.ic_timeline_image);
                boolean isOpen = (Boolean) item.getObject("is_open");
                if (isOpen) {
                    ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + item.getProperty("image_large"), holder.mainImage, ImageLoaderUtil.getGlobalOption());
                    holder.imageLock.setVisibility(View.GONE);
                    holder.videoIcon.setVisibility(View.VISIBLE);
                    holder.mainImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes the full video address under "link" to the player activity.
                            Intent i = new Intent(getActivity(), ExoPlayerActivityTest.class);
                            i.putExtra("link", getString(R.string.HOME_URL) + item.getProperty("video_original"));
                            startActivity(i);
                        }
                    });
                } else {
                    // Locked video previews get a stronger blur of 40.
                    Picasso.with(getActivity()).load(getString(R.string.HOME_URL) + item.getProperty("image_large")).transform(new Blur(getActivity(), 40)).into(holder.mainImage);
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
            } else if (item.getProperty("wall_type").equals("WallAudio")) {
                // Audio posts hide the main image and show the visualizer frame instead.
                holder.mainImage.setVisibility(View.GONE);
                holder.wallType.setImageResource(R.drawable.ic_timeline_image);
                holder.layoutVisualizer.setVisibility(View.VISIBLE);
                boolean isOpen = (Boolean) item.getObject("is_open");
                if (isOpen) {
                    holder.imageLock.setVisibility(View.GONE);
                    holder.videoIcon.setVisibility(View.VISIBLE);
                    holder.videoIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Decided before the player is created, so it tells whether this tap
                            // began playback.
                            boolean isNew = mPlayer == null;
                            if (mPlayer == null)
                                mPlayer = new MediaPlayer();
                            // The icon toggles playback. The visualizer is linked to the player
                            // before playback is prepared, a second tap while playing stops
                            // and releases everything, and a tap while it is preparing does nothing.
                            if (isNew) {
                                holder.mVisualizerView.link(mPlayer);
                                mLinkedVisualizer = holder.mVisualizerView;
                                addBarGraphRenderers(holder.mVisualizerView);
                                holder.videoIcon.setImageResource(R.drawable.ic_timeline_audio_stop);
                                // The audio address is HOME_URL followed by the post's
                                // "audio_original" value.
                                startPlayingAudio(getActivity().getString(R.string.HOME_URL) + item.getProperty("audio_original"), holder);
                            } else if (mPlayer.isPlaying()) {
                                holder.videoIcon.setImageResource(R.drawable.ic_timeline_audio);
                                cleanUp(mLinkedVisualizer);
                            }

                        }
                    });
                } else {
                    // Locked audio shows only the lock icon as the way to unlock, because only it
                    // gets a listener here.
                    holder.videoIcon.setVisibility(View.GONE);
                    holder.imageLock.setVisibility(View.VISIBLE);
                    // The blurred placeholder is a bundled drawable, not the post's own media.
                    Picasso.with(getActivity()).load(R.drawable.ic_voicememo).transform(new Blur(getActivity(), 20)).into(holder.mainImage);
                    holder.imageLock.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openContent(item);
                        }
                    });
                }
            }

            // The same view instance is returned for recycling, with its holder still attached as
            // the tag.
            return convertView;
        }

        @Override
        public int getSectionHeaderViewTypeCount() {
            // Two header view types, so the list keeps separate recycling pools for them.
            return 2;
        }

        // You can override this method to show a different view
        // for each section type.
        @Override
        public int getSectionHeaderItemViewType(int section) {
            // Even and odd sections report different types. Both inflate the same layout here.
            return section % 2;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            // Fills only the four profile fields. The post itself is bound in getRowView.
            final CommonModel item = list.get(section);
            final ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().
                        inflate(getResources().getLayout(R.layout.layout_timeline_artist_list_header), null);

                holder = new ViewHolder();
                holder.name = (TextViewCustom) convertView.findViewById(R.id.layoutTimelineArtist_name);
                holder.name.setTypeface(null, Typeface.BOLD);
                holder.role = (TextViewCustom) convertView.findViewById(R.id.layoutTimelineArtist_role);
                holder.image = (ImageView) convertView.findViewById(R.id.layoutTimelineArtist_image);
                holder.createDate = (TextViewCustom) convertView.findViewById(R.id.layoutTimelineArtist_createDate);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(item.getProperty("full_name"));
            holder.role.setText(item.getProperty("role"));
            holder.createDate.setText(item.getProperty("created_at"));
            ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + item.getProperty("avatar_thumb"), holder.image, ImageLoaderUtil.getSquareRoundOption(10));

            return convertView;
        }

        @Override
        public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
            // Adds nothing to the default handling, and posts react only to the listeners set on
            // their views.
            super.onRowItemClick(parent, view, section, row, id);
        }
    }

    /**
     * Loads page cPage for the profile item and appends it to the shared list.
     */
    private class FetchNewPageList extends AsyncTask<Integer, String, String> {

        CommonModel returnModel;
        private boolean isError = false;

        @Override
        protected String doInBackground(
                Integer... params) {

            String response = null;
            // Replaces the shared service with a new one built on the current activity before each
            // load.
            service = new ArtistService(getActivity());
            try {
                // params[0] is the profile item's "id" and params[1] is the page number from
                // cPage.
                returnModel = service.getTimelineArtistList(params[0], params[1]);
            } catch (UnknownHostException e) {
                response = "No internet connection.";
                isError = true;
            } catch (HttpHostConnectException e) {
                response = "No internet connection.";
                isError = true;
            } catch (Exception ex) {
                response = ex.getMessage();
                isError = true;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (isError) {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                } else if (returnModel.getObject("status_code").equals(1)) {
                    // The page number advances only after a successful reply, so a failed page is
                    // requested again the next time the end is reached.
                    cPage++;
                    // Appending to the fragment's list also changes the adapter's list, because
                    // both hold the same object.
                    list.addAll((List<CommonModel>) returnModel.getObject("result"));
                    adapter.notifyDataSetChanged();
                } else if (returnModel.getObject("status_code").equals(0)) {
                    // An "unauthorized" error, matched ignoring case, goes to
                    // AuthorizedUtil.unAuthorized. Other status 0 errors are shown as a toast, and
                    // any other status code shows nothing.
                    if (returnModel.getProperty("errors").equalsIgnoreCase("unauthorized")) {
                        AuthorizedUtil.unAuthorized(getActivity());
                    } else {
                        Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception ignored) {

            }
            // Hidden on every outcome, because it sits outside the try.
            pBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads page one and replaces both the list and the adapter.
     */
    private class FetchList extends AsyncTask<Integer, String, String> {

        CommonModel returnModel;
        private boolean isError = false;

        @Override
        protected String doInBackground(
                Integer... params) {

            String response = null;
            service = new ArtistService(getActivity());
            try {
                // The page is fixed at one, so a refresh always starts the timeline over.
                returnModel = service.getTimelineArtistList(params[0], 1);
            } catch (UnknownHostException e) {
                response = "No internet connection.";
                isError = true;
            } catch (HttpHostConnectException e) {
                response = "No internet connection.";
                isError = true;
            } catch (Exception ex) {
                response = ex.getMessage();
                isError = true;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (isError) {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                } else if (returnModel.getObject("status_code").equals(1)) {

                    // A new list object. Earlier pages appended to the old list are dropped
                    // together with the old adapter.
                    list = (List<CommonModel>) returnModel.getObject("result");
                    // Page one is loaded, so the next end-of-list load asks for page 2.
                    cPage = 2;
                    // A fresh adapter over the new list is set on the list view, instead of
                    // notifying the old one.
                    adapter = new CSectionAdapter(list);
                    mListView.setAdapter(adapter);
                } else if (returnModel.getObject("status_code").equals(0)) {
                    if (returnModel.getProperty("errors").equalsIgnoreCase("unauthorized")) {
                        AuthorizedUtil.unAuthorized(getActivity());
                    } else {
                        Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception ignored) {

            }
            // Runs on every outcome, so the spinner always stops.
            setRefreshing(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A swipe already shows the spinner. A refresh started from code turns it on here.
            if (!isRefreshing()) {
                setRefreshing(true);
            }
        }
    }

}
