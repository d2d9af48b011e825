/*
 * Hosts the app's five-tab home screen: the TabHost supplies only the tab bar, and its change
 * listener swaps fragments into the main_tabcontent frame. onCreate builds the tabs through
 * setTabHost. On every switch the listener detaches each tagged tab fragment, adds a fresh one for
 * the chosen tab, clears the fragment back stack and restyles the bar. selectedTab is kept 1-based
 * and is converted to TabHost's 0-based index only when the tabs are first shown. Back presses
 * unwind pushed fragments before leaving the activity.
 */
package com.renrezo.qeepo;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.renrezo.qeepo.fragment.FollowingFragment;
import com.renrezo.qeepo.fragment.InspiratorListFragment;
import com.renrezo.qeepo.fragment.MessageForArtistFragment;
import com.renrezo.qeepo.fragment.MessageForUserFragment;
import com.renrezo.qeepo.fragment.ProfileFragment;
import com.renrezo.qeepo.fragment.TimelineFragment;
import com.renrezo.qeepo.utils.SettingUtil;

public class MainActivity extends ActionBarActivity {
	
	
	private TabHost tabHost;
	private TabHost.TabSpec tab1;
	private TabHost.TabSpec tab2;
	private TabHost.TabSpec tab3;
	private TabHost.TabSpec tab4;
	private TabHost.TabSpec tab5;
	TabHost.OnTabChangeListener tabChangeListener;
	
	/**
	 * 1-based tab number; the default 3 opens on the third tab, and onTabChanged rewrites it on
	 * each switch.
	 */
	private int selectedTab = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    
	    // permitAll lifts every StrictMode thread check, so disk or network work on the main
	    // thread is not reported.
	    StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(tp);
	    
