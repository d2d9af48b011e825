/*
 * Fragment that also acts as a tab content factory, handing back an empty View for every tab tag,
 * and replaces the host activity's content with activity_dummy when it is created.
 */
package com.renrezo.qeepo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TabHost;

@SuppressLint("ValidFragment")
public class DummyTabContent extends Fragment implements TabHost.TabContentFactory {
    private Context mContext;

    public DummyTabContent(Context context) {
        mContext = context;
    }

    @Override
    public View createTabContent(String tag) {
        return new View(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setContentView(R.layout.activity_dummy);
    }
}
