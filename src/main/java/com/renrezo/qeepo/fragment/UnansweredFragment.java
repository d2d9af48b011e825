/*
 * Shows a pull-to-refresh list of the artist's unanswered messages and opens a detail screen when
 * a row is tapped. onCreateView wraps the inflated layout in a SwipeRefreshLayout subclass that
 * asks the list whether it can still scroll up. It then either starts a FetchList task or rebinds
 * the list cached in the static field. FetchList shows the spinner in onPreExecute and calls
 * ArtistService in the background. Its onPostExecute stores and binds the returned list, or
 * reports the error, and then always stops the spinner. Tapping a row swaps the main tab content
 * for a DetailMessageForArtistFragment and puts it on the back stack.
 */
package com.renrezo.qeepo.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.ImageLoaderUtil;
import com.renrezo.qeepo.utils.view.TextViewCustom;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class UnansweredFragment extends ListFragment
{

    /**
     * Root view returned by onCreateView, with the inflated layout inside it; every refresh helper
     * below dereferences it, so they only work after onCreateView has assigned it.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Static, so it outlives this fragment and its views: once a fetch succeeds, every later view
     * creation, even in a new instance, rebinds this list instead of fetching. Null means no fetch
     * has succeeded yet.
     */
    private static List<CommonModel> list;
    private ListAdapter adapter;

    /**
     * The argument bundle is always empty; the fragment needs no input data.
     */
    public static UnansweredFragment newInstance()
    {
        Bundle bundle = new Bundle();
        UnansweredFragment fragment = new UnansweredFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false because the view is added to the refresh layout below rather than
        // to container.
        View v = inflater.inflate(R.layout.fragment_unanswered, container,
                false);

        // Found by android.R.id.list, the id ListFragment requires, so getListView() in
        // canChildScrollUp returns this same view.
        mListView = (ListView) v.findViewById(android.R.id.list);

        // Built from container's context, so onCreateView needs a non-null container.
        mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(
                container.getContext());

        // The inflated layout is the refresh layout's single child and fills it, so the pull
        // gesture covers the whole list.
        mSwipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Set the Layout Parameters for the SwipeRefreshLayout itself
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Must come after mSwipeRefreshLayout is assigned, since both helpers call through it.
        setColorScheme(R.color.color_scheme_1, R.color.color_scheme_2,
                R.color.color_scheme_3, R.color.color_scheme_4);
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                initiateRefresh();
            }
        });
        // Only the first view ever created fetches on its own; later ones, such as coming Back
        // from the detail screen, reuse the cached list until the user pulls to refresh.
        if (list == null)
        {
            initiateRefresh();
        }
        else
        {
            adapter = new ListAdapter(list);
            mListView.setAdapter(adapter);
        }

        return mSwipeRefreshLayout;
    }

    /**
     * Starts a new FetchList on each call, with no check for a task that is already running.
     */
    private void initiateRefresh()
    {
        /**
         * Execute the background task, which uses {@link android.os.AsyncTask}
         * to load the data.
         */
        new FetchList().execute();
    }

    private void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener)
    {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    /**
     * Read by onPreExecute so the spinner is not turned on again when a swipe has already shown
     * it.
     */
    private boolean isRefreshing()
    {
        return mSwipeRefreshLayout.isRefreshing();
    }

    private void setRefreshing(boolean refreshing)
    {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    private void setColorScheme(int colorRes1, int colorRes2, int colorRes3,
            int colorRes4)
    {
        mSwipeRefreshLayout.setColorScheme(
                colorRes1, colorRes2, colorRes3, colorRes4);
    }

    /**
     * True when the list is not at its top, so a downward pull scrolls the list instead of
     * refreshing. The pre-ICS branch checks the layout directly: with first visible position 0, a
     * first child top of 0 and a top padding of 8, 0 < 8 gives true because the list is partly
     * scrolled. An empty list gives false there.
     */
    private static boolean canListViewScrollUp(ListView listView)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // For ICS and above we can call canScrollVertically() to determine
            // this
            return ViewCompat.canScrollVertically(listView, -1);
        }
        else
        {
            // Pre-ICS we need to manually check the first visible item and the
            // child view's top
            // value
            return listView.getChildCount() > 0
                    && (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0)
                            .getTop() < listView.getPaddingTop());
        }
    }

    /**
     * Holds a row's three child views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder
    {
        public ImageView avatar;
        public TextViewCustom body, username;
    }

    /**
     * Reads only the list it was built with, so new data means a new adapter, as onPostExecute
     * does.
     */
    private class ListAdapter extends BaseAdapter
    {
        private List<CommonModel> messageList;

        public ListAdapter(List<CommonModel> messageList)
        {
            this.messageList = messageList;
        }

        @Override
        public int getCount()
        {
            return messageList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final CommonModel item = (CommonModel) getItem(position);
            final View view;
            final ViewHolder holder;
            // A null convertView means a fresh row is inflated and gets a new holder; otherwise
            // the recycled row's holder comes back from its tag.
            if (convertView == null)
            {
                view = getActivity().getLayoutInflater().inflate(
                        R.layout.layout_message_unanswered, parent, false);
                holder = new ViewHolder();
                holder.body = (TextViewCustom) view
                        .findViewById(R.id.layoutMessageUnanswered_body);
                holder.username = (TextViewCustom) view
                        .findViewById(R.id.layoutMessageUnanswered_username);
                holder.avatar = (ImageView) view
                        .findViewById(R.id.layoutMessageUnanswered_image);
                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.body.setText(item.getProperty("body"));
            holder.username.setText(item.getProperty("name"));

            // The avatar address is the HOME_URL string resource followed by the item's relative
            // thumbnail path, loaded into a square rounded image with the option value 30.
            ImageLoader.getInstance().displayImage(
                    getString(R.string.HOME_URL)
                            + item.getProperty("user_avatar_thumb"),
                    holder.avatar, ImageLoaderUtil.getSquareRoundOption(30));
            // The listener is set again on each bind, so a recycled row opens the item it now
            // shows, not the one it first held.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    populateDetailMessageForArtistFragment(item);
                }
            });

            return view;
        }
    }

    /**
     * doInBackground returns null on success or the text to show on failure. onPostExecute then
     * runs on the main thread and chooses between those cases.
     */
    private class FetchList extends AsyncTask<String, String, String>
    {
        /**
         * Assigned only when the service call returns; when it throws, this stays null and isError
         * keeps it from being read.
         */
        CommonModel returnModel;

        private boolean isError = false;

        @Override
        protected String doInBackground(String... params)
        {
            String result = null;

            ArtistService service = new ArtistService(getActivity());
            try
            {
                returnModel = service.getUnanswerMessageByArtist();
            }
            catch (UnknownHostException e)
            {
                // Both connection exceptions give the same message. These catches must come before
                // the general Exception catch, since Java rejects a subclass catch placed after
                // its superclass.
                result = "No internet connection.";
                isError = true;
            }
            catch (HttpHostConnectException e)
            {
                result = "No internet connection.";
                isError = true;
            }
            catch (Exception e)
            {
                result = e.getMessage();
                isError = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            try
            {
                if (isError)
                {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT)
                            .show();
                }
                else
                {
                    // The status is compared with equals(1), so it matches only an Integer 1; any
                    // other value or type leaves the list as it was.
                    if (returnModel.getObject("status_code").equals(1))
                    {
                        // Replaces the shared static cache, so later view creations reuse this
                        // result too.
                        list = (List<CommonModel>) returnModel
                                .getObject("result");
                        adapter = new ListAdapter(list);
                        mListView.setAdapter(adapter);
                    }
                    else if (returnModel.getObject("status_code").equals(0))
                    {
                        // An errors text of "unauthorized", in any letter case, is passed to
                        // AuthorizedUtil; any other error text is shown as a toast.
                        if (returnModel.getProperty("errors").equalsIgnoreCase(
                                "unauthorized"))
                        {
                            AuthorizedUtil.unAuthorized(getActivity());
                        }
                        else
                        {
                            Toast.makeText(getActivity(),
                                    returnModel.getProperty("errors"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }

            // Tell the Fragment that the refresh has completed
            setRefreshing(false);
        }

        /**
         * Runs on the main thread before doInBackground. Posting queues setRefreshing behind the
         * current work on the view's queue, so when the fetch starts from onCreateView it runs
         * after the view is attached.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Tell the Fragment that we're refreshing
            if (!isRefreshing())
            {
                // We can now post to the SwipeRefreshLayout that we want to
                // start refreshing
                mSwipeRefreshLayout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setRefreshing(true);
                    }
                });
            }
        }
    }

    // Lets the wrapped list decide whether a pull should start a refresh
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout
    {
        public ListFragmentSwipeRefreshLayout(Context context)
        {
            super(context);
        }

        /**
         * Returning true lets the list take the pull. A list that is not visible never blocks a
         * refresh.
         */
        @Override
        public boolean canChildScrollUp()
        {
            ListView lv = getListView();
            return lv.getVisibility() == View.VISIBLE
                    && canListViewScrollUp(lv);
        }
    }

    /**
     * replace removes this fragment's view, and addToBackStack lets Back bring it back.
     * onCreateView then runs again and rebinds the cached list. The false argument is passed
     * through to newInstance as is.
     */
    private void populateDetailMessageForArtistFragment(CommonModel item)
    {
        FragmentManager fragmentManager = getActivity()
                .getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        DetailMessageForArtistFragment fragment = DetailMessageForArtistFragment
                .newInstance(item, false);
        fragmentTransaction.replace(R.id.main_tabcontent, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
