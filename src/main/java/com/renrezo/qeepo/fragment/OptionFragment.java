/*
 * Builds the options screen: a notifications switch stored in private SharedPreferences, buttons
 * that open edit profile in the tab content, change password and three web pages, a logout
 * confirmation, and a label with the app's version name. All wiring happens in onCreateView;
 * onCreate enables the options menu so that selecting a menu item pops this fragment off the back
 * stack. Logout resets the stored settings through SettingUtil and restarts at the splash screen
 * in a fresh task.
 */
package com.renrezo.qeepo.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.renrezo.qeepo.ChangePasswordActivity;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.SplashScreenActivity;
import com.renrezo.qeepo.WebView2Activity;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.SettingUtil;

public class OptionFragment extends Fragment{
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, not only the up button, pops the back stack and returns to the fragment
		// shown before this one.
		getFragmentManager().popBackStack();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	

	public static OptionFragment newInstance() {
		OptionFragment fragment = new OptionFragment();
		// The arguments Bundle is set but left empty.
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

  public OptionFragment(){
  }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_option, container, false);

		ActionBarUtils.setCustomActionBar((ActionBarActivity)getActivity(), "Options", ActionBarUtils.TypeActionBar.OPTIONS);
		
		 
		//Untuk setting option
		final SharedPreferences settings = getActivity().getSharedPreferences(OptionFragment.class.getName(), Context.MODE_PRIVATE);
		
		/**
		 * set switch notification button and function
		 */
		// initiate variable for switch button
		Switch switchNotif = (Switch) v.findViewById(R.id.notifications);
		
		// get old value from setting
		switchNotif.setChecked(settings.getBoolean("notifications", true));
		
		// set on change Listener to switch
		switchNotif.setOnCheckedChangeListener(new switchListener());
		
		/**
		 * set button logout 
		 * 
		 */
		v.findViewById(R.id.option_logout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setCancelable(false) means only the two buttons close the dialog; Cancel just
				// dismisses it.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Logout?")
					   .setCancelable(false)
					   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id){
						   }
					   })
					   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id){
								//reset stored settings
								try {
									// Settings are reset to defaults and then saved; a failure in
									// either is ignored so logout still goes on to the splash
									// screen.
									SettingUtil.getInstance(getActivity()).setDefaultValueProperties();
									SettingUtil.getInstance(getActivity()).updateSettings();
								} catch (Exception e) {
								}
								Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
								// NEW_TASK together with CLEAR_TASK clears every existing activity
								// in the task, so Back cannot return to the logged-in screens;
								// finish() ends this activity as well.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								getActivity().startActivity(intent);
								getActivity().finish();
								
						   }
					   });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		/**
		 * set button edit Profile
		 */
		v.findViewById(R.id.option_editProfile).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				populateEditProfileFragment();
			}
		});
		
		/**
		 * get current Version
		 */
		 PackageInfo pInfo;
		try {
			// Reads this package's versionName; if the lookup fails, the label keeps whatever text
			// the layout gives it.
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String version = pInfo.versionName;
			TextView txtVersion = (TextView) v.findViewById(R.id.option_CurrentVersion);
		
			txtVersion.setText(version);
		} catch (Exception e) {
		}
			
		
		
		/**
		 * set button Changepassword 
		 */
		TextView changePassword = (TextView) v.findViewById(R.id.changePassword);
		changePassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent newPasswordIntent = new Intent(getActivity(), ChangePasswordActivity.class);
		    	getActivity().startActivity(newPasswordIntent);
		    	// The password screen slides in from the top instead of using the default
		    	// transition.
		    	getActivity().overridePendingTransition(R.anim.animation_slide_in_top, R.anim.animation_slide_out_top);
			}
		});
		
		/**
		 * set button Privacy Policy
		 */
		v.findViewById(R.id.option_privacy).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// WebView2Activity takes the page address in the "url" extra; the privacy, FAQ and
				// terms buttons differ only in that address.
				Intent i = new Intent(getActivity(), WebView2Activity.class);
				i.putExtra("url", "http://www.company.example/privacy.html");
				getActivity().startActivity(i);

			}
		});

		/**
		 * set button Faq Aktivity
		 */
		v.findViewById(R.id.option_faq).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), WebView2Activity.class);
				i.putExtra("url", "http://www.company.example/faq.html");
				getActivity().startActivity(i);

			}
		});
		/**
		* set button Terms and Condition
		*/
		
		v.findViewById(R.id.option_terms).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), WebView2Activity.class);
				i.putExtra("url", "http://www.company.example/terms.html");
				getActivity().startActivity(i);	
			}
		});
		
		return v;
	}
	
	 /**
     * class Listener untuk event on switch onchange Listener
     *
     */
    private class switchListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {			
			// Opens the same preferences file as onCreateView, named after this class, so the
			// saved "notifications" value is what the switch shows next time; the default of true
			// applies until the first change.
			final SharedPreferences settings = getActivity().getSharedPreferences(OptionFragment.class.getName(), Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("notifications", isChecked);
			editor.commit();
			
			 // The toast reflects the value read back after commit, which equals isChecked once
			 // the write has been stored.
			 if(settings.getBoolean("notifications", true)){
				  Toast.makeText(getActivity(), "Notification is enabled", Toast.LENGTH_SHORT).show();
				  
			  }else{
				  Toast.makeText(getActivity(), "Notification is disabled", Toast.LENGTH_SHORT).show();
			  }
		}
    	
    }
    
	/**
	 * populate Edit Profile Fragment
	 */
	private void populateEditProfileFragment(){
		 // Replaces main_tabcontent with a new EditProfileFragment and records the transaction on
		 // the back stack, so Back returns to the options screen.
		 FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		EditProfileFragment editProfileFragment = EditProfileFragment.newInstance(); 
		
		fragmentTransaction.replace(R.id.main_tabcontent, editProfileFragment);
		
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		
		fragmentTransaction.addToBackStack(null);
		
		fragmentTransaction.commit();
		}
	
}
