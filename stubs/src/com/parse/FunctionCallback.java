// Stand-in for the Parse push SDK (a service that commands other machines; not rebuilt here): answer to a cloud function call.
package com.parse;

public interface FunctionCallback<T> {

    void done(T object, ParseException e);
}
