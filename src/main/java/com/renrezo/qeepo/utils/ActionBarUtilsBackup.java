/*
 * Builds the same kind of custom action bar, but on the framework ActionBar with a different
 * colour, and adds an optional circular floating menu. setCustomActionBar inflates
 * layout_actionbars, keeps its views in static fields and styles the bar per TypeActionBar. Only
 * when isTimeline is true does it show the quick button and call setFloatingButton.
 * setFloatingButton attaches a three-item menu to that quick button and animates the button's
 * rotation as the menu opens and closes. buildStatusBar then colours the status bar on API 21 and
 * later.
 */
package com.renrezo.qeepo.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.renrezo.qeepo.PostMediaActivity;
import com.renrezo.qeepo.PostMessageActivity;
import com.renrezo.qeepo.R;

/**
 * The static fields hold the views from the latest call only; a later activity's call replaces
 * them.
 */
@SuppressWarnings("deprecation")
public class ActionBarUtilsBackup {

    public static ImageView quickButton, attach;
    /**
     * Plain TextView casts here, so the layout's title views must be TextView or a subclass.
     */
    public static TextView mTitleTextView, mTextView2;
    public static SearchView sView;
    public static ImageView closeButton;

    /**
     * Six values with ids 0 to 5; the comparisons below go through getValue().
     */
    public enum TypeActionBar {
        ACTIVITY(0), ACTIVITYBACK(1), FRAGMENTBACK(2), SEARCHVIEW(3), POSTMESSAGE(
                4), POSTMEDIA(5);
        private final int id;

