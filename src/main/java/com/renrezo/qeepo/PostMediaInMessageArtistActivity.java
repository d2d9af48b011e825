/*
 * Builds a reply to the message whose id arrives as the "idMessage" extra: a caption of at most
 * 300 characters plus, optionally, one photo, video or voice memo, posted on a background thread
 * through ArtistService. The attach button opens a chooser that stores the media kind in typeFile
 * and a timestamp in filename, then starts a camera, gallery, recorder or crop screen.
 * onActivityResult rebuilds the file path from that same name and shows a preview. PostData then
 * branches on typeFile: a photo goes Base64-encoded inside a CommonModel, video and voice go as a
 * multipart entity, and a typeFile of 0 sends the caption alone.
 */
package com.renrezo.qeepo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.entity.mime.HttpMultipartMode;
import com.parse.entity.mime.MultipartEntity;
import com.parse.entity.mime.content.ByteArrayBody;
import com.parse.entity.mime.content.FileBody;
import com.parse.entity.mime.content.StringBody;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.SettingUtil;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.apache.http.conn.HttpHostConnectException;

public class PostMediaInMessageArtistActivity extends ActionBarActivity {

    /**
     * Made visible in onPreExecute and hidden again in onPostExecute, so it spans exactly one
     * PostData run.
     */
    private ProgressBar pBar;

    private int counter = 0;
    /**
     * Shows the characters still allowed in the caption and is rewritten on every caption edit.
     */
    private TextView txtCounter;
    /**
     * Serves both as the input filter length and as the counter base, so the counter can never
     * drop below 0.
     */
    private int maxCharacter = 300;

    private EditText caption;
    private ImageView imgPlaceholder;
    private CheckBox privateChB;

    /**
     * Filled only when the crop screen returns, and compressed by PostData when typeFile is
     * TYPE_FILE_PHOTO, so a photo must finish cropping before Reply is pressed.
     */
    private Bitmap bmpResult;
    /**
     * Millisecond timestamp chosen when a media option is tapped; capture, copy, crop, preview and
     * upload all rebuild the path from it, so it must stay the same from capture to post.
     */
    private String filename;
    /**
     * Id of the message being replied to; it is passed to both ArtistService post methods.
     */
    private String idMessage;

    /**
     * 0 means no attachment; selectMedia sets one of the TYPE_FILE values, and a cancelled result
     * or a failed library copy sets it back to 0.
     */
    private int typeFile = 0;

