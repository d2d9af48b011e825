/*
 * Banner view that inflates its own layout and shows itself only when Connectivity.isConnectedFast
 * reports false, hiding itself again when its close button is tapped. Every constructor goes
 * through initView, and the connection is checked only there, so a banner created while online
 * stays hidden unless other code changes its visibility.
 */
package com.renrezo.qeepo.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renrezo.qeepo.R;
import com.renrezo.qeepo.utils.Connectivity;

public class AlertConnection extends RelativeLayout {

    /**
     *  View
     */
    private ImageView btnClose;
    private static final String TAG = AlertConnection.class.getSimpleName();

    /**
     * Constructor
     * by code
     *
     * @param context
     */
    public AlertConnection(Context context) {
        super(context);

        initView(context);
    }

    /**
     * Constructor
     * by xml
     *
     * @param context
     * @param attrs
     */
    public AlertConnection(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public AlertConnection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    /**
     * Load UI from XML file
     *
     * @param pContext
     */
    private void initView(Context pContext) {
        LayoutInflater inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the layout to this view makes its children children of the banner, which is
        // why findViewById below can find the close button.
        inflater.inflate(R.layout.alert_connection_view, this, true);

        int connection_status = View.GONE;
        if(!Connectivity.isConnectedFast(pContext)){
            connection_status = View.VISIBLE;
        }
        setVisibility(connection_status);

        btnClose = (ImageView) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only hides the banner; it does not remove it or check the connection
                // again.
                setVisibility(View.GONE);
            }
        });
    }
}
