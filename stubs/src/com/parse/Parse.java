// Stand-in for the Parse push SDK (a service that commands other machines; not rebuilt here): nothing to set up.
package com.parse;

import android.content.Context;

public class Parse {

    public static void initialize(Context context, String applicationId, String clientKey) {
    }
}
