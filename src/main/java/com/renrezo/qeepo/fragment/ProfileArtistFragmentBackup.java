/*
 * Shows an artist's profile screen: it reads the artist model passed in through the fragment
 * arguments and builds the header, the action bar and three buttons that each swap in a timeline,
 * photo album or video album fragment. FetchList then loads the full profile in the background
 * and, on the UI thread, shows the cover image and fills the expandable list through the inner
 * adapter. The info menu item opens a summary activity for the same model, and any other item pops
 * the back stack. onCreateView must run before FetchList finishes, because onPostExecute writes
 * into the views and image options that it sets up.
 */
package com.renrezo.qeepo.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

public class ProfileArtistFragmentBackup extends Fragment {

	/**
	 * Null until FetchList succeeds with status code 1; it is rebuilt from the server's header and
	 * child data on each fetch.
	 */
	private ExpandableListAdapter listAdapter;
	private ExpandableListView expListView;
	/**
	 * Taken from the "Item" argument in onCreateView, then shared by the menu intent, the three
	 * click handlers and FetchList, which reads its "id".
	 */
	private CommonModel commonModel;
	private ImageView imgProfile;
	private ImageView imgAvatar;
	private ImageView imgVideo;
	private ImageView imgPhoto;
	private ImageView imgTimeline;
	/**
	 * Grey placeholder for every state; applied to the cover image in onPostExecute.
	 */
	private DisplayImageOptions options;
	/**
	 * Like options, but transparent while loading or for an empty URI, with rounded corners.
	 */
	private DisplayImageOptions options1;
	private TextView textName;
	private TextView textUsername;
	/**
	 * Process-wide loader from the library's singleton accessor, so its configuration is shared
	 * beyond this fragment.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 2 is the "info" item added in onCreateOptionsMenu; every other id, the action bar's
		// back control included, falls to popBackStack.
		if(item.getItemId() == 2){
			Intent i = new Intent(getActivity(), SummaryArtistActivity.class);
	        i.putExtra("item", commonModel);
	        i.putExtra("isShowButton", true);
			startActivity(i);
			// To Change Animation(Slide Activity)
			getActivity().overridePendingTransition(R.anim.animation_slide_in_bottom, R.anim.animation_slide_out_bottom);
		}
		else{
			getFragmentManager().popBackStack();
		} 
		// The superclass result is returned on both paths, so this handler does not report the
		// item as consumed itself.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is never called and the info item never
		// appears.
		setHasOptionsMenu(true);
	}
	
	/**
	 * Stores the model under "Item"; onCreateView reads the same case-sensitive key, so a fragment
	 * built any other way has no arguments to read.
	 */
	public static ProfileArtistFragmentBackup newInstance(CommonModel item) {
		ProfileArtistFragmentBackup fragment = new ProfileArtistFragmentBackup();
        
		Bundle args = new Bundle();
        args.putSerializable("Item", item);
        fragment.setArguments(args);
		
        return fragment;
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Read here rather than in onCreate, so it is refreshed each time the view is rebuilt.
		commonModel = (CommonModel) getArguments().getSerializable("Item");
		
        View v = inflater.inflate(R.layout.fragment_profile_artist, container, false);
        imgProfile = (ImageView) v.findViewById(R.id.profileArtist_image);
        
        // Get Metrics Width
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen width in pixels, the right edge from which the indicator bounds are measured.
        int width = metrics.widthPixels;
        
        // Get Expandable List view
        expListView = (ExpandableListView) v.findViewById(R.id.profileArtist_lvExp);
        // Place the indicator between 35dp and 5dp from the right edge
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            // The indicator sits between 35dp and 5dp from the right edge, converted to pixels.
            // For example, a 1080 px wide screen at density 3.0 gives bounds 975 to 1065. On API
            // 18 and above the relative indicator call is used instead, with the same
            // offsets.
            expListView.setIndicatorBounds(width-GetPixelFromDips(35), width-GetPixelFromDips(5));
        } else {
        	expListView.setIndicatorBoundsRelative(width-GetPixelFromDips(35), width-GetPixelFromDips(5));
        }	
	    
	    textUsername = (TextView) v.findViewById(R.id.profileArtist_username);
	    textName = (TextView) v.findViewById(R.id.profileArtist_name);
	    
