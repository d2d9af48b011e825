/*
 * Shows an artist's profile reached from a timeline. A CommonModel stored in the arguments by
 * newInstance is read in onCreateView and supplies the action bar title, username and name, and
 * its "user_id" drives the background FetchList request through ArtistService. On status_code 1,
 * FetchList loads the returned cover image into the header and feeds "listDataHeader" and
 * "listDataChild" to the inner ExpandableListAdapter. Three image buttons replace main_tabcontent
 * with timeline, photo album or video album fragments on the back stack, and the options menu adds
 * an info item that opens SummaryArtistActivity. commonModel is assigned in onCreateView, so the
 * menu handler, the click handlers and FetchList rely on that having run first.
 */
package com.renrezo.qeepo.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.SummaryArtistActivity;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.WordUtils;
import com.renrezo.qeepo.utils.view.TextViewCustom;
import com.renrezo.qeepo.utils.view.TextViewCustomBold;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class ProfileArtistFromTimelineFragment extends Fragment {
	/**
	 * Null until FetchList succeeds with status_code 1; it is then built from the server's header
	 * list and child map.
	 */
	private ExpandableListAdapter listAdapter;
	private ExpandableListView expListView;
	private TextView textUsername, textName;
	private ImageView imgProfile, imgAvatar, imgTimeline, imgPhoto, imgVideo;
	private CommonModel commonModel;
	/**
	 * Shared ImageLoader singleton; it is initialised in onCreateView before FetchList can call
	 * displayImage on it.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * options shows a grey placeholder while loading, for an empty URI and on failure, and is used
	 * for the cover image; options1 is transparent while loading or empty, grey on failure, and
	 * draws the bitmap with rounded corners of radius 30.
	 */
	private DisplayImageOptions options, options1;
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    
	    int itemId = item.getItemId();
	    // Id 2 is the "info" item added in onCreateOptionsMenu; any other item id pops this
	    // fragment off the back stack.
	    if (itemId == 2) {
            Intent i = new Intent(getActivity(),SummaryArtistActivity.class);
            // Passes the same model this fragment received, so the summary screen shows the same
            // artist.
            i.putExtra("item", commonModel);
            i.putExtra("isShowButton", true);
            startActivity(i);	
            getActivity().overridePendingTransition(R.anim.animation_slide_in_bottom,R.anim.animation_slide_out_bottom);
	    } else
	    	getFragmentManager().popBackStack();
	    return super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the info item does not appear.
		setHasOptionsMenu(true);
	}

    /**
     * The model is stored under "Item", the key onCreateView reads back; a fragment built without
     * this method has no arguments, and getArguments() then returns null.
     */
    public static ProfileArtistFromTimelineFragment newInstance(CommonModel item) {
    	ProfileArtistFromTimelineFragment fragment = new ProfileArtistFromTimelineFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
	public void onResume() {
		super.onResume();	
	}
    
	@Override @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		commonModel = (CommonModel)getArguments().getSerializable("Item");		
		View v = inflater.inflate(R.layout.fragment_profile_artist, container, false);
		imgProfile = (ImageView) v.findViewById(R.id.profileArtist_image);
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    // Full display width in pixels, the reference point for the indicator bounds below.
	    int width = displaymetrics.widthPixels;
		expListView = (ExpandableListView) v.findViewById(R.id.profileArtist_lvExp);
		// setIndicatorBoundsRelative exists only from API 18, hence the @TargetApi on this
		// method. Both branches place the indicator 35 dp to 5 dp from the right screen edge. For
		// example, 1080 px wide at density 3.0 gives 975 to 1065 px.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			expListView.setIndicatorBounds(width - GetPixelFromDips(35), width - GetPixelFromDips(5));
		else
			expListView.setIndicatorBoundsRelative(width - GetPixelFromDips(35), width - GetPixelFromDips(5));
		textUsername = (TextView) v.findViewById(R.id.profileArtist_username);
		textName= (TextView) v.findViewById(R.id.profileArtist_name);
		// The action bar title comes from "full_name", while the text views below use "username"
		// and "name".
		ActionBarUtils.setCustomActionBar((ActionBarActivity)getActivity(),commonModel.getProperty("full_name"), ActionBarUtils.TypeActionBar.FRAGMENTBACKWITHOPTIONMENU);
		imgTimeline= (ImageView) v.findViewById(R.id.profileArtist_timeline);
		imgPhoto= (ImageView) v.findViewById(R.id.profileArtist_photo);
		imgVideo= (ImageView) v.findViewById(R.id.profileArtist_video);
		textUsername.setText(commonModel.getProperty("username"));
		textName.setText(commonModel.getProperty("name"));
		ColorDrawable cd = new ColorDrawable(0xE1E1E1E1);
		ColorDrawable trns = new ColorDrawable(Color.TRANSPARENT);
	    options = new DisplayImageOptions.Builder()
				.showImageOnLoading(cd)
				.showImageForEmptyUri(cd)
				.showImageOnFail(cd)	
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
	    options1 = new DisplayImageOptions.Builder()
				.showImageOnLoading(trns)
				.showImageForEmptyUri(trns)
				.showImageOnFail(cd)	
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(30))
				.build();
	    // Runs on every view creation, before FetchList is started, so the loader is configured by
	    // the time onPostExecute displays the cover.
	    imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
	    
	    // All three buttons pass the same commonModel on to the fragment they open.
	    imgTimeline.setOnClickListener(new View.OnClickListener(){
  	    	@Override
  			public void onClick(View v) {
  	    		populateTimelineProfileArtistFragment(commonModel);
            }
  	    });
	    imgPhoto.setOnClickListener(new View.OnClickListener(){
  	    	@Override
  			public void onClick(View v) {
  	    		populateAlbumPhotoProfileArtistFragment(commonModel);
            }
  	    });
	    imgVideo.setOnClickListener(new View.OnClickListener(){
  	    	@Override
  			public void onClick(View v) {
  	    		populateAlbumVideoProfileArtistFragment(commonModel);
            }
  	    });
		// Started only after every view it writes to (imgProfile, expListView) has been looked up,
		// since onPostExecute uses them on the UI thread.
		new FetchList().execute();
		return v;
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu( menu, inflater );

        // Group NONE, id 2, order 1; the id must match the check in onOptionsItemSelected.
        MenuItem info_item = menu.add(Menu.NONE, 2, 1, "info");
        info_item.setIcon(R.drawable.ic_action_info);
        info_item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
	/**
	 * Adds 0.5 before the int cast so the result rounds to the nearest pixel; for example, 5 dp at
	 * density 1.5 gives 7.5 + 0.5 = 8 px, and 35 dp at density 3.0 gives 105.5, truncated to 105.
	 */
	public int GetPixelFromDips(float dips) {
	    // Get the screen's density scale
	    final float scale = getResources().getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale
	    return (int) (dips * scale + 0.5f);
	}

	/**
	 * Replaces whatever fills main_tabcontent with a new fragment built from the same model;
	 * addToBackStack lets Back return to this profile.
	 */
	private void populateAlbumVideoProfileArtistFragment(CommonModel item) {
		android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		AlbumVideoFragment albumVideoFragment = AlbumVideoFragment.newInstance(item);
		fragmentTransaction.replace(R.id.main_tabcontent, albumVideoFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();		
	}	
	/**
	 * Same replace-and-push pattern as the video album, with AlbumPhotoFragment.
	 */
	private void populateAlbumPhotoProfileArtistFragment(CommonModel item) {
		android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		AlbumPhotoFragment albumPhotoFragment = AlbumPhotoFragment.newInstance(item);
		fragmentTransaction.replace(R.id.main_tabcontent, albumPhotoFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();		
	}
    /**
     * Same replace-and-push pattern, opening the artist's TimelineFragment.
     */
    private void populateTimelineProfileArtistFragment(CommonModel item) {
		android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		TimelineFragment timelineFragment = TimelineFragment.newInstance(item);	
		fragmentTransaction.replace(R.id.main_tabcontent, timelineFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();		
	}
    
    /**
     * Groups are the header strings in list order, and each group's children are found by using
     * its header string as the map key; every header therefore needs an entry in the child map, or
     * getChildrenCount and getChild fail on a null list.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {

		private List<String> _listDataHeader; // header titles
		// child data in format of header title, child title
		private HashMap<String, List<String>> _listDataChild;

		public ExpandableListAdapter(List<String> listDataHeader,
				HashMap<String, List<String>> listChildData) {
			this._listDataHeader = listDataHeader;
			this._listDataChild = listChildData;

		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Two-step lookup: position to header title, then header title to child list, then
			// position within that list.
			return this._listDataChild.get(this._listDataHeader.get(groupPosition))
					.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which fits hasStableIds returning false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			final String childText = (String) getChild(groupPosition, childPosition);
			
			// Inflates a new row only when the list has no recycled view to reuse; otherwise only
			// the text is rebound.
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.list_item, null);
			}
			TextViewCustom txtListChild = (TextViewCustom) convertView
					.findViewById(R.id.lblListitem);

			txtListChild.setText(childText);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return this._listDataChild.get(this._listDataHeader.get(groupPosition))
					.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return this._listDataHeader.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return this._listDataHeader.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// getGroup returns the raw header, and only the displayed title goes through
			// WordUtils.firstWordUppercase.
			String headerTitle = WordUtils.firstWordUppercase((String) getGroup(groupPosition));
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.list_group, null);
			}
			TextViewCustomBold lblListHeader = (TextViewCustomBold) convertView
					.findViewById(R.id.lblListHeader);
			lblListHeader.setText(headerTitle); 
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which shift if the data changes, so they are not reported as
			// stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
    /**
     * doInBackground returns null on success and a message on failure, with isError telling
     * onPostExecute which case it got; onPostExecute runs on the UI thread and touches the views.
     */
    private class FetchList extends AsyncTask<String, String, String> {
        CommonModel returnModel;
        private boolean isError = false;
        @Override
        protected String doInBackground(String... params) {
        	ArtistService service = new ArtistService(getActivity());
        	try {
        		// user_id must be stored as an Integer; any other type throws ClassCastException,
        		// which the general catch turns into its message.
        		returnModel = service.getProfileArtist((Integer)commonModel.getObject("user_id"));
        		return null;
        	} catch (UnknownHostException e) {
        		isError = true;
                // Both unreachable-host exceptions map to the same fixed message; any other
                // exception passes its own message, which may be null.
                return "No internet connection.";
            }
        	catch (HttpHostConnectException e) {
        		isError = true;
                return "No internet connection.";
            }
        	catch (Exception ex) {
        		isError = true;
                return ex.getMessage();
        	}
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            try {
                if (isError) {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                } else if (returnModel.getObject("status_code").equals(1)) {
                	CommonModel res = (CommonModel)returnModel.getObject("result");
                    // The image URL is the HOME_URL string resource with the relative cover_image
                    // path appended.
                    imageLoader.displayImage(getString(R.string.HOME_URL) + res.getProperty("cover_image"), imgProfile, options);
                    
					// Unchecked casts: the result model must hold a List<String> and a
					// HashMap<String, List<String>> under these keys.
					List<String> listDataHeader = (List<String>) res.getObject("listDataHeader");
			        HashMap<String, List<String>> listDataChild = (HashMap<String, List<String>>) res.getObject("listDataChild");
			        listAdapter = new ExpandableListAdapter(listDataHeader, listDataChild);
			        expListView.setAdapter(listAdapter); 
					
                }
                else if (returnModel.getObject("status_code").equals(0)){
                	// An "unauthorized" error, in any letter case, is handed to AuthorizedUtil;
                	// any other error text is shown as a toast.
                	if (returnModel.getProperty("errors").equalsIgnoreCase("unauthorized"))
		            	AuthorizedUtil.unAuthorized(getActivity());
                	else
		                Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
            }
            
        }
        @Override
        protected void onPreExecute(){
		   super.onPreExecute();
        }
    }
}
