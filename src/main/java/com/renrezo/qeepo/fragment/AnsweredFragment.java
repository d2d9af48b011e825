/*
 * Shows the signed-in artist's answered messages in a list inside a pull-to-refresh layout. The
 * messages come from a background fetch through ArtistService. On success the list is stored in a
 * static field, so a later view for this fragment reuses it without a network call. A swipe, or a
 * first view with no stored list, starts a new fetch. That fetch shows the spinner first and binds
 * a fresh adapter when it ends. Tapping a row replaces the main tab content with a detail fragment
 * for that message.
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
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.AnimateFirstDisplayListener;
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.ImageLoaderUtil;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class AnsweredFragment extends ListFragment {
	private ListView mListView;
	private ListAdapter adapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Static, so it is shared by every instance and outlives the view. It is null until the first
	 * successful fetch, and onCreateView checks it to decide whether to fetch.
	 */
	private static List<CommonModel> list;

	/**
	 * Use this factory; the argument bundle it attaches is empty.
	 */
	public static AnsweredFragment newInstance() {
		Bundle bundle = new Bundle();

		AnsweredFragment f = new AnsweredFragment();
		f.setArguments(bundle);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout is wrapped rather than returned, so the swipe layout becomes the
		// fragment's root view. The layout needs a ListView with id android.R.id.list.
		View v = inflater.inflate(R.layout.fragment_unanswered, container,
				false);

		mListView = (ListView) v.findViewById(android.R.id.list);

		// Uses container's context, so this needs a non-null container.
		mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(
				container.getContext());
		mSwipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// These are color resource ids, not color values.
		setColorScheme(R.color.color_scheme_1, R.color.color_scheme_2,
				R.color.color_scheme_3, R.color.color_scheme_4);

		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initiateRefresh();
			}
		});

		// Only a view created before any successful fetch triggers a request; otherwise the stored
		// list is bound at once.
		if (list == null) {
			initiateRefresh();
		} else {
			adapter = new ListAdapter(list);
			mListView.setAdapter(adapter);
		}

		return mSwipeRefreshLayout;

	}

	/**
	 * Each call runs a new task instance, since an AsyncTask can execute only once.
	 */
	private void initiateRefresh() {
		new FetchList().execute();
	}

	private void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
		mSwipeRefreshLayout.setOnRefreshListener(listener);
	}

	private boolean isRefreshing() {
		return mSwipeRefreshLayout.isRefreshing();
	}

	private void setRefreshing(boolean refreshing) {
		mSwipeRefreshLayout.setRefreshing(refreshing);
	}

	private void setColorScheme(int colorRes1, int colorRes2, int colorRes3,
			int colorRes4) {
		mSwipeRefreshLayout.setColorScheme(colorRes1, colorRes2, colorRes3,
				colorRes4);
	}

	/**
	 * Lets the pull gesture start only when the list is at its top.
	 */
	private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
		public ListFragmentSwipeRefreshLayout(Context context) {
			super(context);
		}

		/*
		 * Overridden to properly signal when a 'swipe-to-refresh' is possible.
		 * 
		 * @return true if the {@link android.widget.ListView} is visible and can
		 * scroll up.
		 */
		@Override
		public boolean canChildScrollUp() {
			final ListView listView = getListView();
			// A hidden list reports false, so pulling still refreshes.
			if (listView.getVisibility() == View.VISIBLE) {
				return canListViewScrollUp(listView);
			} else {
				return false;
			}
		}
	}

	/**
	 * On API 14 and later, direction -1 checks upward scrolling. Below that, the list can scroll
	 * up if the first visible position is above 0 or the first child's top is above the top
	 * padding. For example, position 0 with child top 0 and padding 0 gives false, so refresh is
	 * allowed.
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
					&& (listView.getFirstVisiblePosition() > 0 || listView
							.getChildAt(0).getTop() < listView.getPaddingTop());
		}
	}

	private class FetchList extends
			AsyncTask<String, String, String> {
		/**
		 * Written on the background thread and read in onPostExecute. It is only meaningful when
		 * isError is false.
		 */
		CommonModel returnModel;
		private boolean isError = false;

		@Override
		protected String doInBackground(String... params) {
			ArtistService mService = new ArtistService(getActivity());

			// Host-lookup and connect failures become a fixed message. Any other exception returns
			// its own message, which may be null.
			try {
				returnModel = mService.getAnsweredMessageByArtist();
			} catch (UnknownHostException uhe) {
				isError = true;
				return "No internet connection.";
			} catch (HttpHostConnectException hhce) {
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
				if (isError) {
					Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT)
							.show();
				} else {
					// equals(1) matches only an Integer 1. Status 1 stores and binds the result
					// list. Status 0 with errors equal to "unauthorized" (ignoring case) goes to
					// AuthorizedUtil; other errors are shown as a toast. Any other code changes
					// nothing.
					if (returnModel.getObject("status_code").equals(1)) {
						list = (List<CommonModel>) returnModel
								.getObject("result");

						adapter = new ListAdapter(list);
						mListView.setAdapter(adapter);
					} else if (returnModel.getObject("status_code").equals(0)) {
						if (returnModel.getProperty("errors").equalsIgnoreCase(
								"unauthorized")) {
							AuthorizedUtil.unAuthorized(getActivity());
						} else {
							Toast.makeText(getActivity(),
									returnModel.getProperty("errors"),
									Toast.LENGTH_SHORT).show();
						}
					}
				}

			} catch (Exception e) {

			}

			// Runs after every outcome, including an exception inside the try block, so the
			// spinner stops.
			setRefreshing(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isRefreshing()) {
				// Posted rather than set directly, so the indicator is turned on after the
				// layout's pending work on the UI thread.
				mSwipeRefreshLayout.post(new Runnable() {
					
					@Override
					public void run() {
						setRefreshing(true);
					}
				});
			}
		}
	}

	private class ListAdapter extends BaseAdapter {
		/**
		 * Holds the list it is given by reference, not a copy.
		 */
		private List<CommonModel> messageList;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public ListAdapter(List<CommonModel> messages) {
			messageList = messages;
		}

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CommonModel item = (CommonModel) getItem(position);
			ViewHolder holder;
			final View view;

			// Inflates only when no recycled row is offered. The holder is kept in the row's tag
			// so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.layout_message_unanswered, parent, false);
				holder = new ViewHolder();

				holder.body = (TextView) view
						.findViewById(R.id.layoutMessageUnanswered_body);

				holder.username = (TextView) view
						.findViewById(R.id.layoutMessageUnanswered_username);

				holder.avatar = (ImageView) view
						.findViewById(R.id.layoutMessageUnanswered_image);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.body.setText(item.getProperty("body"));
			holder.username.setText(item.getProperty("name"));

			// The avatar URL is the HOME_URL string followed by the item's relative thumbnail
			// path. The image is shown with a rounded-square option of 30.
			ImageLoader.getInstance().displayImage(
					(getString(R.string.HOME_URL))
							+ item.getProperty("user_avatar_thumb"),
					holder.avatar, ImageLoaderUtil.getSquareRoundOption(30),
					animateFirstListener);

			// Set again on every bind, so a recycled row opens the message now at its position,
			// not the one it first showed.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					populateDetailMessageForArtistFragment(item);
				}
			});

			return view;
		}
	}

	private static class ViewHolder {
		TextView username;
		TextView body;
		ImageView avatar;
	}

	private void populateDetailMessageForArtistFragment(CommonModel item) {
		FragmentManager fm = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		DetailMessageForArtistFragment fragment = DetailMessageForArtistFragment
				.newInstance(item, true);

		// Replaces the main tab content. Adding to the back stack lets Back return to this list,
		// which then reuses the static list.
		ft.replace(R.id.main_tabcontent, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}
}
