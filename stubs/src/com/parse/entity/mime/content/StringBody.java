// Stand-in for the multipart builder once shipped inside the Parse SDK: hands on to Apache httpmime.
package com.parse.entity.mime.content;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringBody extends org.apache.http.entity.mime.content.StringBody implements ContentBody {

    public StringBody(String text) throws UnsupportedEncodingException {
        // Defaults to UTF-8, whereas httpmime's own one-argument StringBody uses US-ASCII.
        this(text, Charset.forName("UTF-8"));
    }

    public StringBody(String text, Charset charset) throws UnsupportedEncodingException {
        super(text, charset);
    }
}