	    //Set Action bar
	    ActionBarUtils.setCustomActionBar((ActionBarActivity)getActivity(), commonModel.getProperty("name"), ActionBarUtils.TypeActionBar.FRAGMENTBACKWITHOPTIONMENU);
	    
	    // Get three button in top
	    imgTimeline = (ImageView)  v.findViewById(R.id.profileArtist_timeline);
	    imgPhoto = (ImageView)  v.findViewById(R.id.profileArtist_photo);
	    imgVideo = (ImageView)  v.findViewById(R.id.profileArtist_video);
	    
	    textUsername.setText(commonModel.getProperty("username"));
	    textName.setText(commonModel.getProperty("name"));
	    
	    //option for display image
	    ColorDrawable cd = new ColorDrawable(0xE1E1E1E1);
	    ColorDrawable trns = new ColorDrawable(Color.TRANSPARENT);
		// One grey drawable covers loading, empty URI and failure; images are cached in memory and
		// on disk, and EXIF orientation is honoured.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(cd)
				.showImageForEmptyUri(cd)
				.showImageOnFail(cd)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();
		// Radius 30 for the rounded displayer; a failed load still shows the grey drawable rather
		// than the transparent one.
		options1 = new DisplayImageOptions.Builder()
				.showImageOnLoading(trns)
				.showImageForEmptyUri(trns)
				.showImageOnFail(cd)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).displayer(new RoundedBitmapDisplayer(30)).build();
		
		//Init Image
				imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		
	    // HANDLING EVENT CLICK
	    imgTimeline.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					populateTimelineProfileArtistFragment(commonModel);
				}
			});   
	    imgPhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				populateAlbumPhotoProfileArtistFragment(commonModel);
			}
		});
	    imgVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				populateAlbumVideoProfileArtistFragment(commonModel);
			}
		});
	    
	    // Started last, so every view and image option that onPostExecute uses is already
	    // assigned.
	    new FetchList().execute();
	    return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		// Group NONE, id 2 (checked in onOptionsItemSelected), order 1; always shown as an action
		// with the info icon.
		MenuItem info_item =  menu.add(Menu.NONE, 2, 1, "info");
		info_item.setIcon(R.drawable.ic_action_info);
		info_item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	/**
	 * Converts density-independent units to pixels, rounding to the nearest pixel by adding 0.5
	 * before truncating; for example 5 dips at density 1.5 gives 7.5 + 0.5 = 8.
	 */
	public int GetPixelFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }
	
