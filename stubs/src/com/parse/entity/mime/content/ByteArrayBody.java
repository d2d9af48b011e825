// Stand-in for the multipart builder once shipped inside the Parse SDK: hands on to Apache httpmime.
package com.parse.entity.mime.content;

public class ByteArrayBody extends org.apache.http.entity.mime.content.ByteArrayBody implements ContentBody {

    public ByteArrayBody(byte[] data, String mimeType, String filename) {
        super(data, mimeType, filename);
    }
}
