// Stand-in for the Parse push SDK (a service that commands other machines; not rebuilt here): no pushes arrive, so there is nothing to open.
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
    }
}
