package com.renrezo.qeepo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.utils.ImageLoaderUtil;

import java.util.List;

/**
 * Full-screen album photos ("list" extra, HOME_URL + content_url), swipeable, opening at
 * "selected".
 */
public class AlbumViewPagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_view_pager);

        final List<CommonModel> list = (List<CommonModel>) getIntent().getSerializableExtra("list");
        ViewPager pager = (ViewPager) findViewById(R.id.albumViewPager_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(AlbumViewPagerActivity.this);
                ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL)
                        + list.get(position).getProperty("content_url"), image, ImageLoaderUtil.getGlobalOption());
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("selected", 0));
    }
}
