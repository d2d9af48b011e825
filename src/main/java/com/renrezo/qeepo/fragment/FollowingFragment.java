/*
 * Shows the artists the user follows as a pull-to-refresh list. Each row shows a name, a
 * background image, and a star when open_content is true, and tapping a row opens
 * ProfileArtistFragment. The inflated layout is wrapped in a SwipeRefreshLayout subclass that lets
 * a swipe start only when the list is scrolled to its top. FetchList loads page 1 from
 * ArtistService into the static list, which outlives the fragment, so a recreated view reuses it
 * and only a swipe fetches again.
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
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.ImageLoaderUtil;
import com.renrezo.qeepo.utils.view.TextViewCustom;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class FollowingFragment extends ListFragment{
	private ListView mListView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListArtistAdapter adapter;
	/**
	 * Static, so every instance shares the last fetched result; it stays null until a fetch
	 * returns status 1.
	 */
	private static List<CommonModel> list;
	private TextView tvEmpty;
	
	public static FollowingFragment newInstance(){
		return new FollowingFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_following,container,false);
		ActionBarUtils.setCustomActionBar((ActionBarActivity)getActivity(),"Fans",ActionBarUtils.TypeActionBar.ACTIVITY);
		
		mListView = (ListView) v.findViewById(android.R.id.list);
		tvEmpty = (TextView) v.findViewById(R.id.tv_empty);
		
		// The refresh layout must exist before setColorScheme and setOnRefreshListener below,
		// since both delegate to it; it is also the view this method returns.
		mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
		mSwipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		setColorScheme(R.color.color_scheme_1, R.color.color_scheme_2, R.color.color_scheme_3, R.color.color_scheme_4);
		
		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override public void onRefresh() {
				initiateRefresh();
			}
		});
		
		// Fetches only when nothing is cached.
		if (list == null) {
			initiateRefresh();
		}
		else{
			tvEmpty.setVisibility(list.isEmpty()?View.VISIBLE:View.GONE);
			adapter = new ListArtistAdapter(list);
			mListView.setAdapter(adapter);
		}
		
		return mSwipeRefreshLayout;
	}
	
	private void initiateRefresh() {
		new FetchList().execute();
	}
	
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
	
	private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

		public ListFragmentSwipeRefreshLayout(Context context) {
			super(context);
		}

		/**
		 * Signals when a 'swipe-to-refresh' is possible.
		 *
		 * @return true if the {@link android.widget.ListView} is visible and can scroll up.
		 */
		@Override
		public boolean canChildScrollUp() {
			final ListView listView = getListView();
			if (listView.getVisibility() == View.VISIBLE) {
				return canListViewScrollUp(listView);
			} else {
				return false;
			}
		}
	}
	
	/**
	 * On Ice Cream Sandwich and later it asks whether the list can scroll up by -1. Otherwise it
	 * checks positions: a first visible position of 0 with the first child's top at -15 and top
	 * padding 0 still returns true.
	 */
	private static boolean canListViewScrollUp(ListView listView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//noinspection NewApi
			return ViewCompat.canScrollVertically(listView, -1);
		} else {

			return listView.getChildCount() > 0 &&
	                (listView.getFirstVisiblePosition() > 0
	                        || listView.getChildAt(0).getTop() < listView.getPaddingTop());
		}
	}
	
	private class ListArtistAdapter extends BaseAdapter {
		
		private List<CommonModel> artistList;
		
		public ListArtistAdapter(List<CommonModel> param){
			artistList = param;
		}
		
		@Override
		public int getCount() {
			return artistList.size();
		}

		@Override
		public Object getItem(int pos) {
			return artistList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			final CommonModel item = (CommonModel) getItem(pos);
			// The holder is created when a row is inflated and kept in its tag, so recycled rows
			// skip the findViewById lookups.
			ViewHolder holder = null;
			View v = convertView;
			if(v == null){
				holder = new ViewHolder();
				v = getActivity().getLayoutInflater().inflate(R.layout.layout_following,parent,false);
				holder.name = (TextViewCustom)v.findViewById(R.id.layoutFollowing_name);
				holder.image = (ImageView)v.findViewById(R.id.layoutFollowing_image);
				holder.imgFollow = (ImageView)v.findViewById(R.id.layoutFollowing_imgStar);
				holder.pBar = (ProgressBar)v.findViewById(R.id.layoutFollowing_pBar);
				
				v.setTag(holder);
			}
			else{
				holder = (ViewHolder)v.getTag();
			}
			
			holder.name.setText(item.getProperty("name"));
			
			// The star is shown only when open_content is true.
			if(!(Boolean) item.getObject("open_content"))
				holder.imgFollow.setVisibility(View.GONE);
			else
				holder.imgFollow.setVisibility(View.VISIBLE);
			
			// The image URL is the HOME_URL string resource followed by the item's
			// background_image path.
			ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL)+item.getProperty("background_image"), holder.image, ImageLoaderUtil.getGlobalOption());
			
			// The listener is replaced on every bind, so a recycled row opens the item it
			// currently shows.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					populateProfileArtistFragment(item);
				}
			});
			
			return v;
		}
		
	}
	
	/**
	 * Replaces the tab content and adds the change to the back stack, so Back returns to this
	 * list.
	 */
	private void populateProfileArtistFragment(CommonModel item){
    	FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	ProfileArtistFragment profileArtistFragment = ProfileArtistFragment.newInstance(item);
    	fragmentTransaction.replace(R.id.main_tabcontent, profileArtistFragment);
    	fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    	fragmentTransaction.addToBackStack(null);
    	fragmentTransaction.commit();
    }
	
	private static class ViewHolder{
		TextViewCustom name,username;
		ImageView image,imgFollow;
		ProgressBar pBar;
	}
	
	private class FetchList extends AsyncTask<String, String, String>{

		CommonModel returnModel;
		private boolean isError = false;
		
		@Override
		protected String doInBackground(String... params) {
			ArtistService service = new ArtistService(getActivity());
			CommonModel param = new CommonModel();
			// Only the first page is requested; nothing here asks for further pages.
			param.setProperty("page", "1");
			try{
				returnModel = service.getFollowingArtistList(param);
			}catch(UnknownHostException e){
				isError = true;
				return "No internet connection.";
			}catch(HttpHostConnectException e){
				isError = true;
				return "No internet connection.";
			}catch(Exception ex){
				isError = true;
				return ex.getMessage();
			}
			return null;
		}
		
		@Override 
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			try{
				if(isError){
					Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
				}
				else{
					// Status 1 replaces the cached list and installs a new adapter. Status 0 with
					// an "unauthorized" error goes to AuthorizedUtil, and other errors show as a
					// toast; any other status changes nothing.
					if(returnModel.getObject("status_code").equals(1)){
						list = (List<CommonModel>) returnModel.getObject("result");
						
						tvEmpty.setVisibility(list.isEmpty()?View.VISIBLE:View.GONE);
						
						ListArtistAdapter adapter = new ListArtistAdapter(list);
						mListView.setAdapter(adapter);
					}
					else if(returnModel.getObject("status_code").equals(0)){
						if(returnModel.getProperty("errors").equalsIgnoreCase("unauthorized")){
							AuthorizedUtil.unAuthorized(getActivity());
						}
						else{
							Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}catch(Exception e){ }
			
			setRefreshing(false);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Posting runs setRefreshing(true) later from the layout's message queue, after
			// onCreateView has returned the layout when the fetch starts there.
			if (!isRefreshing()) {
				mSwipeRefreshLayout.post(new Runnable() {
					@Override public void run() {
						setRefreshing(true);
					}
				});
			}
			
		}
	}
}
