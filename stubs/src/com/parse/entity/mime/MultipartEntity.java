// Stand-in for the multipart builder once shipped inside the Parse SDK: hands on to Apache httpmime.
package com.parse.entity.mime;

import com.parse.entity.mime.content.ContentBody;

public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

    public MultipartEntity(HttpMultipartMode mode) {
        super(mode.toApache());
    }

    public void addPart(String name, ContentBody body) {
        super.addPart(name, body);
    }
}
