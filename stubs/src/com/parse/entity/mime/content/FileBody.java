// Stand-in for the multipart builder once shipped inside the Parse SDK: hands on to Apache httpmime.
package com.parse.entity.mime.content;

import java.io.File;

public class FileBody extends org.apache.http.entity.mime.content.FileBody implements ContentBody {

    public FileBody(File file) {
        super(file);
    }
}
