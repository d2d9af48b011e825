/*
 * Sets up process-wide services once per app start: multidex loading, Parse with push messages
 * opening MainActivity, the shared ImageLoader and Flurry analytics. The static instance and
 * mainActivity fields let other classes reach the application, and an activity registered
 * elsewhere, without holding their own Context.
 */
package com.renrezo.qeepo;

import android.app.Activity;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.parse.Parse;
import com.parse.PushService;

public class MyApplication extends MultiDexApplication {
 
	private static MyApplication instance;
	public static Activity mainActivity;
	
    public static MyApplication getInstance(){
    	return instance;
    }
    
	@Override
	protected void attachBaseContext(Context base) {     
	   // Installed before super.attachBaseContext so classes in secondary dex files can load
	   // before any other startup code.
	   MultiDex.install(base);  
	   super.attachBaseContext(base);
	}
    
	public MyApplication(){
    	instance = this;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		PushService.setDefaultPushCallback(this, MainActivity.class);

		// Loads the most recently requested images first (LIFO) on threads at priority
		// NORM_PRIORITY - 2, which is 3. The disk cache has no size limit and names files by MD5.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.diskCache(new UnlimitedDiskCache(StorageUtils
						.getCacheDirectory(this), StorageUtils
						.getIndividualCacheDirectory(this),
						new Md5FileNameGenerator())).tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();

		// Must run before any ImageLoader display call elsewhere.
		ImageLoader.getInstance().init(config);
		
		// Any exception from analytics setup is caught and dropped, so the rest of startup goes
		// on.
		try {
		      FlurryAgent.setLogEnabled(true);
		      FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

		    } catch (Exception e) {
		      e.getMessage();
		    }
	}
}
