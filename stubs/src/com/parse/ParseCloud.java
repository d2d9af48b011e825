// Stand-in for the Parse push SDK (a service that commands other machines; not rebuilt here): a cloud function call is
// recorded (the last one can be read back) and answered through the callback with no result.
package com.parse;

import java.util.Map;

public class ParseCloud {

    private static String lastName;
    private static Map<String, ?> lastParams;

    public static <T> void callFunctionInBackground(String name, Map<String, ?> params, FunctionCallback<T> callback) {
        lastName = name;
        lastParams = params;
        // Answers at once on the calling thread, whereas Parse runs the function on its server and
        // answers later.
        callback.done(null, null);
    }

    public static String getLastName() {
        return lastName;
    }

    public static Map<String, ?> getLastParams() {
        return lastParams;
    }
}
