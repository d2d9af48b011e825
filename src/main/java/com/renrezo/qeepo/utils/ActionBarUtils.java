/*
 * Builds a custom support action bar for an activity from the layout_actionbars layout, then
 * styles it according to a TypeActionBar value. setCustomActionBar inflates the layout and stores
 * its title, second title and attach views in static fields. It then sets the bar's home, up and
 * padding options for the chosen type, wires the quick button to open PostMediaActivity, and
 * finally calls setFloatingButton and buildStatusBar. The static fields are shared across
 * activities, so each call overwrites what the previous call stored. For SEARCHVIEW, sView must be
 * assigned by the caller beforehand, because it is only read here.
 */
package com.renrezo.qeepo.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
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

import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.renrezo.qeepo.PostMediaActivity;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.utils.view.TextViewCustom;

/**
 * The deprecation suppression covers the Resources.getDrawable(int) calls in setFloatingButton.
 */
@SuppressWarnings("deprecation")
public class ActionBarUtils {

    /**
     * Both are reassigned on every setCustomActionBar call, so after a second activity builds its
     * bar they point at that activity's views, not the first one's.
     */
    public static ImageView quickButton, attach;
    public static TextViewCustom mTitleTextView, mTextView2;
    /**
     * Never assigned in this class; a caller must store a SearchView here before requesting
     * SEARCHVIEW, or the first sView call in that branch throws.
     */
    public static SearchView sView;
    /**
     * Set only in the SEARCHVIEW branch; other types leave whatever an earlier search bar stored.
     */
    public static ImageView closeButton;

    /**
     * Ids run 0 to 7 in declaration order, and setCustomActionBar picks its branch by comparing
     * getValue() results rather than the constants themselves.
     */
    public enum TypeActionBar {
        ACTIVITY(0), ACTIVITYBACK(1), FRAGMENTBACK(2), SEARCHVIEW(3), POSTMESSAGE(
                4), POSTMEDIA(5), OPTIONS(6), FRAGMENTBACKWITHOPTIONMENU(7);
        private final int id;

