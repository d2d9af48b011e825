package com.renrezo.qeepo;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.ImageLoaderUtil;

/**
 * Summary sheet of the "item" extra. "type_info" 0 is the asker of a question (user_avatar_thumb,
 * body); 1 or absent is an artist (avatar_thumb, username).
 */
public class SummaryArtistActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary_artist);
        ActionBarUtils.setCustomActionBar(this, "Info", ActionBarUtils.TypeActionBar.ACTIVITYBACK);

        CommonModel item = (CommonModel) getIntent().getSerializableExtra("item");
        boolean isAsker = getIntent().getIntExtra("type_info", 1) == 0;

        ImageView avatar = (ImageView) findViewById(R.id.summary_avatar);
        ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL)
                + item.getProperty(isAsker ? "user_avatar_thumb" : "avatar_thumb"),
                avatar, ImageLoaderUtil.getCircleOption(getResources(), 4));
        ((TextView) findViewById(R.id.summary_name)).setText(item.getProperty("name"));
        ((TextView) findViewById(R.id.summary_text)).setText(item.getProperty(isAsker ? "body" : "username"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
