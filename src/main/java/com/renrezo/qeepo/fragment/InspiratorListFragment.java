/*
 * Lists artists from the artist service in a swipe-to-refresh layout, and tapping a row follows or
 * unfollows that artist. FetchList loads page "1", caches the result in the static list, and
 * replaces the Parse installation's "channels" with the channel list that comes with it. A row tap
 * posts a free follow at once, or first asks to confirm a follow that costs tokens or any
 * unfollow. PostFollow and PostUnFollow then flip the item's "is_follow" in place, redraw the
 * list, and add or remove that artist's channel. The progress bar pBar is visible while a follow
 * or unfollow request runs.
 */
package com.renrezo.qeepo.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.ParseInstallation;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.AnimateFirstDisplayListener;
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.ImageLoaderUtil;
import com.renrezo.qeepo.utils.SettingUtil;
import com.renrezo.qeepo.utils.view.TextViewCustomBold;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class InspiratorListFragment extends ListFragment {

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListArtistAdapter adapter;
	/**
	 * Static cache shared by all instances. A recreated fragment shows it without fetching, and
	 * the follow tasks change its items in place, so their state survives recreation.
	 */
	private static List<CommonModel> list;
	private ListView mListView;
	private ProgressBar pBar;
	
	public static InspiratorListFragment newInstance(){
		return new InspiratorListFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_inspirator, container,
				false);
		SettingUtil.getInstance(getActivity()).getProperty("email");

		mListView = (ListView)view.findViewById(android.R.id.list);
		pBar = (ProgressBar) view.findViewById(R.id.allArtist_pBar);
		
		ActionBarUtils.setCustomActionBar((ActionBarActivity) getActivity(), "Motivator", ActionBarUtils.TypeActionBar.ACTIVITY);
		
		// The inflated view is wrapped as the only child of this layout and the layout is
		// returned; every refresh helper below uses this field.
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
		
		// The first display fetches; later instances show the cached list and refetch only on a
		// swipe.
		if(list == null){
			initiateRefresh();
		}else{
			adapter = new ListArtistAdapter(list);
			mListView.setAdapter(adapter);
		}
		
		return mSwipeRefreshLayout;

	}
	
	private void initiateRefresh() {
		// No arguments are passed; FetchList builds its own request for page "1".
		new FetchList().execute(new String[]{});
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
     * Decides whether a downward swipe should scroll the list back up or start a refresh. On older
     * releases a first row with top -12 under padding 0 counts as scrolled.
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
     * Its direct child is the inflated wrapper, so the scroll check is redirected to the
     * fragment's ListView, and a hidden list never blocks a refresh.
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

            if (listView.getVisibility() == View.VISIBLE) {
                return canListViewScrollUp(listView);
            } else {
                return false;
            }
        }
    }
	
	/**
	 * Wraps the list it is given by reference, so the in-place changes made by the follow tasks
	 * appear after notifyDataSetChanged.
	 */
	private class ListArtistAdapter extends BaseAdapter{
		private List<CommonModel> artistList;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		public ListArtistAdapter(List<CommonModel> artistList) {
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
			ViewHolder holder;
			View v = convertView;
			if (convertView == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.layout_all_artist_list, parent, false);
				holder = new ViewHolder();

				holder.name = (TextViewCustomBold) v.findViewById(R.id.layoutAllArtist_name);
				holder.image = (ImageView) v.findViewById(R.id.layoutAllArtist_image);
				holder.pBar = (ProgressBar) v.findViewById(R.id.layoutAllArtist_pBar);
				holder.imgFollow = (ImageView) v.findViewById(R.id.layoutAllArtist_follow);

				v.setTag(holder);
			}else{
				holder = (ViewHolder)v.getTag();
			}
			
			holder.name.setText(item.getProperty("name"));
			
			// The URL is the HOME_URL string resource followed by the item's "avatar_thumb" path,
			// drawn with the rounded-square option of 5.
			ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL)+item.getProperty("avatar_thumb"), holder.image, ImageLoaderUtil.getSquareRoundOption(5));
			
			// A Boolean false shows the follow button, and any other non-null value shows the
			// unfollow button.
			holder.imgFollow.setImageResource( item.getObject("is_follow").equals(false)?R.drawable.btn_follow:R.drawable.btn_unfollow);
			
			// The holder is copied to a final local so the listener can capture it. The listener
			// is set again on every getView, so a recycled row always acts on its current item.
			final ViewHolder clickHolder = holder;
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String artistName = item.getProperty("name");
					if(item.getObject("is_follow").equals(false)){
						// "token" must be an Integer. With 0 the follow is posted without a
						// dialog; with 5 the dialog states a cost of 5 token and only OK posts.
						if((Integer)item.getObject("token") == 0){
							// The arguments are positional: the row's follow image, the item, and
							// the id as a string, which is sent as "user_id".
							new PostFollow().execute(clickHolder.imgFollow, item, item.getObject("id").toString());
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Follow "+artistName+"?");
							builder.setMessage("Follow artis diperlukan "+item.getObject("token")+" token.")
									.setCancelable(false)
									.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
													//nothing to do.
										}
									}).setPositiveButton("OK",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											new PostFollow().execute(clickHolder.imgFollow, item, item.getObject("id").toString());
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}else{
						// An unfollow always asks for confirmation, whatever the token value.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Unfollow "+artistName+"?");
						builder.setMessage("Semua pesan anda akan terhapus.")
								.setCancelable(false)
								.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
												//nothing to do.
									}
								}).setPositiveButton("OK",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										new PostUnFollow().execute(clickHolder.imgFollow, item, item.getObject("id").toString());
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			});
			return v;
		}
		
	}

	
	/**
	 * The views of one row, kept in its tag so recycled rows skip lookups.
	 */
	private static class ViewHolder{
		TextViewCustomBold name;
		TextViewCustomBold username;
		ImageView image;
		ProgressBar pBar;
		ImageView imgFollow;
	}
	
	/**
	 * Runs the artist request off the main thread; the fields written there are read in
	 * onPostExecute, which runs after it.
	 */
	private class FetchList extends AsyncTask<String, String, String>{
		boolean isError = false;
		CommonModel returnModel;
		
		@Override
		protected String doInBackground(String... params) {
			String error = null;
			ArtistService service = new ArtistService(getActivity());
			
			// The request always asks for page "1"; params is ignored.
			CommonModel param = new CommonModel();
			param.setProperty("page", "1");
			try {
				returnModel = service.getAllArtistList(param);
			}  catch (UnknownHostException e) {
				isError = true;
				error = "No internet connection.";
			} catch (HttpHostConnectException e){
				isError = true;
				error = "No internet connection.";
			} catch (Exception e) {
				isError = true;
				e.printStackTrace();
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
					// Status 1 replaces the cached list and the channels. Status 0 sends
					// "unauthorized" (case ignored) to AuthorizedUtil and shows any other error
					// text as a toast.
					if(returnModel.getObject("status_code").equals(1)){
						list = (List<CommonModel>) returnModel.getObject("result");
						List<String> listChannel = (List<String>) returnModel.getObject("channels");
						ParseInstallation installation = ParseInstallation.getCurrentInstallation();
						// The channels key is removed and saved, and then the returned list is
						// added uniquely and saved again. The result replaces the stored channels
						// rather than merging with them.
						installation.remove("channels");
					    installation.saveInBackground();
						installation.addAllUnique("channels", listChannel);
					    installation.saveInBackground();
						
						// Assigns the field, not a local, because PostFollow and PostUnFollow call
						// notifyDataSetChanged on this adapter.
						adapter = new ListArtistAdapter(list);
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
			// Placed after the try, so the spinner stops in every outcome, including an exception.
			setRefreshing(false);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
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

	
	/**
	 * Sends a follow for one artist. doInBackground unpacks the row image, the item and the id
	 * from the positional params built in the row's click handler.
	 */
	private class PostFollow extends AsyncTask<Object, String, String>{
		boolean isError = false;
		CommonModel returnModel;
		ImageView holderImage;
		CommonModel item;
		
		@Override
		protected String doInBackground(Object... params) {
			String error = null;
			holderImage = (ImageView) params[0];
			item = (CommonModel) params[1];
			
			ArtistService service = new ArtistService(getActivity());
			CommonModel param = new CommonModel();
			// params[2] is the id string taken from the item's "id".
			param.setProperty("user_id", params[2]);
			
			try {
				returnModel = service.postFollow(param);
			}  catch (UnknownHostException e) {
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
					if(returnModel.getObject("status_code").equals(1)){
						Toast.makeText(getActivity(), "Success to follow", Toast.LENGTH_LONG).show();
						// The item is updated in place without a refetch and the list redrawn from
						// it, so the row that now shows this artist gets the new icon. The item is
						// the same object held in the static list, so a recreated view shows the
						// new state.
						item.setProperty("is_follow", true);
						adapter.notifyDataSetChanged();
						
						ParseInstallation installation = ParseInstallation.getCurrentInstallation();
						// The channel name is the artist's name with the spaces removed, so "Some
						// Artist" becomes "SomeArtist"; PostUnFollow derives the same name when it
						// removes it.
						installation.add("channels", item.getProperty("name").replaceAll(" ", ""));
						installation.saveInBackground();
					}else{
						// Any status other than 1 shows the server's "errors" text.
						Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_LONG).show();
					}
				}
			}catch(Exception ex){}
			// Runs after the try, so the bar is hidden in every outcome.
			pBar.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pBar.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * The unfollow counterpart of PostFollow, with the same positional params.
	 */
	private class PostUnFollow extends AsyncTask<Object, String, String>{
		boolean isError = false;
		CommonModel returnModel;
		ImageView holderImage;
		CommonModel item;
		
		@Override
		protected String doInBackground(Object... params) {
			String error = null;
			item = (CommonModel) params[1];
			holderImage = (ImageView) params[0];
			
			
			ArtistService service = new ArtistService(getActivity());
			CommonModel param = new CommonModel();
			param.setProperty("user_id", params[2]);
			
			try {
				returnModel = service.postUnFollow(param);
			}  catch (UnknownHostException e) {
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
					if(returnModel.getObject("status_code").equals(1)){
						Toast.makeText(getActivity(), "Success to unfollow", Toast.LENGTH_LONG).show();
						// The item is changed in place and the list redrawn, so the row switches
						// back to the follow button.
						item.setProperty("is_follow", false);
						adapter.notifyDataSetChanged();
						
						ParseInstallation installation = ParseInstallation.getCurrentInstallation();
						List<String> listCurrentDeleteChannel = new ArrayList<>();
						listCurrentDeleteChannel.add(item.getProperty("name").replace(" ", ""));
						// removeAll is given a one-element list, so only this artist's channel
						// leaves the installation.
						installation.removeAll("channels", listCurrentDeleteChannel);
						installation.saveInBackground();
						
					}else{
						// Unlike PostFollow, a failed status shows a fixed message instead of the
						// server's text.
						Toast.makeText(getActivity(), "Fail to unfollow, please try again!", Toast.LENGTH_LONG).show();
					}
				}
			}catch(Exception ex){}
			// Hidden after the try, whatever the outcome.
			pBar.setVisibility(View.GONE);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pBar.setVisibility(View.VISIBLE);
		}
		
	}
}