/**
 * Groups are the header titles in list order, and each group's children are found by looking its
 * title up in the map.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
		
		
		private List<String> _listDataHeader; // header titles
	    // child data in format of header title, child title
	    private HashMap<String, List<String>> _listDataChild;
	    
	    public ExpandableListAdapter(List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
	        this._listDataHeader = listDataHeader;
	        this._listDataChild = listChildData;
	    }
	 
	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	    	// A two-step lookup: position to title, then title to child list; a title with no map
	    	// entry makes the second get fail, and repeated titles share one child list.
	    	return this._listDataChild.get(this._listDataHeader.get(groupPosition))
	                .get(childPosition);
	    }
	 
	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        // Ids are plain positions, matching hasStableIds returning false.
	        return childPosition;
	    }
	 
	    @Override
	    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
	 
	    	final String childText = (String) getChild(groupPosition, childPosition);
	        
	        // A recycled row is reused as is, and only its text is replaced.
	        if (convertView == null) {
	        	LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
	            // Inflated without a parent, so the layout's own root layout parameters are not
	            // applied.
	            convertView = infalInflater.inflate(R.layout.list_item, null);
	        }
	        TextViewCustom txtListChild = (TextViewCustom) convertView.findViewById(R.id.lblListitem);
	        txtListChild.setText(childText);
	        return convertView;
	    }
	 
	    @Override
	    public int getChildrenCount(int groupPosition) {
	        // Same title-to-list lookup as getChild, so the same missing-key rule applies.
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
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	            ViewGroup parent) {
	        String headerTitle = (String) getGroup(groupPosition);
	        // Only the displayed text is changed; getGroup still returns the raw title.
	        headerTitle = WordUtils.firstWordUppercase(headerTitle);
	        if (convertView == null) {
	        	LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
	            convertView = infalInflater.inflate(R.layout.list_group, null);
	        }
	 
	        TextViewCustomBold lblListHeader = (TextViewCustomBold) convertView
	                .findViewById(R.id.lblListHeader);
	        lblListHeader.setText(headerTitle);
	 
	        return convertView;
	    }
	    
	    @Override
	    public boolean hasStableIds() {
	        return false;
	    }
	 
	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }

	}
	
	/**
	 * The three populate methods differ only in the fragment they create: each replaces the main
	 * tab container and adds the change to an unnamed back stack entry, so Back returns to this
	 * profile.
	 */
	private void populateAlbumVideoProfileArtistFragment(CommonModel item) {
		
		FragmentManager fragmentManager =  this.getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		AlbumVideoFragment albumVideoFragment = AlbumVideoFragment.newInstance(item);
		fragmentTransaction.replace(R.id.main_tabcontent, albumVideoFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
	}
	private void populateAlbumPhotoProfileArtistFragment(CommonModel item) {

		FragmentManager fragmentManager =  this.getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		AlbumPhotoFragment albumPhotoFragment = AlbumPhotoFragment.newInstance(item);
		fragmentTransaction.replace(R.id.main_tabcontent, albumPhotoFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
	}
	private void populateTimelineProfileArtistFragment(CommonModel item) {

		FragmentManager fragmentManager =  this.getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		TimelineProfileArtistFragment timelineProfileArtistFragment = TimelineProfileArtistFragment.newInstance(item);
		fragmentTransaction.replace(R.id.main_tabcontent, timelineProfileArtistFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
	}
	
	/**
	 * Fetches the full profile off the UI thread; isError and the returned string carry the
	 * outcome to onPostExecute, and returnModel carries the data.
	 */
	private class FetchList extends AsyncTask<String, String, String>  {
    	
    	private boolean isError = false;
    	/**
    	 * Set only when the service call returns without throwing.
    	 */
    	CommonModel returnModel;
    	
		@Override
		protected String doInBackground(String... params) {
			ArtistService service = new ArtistService(getActivity());
			try {
				// The id is cast to Integer, so an id stored as another type throws here and lands
				// in the generic catch with its message.
				returnModel = service.getProfileArtist((Integer) commonModel.getObject("id"));
			}
			catch(UnknownHostException e){
				isError = true;
				return "No internet connection.";
			}
			catch(HttpHostConnectException ex){
				isError = true;
				return  "No internet connection.";
			}
			catch(Exception ex){
				isError = true;
				return ex.getMessage();
			}
			// A null result means success; onPostExecute branches on isError, not on this value.
			return null;
		}
		
		@Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
	          if(isError){
	        	  // The toast shows the message returned by doInBackground, either the fixed
	        	  // connection text or the exception's message.
	        	  Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
	          }else{
	        	  // Status is compared with equals, so it matches only when stored as an Integer
	        	  // equal to 1; any other status value that is not 0 does nothing.
	        	  if (returnModel.getObject("status_code").equals(1)) {
	        		  CommonModel res = (CommonModel) returnModel.getObject("result");

	        		// Receive image from server --> use lib UnivesalLoader
	        		imageLoader.displayImage(getString(R.string.HOME_URL) + res.getProperty("cover_image"), imgProfile, options);
	        		
	        		// Unchecked casts: the result must hold a List of titles and a HashMap from
	        		// each title to its child list, as the adapter expects.
	        		List<String> listDataHeader = (List<String>) res.getObject("listDataHeader");
	        		HashMap<String, List<String>> listDataChild = (HashMap<String, List<String>>) res.getObject("listDataChild");
	        		listAdapter = new ExpandableListAdapter(listDataHeader, listDataChild);
	        		expListView.setAdapter(listAdapter);
	        		
	              }else if(returnModel.getObject("status_code").equals(0)){
	            	  // The "errors" text is compared ignoring case, so "Unauthorized" also goes
	            	  // to AuthorizedUtil instead of a toast.
	            	  if(returnModel.getProperty("errors").equalsIgnoreCase("unauthorized")){
	            		  AuthorizedUtil.unAuthorized(getActivity()); 		  
	            	  }
	            	  else Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
	              }
	           }
            }catch(Exception ex){
                
            }
       }
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
    }

}
