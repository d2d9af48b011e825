/*
 * Shows the signed-in user's own profile. Name, username and avatar path come from SettingUtil,
 * and locally saved avatar and cover JPEGs in external storage are decoded first. The avatar is
 * then requested from the server through ImageLoader with a circular display option.
 * FetchTokenBalance gets the balance through UserService and writes it into textTokenBalance on
 * status_code 1. Taps open BuyTokenActivity, or replace main_tabcontent with HistoryFragment or
 * OptionFragment on the back stack, and the preferences entry is ActionBarUtils' shared
 * mTextView2, wired after setCustomActionBar.
 */
package com.renrezo.qeepo.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renrezo.qeepo.BuyTokenActivity;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.AnimateFirstDisplayListener;
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.ImageLoaderUtil;
import com.renrezo.qeepo.utils.SettingUtil;
import com.renrezo.qeepo.utils.view.TextViewCustom;

import java.io.File;
import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;

public class ProfileFragment extends Fragment {
    private TextViewCustom textName, textUsername, textTokenBalance;
    private ImageView imgProfile;
    private ImageView imgAvatar;
    /**
     * Passed with every avatar load made through ImageLoader in onCreateView.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public static ProfileFragment newInstance() {
        return new ProfileFragment();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mkdir creates only this one level, not the photo subfolder that onCreateView reads from.
        File fl = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo");
        if (!fl.exists())
            fl.mkdir();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String avatar = SettingUtil.getInstance(getActivity()).getProperty("avatar_thumb");
        String cover = SettingUtil.getInstance(getActivity()).getProperty("cover_image");
        String username = SettingUtil.getInstance(getActivity()).getProperty("username");
        String name = SettingUtil.getInstance(getActivity()).getProperty("name");
        View v = inflater.inflate(R.layout.fragment_profile_2, container, false);
        ActionBarUtils.setCustomActionBar((ActionBarActivity) getActivity(), "Profile", ActionBarUtils.TypeActionBar.ACTIVITY);
		// mTextView2 is a static field on ActionBarUtils; it is used only after setCustomActionBar
		// has been called on the line above.
		ActionBarUtils.mTextView2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_preferences,0,0,0);
		// Converts 10 dp to pixels for the right padding; at density 2.0 this gives 20.0, and the
		// int cast below drops any fraction.
		float px= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
		ActionBarUtils.mTextView2.setPadding(0, 0, (int) px, 0);
		ActionBarUtils.mTextView2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populateOptionFragment();
			}
		});
        v.findViewById(R.id.profile_buyToken).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), BuyTokenActivity.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.animation_slide_in_bottom, R.anim.animation_slide_out_bottom);
            }
        });
        v.findViewById(R.id.LinearFragmentHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                populateHistoryFragment();
            }
        });
        imgProfile = (ImageView) v.findViewById(R.id.profile_image);
        imgAvatar = (ImageView) v.findViewById(R.id.profile_imageAvatar);
        textName = (TextViewCustom) v.findViewById(R.id.profile_name);
        textUsername = (TextViewCustom) v.findViewById(R.id.profile_username);
        // The local file names embed the display name, so a name "abc" maps to
        // /qeepo/photo/avatar_abc.jpg and cover_abc.jpg under external storage.
        File fAvatar = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/photo/avatar_" + name + ".jpg");
        File fCover = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/photo/cover_" + name + ".jpg");
        BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
        // decodeFile returns null when the file is missing or cannot be decoded, and
        // setImageBitmap(null) then leaves the view empty.
        Bitmap bm = BitmapFactory.decodeFile(fAvatar.getAbsolutePath(), btmapOptions);
        imgAvatar.setImageBitmap(bm);
        bm = BitmapFactory.decodeFile(fCover.getAbsolutePath(), btmapOptions);
        imgProfile.setImageBitmap(bm);
        // The server copy of the avatar replaces the locally decoded one once it loads; the cover
        // keeps the local bitmap.
        ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + avatar, imgAvatar, ImageLoaderUtil.getCircleOption(getResources(), 4), animateFirstListener);
        textName.setText(name);
        // A null typeface with BOLD selects the default font in bold.
        textName.setTypeface(null, Typeface.BOLD);
        textUsername.setText(username);
        textTokenBalance = (TextViewCustom) v.findViewById(R.id.profile_tokenBalance);
        textTokenBalance.setTypeface(null, Typeface.BOLD);
        // onResume also starts FetchTokenBalance, so the balance is requested on every resume as
        // well as on each view creation.
        new FetchTokenBalance().execute();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also follows the first onCreateView, so two balance requests can be in flight,
        // and whichever finishes last sets the text.
        new FetchTokenBalance().execute();
    }

    /**
     * HistoryFragment is created with no arguments, unlike OptionFragment, which goes through
     * newInstance.
     */
    private void populateHistoryFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        HistoryFragment historyFragment = new HistoryFragment();
        fragmentTransaction.replace(R.id.main_tabcontent, historyFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
	
	private void populateOptionFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        OptionFragment optionFragment = OptionFragment.newInstance();
        fragmentTransaction.replace(R.id.main_tabcontent, optionFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Follows the same pattern as other fetch tasks: null result on success, a message plus
     * isError on failure, and UI updates in onPostExecute.
     */
    private class FetchTokenBalance extends AsyncTask<String, String, String> {
        CommonModel returnModel;
        private boolean isError = false;

        @Override
        protected String doInBackground(String... params) {
            UserService service = new UserService(getActivity());
            try {
                returnModel = service.getTokenBalance();
                return null;
            } catch (UnknownHostException e) {
                isError = true;
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                isError = true;
                return "No internet connection.";
            } catch (Exception ex) {
                isError = true;
                // Exceptions other than the two host errors surface their own message, which may
                // be null.
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (isError) {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                } else if (returnModel.getObject("status_code").equals(1)) {
                    // toString() accepts any stored type for token_balance, such as a number or a
                    // string.
                    textTokenBalance.setText(returnModel.getObject("token_balance").toString());
                } else if (returnModel.getObject("status_code").equals(0)) {
                    // An "unauthorized" error, in any letter case, goes to AuthorizedUtil; any
                    // other error text is shown as a toast.
                    if (returnModel.getProperty("errors").equalsIgnoreCase("unauthorized"))
                        AuthorizedUtil.unAuthorized(getActivity());
                    else
                        Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