        TypeActionBar(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    /**
     * isTimeline decides whether the quick button is shown and the floating menu is built.
     */
    public static void setCustomActionBar(final Activity activity, String title,
            TypeActionBar type, boolean isTimeline) {
        // The framework action bar is used without a null check, so the activity's theme must
        // supply one.
        final ActionBar mActionBar = activity.getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setIcon(null);

        mActionBar.setDisplayUseLogoEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(activity);

        View mCustomView = mInflater.inflate(R.layout.layout_actionbars, null,
                false);
        mTitleTextView = (TextView) mCustomView
                .findViewById(R.id.layoutActionbar_title);
        mTextView2 = (TextView) mCustomView
                .findViewById(R.id.layoutActionbar_title2);
        attach = (ImageView) mCustomView
                .findViewById(R.id.layoutActionbar_attach);
        // S: For uses ticker
        mTitleTextView.setSelected(true);

        mTitleTextView.setText(title);

        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);

        mActionBar.show();

        RelativeLayout layout = (RelativeLayout) mCustomView
                .findViewById(R.id.relativeType1);

        if (TypeActionBar.ACTIVITY.getValue() == type.getValue()) {

            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor("#24a1d6")));
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);

        } else if (TypeActionBar.ACTIVITYBACK.getValue() == type.getValue()) {

            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor("#24a1d6")));
            // ACTIVITYBACK gets home and up enabled but, unlike FRAGMENTBACK, no title padding.
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);

        } else if (TypeActionBar.FRAGMENTBACK.getValue() == type.getValue()) {

            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor("#24a1d6")));
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // -40 dp converted to pixels, e.g. -120 px at density 3.0, used as a negative left
            // padding on the title.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -40,
                    activity.getResources().getDisplayMetrics());
            mTitleTextView.setPadding((int) px, 0, 0, 0);

        } else if (TypeActionBar.SEARCHVIEW.getValue() == type.getValue()) {

            // sView is never assigned in this class and must be set by a caller before a
            // SEARCHVIEW call.
            sView.setVisibility(View.VISIBLE);
            // S: For remove search icon
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor("#24a1d6")));
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);

            // Framework search view parts are looked up by id name because their ids are not in
            // the public R class.
            int magId = sView.getContext().getResources()
                    .getIdentifier("android:id/search_mag_icon", null, null);
            ImageView magImage = (ImageView) sView.findViewById(magId);
            magImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            magImage.setVisibility(View.GONE);
            int searchCloseButtonId = sView.getContext().getResources()
                    .getIdentifier("android:id/search_close_btn", null, null);

            closeButton = (ImageView) sView
                    .findViewById(searchCloseButtonId);
            closeButton.setImageResource(R.drawable.ic_circle_close);

            // S:Change background search
            int searchPlateId = sView.getContext().getResources()
                    .getIdentifier("android:id/search_plate", null, null);
            View searchPlate = sView.findViewById(searchPlateId);
            searchPlate.setBackgroundResource(R.drawable.bg_white_with_alpha);

            // S: Change
            // ic_search
            int searchIconId = sView.getContext().getResources()
                    .getIdentifier("android:id/search_button", null, null);
            ImageView searchIcon = (ImageView) sView.findViewById(searchIconId);
            searchIcon.setImageResource(R.drawable.ic_search);

            int searchSrcTextId = activity.getResources().getIdentifier(
                    "android:id/search_src_text", null, null);
            EditText searchEditText = (EditText) sView
                    .findViewById(searchSrcTextId);
            searchEditText.setTextColor(Color.BLACK);
            searchEditText.setHintTextColor(Color.GRAY);
            searchEditText.setHint("type here...");
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_search, 0, 0, 0);
            // The 5 is in pixels, the unit setCompoundDrawablePadding takes.
            searchEditText.setCompoundDrawablePadding(5);

        } else if (TypeActionBar.POSTMESSAGE.getValue() == type.getValue()) {

            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor("#24a1d6")));
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mTextView2.setText("Send");

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Replacing the params pins the title to the parent's left edge and discards its
            // layout rules.
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mTitleTextView.setLayoutParams(titleParams);
            mTitleTextView.setGravity(Gravity.LEFT);
            // Tapping the title finishes the activity.
            mTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });

        } else if (TypeActionBar.POSTMEDIA.getValue() == type.getValue()) {

            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor("#24a1d6")));
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            // Only POSTMEDIA makes the attach icon visible.
            attach.setVisibility(View.VISIBLE);
            mTextView2.setText("Send");

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mTitleTextView.setLayoutParams(titleParams);
            mTitleTextView.setGravity(Gravity.LEFT);
            mTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });

        }
        // Must be assigned before setFloatingButton, which attaches the menu to this static field.
        quickButton = (ImageView) mCustomView
                .findViewById(R.id.layoutActionbar_quickButton);
        // When false, the quick button keeps the visibility from the layout and no menu is built.
        if (isTimeline) {
            quickButton.setVisibility(View.VISIBLE);
            setFloatingButton(mCustomView, activity);
        }
        buildStatusBar(activity);
    }

    /**
     * NewApi is suppressed because the SDK_INT check guards every Lollipop-only call.
     */
    @SuppressLint("NewApi")
    private static void buildStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Drawing system bar backgrounds and removing translucent status are what allow the
            // colour set next to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(activity.getResources().getColor(R.color.statusbar_red));
        }
    }

    /**
     * mCustomView is not read; the menu is anchored through the static quickButton, so it must
     * already be set.
     */
    private static void setFloatingButton(View mCustomView, final Activity activity) {
        // Builds the floating menu attached to the quick button
        SubActionButton.Builder rLSubBuilder = new SubActionButton.Builder(activity);

        ImageView imageIcon = new ImageView(activity);
        ImageView locationIcon = new ImageView(activity);
        ImageView quoteIcon = new ImageView(activity);

        imageIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_quickbutton_image));
        locationIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_quickbutton_location));
        quoteIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_quickbutton_quotes));

        // One builder is reused: each setContentView/build pair produces a separate sub-button,
        // spread over the 80 to 150 degree arc around quickButton.
        final FloatingActionMenu rightLowerMenu = new FloatingActionMenu.Builder(activity)
                .setStartAngle(80)
                .setEndAngle(150)
                .addSubActionView(rLSubBuilder.setContentView(imageIcon).build())
                .addSubActionView(rLSubBuilder.setContentView(locationIcon).build())
                .addSubActionView(rLSubBuilder.setContentView(quoteIcon).build())
                .attachTo(quickButton)
                .build();

        // Quote and image each start an activity and then close the menu with animation.
        quoteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity,
                        PostMessageActivity.class);
                // Request code 4 comes back to the calling activity's onActivityResult.
                activity.startActivityForResult(i, 4);
                rightLowerMenu.close(true);
            }
        });

        imageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity,
                        PostMediaActivity.class);
                activity.startActivity(i);
                rightLowerMenu.close(true);
            }
        });

        // Listen menu open and close events to animate the button's icon
        rightLowerMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {

            // The rotation is reset before animating because a single-value ObjectAnimator starts
            // from the current property; this gives a fixed 0 to 45 turn even after an interrupted
            // animation.
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                quickButton.setRotation(0);
                @SuppressLint("WrongConstant")
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 45);
                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(quickButton, pvhR);
                animation.start();
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                // Mirror of onMenuOpened: forces 45 first, then animates back to 0.
                quickButton.setRotation(45);
                @SuppressLint("WrongConstant")
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
                ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(quickButton, pvhR);
                animation.start();
            }
        });
    }

}
