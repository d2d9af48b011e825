// Stand-in for the multipart builder once shipped inside the Parse SDK: hands on to Apache httpmime.
package com.parse.entity.mime.content;

public interface ContentBody extends org.apache.http.entity.mime.content.ContentBody {
}
