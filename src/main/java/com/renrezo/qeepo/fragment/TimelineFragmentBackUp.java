/*
 * Shows the timeline as a list, one row per post with author name, role, date, caption, a rounded
 * avatar and a main picture chosen by post type. onCreateView sets up the action bar and two image
 * option sets, finds the inner ListView, registers the fragment as its scroll listener and starts
 * a background fetch of timeline page 1. When the fetch ends, a good result becomes the list's
 * adapter, a failure shows a short toast, and the progress bar is hidden. On each scroll event,
 * onScroll shifts the top row's header strip so it stays in view while that row scrolls away, and
 * puts every other visible row's header back at its normal place.
 */
package com.renrezo.qeepo.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.AnimateFirstDisplayListener;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class TimelineFragmentBackUp extends Fragment implements
		AbsListView.OnScrollListener {

	/**
	 * Assigned in onCreateView before the fetch starts, because the fetch's result step sets the
	 * adapter on it.
	 */
	private ListView mListView;
	private ProgressBar pBar;
	/**
	 * Shared singleton loader used by every row's avatar and main-image request.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions optionAvatar, optionMainImage;

	/**
	 * Arguments are an empty Bundle; nothing is read from them.
	 */
	public static TimelineFragmentBackUp newInstance() {
		TimelineFragmentBackUp fragment = new TimelineFragmentBackUp();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timeline_profile_artist,
				container, false);
		ActionBarUtils.setCustomActionBar((ActionBarActivity) getActivity(),
				"Timeline", ActionBarUtils.TypeActionBar.FRAGMENTBACK);

		ColorDrawable placeholderDrawable = new ColorDrawable(0xE1E1E1E1);

		// Both option sets show the same placeholder while loading, for an empty URI and on
		// failure, and cache in memory only. The avatar set also rounds corners, with 30 passed to
		// the displayer.
		this.optionAvatar = new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholderDrawable)
				.showImageForEmptyUri(placeholderDrawable)
				.showImageOnFail(placeholderDrawable).cacheInMemory(true)
				.cacheOnDisk(false).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(30)).build();

		this.optionMainImage = new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholderDrawable)
				.showImageForEmptyUri(placeholderDrawable)
				.showImageOnFail(placeholderDrawable).cacheInMemory(true)
				.cacheOnDisk(false).considerExifParams(true).build();

		pBar = (ProgressBar) view.findViewById(R.id.timelineArtist_pBar);
		// The layout's HeaderListView holds its ListView as child 0.
		mListView = (ListView) ((ViewGroup) view.findViewById(R.id.timelineProfileArtist_list)).getChildAt(0);
		mListView.setOnScrollListener(this);
		// The result step reads mListView and pBar, so both are assigned above before the task
		// starts.
		new FetchList().execute();
		return view;
	}

	/**
	 * Keeps the list it is given by reference and serves one row per entry.
	 */
	private class ListTimelineAdapter extends BaseAdapter {
		private List<CommonModel> artistList;

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public ListTimelineAdapter(List<CommonModel> mList) {
			this.artistList = mList;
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
			// Every position reports id 0, so ids do not tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated and its child views cached in a ViewHolder
			// on its tag, and a reused row takes its holder back from the tag.
			CommonModel item = (CommonModel) getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = getActivity()
						.getLayoutInflater()
						.inflate(R.layout.layout_timeline_artist_list, parent,
								false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.layoutTimelineArtist_name);
				holder.role = (TextView) convertView
						.findViewById(R.id.layoutTimelineArtist_role);
				holder.image = (ImageView) convertView
						.findViewById(R.id.layoutTimelineArtist_image);
				holder.mainImage = (ImageView) convertView
						.findViewById(R.id.layoutTimelineArtist_mainimage);
				holder.pBar = (ProgressBar) convertView
						.findViewById(R.id.layoutTimelineArtist_pBar);
				holder.createDate = (TextView) convertView
						.findViewById(R.id.layoutTimelineArtist_createDate);
				holder.caption = (TextView) convertView
						.findViewById(R.id.layoutTimelineArtist_caption);
				holder.header = (LinearLayout) convertView
						.findViewById(R.id.layoutTimelineArtist_header);

				// Raising the header above its siblings keeps it drawn over the main image when
				// onScroll shifts it down.
				holder.header.bringToFront();
				holder.header.invalidate();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(item.getProperty("full_name"));
			holder.role.setText(item.getProperty("role"));
			holder.createDate.setText(item.getProperty("created_at"));
			holder.caption.setText(item.getProperty("caption"));

			// The shared loader must be configured before displayImage; this applies a default
			// configuration built from the activity.
			imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

			// Image addresses are the HOME_URL string resource followed by the post's relative
			// path.
			imageLoader.displayImage(getString(R.string.HOME_URL) + item.getProperty("avatar_thumb"), holder.image, optionAvatar, animateFirstListener);

			// Only WallPhoto loads a picture. WallVideo shows a fixed icon, centred without
			// upscaling. Any other type gets a light grey background. A recycled row drops what
			// its previous post left: a pending load, the picture and the scale type.
			imageLoader.cancelDisplayTask(holder.mainImage);
			if (item.getProperty("wall_type").equals("WallPhoto")) {
				holder.mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageLoader.displayImage(getString(R.string.HOME_URL) + item.getProperty("image_medium"), holder.mainImage, optionMainImage, animateFirstListener);
			} else if (item.getProperty("wall_type").equals("WallVideo")) {
				holder.mainImage.setImageResource(R.drawable.ic_timeline_audio);
				holder.mainImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				holder.mainImage.setImageDrawable(null);
				holder.mainImage.setBackgroundColor(Color.LTGRAY);
			}

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			return convertView;
		}

	}

	/**
	 * Caches one row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView name;
		TextView role;
		TextView createDate;
		TextView caption;
		ImageView image;
		ImageView mainImage;
		/**
		 * The row's top, in list coordinates, recorded at its last header shift; it starts at 0.
		 */
		int previousTop = 0;
		LinearLayout header;
		ProgressBar pBar;
	}

	/**
	 * Fetches timeline page 1 off the main thread and builds the adapter on the main thread.
	 */
	private class FetchList extends AsyncTask<String, String, String> {
		CommonModel returnModel;
		List<CommonModel> list;
		private boolean isError = false;

		@Override
		protected String doInBackground(String... params) {
			// On success the message stays null and the model is kept in returnModel; on failure
			// isError is set and the message becomes the toast text.
			String message = null;
			ArtistService service = new ArtistService(getActivity());
			try {
				returnModel = service.getTimelineList(1);
			} catch (UnknownHostException e) {
				isError = true;
				message = "No internet connection.";
			} catch (HttpHostConnectException e) {
				isError = true;
				message = "No internet connection.";
			} catch (Exception ex) {
				isError = true;
				message = ex.getMessage();
			}
			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The fragment may have left before the fetch came back.
			if (getActivity() == null)
				return;
			if (isError == true) {
				Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT)
						.show();
			} else {
				// equals(1) boxes to Integer, so this branch runs only when status_code is stored
				// as an Integer equal to 1; any other status leaves the list without an adapter
				// and shows nothing.
				if (returnModel.getObject("status_code").equals(1)) {
					list = (List<CommonModel>) returnModel.getObject("result");
					mListView.setAdapter(new ListTimelineAdapter(list));
				}
			}
			// Hidden after both error and success, but not when the early return above is taken.
			pBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only the rows currently attached as children are visited; index 0 is the top visible
		// row.
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			ViewHolder holder = (ViewHolder) child.getTag();
			if (i == 0) {// header top
				// True once the header's bottom edge has reached the row's bottom edge, meaning it
				// cannot slide down any further inside the row.
				boolean headerTooTall = child.getHeight() <= holder.header
						.getBottom();
				// Distance the row moved up since the last shift. Example: previousTop 0, row top
				// now -40, delta 40, so the header moves down 40 and stays put on screen.
				int delta = holder.previousTop - child.getTop();
				// While the header still fits it follows every move; once it is at the row's
				// bottom it only moves back up, which happens when delta is zero or negative as
				// the row scrolls down.
				if (!headerTooTall || delta <= 0) {
					holder.previousTop = child.getTop();
					holder.header.offsetTopAndBottom(delta);// up
					holder.header.invalidate();
				}
			} else {
				if (holder.header.getTop() != 0) {
					// Negating the header's current top moves it back to top 0. Example: top 40
					// gives delta -40.
					int delta = -1 * holder.header.getTop();
					holder.previousTop = child.getTop();
					holder.header.offsetTopAndBottom(delta);
					holder.header.invalidate();
				}
			}
		}
	}
}
