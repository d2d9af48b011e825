/*
 * Shows an artist profile from a serialized CommonModel passed in through newInstance, then fills
 * in fuller data fetched in the background. onCreateView reads the model, binds views, sets the
 * action bar title and avatar, and wires four image taps. Each tap swaps the main_tabcontent
 * container to another fragment through a back-stacked transaction. It then starts FetchList,
 * which calls ArtistService.getProfileArtist with the model's id. On success FetchList fills the
 * cover, name and counters and stores the two lists that the detail-profile tap needs. The options
 * menu adds an info item that opens SummaryArtistActivity.
 */
package com.renrezo.qeepo.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.SummaryArtistActivity;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.ImageLoaderUtil;
import com.renrezo.qeepo.utils.view.TextViewCustom;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class ProfileArtistFragment extends Fragment {
	private ImageView imgProfile;
	private ImageView imgAvatar;
	private TextViewCustom tvFans;
	private TextViewCustom tvSubscriber;
	private ImageView imgDetailProfile;
	private ImageView imgTimeline;
	private ImageView imgPhoto;
	private ImageView imgVideo;
	private TextViewCustom textName;
	/**
	 * Both lists stay null until FetchList succeeds, so the detail-profile tap does nothing before
	 * then or after a failed fetch.
	 */
	private List<String> listDataHeader = null;
	private HashMap<String, List<String>> listDataChild = null;
	/**
	 * Set from the fragment arguments in onCreateView and then read by the action bar, the four
	 * taps, the info menu item and FetchList.
	 */
	private CommonModel commonModel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked, so the info item would not
		// appear.
		setHasOptionsMenu(true);
	}
	
	/**
	 * The key "Item" must match the one onCreateView reads. The item must not be null, because
	 * onCreateView calls getProperty on it straight away.
	 */
	public static ProfileArtistFragment newInstance(CommonModel item) {
		// Instantiate a new fragment.
		ProfileArtistFragment fragment = new ProfileArtistFragment();
		// Save the parameters.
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
		// The arguments are set only by newInstance. A fragment built any other way has no
		// arguments, and this line throws.
		commonModel = (CommonModel) getArguments().getSerializable("Item");

		View v = inflater.inflate(R.layout.fragment_profile_artist, container, false);
		
		imgProfile = (ImageView) v.findViewById(R.id.profileArtist_image);
		imgDetailProfile = (ImageView) v.findViewById(R.id.profileArtist_profile);
		tvFans = (TextViewCustom) v.findViewById(R.id.profileArtist_fans);
		tvSubscriber = (TextViewCustom) v.findViewById(R.id.profileArtist_subscriber);
		
		DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        
        textName = (TextViewCustom) v.findViewById(R.id.profileArtist_name);
        
        ActionBarUtils.setCustomActionBar((ActionBarActivity)getActivity(), commonModel.getProperty("name"), ActionBarUtils.TypeActionBar.FRAGMENTBACKWITHOPTIONMENU);
        
        imgTimeline = (ImageView) v.findViewById(R.id.profileArtist_timeline);
        imgPhoto = (ImageView) v.findViewById(R.id.profileArtist_photo);
        imgVideo = (ImageView) v.findViewById(R.id.profileArtist_video);
        imgAvatar = (ImageView) v.findViewById(R.id.profileArtist_avatar);
        
        textName.setText(commonModel.getProperty("name"));
        
        Drawable colorBack = new ColorDrawable(0xE1E1E1E1);
        Drawable colorTrans = new ColorDrawable(Color.TRANSPARENT);
        
        imgDetailProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both lists must be present. Only the lists are wrapped in a new model, not the
				// artist model, so the detail fragment receives nothing else.
				if(listDataHeader != null && listDataChild != null) {
					CommonModel param = new CommonModel();
					param.setProperty("listDataHeader", listDataHeader);
					param.setProperty("listDataChild", listDataChild);
					populateDetailProfileArtistFragment(param);
				}
				
			}
		});
        
        // The relative "avatar_thumb" path is appended to the HOME_URL string resource with no
        // separator, so one of the two values must supply the slash.
        ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + commonModel.getProperty("avatar_thumb"),
                imgAvatar, ImageLoaderUtil.getCircleOption(getResources(), 4));
      
        imgTimeline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				populateTimelineProfileArtistFragment(commonModel);
			}
		});
        
        imgPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				populateAlbumPhotoProfileArtistFragment(commonModel);
			}
		});
        
        imgVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populateAlbumVideoProfileArtistFragment(commonModel);
			}
		});
        
        // The fetch runs each time the view is created, including when the user comes back to this
        // fragment through the back stack, so the data is fetched again each time.
        new FetchList().execute();
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The item is created with id 2, and onOptionsItemSelected matches on that same id, so the
		// two values must change together.
		MenuItem info_item = menu.add(Menu.NONE,2,1,"info");
		info_item.setIcon(R.drawable.btn_info);
		info_item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other id falls to the else branch and pops the back stack, including the action
		// bar's home or up item. In both cases the method still returns the superclass result.
		if(item.getItemId() == 2){
			Intent i = new Intent(getActivity(), SummaryArtistActivity.class);
			i.putExtra("item", commonModel);
			i.putExtra("type_info", 1);
			startActivity(i);
			// overridePendingTransition applies to the activity just started, so it must come
			// after startActivity.
			getActivity().overridePendingTransition(R.anim.animation_slide_in_bottom, R.anim.animation_slide_out_bottom);
		} else {
			getFragmentManager().popBackStack();
		}
		
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Converts dips to pixels
     * @param dips value in dips
     * @return value in pixels
     */
    public int GetPixelFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }
    
    /**
     * Replaces whatever is in main_tabcontent with an AlbumVideoFragment for the same artist
     * model. The photo, timeline and detail methods below follow the same pattern with a different
     * fragment.
     */
    private void populateAlbumVideoProfileArtistFragment(CommonModel item) {
		// Create new fragment and transaction
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		AlbumVideoFragment albumVideoFragment = AlbumVideoFragment.newInstance(item);
		// Replace whatever is in the fragment_container view with this
		// fragment.
		// Add the transaction to the back stack
		fragmentTransaction.replace(R.id.main_tabcontent, albumVideoFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Putting the transaction on the back stack lets the back button restore this profile;
		// without it, back would leave the current screen entirely.
		fragmentTransaction.addToBackStack(null);

		// Commit the transaction
		fragmentTransaction.commit();
	}
    
    private void populateAlbumPhotoProfileArtistFragment(CommonModel item) {
		// Create new fragment and transaction
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		AlbumPhotoFragment albumPhotoFragment = AlbumPhotoFragment.newInstance(item);
		// Replace whatever is in the fragment_container view with this
		// fragment.
		// Add the transaction to the back stack
		fragmentTransaction.replace(R.id.main_tabcontent, albumPhotoFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);

		// Commit the transaction
		fragmentTransaction.commit();
	}
    
    private void populateTimelineProfileArtistFragment(CommonModel item) {
		// Create new fragment and transaction
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		TimelineFragment timelineFragment = TimelineFragment.newInstance(item);
		// Replace whatever is in the fragment_container view with this
		// fragment.
		// Add the transaction to the back stack
		fragmentTransaction.replace(R.id.main_tabcontent, timelineFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);

		// Commit the transaction
		fragmentTransaction.commit();
	}
    
    /**
     * Unlike the other three methods, this one receives a model holding only listDataHeader and
     * listDataChild, built in the tap handler.
     */
    private void populateDetailProfileArtistFragment(CommonModel item) {
		// Create new fragment and transaction
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		DetailProfileArtistFragment detailProfileArtistFragment = DetailProfileArtistFragment.newInstance(item);
		// Replace whatever is in the fragment_container view with this
		// fragment.
		// Add the transaction to the back stack
		fragmentTransaction.replace(R.id.main_tabcontent, detailProfileArtistFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);

		// Commit the transaction
		fragmentTransaction.commit();
	}
    
    /**
     * This inner class reads commonModel and writes the enclosing fragment's views and lists.
     * doInBackground returns an error message, or null on success.
     */
    private class FetchList extends AsyncTask<String, String, String>{
		CommonModel returnModel;
		/**
		 * isError is set on the background thread and read in onPostExecute. AsyncTask runs
		 * onPostExecute only after doInBackground has returned.
		 */
		private boolean isError = false;
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
	        // The service is built with whatever activity the fragment is attached to at the
	        // moment the background work starts.
	        ArtistService service = new ArtistService(getActivity());
	        String resultStatus = null;
	        
	        try{
	        	// The "id" object is cast to Integer. If it is stored as another type, the
	        	// ClassCastException lands in the general catch and its message is shown as a
	        	// toast.
	        	returnModel = service.getProfileArtist((Integer)commonModel.getObject("id"));
	        } catch (UnknownHostException e) {
			    //No internet connection
	        	isError = true;
	        	// UnknownHostException and HttpHostConnectException both produce the same user
	        	// message.
	        	resultStatus = "No internet connection.";
			} catch (HttpHostConnectException e){
				isError = true;
				resultStatus = "No internet connection.";
			}
			catch (Exception ex) {
				isError = true;
				resultStatus = ex.getMessage();
			}
	        
			// The result stays null when no exception occurred, and onPostExecute then ignores it.
			return resultStatus;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				// The checks run in order: the error flag first, then status_code 1 for success,
				// then 0 for a server error. Any other status code leaves the screen unchanged.
				if (isError) {
					Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
				} else if (returnModel.getObject("status_code").equals(1)) {
					CommonModel res = (CommonModel)returnModel.getObject("result");
	        		// The cover image is loaded by the same concatenation used for the avatar: the
	        		// HOME_URL resource plus the relative "cover_image" path.
	        		ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + res.getProperty("cover_image"), imgProfile, ImageLoaderUtil.getGlobalOption());
	        		textName.setText(res.getProperty("name"));
	        		tvFans.setText("Fans : " + res.getProperty("total_followers"));
	        		tvSubscriber.setText("Subscriber : " + res.getProperty("total_fans"));
	        		
	        		// These unchecked casts store the lists that the detail-profile tap hands to
	        		// DetailProfileArtistFragment.
	        		listDataHeader = (List<String>)res.getObject("listDataHeader");
	        		listDataChild = (HashMap<String, List<String>>)res.getObject("listDataChild");
				} else if (returnModel.getObject("status_code").equals(0)) {
					// An "unauthorized" error, matched ignoring case, is passed to AuthorizedUtil.
					// Any other error text is shown as a toast.
					if(returnModel.getProperty("errors").equalsIgnoreCase("unauthorized"))
						AuthorizedUtil.unAuthorized(getActivity());
					else
						Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
				}
			} catch(Exception e) {
			}
		}
    }
	
}