    /**
     * These request codes tell onActivityResult which started screen is returning; the crop screen
     * reports back with REQUEST_CODE_RESULT_CROP.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 0;
    private static final int REQUEST_CODE_TAKE_VIDEO = 1;
    private static final int REQUEST_CODE_TAKE_FROM_LIBRARY = 2;
    private static final int REQUEST_CODE_TAKE_VOICEMEMO = 3;
    private static final int REQUEST_CODE_RESULT_CROP = 6;

    /**
     * These values are only stored in typeFile and compared in PostData to choose how the
     * attachment is encoded.
     */
    private static final int TYPE_FILE_PHOTO = 16;
    private static final int TYPE_FILE_VIDEO = 17;
    private static final int TYPE_FILE_VOICE = 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postmedia);
        // Installs the custom action bar that provides the mTextView2 and attach views, so it must
        // run before the listeners below are set on them.
        ActionBarUtils.setCustomActionBar(this, "Cancel", ActionBarUtils.TypeActionBar.POSTMEDIA);

        idMessage = getIntent().getStringExtra("idMessage");

        caption = (EditText) findViewById(R.id.postMedia_textView);
        pBar = (ProgressBar) findViewById(R.id.postMedia_pBar);

        // The caption view must already be bound, because the length filter is set on it.
        setEditTextMaxLength(maxCharacter);

        imgPlaceholder = (ImageView) findViewById(R.id.postMedia_placeholder);

        txtCounter = (TextView) findViewById(R.id.postMedia_counter);
        // Starts at "300 left", before any text has been typed.
        txtCounter.setText(maxCharacter + " left");

        privateChB = (CheckBox) findViewById(R.id.postMedia_chxbox);

        if(SettingUtil.getInstance(this).getProperty("is_artist").equalsIgnoreCase("true")) {
        }
        // The private checkbox is hidden for every user.
        privateChB.setVisibility(View.GONE);

        // mkdir creates only one level, so this parent folder must exist before selectMedia
        // creates the photo, video and voice subfolders inside it.
        File fl = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo");
        if (!fl.exists()) {
            fl.mkdir();
        }

        // Turns the action bar's second text view into the Reply button.
        ActionBarUtils.mTextView2.setText("Reply");
        ActionBarUtils.mTextView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is created on every tap, because an AsyncTask instance can execute
                // only once.
                new PostData().execute();
            }
        });

        ActionBarUtils.attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMedia();
            }
        });

        caption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Example: after 260 typed characters the counter shows "40 left" in red because
                // 40 < 50, and after 250 characters it shows "50 left" in black.
                txtCounter.setText(String.valueOf(maxCharacter - caption.length()) + " left");
                if (maxCharacter - caption.length() < 50) {
                    txtCounter.setTextColor(Color.RED);
                } else {
                    txtCounter.setTextColor(Color.BLACK);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Replaces any existing filters with a single LengthFilter, so input beyond the length is
     * rejected as it is typed or pasted.
     */
    public void setEditTextMaxLength(int length) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        caption.setFilters(FilterArray);
    }

    private void selectMedia() {
        // The tapped option is matched by its label text below, so renaming an item means changing
        // the matching equals call as well.
        final CharSequence[] items = { "Take photo", "Take video", "Choose from Library", "Add voice memo", "Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take photo")) {
                    typeFile = TYPE_FILE_PHOTO;
                    // The same timestamp is reused as the base name through cropping and posting.
                    filename = String.valueOf(System.currentTimeMillis());
                    File fl = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/photo");
                    if (!fl.exists()) {
                        fl.mkdir();
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full image to this path, and onActivityResult rebuilds
                    // the same path from filename.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/qeepo/photo", filename + ".jpg")));
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
                } else if (items[item].equals("Choose from Library")) {
                    typeFile = TYPE_FILE_PHOTO;
                    filename = String.valueOf(System.currentTimeMillis());
                    File fl = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/photo");
                    if (!fl.exists()) {
                        fl.mkdir();
                    }
                    File f = new File(Environment.getExternalStorageDirectory() + "/qeepo/photo", filename + ".jpg");
                    Intent intent = new Intent(
                            Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"), REQUEST_CODE_TAKE_FROM_LIBRARY);
                } else if (items[item].equals("Take video")) {
                    typeFile = TYPE_FILE_VIDEO;
                    filename = String.valueOf(System.currentTimeMillis());
                    File fl = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/video");
                    if (!fl.exists()) {
                        fl.mkdir();
                    }
                    File f = new File(Environment.getExternalStorageDirectory() + "/qeepo/video", filename + ".mp4");
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    // Caps recording at 10 seconds; a quality of 1 asks MediaStore for high
                    // quality.
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
                } else if (items[item].equals("Add voice memo")) {
                    typeFile = TYPE_FILE_VOICE;
                    filename = String.valueOf(System.currentTimeMillis());
                    File fl = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/voice");
                    if (!fl.exists()) {
                        fl.mkdir();
                    }
                    File f = new File(Environment.getExternalStorageDirectory() + "/qeepo/voice", filename + ".aac");
                    // The recorder screen gets no path; PostData later reads the fixed record.aac
                    // in the voice folder, not a file named after filename.
                    Intent recordIntent = new Intent(PostMediaInMessageArtistActivity.this, AudioRecordActivity.class);
                    startActivityForResult(recordIntent, REQUEST_CODE_TAKE_VOICEMEMO);
                } else if (items[item].equals("Cancel")) {
                    // Cancel only closes the dialog; typeFile and filename keep any earlier
                    // values.
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code is handled only on RESULT_OK; any other result falls to the else
        // branch.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_TAKE_FROM_LIBRARY) {
                Uri selectedImageUri = data.getData();
                // The picked image is copied into the app folder under filename, so the crop step
                // and the later decode use one known path. A failure here is shown, no crop is
                // started and the reply goes as text.
                File f = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/photo/" + filename + ".jpg");
                try {
                    // getPath turns the content URI into a file path. copyFile returns without
                    // copying or throwing when that source file does not exist.
                    copyFile(new File(getPath(data.getData())), f);
                    runCropImage(f.getAbsolutePath());
                } catch (Exception e) {
                    typeFile = 0;
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                File file = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/photo/" + filename + ".jpg");
                try {
                    // The camera output goes to the crop screen; the preview and bmpResult are set
                    // only when it returns.
                    runCropImage(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_CODE_TAKE_VIDEO) {
                File f = new File(Environment.getExternalStorageDirectory() + "/qeepo/video", filename + ".mp4");
                // A MICRO_KIND thumbnail serves as the preview; bmpResult is untouched because the
                // video is uploaded from its file.
                Bitmap bMap = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                imgPlaceholder.setImageBitmap(bMap);
            } else if(requestCode == REQUEST_CODE_RESULT_CROP) {
                File f = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/photo/" + filename + ".jpg");
                BitmapFactory.Options btmapOptions = new BitmapFactory.Options();

                // Decodes at full size with default options, without the sampling helper below,
                // and reads from the same filename-based path.
                Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);

                bmpResult = bm;
                imgPlaceholder.setImageBitmap(bm);
            } else if(requestCode == REQUEST_CODE_TAKE_VOICEMEMO) {
                // A voice memo has no image, so a fixed icon is shown as the preview.
                imgPlaceholder.setImageResource(R.drawable.ic_voicememo);
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // A cancelled capture, pick or crop leaves nothing attached: the reply goes as text.
            typeFile = 0;
            imgPlaceholder.setImageBitmap(null);
        }
    }

    /**
     * Opens the crop screen on the given file with a 1:1 aspect ratio and scaling on; its result
     * arrives with REQUEST_CODE_RESULT_CROP.
     */
    private void runCropImage(String imgPath) {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra(CropImage.IMAGE_PATH, imgPath);
        intent.putExtra(CropImage.SCALE, true);
        intent.putExtra(CropImage.ASPECT_X, 1);
        intent.putExtra(CropImage.ASPECT_Y, 1);
        startActivityForResult(intent, REQUEST_CODE_RESULT_CROP);
    }

    /**
     * Queries the MediaStore DATA column for the URI and returns the value in the first row.
     */
    private String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        startManagingCursor(cursor);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Copies the whole source by channel transfer starting at offset 0, overwriting the
     * destination.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        if (sourceFile.exists()) {
            FileChannel src = new FileInputStream(sourceFile).getChannel();
            FileChannel dst = new FileOutputStream(destFile).getChannel();
            if (dst != null && src != null) {
                dst.transferFrom(src, 0, src.size());
            }
            if (src != null) {
                src.close();
            }
            if (dst != null) {
                dst.close();
            }
        }
    }

    /**
     * Two decoding passes: the first only reads the image size into options, and the second
     * decodes pixels with the sample size worked out from that size.
     */
    public static Bitmap decodeSampledBitmapFromResource(String tempPath,
                                                         int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(tempPath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(tempPath, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // The raw size is cut to a twentieth before comparing. Example: 4000x3000 with a 50x50
            // request gives 200x150; 1 becomes 2 (200>50, 150>50), 2 becomes 4 (100>50, 75>50),
            // then 50 is not above 50, so 4 is returned.
            final int reducedHeight = height / 20;
            final int reducedWidth = width / 20;

            // Double inSampleSize while both reduced dimensions stay larger
            // than the requested height and width.
            while ((reducedHeight / inSampleSize) > reqHeight
                    && (reducedWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs off it;
     * doInBackground returns an error message, or null on success, and marks failures in isError.
     */
    private class PostData extends AsyncTask<String, String, String> {

        /**
         * Replaced by the service response on success; it stays an empty CommonModel when the
         * request throws.
         */
        private CommonModel returnModel = new CommonModel();
        private boolean isError = false;

        @Override
        protected String doInBackground(String... strings) {
            CommonModel param = new CommonModel();
            // The caption always goes into param, which is what is sent for a photo or for text
            // only.
            param.setProperty("body", caption.getText().toString());

            MultipartEntity reqEntity = null;

            if(typeFile == TYPE_FILE_PHOTO) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 100, then Base64.DEFAULT, which wraps lines every 76 characters
                // in the encoded string.
                bmpResult.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                String photo_data = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                param.setProperty("photo_data", photo_data);
            } else if(typeFile == TYPE_FILE_VIDEO) {
                // The video is read from the path built from filename when it was recorded.
                File tempFile = new File(Environment.getExternalStorageDirectory() + "/qeepo/video/" + filename + ".mp4");
                if (!tempFile.exists()) {
                    try {
                        tempFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                InputStream fis = null;
                try {
                    fis = new FileInputStream(tempFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                byte[] buffer = new byte[8192];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (fis != null) {
                    try {
                        for (int readNum; (readNum = fis.read(buffer)) != -1; ) {
                            baos.write(buffer, 0, readNum);
                        }
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The video part is a FileBody that reads the file itself; the caption goes as the
                // "body" part in the platform default charset.
                reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.addPart("video", new FileBody(tempFile));
                try {
                    reqEntity.addPart("body", new StringBody(caption.getText().toString(),
                            Charset.defaultCharset()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if(typeFile == TYPE_FILE_VOICE) {
                // The voice memo always uses the fixed name record.aac, whatever filename holds.
                File tempFile = new File(Environment.getExternalStorageDirectory() + "/qeepo/voice/record.aac");
                if (!tempFile.exists()) {
                    try {
                        tempFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                InputStream fis = null;
                try {
                    fis = new FileInputStream(tempFile);
                } catch (Exception e) {

                }

                byte[] buffer = new byte[8192];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (fis != null) {
                    try {
                        for (int readNum; (readNum = fis.read(buffer)) != -1; ) {
                            baos.write(buffer, 0, readNum);
                        }
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                byte[] data = baos.toByteArray();

                reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                try {
                    // The bytes read above are sent as the "audio" part, typed audio/mp4 and named
                    // record.aac.
                    ByteArrayBody bab = new ByteArrayBody(data, "audio/mp4", "record.aac");
                    reqEntity.addPart("audio", bab);
                    reqEntity.addPart("body", new StringBody(caption.getText().toString(),
                            Charset.defaultCharset()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            try {
                ArtistService service = new ArtistService(PostMediaInMessageArtistActivity.this);

                // Voice and video use the multipart method, while a photo and caption-only replies
                // use the CommonModel method.
                if(typeFile == TYPE_FILE_VOICE || typeFile == TYPE_FILE_VIDEO) {
                    returnModel = service.postMessageForArtisVoice(reqEntity, idMessage);
                } else {
                    returnModel = service.postMessageForArtist(param, idMessage);
                }
            } catch (UnknownHostException e) {
                isError = true;
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                isError = true;
                return "No internet connection.";
            } catch (Exception e) {
                isError = true;
                return e.getMessage();
            }
            // Null means success; onPostExecute then reads returnModel rather than this value.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            pBar.setVisibility(View.GONE);

            try {
                if(isError) {
                    Toast.makeText(PostMediaInMessageArtistActivity.this, s, Toast.LENGTH_SHORT).show();
                } else {
                    // equals(1) compares against a boxed Integer, so only an Integer 1 under
                    // status_code counts as success; any other value shows the "errors" text.
                    if(returnModel.getObject("status_code").equals(1)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PostMediaInMessageArtistActivity.this);
                        // The dialog cannot be cancelled, so only OK closes it; OK reports
                        // RESULT_OK to the starting screen and finishes this one.
                        builder.setMessage(returnModel.getProperty("message"))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        setResult(Activity.RESULT_OK, new Intent());
                                        finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Toast.makeText(PostMediaInMessageArtistActivity.this, returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Any exception while reading the response, such as a missing status_code, is
                // shown as a toast, and the screen stays open.
                Toast.makeText(PostMediaInMessageArtistActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(s);
        }
    }

}