        TypeActionBar(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    public static void setCustomActionBar(final ActionBarActivity activity, String title,
            TypeActionBar type) {
        // No null check is made, so the activity's theme must provide a support action bar.
        final ActionBar mActionBar = activity.getSupportActionBar();
        // Title, icon and logo are switched off so only the inflated custom view is visible in the
        // bar.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setIcon(null);

        mActionBar.setDisplayUseLogoEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(activity);

        // Inflated with no parent, so the view takes the layout params the action bar gives it
        // when set as custom view.
        View mCustomView = mInflater.inflate(R.layout.layout_actionbars, null,
                false);
        mTitleTextView = (TextViewCustom) mCustomView
                .findViewById(R.id.layoutActionbar_title);
        mTextView2 = (TextViewCustom) mCustomView
                .findViewById(R.id.layoutActionbar_title2);
        attach = (ImageView) mCustomView
                .findViewById(R.id.layoutActionbar_attach);
        // S: For uses ticker
        mTitleTextView.setSelected(true);

        mTitleTextView.setText(title);

        mActionBar.setCustomView(mCustomView);
        // setCustomView alone does not display the view; this flag makes the bar show it.
        mActionBar.setDisplayShowCustomEnabled(true);

        mActionBar.show();

        RelativeLayout layout = (RelativeLayout) mCustomView
                .findViewById(R.id.relativeType1);

        Resources r = activity.getResources();

        // One colour is shared by every branch below.
        String color = "#00702f";
        // Every one of the eight enum values has a branch in this chain.
        if (TypeActionBar.ACTIVITY.getValue() == type.getValue()) {

            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor(color)));
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);

        } else if (TypeActionBar.ACTIVITYBACK.getValue() == type.getValue()) {

            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor(color)));
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // -40 dp becomes -80 px at density 2.0 and -60 px at 1.5; the (int) cast truncates
            // toward zero, and the negative left padding pulls the title text left.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -40,
                    r.getDisplayMetrics());
            mTitleTextView.setPadding((int) px, 0, 0, 0);

        } else if (TypeActionBar.FRAGMENTBACK.getValue() == type.getValue()) {

            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor(color)));
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -40,
                    r.getDisplayMetrics());
            mTitleTextView.setPadding((int) px, 0, 0, 0);
            // setTextSize(float) uses scaled pixels, so 16 here means 16 sp.
            mTitleTextView.setTextSize(16);

        } else if (TypeActionBar.FRAGMENTBACKWITHOPTIONMENU.getValue() == type.getValue()) {

            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor(color)));
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // Unlike FRAGMENTBACK, no negative padding is applied, so the title keeps its layout
            // position.
            mTitleTextView.setTextSize(16);


        } else if (TypeActionBar.OPTIONS.getValue() == type.getValue()) {

            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor(color)));
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -40,
                    r.getDisplayMetrics());
            mTitleTextView.setPadding((int) px, 0, 0, 0);
            mTitleTextView.setTextSize(19);

        } else if (TypeActionBar.SEARCHVIEW.getValue() == type.getValue()) {

            // Relies on sView having been set elsewhere before this call.
            sView.setVisibility(View.VISIBLE);
            // S: For remove search icon
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor(color)));
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);

            // These framework view ids have no public R constant, so each is looked up by name at
            // runtime and then found inside sView.
            int magId = sView.getContext().getResources()
                    .getIdentifier("android:id/search_mag_icon", null, null);
            ImageView magImage = (ImageView) sView.findViewById(magId);
            // Zero-size params plus GONE make the magnifier take no space in the search row.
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

            // Resolved through the activity's resources rather than sView's context; framework ids
            // are the same in both.
            int searchSrcTextId = activity.getResources().getIdentifier(
                    "android:id/search_src_text", null, null);
            EditText searchEditText = (EditText) sView
                    .findViewById(searchSrcTextId);
            searchEditText.setTextColor(Color.BLACK);
            searchEditText.setHintTextColor(Color.GRAY);
            searchEditText.setHint("type here...");
            // Puts ic_search at the left inside the text field; the padding of 5 is in pixels, not
            // dp.
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_search, 0, 0, 0);
            searchEditText.setCompoundDrawablePadding(5);

        } else if (TypeActionBar.POSTMESSAGE.getValue() == type.getValue()) {

            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor(color)));
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);

            // 10 dp in pixels, e.g. 30 px at density 3.0, used as the title's left margin.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    r.getDisplayMetrics());

            mTextView2.setText("Send");

            // These new params replace the title's params from the layout, so any rules it had
            // there are dropped; only the margin and vertical centring remain.
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins((int) px, 0, 0, 0);
            titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
            mTitleTextView.setLayoutParams(titleParams);
            mTitleTextView.setGravity(Gravity.LEFT);

            // In this mode tapping the title closes the activity.
            mTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });

        } else if (TypeActionBar.POSTMEDIA.getValue() == type.getValue()) {

            mActionBar.setBackgroundDrawable(new ColorDrawable(Color
                    .parseColor(color)));
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            // The attach icon is made visible only for POSTMEDIA.
            attach.setVisibility(View.VISIBLE);
            mTextView2.setText("Send");

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Same 10 dp left margin as POSTMESSAGE, but the title's gravity is left unchanged
            // here.
            titleParams.setMargins((int) TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                                    r.getDisplayMetrics()), 0, 0,
                    0);
            titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
            mTitleTextView.setLayoutParams(titleParams);
            mTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });

        }
        // Wired for every type, after the branch chain, so the quick button always opens
        // PostMediaActivity.
        quickButton = (ImageView) mCustomView
                .findViewById(R.id.layoutActionbar_quickButton);

        quickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(activity,
                        PostMediaActivity.class);
                activity.startActivity(i);
            }
        });

        // Runs after the custom view is attached to the bar.
        setFloatingButton(activity);
        buildStatusBar(activity);
    }

    /**
     * Adds the flag that lets the window draw the system bar backgrounds and removes translucent
     * status, only on API 21 and above; no status bar colour is set here, so the theme's colour
     * applies.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void buildStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Creates a sub-action button builder and two ImageViews carrying the timeline image and quote
     * drawables.
     */
    private static void setFloatingButton(Activity activity) {
        SubActionButton.Builder rLSubBuilder = new SubActionButton.Builder(activity);

        ImageView imageIcon = new ImageView(activity);
        ImageView quoteIcon = new ImageView(activity);


        imageIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_timeline_image));

        quoteIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_timeline_quote));

    }
}
