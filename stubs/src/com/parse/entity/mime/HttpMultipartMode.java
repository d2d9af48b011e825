// Stand-in for the multipart builder once shipped inside the Parse SDK: hands on to Apache httpmime.
package com.parse.entity.mime;

public enum HttpMultipartMode {
    STRICT, BROWSER_COMPATIBLE, RFC6532;

    org.apache.http.entity.mime.HttpMultipartMode toApache() {
        return org.apache.http.entity.mime.HttpMultipartMode.valueOf(name());
    }
}
