/*
 * Shows the user's history list from the user service inside a swipe-to-refresh layout.
 * onCreateView either starts a FetchList task or reuses the static list from an earlier load, and
 * a downward swipe starts a new fetch. FetchList calls the service on a background thread. Back on
 * the main thread it installs a new ListHistoryAdapter, shows a toast, or hands off to
 * AuthorizedUtil. The spinner is turned on before each fetch and turned off after it.
 */
package com.renrezo.qeepo.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.view.TextViewCustom;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class HistoryFragment extends ListFragment{
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListHistoryAdapter adapter;
	/**
	 * Static, so a list loaded once is reused by later instances of this fragment without a
	 * refetch; only a successful fetch replaces it.
	 */
	private static List<CommonModel> list;
	private ListView mListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment would not receive onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selected menu item pops the back stack, whichever item it is.
		getFragmentManager().popBackStack();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_history, container, false);
		ActionBarUtils.setCustomActionBar((ActionBarActivity) getActivity(), "History Pemakaian", ActionBarUtils.TypeActionBar.FRAGMENTBACK);
		
		mListView = (ListView)view.findViewById(android.R.id.list);
		
		// The inflated view becomes the only child of this layout, and the fragment returns the
		// layout; the refresh helpers below all use this field, so they fail if called before it
		// is set.
		mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout( container.getContext());
		mSwipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

		setColorScheme(R.color.color_scheme_1, R.color.color_scheme_2, R.color.color_scheme_3, R.color.color_scheme_4);
		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		        initiateRefresh();
		    }
		});
		
		// On first display list is null and a fetch starts; later instances show the cached list
		// at once and refetch only on a swipe.
		if(list == null){
			initiateRefresh();
		}else{
			adapter = new ListHistoryAdapter(list);
			mListView.setAdapter(adapter);
		}
		
		return mSwipeRefreshLayout;
	}
	
	private void initiateRefresh() {
		// The "1" reaches doInBackground as params[0] and is passed unchanged to
		// getHistoryTokenList.
		new FetchList().execute(new String[]{"1"});
	}
	
	
	/**
     * Set the listener notified when a refresh is triggered by a swipe gesture.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    /**
     * Whether the widget is currently showing the refresh indicator.
     */
    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    /**
     * Notify the widget that refresh state has changed. Do not call this when
     * refresh is triggered by a swipe gesture.
     */
    public void setRefreshing(boolean isRefreshing) {
        mSwipeRefreshLayout.setRefreshing(isRefreshing);
    }

    /**
     * Set the four colors used in the progress animation from color resources.
     */
    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        mSwipeRefreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3, colorRes4);
    }

    /**
     * Tells the refresh layout whether the list is scrolled away from its top, so a downward swipe
     * scrolls the list rather than refreshing. On older releases, a first row whose top is at -12
     * with padding 0 counts as scrolled.
     */
    private static boolean canListViewScrollUp(ListView listView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // For ICS and above we can call canScrollVertically() to determine
            // this
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            // Pre-ICS we need to manually check the first visible item and the
            // child view's top
            // value
            return listView.getChildCount() > 0
                    && (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0)
                            .getTop() < listView.getPaddingTop());
        }
    }

    /**
     * The layout's direct child is the inflated wrapper, not the list, so this override asks the
     * fragment's ListView whether it can scroll up.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        /**
         * @return Whether it is possible for the child view of this layout to
         *         scroll up. Override this if the child view is a custom view.
         */
        @Override
        public boolean canChildScrollUp() {
            final ListView listView = getListView();

            // A hidden list cannot scroll, so a swipe may start a refresh.
            if (listView.getVisibility() == View.VISIBLE) {
                return canListViewScrollUp(listView);
            } else {
                return false;
            }
        }
    }

	
	private class ListHistoryAdapter extends BaseAdapter{
		private List<CommonModel> historyList;
		
		public ListHistoryAdapter(List<CommonModel> historyList) {
			this.historyList = historyList; 
		}

		@Override
		public int getCount() {
			return historyList.size();
		}

		@Override
		public Object getItem(int position) {
			return historyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CommonModel item = (CommonModel) getItem(position);
			ViewHolder holder;
			View v = convertView;
			// Rows are inflated only when no recycled view is given; the holder stored as the tag
			// saves repeated findViewById calls.
			if (convertView == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.layout_history, parent, false);
				holder = new ViewHolder();

				holder.desc = (TextViewCustom) v.findViewById(R.id.history_desc);
				holder.desc.setTypeface(null, Typeface.BOLD);
				holder.token = (TextViewCustom) v.findViewById(R.id.history_token);
				holder.date = (TextViewCustom) v.findViewById(R.id.history_date);
				holder.token.setTypeface(null, Typeface.BOLD);
				v.setTag(holder);
			}else{
				holder = (ViewHolder)v.getTag();
			}
			
			// Text comes from the keys "type", "name", "token" and "created_at"; "token" is read
			// with getObject, so its value is shown through its string form.
			holder.desc.setText(item.getProperty("type")+" "+item.getProperty("name"));
			holder.token.setText(item.getObject("token")+" Token");
			holder.date.setText(item.getProperty("created_at"));
			
			return v;
		}
		
	}
	
	private static class ViewHolder{
		TextViewCustom desc;
		TextViewCustom token;
		TextViewCustom date;
	}
	
	/**
	 * isError and returnModel are set in doInBackground and read in onPostExecute, which runs on
	 * the main thread after it.
	 */
	private class FetchList extends AsyncTask<String, String, String>{
		boolean isError = false;
		CommonModel returnModel;
		
		@Override
		protected String doInBackground(String... params) {
			// Stays null on success; otherwise it carries the message that onPostExecute shows in
			// a toast.
			String error = null;
			UserService service = new UserService(getActivity());
			try {
				returnModel = service.getHistoryTokenList(params[0]);
			} catch (UnknownHostException e) {
				isError = true;
				error = "No internet connection.";
			} catch (HttpHostConnectException e){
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
			try{
				if(isError){
					Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
				}else{
					// Status 1 installs "result" as the list. Status 0 with "errors" equal to
					// "unauthorized" (case ignored) goes to AuthorizedUtil, and any other error
					// text is shown as a toast. Other codes change nothing.
					if(returnModel.getObject("status_code").equals(1)){
						list = (List<CommonModel>) returnModel.getObject("result");
						
						ListHistoryAdapter adapter = new ListHistoryAdapter(list);
						mListView.setAdapter(adapter);
						
					}else if(returnModel.getObject("status_code").equals(0)){
						if(returnModel.getProperty("errors").equalsIgnoreCase("unauthorized")){
							AuthorizedUtil.unAuthorized(getActivity());
						}else{
							Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}catch(Exception ex){}
			// Placed after the try, so the spinner stops in every outcome.
			setRefreshing(false);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 // post queues the call on the view's message queue instead of setting it at once; the
			 // check skips it when a swipe has already shown the spinner.
			 if (!isRefreshing()) {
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
