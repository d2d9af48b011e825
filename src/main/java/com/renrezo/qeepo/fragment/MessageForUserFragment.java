/*
 * Shows a list of messages in a pull-to-refresh list and opens a detail screen when a row is
 * tapped. onCreateView wraps the inflated layout in a SwipeRefreshLayout subclass whose
 * canChildScrollUp consults the list, so a downward swipe only starts a refresh when the list is
 * at its top. A refresh runs FetchList: onPreExecute shows the spinner, doInBackground calls
 * ArtistService off the main thread, and onPostExecute shows an error, hands an unauthorized
 * response to AuthorizedUtil, or stores the result in the static list and binds a new
 * ListArtistAdapter. Because that list is static, a later instance reuses it and skips the first
 * fetch.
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
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.ImageLoaderUtil;
import com.renrezo.qeepo.utils.view.TextViewCustom;
import com.renrezo.qeepo.utils.view.TextViewCustomBold;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class MessageForUserFragment extends ListFragment{
	private ListArtistAdapter adapter;
	private ListView mListView;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	
	//cached message list, shared across instances
	private static List<CommonModel> list;

	
	private ProgressBar pBar;

	public static MessageForUserFragment newInstance() {
		return new MessageForUserFragment();
	}

	public MessageForUserFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_message_for_user, container, false);	
		
		
		pBar  = (ProgressBar) v.findViewById(R.id.messageUser_pBar);
		
		mListView = (ListView) v.findViewById(android.R.id.list);
		
		
		ActionBarUtils.setCustomActionBar((ActionBarActivity)getActivity(), "Message", ActionBarUtils.TypeActionBar.ACTIVITY);
		
		// The inflated layout becomes the child of the refresh layout, and this wrapper, not v, is
		// what onCreateView returns; mSwipeRefreshLayout must be created here, before
		// setColorScheme and setOnRefreshListener below, since both dereference it.
		mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
		mSwipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setColorScheme(R.color.color_scheme_1, R.color.color_scheme_2,
        		R.color.color_scheme_3, R.color.color_scheme_4);
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });

  
		
		// A fetch starts automatically only while the static cache is still null; otherwise the
		// cached list is bound at once and fresh data needs a swipe.
		if(list == null){
			initiateRefresh();
		}else{
			adapter = new ListArtistAdapter(list);
			mListView.setAdapter(adapter);
		}

		return mSwipeRefreshLayout;
	}

	/**
	 * A new FetchList is created on every call because an AsyncTask instance can be executed only
	 * once.
	 */
	private void initiateRefresh() {
        new FetchList().execute();
    }
	
	public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
	        mSwipeRefreshLayout.setOnRefreshListener(listener);
	    }



    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    /**
     * Notify the loading progress bar.
     *
     * @param refreshing Whether the loading view is showing.
     */
    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * Set the color scheme for the loading progress bar.
     *
     * @param colorRes1 Color resource id.
     * @param colorRes2 Color resource id.
     * @param colorRes3 Color resource id.
     * @param colorRes4 Color resource id.
     */
    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3,
            int colorRes4) {
        mSwipeRefreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3, colorRes4);
    }

    /**
     * Utility method to check whether a {@link ListView} can scroll up from it's current position.
     * Handles platform version differences, providing backwards compatible functionality where
     * needed.
     */
    private static boolean canListViewScrollUp(ListView listView) {
        // A direction of -1 asks about scrolling up. On the older path, with position 0 first
        // visible and its top at -20 against a top padding of 0, the row is partly scrolled off,
        // so the result is true; with the top at 0 it is false and a swipe may refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // For ICS and above we can call canScrollVertically() to determine this
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            // Pre-ICS we need to manually check the first visible item and the child view's top
            // value
            return listView.getChildCount() > 0 &&
                    (listView.getFirstVisiblePosition() > 0
                            || listView.getChildAt(0).getTop() < listView.getPaddingTop());
        }
    }
	
    /**
     * Custom SwipeRefreshLayout that checks the fragment's list view to decide
     * whether the child can scroll up.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            // getListView returns the view with id android.R.id.list, the same one stored in
            // mListView. A list that is not visible reports false, which leaves the swipe gesture
            // free to trigger a refresh.
            final ListView listView = getListView();
            if (listView.getVisibility() == View.VISIBLE) {
                return canListViewScrollUp(listView);
            }
            else {
                return false;
            }
        }
    }
	
	/**
	 * populate Detail Fragment
	 */
	private void populateDetailMessageUserFragment(CommonModel commonModel){
		 // Replaces the content of main_tabcontent with the detail for this one message and
		 // records the transaction on the back stack, so Back returns here; onCreateView then runs
		 // again and rebinds from the static cache without fetching.
		 FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
 		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
 		
 		DetailMessageUserFragment detailMessageUserFragment = DetailMessageUserFragment.newInstance(commonModel); 
 		
 		fragmentTransaction.replace(R.id.main_tabcontent, detailMessageUserFragment);
 		
 		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
 		
 		fragmentTransaction.addToBackStack(null);
 		
 		fragmentTransaction.commit();
	}
	
	/**
	 * Custom List Adapter for List Artist
	 */
	private class ListArtistAdapter extends BaseAdapter{
		private List<CommonModel> artistList;

		
		public ListArtistAdapter(List<CommonModel> artistList) {
			super();
			// The adapter keeps the same List reference as the static cache rather than a copy.
			this.artistList = artistList;
		}

		@Override
		public int getCount() {
			return artistList.size();
		}

		@Override
		public Object getItem(int position) {
			return artistList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CommonModel item = (CommonModel) getItem(position);
			
			ViewHolder viewHolder = null;
			
			View mView = convertView;
			
			// Rows are recycled by the ListView: a new row is inflated and its child views looked
			// up once into a ViewHolder kept as the view's tag, and a recycled row reuses that
			// holder so only the data below is rebound.
			if (mView == null) {
				mView = getActivity().getLayoutInflater().inflate(R.layout.layout_message_for_user_list, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextViewCustomBold) mView.findViewById(R.id.layoutMessageUser_name);
				viewHolder.infoQ = (TextViewCustom) mView.findViewById(R.id.layoutMessageUser_infoQ);
				viewHolder.infoA = (TextViewCustom) mView.findViewById(R.id.layoutMessageUser_infoA);
				viewHolder.image = (ImageView) mView.findViewById(R.id.layoutMessageUser_image);
				viewHolder.pBar = (ProgressBar) mView.findViewById(R.id.layoutMessageUser_pBar);
				viewHolder.answer = (TextViewCustom) mView.findViewById(R.id.layoutMessageUser_answer);
				
				mView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) mView.getTag();
			}
			
			viewHolder.name.setText(item.getProperty("name"));
			// The question and answer totals are stored as objects and shown through toString.
			viewHolder.infoQ.setText(item.getObject("cached_questions_total").toString());
			viewHolder.infoA.setText(item.getObject("cached_answers_total").toString());
			viewHolder.answer.setText(item.getProperty("preview"));
			
			// The image address is the HOME_URL string resource followed by the item's
			// avatar_thumb path, loaded with ImageLoaderUtil's square round option for 5.
			ImageLoader.getInstance().displayImage(MessageForUserFragment.this.getString(R.string.HOME_URL)+item.getProperty("avatar_thumb"), viewHolder.image, ImageLoaderUtil.getSquareRoundOption(5));
			
			// The listener is set on every bind, not only on inflation, because a recycled row
			// must open the item now at this position rather than the one it showed before.
			mView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					populateDetailMessageUserFragment(item);
				}
			});
			
			return mView;
		}
		
	}
	
	private static class ViewHolder{
		TextViewCustomBold name;
		TextViewCustom infoQ, infoA;
		
		TextViewCustom answer;
		
		ImageView image;
		ProgressBar pBar;
	}
	
	/**
	 * Async Task to get the message list
	 */
	private class FetchList extends AsyncTask<String, String, String>{
		/**
		 * Written on the worker thread in doInBackground and read in onPostExecute, which
		 * AsyncTask runs on the main thread after doInBackground returns.
		 */
		boolean isError = false;
		CommonModel returnModel;
		
		@Override
		protected String doInBackground(String... params) {
			ArtistService service = new ArtistService(getActivity());
			String error = null;
			
			// Host lookup and connection failures map to a fixed no-connection message; any other
			// exception passes on its own message. On success error stays null, so the returned
			// string matters only when isError is set.
			try {
				returnModel = service.getAllMessageList();
				
			} catch (UnknownHostException e) {
				isError = true;
				error = "No internet connection.";
			} catch (HttpHostConnectException e) {
				isError = true;
				error = "No internet connection.";
			} catch (Exception e) {
				isError = true;
				error = e.getMessage();
			}
			return error;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);	
			try {
				if(isError){
					Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
				}else if(returnModel.getObject("status_code").equals(1)){
					list = (List<CommonModel>) returnModel.getObject("result");
					
					adapter = new ListArtistAdapter(list);
					
					mListView.setAdapter(adapter);
				}else if(returnModel.getObject("status_code").equals(0)){
					// An errors value of "unauthorized", compared ignoring case, goes to
					// AuthorizedUtil; any other error text is shown in a toast.
					if(returnModel.getProperty("errors").equalsIgnoreCase("unauthorized")){
						AuthorizedUtil.unAuthorized(getActivity());
					}else{
						Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
					}
				}
				
			} catch (Exception e) {
			}
			
			// Placed after the try so the spinner stops whatever the outcome, including when the
			// block above throws.
			setRefreshing(false);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is started only if a swipe has not already started it; setRefreshing is
			// posted to run later on the layout's thread.
			if (!isRefreshing()) {
	            // Start showing the progress bar
	            mSwipeRefreshLayout.post(new Runnable() {
	                @Override
	                public void run() {
	                    setRefreshing(true);
	                }
	            });
	        }
		}
	}
	
}