	    tabHost = (TabHost) findViewById(android.R.id.tabhost);
        setTabHost(selectedTab);
	    setStatusBarColor();		
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setStatusBarColor(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    Window window = getWindow();
		    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    window.setStatusBarColor(this.getResources().getColor(R.color.main_color));
		}
	}
	
	/**
	 * Builds the five tabs and shows currentTab, a 1-based number; setup() is required because
	 * this TabHost comes from a layout rather than a TabActivity.
	 */
	private void setTabHost(int currentTab){
		tabHost.setup();
		
		// Each switch rebuilds the chosen screen. Old tab fragments are detached, not removed, and
		// a new instance is added under the same tag, so state from an earlier visit is not
		// reused.
		tabChangeListener = new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				FragmentManager fm = getSupportFragmentManager();
				Fragment tab1Fragment = fm.findFragmentByTag("tab1");
				Fragment tab2Fragment = fm.findFragmentByTag("tab2");
				Fragment tab3Fragment = fm.findFragmentByTag("tab3");
				Fragment tab4Fragment = fm.findFragmentByTag("tab4");
				Fragment tab5Fragment = fm.findFragmentByTag("tab5");
				
				FragmentTransaction ft = fm.beginTransaction();
				
				if (tab1Fragment != null)
					ft.detach(tab1Fragment);
				
				if (tab2Fragment != null)
					ft.detach(tab2Fragment);
				
				if (tab3Fragment != null)
					ft.detach(tab3Fragment);
				
				if (tab4Fragment != null)
					ft.detach(tab4Fragment);
				
				if (tab5Fragment != null)
					ft.detach(tab5Fragment);
				
				
				if (tabId.equalsIgnoreCase("tab1")){
					// Add new TabFragment #1 to the FrameLayout
					ft.add(R.id.main_tabcontent, InspiratorListFragment.newInstance(), "tab1");
					selectedTab = 1;
				} else if (tabId.equalsIgnoreCase("tab2")){
					// Add new TabFragment #2 to the FrameLayout
					ft.add(R.id.main_tabcontent, FollowingFragment.newInstance(), "tab2");
					selectedTab = 2;
				} else if (tabId.equalsIgnoreCase("tab3")){
					// Add new TabFragment #3 to the FrameLayout
					ft.add(R.id.main_tabcontent, TimelineFragment.newInstanceGlobal(), "tab3");
					selectedTab = 3;
				} else if (tabId.equalsIgnoreCase("tab4")){
					// Add new TabFragment #4 to the FrameLayout
					boolean isArtist = SettingUtil.getInstance(MainActivity.this).getProperty("is_artist").equalsIgnoreCase("true");
					if (!isArtist)
						ft.add(R.id.main_tabcontent, MessageForUserFragment.newInstance(), "tab4");
					else
						ft.add(R.id.main_tabcontent, MessageForArtistFragment.newInstance(), "tab4");
					selectedTab = 4;
				} else if (tabId.equalsIgnoreCase("tab5")){
					// Add new TabFragment #5 to the FrameLayout
					ft.add(R.id.main_tabcontent, ProfileFragment.newInstance(), "tab5");
					selectedTab = 5;
				} else {
					ft.attach(TimelineFragment.newInstanceGlobal());
					selectedTab = 1;
				}
				// Drops every back-stack entry, so screens pushed inside the old tab are gone, and
				// Back after a switch goes to super.onBackPressed instead of into that tab.
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				// Commit the fragment transaction
				ft.commit();
				setColorWidget2();
			}
        };
        // Registered before the tabs are added, so the selections TabHost makes while tabs are
        // added, and the setCurrentTab call below, all pass through onTabChanged and place a
        // fragment.
        tabHost.setOnTabChangedListener(tabChangeListener);
        
        // These tags must equal the strings onTabChanged compares and the fragment tags it
        // searches. Renaming one side alone sends that tab to the final else branch.
        tab1=tabHost.newTabSpec("tab1");
        tab2=tabHost.newTabSpec("tab2");
        tab3=tabHost.newTabSpec("tab3");
        tab4=tabHost.newTabSpec("tab4");
        tab5=tabHost.newTabSpec("tab5");
        
        tab1.setIndicator(createTabIndicator(tabHost, "kjagskd", R.drawable.tab_angel));
        tab1.setContent(new DummyTabContent(this));

        tab2.setIndicator(createTabIndicator(tabHost, "", R.drawable.tab_following));
        tab2.setContent(new DummyTabContent(this));

        tab3.setIndicator(createTabIndicator(tabHost, "", R.drawable.tab_home));
        tab3.setContent(new DummyTabContent(this));

        tab4.setIndicator(createTabIndicator(tabHost, "", R.drawable.tab_message));
        tab4.setContent(new DummyTabContent(this));
        
        tab5.setIndicator(createTabIndicator(tabHost, "", R.drawable.tab_profile));
        tab5.setContent(new DummyTabContent(this));
	   
        tabHost.addTab(tab1);
        tabHost.addTab(tab2);
        tabHost.addTab(tab3);
        tabHost.addTab(tab4);
        tabHost.addTab(tab5);
        
        // Converts the 1-based number to TabHost's 0-based index: the default 3 selects index 2,
        // which is the tab3 timeline.
        tabHost.setCurrentTab(currentTab-1);
        
        setColorWidget2();
	}

	/**
	 * Inflates one tab button from tab_indicator and sets only its icon; textResource is never
	 * applied to a view. attachToRoot is false because TabHost adds the view itself.
	 */
	private View createTabIndicator(TabHost tabHost, String textResource,
		      int iconResource) {

	    View tabIndicator = LayoutInflater.from(this).inflate(
	    		R.layout.tab_indicator, tabHost.getTabWidget(), false);

	    ImageView icon = (ImageView) tabIndicator.findViewById(android.R.id.icon);
	    icon.setImageResource(iconResource);

	    return tabIndicator;
	}
	
	private void setColorWidget2(){
		tabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.main_color));
		tabHost.getTabWidget().setStripEnabled(false);
		tabHost.getTabWidget().setDividerDrawable(null);
	}
	
	/**
	 * Gives each tab view its plain background by position, then gives the current one its
	 * selected variant. The mapping follows the order in which setTabHost adds the tabs.
	 */
	private void setColorWidget() {

	    tabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.main_color));
	    tabHost.getTabWidget().setDividerDrawable(null);
	 
	    for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
				LinearLayout.LayoutParams layoutParams;
				View v = tabHost.getTabWidget().getChildAt(i);
	
				layoutParams = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(i).getLayoutParams();
				
				if (i == 0){
					v.setBackgroundResource(R.drawable.ic_inspirator);
				}
				if (i == 1){
					v.setBackgroundResource(R.drawable.ic_following);
				}
				if (i == 2){
					v.setBackgroundResource(R.drawable.ic_timeline);
				}
				if (i == 3){
					v.setBackgroundResource(R.drawable.ic_message);
				}
				if (i == 4){
					v.setBackgroundResource(R.drawable.ic_profile);
				}
					
				v.setPadding(0, 10, 0, 10);
	    }
		View v = tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab());
		LinearLayout.LayoutParams layoutParams;
	    layoutParams = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).getLayoutParams();
		if (tabHost.getCurrentTab() == 0){
			v.setBackgroundResource(R.drawable.ic_inspirator_selected);
		}
		else if (tabHost.getCurrentTab() == 1){
			v.setBackgroundResource(R.drawable.ic_following_selected);
		}
		else if (tabHost.getCurrentTab() == 2){
			v.setBackgroundResource(R.drawable.ic_timeline_selected);
		}
		else if (tabHost.getCurrentTab() == 3){
			v.setBackgroundResource(R.drawable.ic_message_selected);
		}
		else if (tabHost.getCurrentTab() == 4){
			v.setBackgroundResource(R.drawable.ic_profile_selected);
		}
    }
	
	/**
	 * Pops one fragment back-stack entry if there is any; only when the stack is empty does the
	 * default behaviour finish the activity.
	 */
	@Override
	public void onBackPressed(){
		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
			getSupportFragmentManager().popBackStack();
		else
			super.onBackPressed();
	}
}
