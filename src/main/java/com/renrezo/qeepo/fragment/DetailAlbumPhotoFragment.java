/*
 * Shows a grid of album thumbnails from a list of CommonModel items passed in through the fragment
 * arguments, and opens a photo pager or a video player when a cell is tapped. newInstance stores
 * the list and an isPhoto flag as arguments. onCreateView reads them back, sets the action bar
 * title from the flag and attaches an AlbumAdapter over the list. The adapter loads each thumbnail
 * from the HOME_URL string resource plus the item's content_url. Its tap handler reads the
 * fragment's list and isPhoto fields, so onCreateView must have set both before the grid is shown.
 */
package com.renrezo.qeepo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrezo.qeepo.AlbumViewPagerActivity;
import com.renrezo.qeepo.ExoPlayerActivityTest;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class DetailAlbumPhotoFragment extends Fragment {

	private GridView mGridView;
	private ProgressBar pBar;
	/**
	 * Set from the arguments in onCreateView. true opens the photo pager on tap and titles the bar
	 * "My Photos"; false opens the video player and titles it "My Video".
	 */
	private boolean isPhoto = false;
	/**
	 * Shared by the adapter and the tap handler, which passes the whole list to the photo pager.
	 */
	private ArrayList<CommonModel> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Create the fragment through this method, because onCreateView reads "ListItem" and "isPhoto"
	 * from the arguments with no fallback.
	 */
	public static DetailAlbumPhotoFragment newInstance(
			ArrayList<CommonModel> listItem, boolean isPhoto) {
		DetailAlbumPhotoFragment fragment = new DetailAlbumPhotoFragment();
		Bundle args = new Bundle();
		args.putSerializable("ListItem", listItem);
		args.putBoolean("isPhoto", isPhoto);
		fragment.setArguments(args);

		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Unchecked cast: the list comes back as whatever newInstance stored under "ListItem".
		list = (ArrayList<CommonModel>) getArguments().getSerializable(
				"ListItem");
		View v = inflater.inflate(
				R.layout.fragment_detailalbumphoto_profile_artist, container,
				false);
		isPhoto = getArguments().getBoolean("isPhoto");

		// The host activity must be an ActionBarActivity or this cast throws.
		ActionBarUtils.setCustomActionBar((ActionBarActivity) getActivity(),
				isPhoto ? "My Photos" : "My Video",
				ActionBarUtils.TypeActionBar.FRAGMENTBACK);

		mGridView = (GridView) v.findViewById(R.id.detailalbumProtoArtist_list);
		pBar = (ProgressBar) v.findViewById(R.id.detailalbumProtoArtist_pBar);
		// Hidden at once because the data is already in the arguments and nothing is fetched.
		pBar.setVisibility(View.GONE);

		AlbumAdapter adapter = new AlbumAdapter(list);
		mGridView.setAdapter(adapter);
		return v;
	}

	private class AlbumAdapter extends BaseAdapter {

		private List<CommonModel> contentList;

		@Override
		public int getCount() {
			return contentList.size();
		}

		@Override
		public Object getItem(int position) {
			return contentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final CommonModel item = (CommonModel) getItem(position);
			View v = convertView;
			ViewHolder holder = null;
			// A row is inflated and sized only when the grid has no view to recycle; recycled rows
			// bring their ViewHolder back through the view tag.
			if (convertView == null) {
				v = getActivity().getLayoutInflater().inflate(
						R.layout.layout_albumphotodetail_artist_list, parent,
						false);
				holder = new ViewHolder();
				holder.caption = (TextView) v
						.findViewById(R.id.layoutAlbumDetailPhotoArtist_caption);
				holder.caption.setVisibility(View.GONE);
				holder.image = (ImageView) v
						.findViewById(R.id.layoutAlbumDetailPhotoArtist_image);

				Display display = getActivity().getWindowManager()
						.getDefaultDisplay();
				int width = display.getWidth();
				display.getHeight();

				// thumbnails are one third of the screen width tall
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						width, width / 3);
				// On a 1080-pixel-wide display each image is 1080 by 360. Recycled rows keep the
				// size set when they were inflated.
				holder.image.setLayoutParams(params);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Every item, photo or video, shows the image at HOME_URL plus its content_url.
			ImageLoader.getInstance().displayImage(
					getString(R.string.HOME_URL) + item.getProperty("content_url"),
					holder.image, ImageLoaderUtil.getGlobalOption());

			// The listener is set again on every call so that a recycled row opens the item now at
			// its position, not the one it first showed.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isPhoto) {
						Intent i = new Intent(getActivity(),
								AlbumViewPagerActivity.class);
						// The pager gets the full list and the tapped index rather than the single
						// item.
						i.putExtra("list", list);
						i.putExtra("selected", position);

						startActivity(i);
					} else {
						Intent i = new Intent(getActivity(),
								ExoPlayerActivityTest.class);
						// The player gets an absolute link made from HOME_URL plus the item's
						// video_url.
						i.putExtra("link", getString(R.string.HOME_URL)
								+ item.getProperty("video_url"));

						startActivity(i);
					}
				};
			});

			return v;
		}

		public AlbumAdapter(List<CommonModel> contentList) {
			this.contentList = contentList;
		}

	}

	private static class ViewHolder {
		ImageView image;
		TextView caption;
		ProgressBar pBar;
	}
}
