/*
 * Shows the timeline through a HeaderListView with a SectionAdapter: each post is one section
 * whose header shows author, role, date and avatar, and whose single row shows the caption, a type
 * icon and the post's picture. onCreate sets the action bar and builds the image options;
 * onCreateView finds the list and progress bar and starts a background fetch of page 1. When the
 * fetch ends, status 1 installs the adapter, status 0 either hands an unauthorized error to
 * AuthorizedUtil or toasts the error text, and a thrown failure shows a toast. Photos load through
 * Picasso with a Blur transformation, video posts load a large still through the shared
 * ImageLoader, and each branch cancels the other library's pending load on the same view.
 */
package com.renrezo.qeepo.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.Blur;
import com.renrezo.qeepo.utils.SettingUtil;
import com.renrezo.qeepo.utils.headerview.HeaderListView;
import com.renrezo.qeepo.utils.headerview.SectionAdapter;
import com.squareup.picasso.Picasso;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class TimelineFragmentBackUp2 extends Fragment implements
		AbsListView.OnScrollListener {

	/**
	 * Assigned in onCreateView before the fetch starts, because the fetch's result step sets the
	 * adapter on it.
	 */
	private HeaderListView mListView;
	private ProgressBar pBar;
	/**
	 * Shared singleton loader, used for avatars and video stills.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions optionAvatar, optionMainImage;

	public static TimelineFragmentBackUp2 newInstance() {
		TimelineFragmentBackUp2 fragment = new TimelineFragmentBackUp2();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (SettingUtil.getInstance(getActivity()).getProperty("is_artist")
				.equalsIgnoreCase("true")) {
		}

		// Done in onCreate, when the fragment is already attached, so getActivity is available for
		// the cast.
		ActionBarUtils.setCustomActionBar((ActionBarActivity) getActivity(),
				"Timeline", ActionBarUtils.TypeActionBar.ACTIVITY);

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

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timeline_profile_artist,
				container, false);
		pBar = (ProgressBar) view.findViewById(R.id.timelineArtist_pBar);
		mListView = (HeaderListView) view.findViewById(R.id.timelineProfileArtist_list);
		// The result step reads mListView and pBar, so both are assigned above before the task
		// starts.
		new FetchList().execute();
		return view;
	}

	/**
	 * One holder class serves both view kinds: a section header fills name, role, image and
	 * createDate, and a row fills mainImage, caption, wallType and videoIcon; fields a view does
	 * not use stay null.
	 */
	private static class ViewHolder {
		TextView name;
		TextView role;
		TextView createDate;
		TextView caption;
		LinearLayout header;
		ImageView image;
		ImageView mainImage;
		ImageView videoIcon, wallType;
		/**
		 * The row's top, in list coordinates, recorded at its last header shift by onScroll; it
		 * starts at 0.
		 */
		int previousTop = 0;
		ProgressBar pBar;
	}

	/**
	 * Fetches timeline page 1 off the main thread and builds the sectioned adapter on the main
	 * thread.
	 */
	private class FetchList extends AsyncTask<String, String, String> {
		CommonModel returnModel;
		List<CommonModel> list;
		private boolean isError = false;
		/**
		 * One listener shared by every header avatar and video still this task's adapter loads.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		@Override
		protected String doInBackground(String... params) {
			// On success the message stays null and the model is kept in returnModel; on failure
			// isError is set and the message becomes the toast text. Any other exception passes
			// its own message through, which may be null.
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
				// as an Integer equal to 1.
				if (returnModel.getObject("status_code").equals(1)) {
					list = (List<CommonModel>) returnModel.getObject("result");
					// Each post is a section with a header and exactly one row, so header and row
					// for section i both read list entry i.
					mListView.setAdapter(new SectionAdapter() {

						@Override
						public View getSectionHeaderView(int section,
								View convertView, ViewGroup parent) {
							CommonModel item = list.get(section);
							final ViewHolder holder;

							if (convertView == null) {
								// Inflating from the layout parser with a null root attaches
								// nothing, so the root's own layout_ attributes from the XML are
								// not applied.
								convertView = getActivity()
										.getLayoutInflater()
										.inflate(
												getResources()
														.getLayout(
																R.layout.layout_timeline_artist_list_header),
												null);
								holder = new ViewHolder();
								holder.name = (TextView) convertView
										.findViewById(R.id.layoutTimelineArtist_name);
								holder.role = (TextView) convertView
										.findViewById(R.id.layoutTimelineArtist_role);
								holder.image = (ImageView) convertView
										.findViewById(R.id.layoutTimelineArtist_image);
								holder.createDate = (TextView) convertView
										.findViewById(R.id.layoutTimelineArtist_createDate);
								convertView.setTag(holder);
							} else {
								holder = (ViewHolder) convertView.getTag();
							}
							// The shared loader must be configured before displayImage; this
							// applies a default configuration built from the activity.
							imageLoader.init(ImageLoaderConfiguration
									.createDefault(getActivity()));

							holder.name.setText(item.getProperty("full_name"));
							holder.role.setText(item.getProperty("role"));
							holder.createDate.setText(item
									.getProperty("created_at"));

							// The avatar address is the HOME_URL string resource followed by the
							// post's relative thumbnail path.
							imageLoader.displayImage(
									getString(R.string.HOME_URL)
											+ item.getProperty("avatar_thumb"),
									holder.image, optionAvatar,
									animateFirstListener);

							return convertView;
						}

						@Override
						public int getSectionHeaderViewTypeCount() {
							// Two header types, matching the 0 and 1 returned by
							// getSectionHeaderItemViewType.
							return 2;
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
							// Rows take their data from list by section, so no row item object is
							// returned.
							return null;
						}

						@Override
						public boolean hasSectionHeaderView(int section) {
							return true;
						}

						@Override
						public int getSectionHeaderItemViewType(int section) {
							// Even sections get type 0 and odd ones type 1, so section 5 gets type
							// 1 and reuses only headers last used by odd sections.
							return section % 2;
						}

						@Override
						public View getRowView(int section, int row,
								View convertView, ViewGroup parent) {
							// The row shows the same post as its section header.
							CommonModel item = list.get(section);
							final ViewHolder holder;
							if (convertView == null) {
								convertView = getActivity()
										.getLayoutInflater()
										.inflate(
												getResources()
														.getLayout(
																R.layout.layout_timeline_artist_list_body_old),
												null);
								holder = new ViewHolder();
								holder.mainImage = (ImageView) convertView
										.findViewById(R.id.layoutTimelineArtist_mainimage);
								holder.caption = (TextView) convertView
										.findViewById(R.id.layoutTimelineArtist_caption);
								holder.wallType = (ImageView) convertView
										.findViewById(R.id.layoutTimelineArtist_walltype);
								holder.videoIcon = (ImageView) convertView
										.findViewById(R.id.layoutTimelineArtist_videoIcon);

								convertView.setTag(holder);
							} else {
								holder = (ViewHolder) convertView.getTag();
							}
							imageLoader.init(ImageLoaderConfiguration
									.createDefault(getActivity()));

							holder.caption.setText(item.getProperty("caption"));

							// Text posts get the quote icon and hide both the picture and the
							// video icon, so the row shows only the caption.
							if (item.getProperty("wall_type").equals("WallText")) {
								holder.wallType
										.setImageResource(R.drawable.ic_timeline_quote);
								holder.mainImage.setVisibility(View.GONE);
								holder.videoIcon.setVisibility(View.GONE);
							} else if (item.getProperty("wall_type").equals(
									"WallPhoto")) {
								holder.mainImage.setVisibility(View.VISIBLE);
								holder.wallType
										.setImageResource(R.drawable.ic_timeline_image);
								// A recycled row may still wait for the other library's load.
								imageLoader.cancelDisplayTask(holder.mainImage);
								// The photo address is HOME_URL plus image_medium, passed through
								// a Blur transformation built from the activity and 20 before it
								// is set.
								Picasso.with(getActivity())
										.load(getString(R.string.HOME_URL)
												+ item.getProperty("image_medium"))
										.transform(new Blur(getActivity(), 20))
										.into(holder.mainImage);
								holder.videoIcon.setVisibility(View.GONE);
							} else if (item.getProperty("wall_type").equals(
									"WallVideo")) {
								holder.mainImage.setVisibility(View.VISIBLE);
								holder.wallType
										.setImageResource(R.drawable.ic_timeline_image);

								// Stops any Picasso load still aimed at this recycled view so it
								// cannot overwrite the still set next.
								Picasso.with(getActivity()).cancelRequest(holder.mainImage);
								// Video posts show image_large through the shared loader, with the
								// video icon made visible over it.
								imageLoader.displayImage(
										getString(R.string.HOME_URL)
												+ item.getProperty("image_large"),
										holder.mainImage, optionMainImage,
										animateFirstListener);
								holder.videoIcon.setVisibility(View.VISIBLE);
							}
							return convertView;
						}

						@Override
						public void onRowItemClick(
								AdapterView<?> parent,
								View view,
								int section,
								int row,
								long id)
						{
							// Shows the tapped position; with one row per section the row is 0, so
							// tapping the third post shows "Section 2 Row 0".
							super.onRowItemClick(parent, view, section, row, id);

							Toast.makeText(getActivity(),
									"Section " + section + " Row " + row,
									Toast.LENGTH_SHORT).show();
						}

					});

				} else if (returnModel.getObject("status_code").equals(0)) {
					// A status 0 whose errors text is "unauthorized", in any letter case, goes to
					// AuthorizedUtil.unAuthorized; any other errors text is shown as a toast.
					if (returnModel.getProperty("errors")
							.equalsIgnoreCase("unauthorized")) {
						AuthorizedUtil.unAuthorized(getActivity());
					} else {
						Toast.makeText(getActivity(),
								returnModel.getProperty("errors"),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Hidden after every outcome except the early return when the fragment has left.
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
		// Walks only the attached children; the first one is the top visible view.
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			ViewHolder holder = (ViewHolder) child.getTag();
			if (i == 0) {// header top
				// True once the header's bottom reaches the view's height, so it has no more room
				// to slide down inside the view.
				boolean headerTooTall = child.getHeight() <= holder.header
						.getBottom();
				// Example: previousTop 0 and top now -30 give delta 30, so the header moves down
				// 30 and keeps its place on screen; once it has no room left it only moves when
				// delta is zero or negative.
				int delta = holder.previousTop - child.getTop();
				if (!headerTooTall || delta <= 0) {
					holder.previousTop = child.getTop();
					holder.header.offsetTopAndBottom(delta);// up
					holder.header.invalidate();
				}
			} else {
				if (holder.header.getTop() != 0) {
					// Moves the header back to top 0 for every view below the first one.
					int delta = -1 * holder.header.getTop();
					holder.previousTop = child.getTop();
					holder.header.offsetTopAndBottom(delta);
					holder.header.invalidate();
				}
			}
		}
	}
}
