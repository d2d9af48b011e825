/*
 * Lets the user write a caption of up to 300 characters, attach one photo, video or voice memo,
 * and send them as a message to the recipient whose id arrives in the "idArtis" intent extra. The
 * attach button opens a chooser whose choice sets typeFile and a timestamp filename, then launches
 * the camera, the gallery, the video recorder or AudioRecordActivity. onActivityResult picks up
 * the resulting file under the qeepo folder on external storage, crops photos to a square and
 * shows a preview. The send button runs PostData off the UI thread: a photo travels Base64-encoded
 * in a plain parameter set, video and voice go as multipart entities, and with nothing attached
 * only the caption is sent. typeFile, filename and bmpResult carry the user's choice from one step
 * to the next, so the result handlers and PostData rely on the values set when the chooser fired.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.parse.entity.mime.HttpMultipartMode;
import com.parse.entity.mime.MultipartEntity;
import com.parse.entity.mime.content.ByteArrayBody;
import com.parse.entity.mime.content.FileBody;
import com.parse.entity.mime.content.StringBody;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.view.EditTextCustom;
import com.renrezo.qeepo.utils.view.TextViewCustom;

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

/**
 * Posts a message with a caption and a photo, video or voice memo to an artist
 */
public class PostMediaInMessageActivity extends ActionBarActivity{

    // Data sources
    private Bitmap bmpResult;
    /**
     * Shows the cropped photo, the video thumbnail or the voice memo icon, and is cleared when a
     * capture, pick or crop is cancelled.
     */
    private ImageView imgPlaceholder;
    private EditTextCustom caption;
    private ProgressBar pBar;

    /*Camera & Media Options*/
    private static final int REQUEST_CODE_TAKE_PHOTO = 0;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; 6 is used
     * for the crop that follows a camera photo or a library pick.
     */
    private static final int REQUEST_CODE_TAKE_VIDEO = 1;
    private static final int REQUEST_CODE_TAKE_FROM_LIBRARY = 2;
    private static final int REQUEST_CODE_TAKE_VOICEMEMO = 3;
    private static final int REQUEST_CODE_RESULT_CROP=6;
    /**
     * Millisecond timestamp set on each chooser choice; it names photo/<filename>.jpg and
     * video/<filename>.mp4 and is read back by onActivityResult and PostData, so it must stay
     * unchanged between launching an activity and handling its result.
     */
    private String filename;
    /**
     * Recipient id from the launching intent, sent as recipient_id in every kind of message.
     */
    private String idArtis;

    private int counter=0;
    /**
     * Enforced by the length filter set in onCreate and used to compute the remaining-characters
     * counter.
     */
    private int maxCharacter=300;
    private TextViewCustom txtCounter;
    /**
     * 0 means no attachment; otherwise one of the TYPE_FILE_ constants below. PostData branches on
     * it, and onActivityResult sets it back to 0 on a cancelled result or a failed library import.
     */
    private int typeFile=0;
    private final static int TYPE_FILE_PHOTO=16;
    private final static int TYPE_FILE_VIDEO=17;
    private final static int TYPE_FILE_VOICE=18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postmedia);
        // The ActionBarUtils.mTextView2 and attach views given listeners below are read from
        // ActionBarUtils after this call.
        ActionBarUtils.setCustomActionBar(this, "Cancel", ActionBarUtils.TypeActionBar.POSTMEDIA);
        idArtis=getIntent().getStringExtra("idArtis");

        //init ui components
        caption=(EditTextCustom)findViewById(R.id.postMedia_textView);
        pBar  = (ProgressBar)findViewById(R.id.postMedia_pBar);
        setEditTextMaxLength(maxCharacter);
        imgPlaceholder=(ImageView)findViewById(R.id.postMedia_placeholder);
        txtCounter =(TextViewCustom)findViewById(R.id.postMedia_counter);

        // The caption starts empty, so the counter starts at the full limit, e.g. "300 left".
        txtCounter.setText(String.valueOf(maxCharacter) +" left");

        // create directory media

        File fl=new File(Environment.getExternalStorageDirectory().toString()+"/qeepo");
        // mkdir creates only this one level; the photo, video and voice subfolders made later in
        // selectMedia need this folder to exist first.
        if (!fl.exists()){
            fl.mkdir();
        }
        // Sending runs PostData, which reads the caption, typeFile, filename and bmpResult as they
        // stand at that moment.
        ActionBarUtils.mTextView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view ) {
                new PostData().execute();
            }
        });

        ActionBarUtils.attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view ) {
                selectMedia();
            }
        });

        caption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // With 251 characters typed the counter reads 49 left and turns red; at 250 it
                // reads 50 left in black. The length filter keeps the count from going below 0.
                txtCounter.setText(String.valueOf(maxCharacter - caption.length())+" left");
                if((maxCharacter-caption.length())<50){
                    txtCounter.setTextColor(Color.RED);
                }else{
                    txtCounter.setTextColor(Color.BLACK);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    public void setEditTextMaxLength(int length) {
        // setFilters replaces the whole filter array, so any filters set on this view in the
        // layout are dropped.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        caption.setFilters(FilterArray);
    }

    /**
     * Take a photo or video, choose a photo from library or record a voice memo
     */
    private void selectMedia(){
        // Choices are matched by their label text below, so renaming an item needs the matching
        // equals check changed too.
        final CharSequence[] items = {"Take photo", "Take video", "Choose from Library", "Add voice memo","Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take photo")) {
                    typeFile=TYPE_FILE_PHOTO;
                    // Each choice stamps a new filename, so the latest choice decides which file
                    // later steps read.
                    filename=String.valueOf(System.currentTimeMillis());
                    File fl=new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo");
                    if (!fl.exists()){
                        fl.mkdir();
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full-size JPEG straight to photo/<filename>.jpg, the
                    // same path onActivityResult passes to the crop.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/qeepo/photo",filename+".jpg")));
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);

                } else if (items[item].equals("Choose from Library")) {
                    typeFile=TYPE_FILE_PHOTO;
                    filename=String.valueOf(System.currentTimeMillis());
                    File fl=new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo");
                    if (!fl.exists()){
                        fl.mkdir();
                    }
                    File file=new File(Environment.getExternalStorageDirectory()+"/qeepo/photo",filename+".jpg");
                    // The gallery returns a content URI; onActivityResult copies that image into
                    // photo/<filename>.jpg before cropping, so the crop works on a copy.
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_CODE_TAKE_FROM_LIBRARY);

                } else if (items[item].equals("Take video")) {
                    typeFile=TYPE_FILE_VIDEO;
                    filename=String.valueOf(System.currentTimeMillis());
                    File fl=new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/video");
                    if (!fl.exists()){
                        fl.mkdir();
                    }
                    File f = new File(Environment.getExternalStorageDirectory()+"/qeepo/video",filename+".mp4");
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    // Recording stops after 10 seconds; quality 1 asks the recorder for high
                    // quality.
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
                } else if (items[item].equals("Add voice memo")) {
                    typeFile=TYPE_FILE_VOICE;
                    filename=String.valueOf(System.currentTimeMillis());
                    File fl=new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/voice");
                    if (!fl.exists()){
                        fl.mkdir();
                    }
                    File f=new File(Environment.getExternalStorageDirectory()+"/qeepo/voice",filename+".aac");
                    // AudioRecordActivity gets no output path; PostData reads the memo from
                    // voice/record.aac, not from a name built from filename.
                    Intent intent = new Intent(PostMediaInMessageActivity.this, AudioRecordActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_TAKE_VOICEMEMO);

                } else if (items[item].equals("Cancel")) {
                    // Cancel only closes the dialog and leaves typeFile, filename and the preview
                    // as they were.
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Result from take picture, video, voice memo, crop or open from library
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK take the else branch below.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_TAKE_FROM_LIBRARY) {
                Uri selectedImageUri = data.getData();
                // MEDIA GALLERY
                //save image to new destination
                File t=new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo/"+filename+".jpg");
                // A failure in the path lookup, the copy or the crop launch is shown; no crop runs
                // and the message goes as text.
                try {
                    // getPath turns the content URI into a file path; a null cursor or a URI with
                    // no matching row throws here and ends in the catch below.
                    copyFile(new File(getPath(data.getData())),t);
                    runCropImage(t.getAbsolutePath());
                }catch(Exception ex){
                    typeFile=0;
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                // CAMERA
                final File file = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo/"+filename+".jpg");
                try {
                    // The camera has already written the file to this path; the crop's own result
                    // comes back with REQUEST_CODE_RESULT_CROP.
                    runCropImage(file.getAbsolutePath());
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            } else if(requestCode == REQUEST_CODE_TAKE_VIDEO){
                File f=new File(Environment.getExternalStorageDirectory()+"/qeepo/video",filename+".mp4");
                // MICRO_KIND gives a small square thumbnail; it is null when the video can't be
                // read, which clears the preview.
                Bitmap bMap= ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                imgPlaceholder.setImageBitmap(bMap);
            }else if(requestCode==REQUEST_CODE_RESULT_CROP){
                File f=new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo/"+filename+".jpg");
                BitmapFactory.Options btmapOptions=new BitmapFactory.Options();
                // Decoded at full size without sampling and kept in bmpResult, which PostData
                // compresses when a photo is sent.
                Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
                bmpResult=bm;
                imgPlaceholder.setImageBitmap(bm);
            }else if(requestCode==REQUEST_CODE_TAKE_VOICEMEMO){
                // Voice memos have no picture, so a fixed icon marks that one is attached.
                imgPlaceholder.setImageResource(R.drawable.ic_voicememo);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }else{
            // A cancelled capture, pick or crop leaves nothing attached: the message goes as text.
            typeFile=0;
            imgPlaceholder.setImageBitmap(null);
        }
    }

    /**
     * run crop image on selected image first before uploading to network
     * @param imgPath
     */

    private void runCropImage(final String imgPath){
        // Asks for a 1:1 square crop with scaling; after the crop, onActivityResult decodes
        // photo/<filename>.jpg, the same path passed here.
        final Intent intent = new Intent(this, CropImage.class);
        intent.putExtra(CropImage.IMAGE_PATH, imgPath);
        intent.putExtra(CropImage.SCALE, true);
        intent.putExtra(CropImage.ASPECT_X, 1);
        intent.putExtra(CropImage.ASPECT_Y, 1);
        startActivityForResult(intent,REQUEST_CODE_RESULT_CROP);
    }

    /**
     * getting real path from selected picture from library
     * @param uri
     * @return
     */

    private String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to the activity's lifecycle; the DATA column holds the
        // image's file path.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        startManagingCursor(cursor);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Only the first row is read; if the URI matches no row, moveToFirst returns false and
        // getString throws.
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Copy file to new destination
     * @param sourceFile
     * @param destFile
     * @throws IOException
     */

    private void copyFile(File sourceFile, File destFile) throws IOException {
        // A missing source returns without creating the destination, so the crop that follows is
        // launched on a path with no file.
        if(!sourceFile.exists()) {
            return;
        }
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = new FileOutputStream(destFile).getChannel();
        if (destination != null && source != null) {
            // Copies source.size() bytes into the destination from position 0; opening a
            // FileOutputStream has already truncated any existing file there.
            destination.transferFrom(source, 0, source.size());
        }
        if (source != null) {
            source.close();
        }
        if (destination != null) {
            destination.close();
        }

    }

    public static Bitmap decodeSampledBitmapFromResource(String tempPath,int reqWidth,int reqHeight){
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;

        options.inSampleSize=calculateInSampleSize(options,reqWidth,reqHeight);

        options.inJustDecodeBounds=false;
        return BitmapFactory.decodeFile(tempPath,options);
    }

    /**
     * Only the dimensions divided by 20 are compared. Example: 4000x3000 with a request of 100x100
     * gives 200x150; 200>100 and 150>100 double the size to 2; then 100>100 fails, so 2 is
     * returned. Sizes within the request return 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth,int reqHeight){
        final int height=options.outHeight;
        final int width=options.outWidth;
        int inSampleSize=1;

        if(height>reqHeight||width>reqWidth){
            final int reducedHeight=height/20;
            final int reducedWidth=width/20;

            while (reducedHeight/inSampleSize>reqHeight&&reducedWidth/inSampleSize>reqWidth){
                inSampleSize*=2;
            }
        }

        return inSampleSize;
    }

    // Async task to post the message with its media
    private class PostData extends AsyncTask<String, String, String> {
        /**
         * Filled in doInBackground and read in onPostExecute; isError tells onPostExecute whether
         * the returned string is an error message.
         */
        private CommonModel returnModel = new CommonModel();
        private boolean isError = false;

        @Override
        protected String doInBackground(String... strings) {
            CommonModel param = new CommonModel();
            MultipartEntity reqEntity=null;

            // param is sent only for a photo or a caption without attachment; the multipart entity
            // built for video and voice carries its own body and recipient_id parts.
            param.setProperty("recipient_id",idArtis);
            param.setProperty("body", caption.getText().toString());

            if(typeFile==TYPE_FILE_PHOTO) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Compressed as JPEG at quality 100 and Base64-encoded with DEFAULT flags, which
                // wrap the text in lines of 76 characters.
                bmpResult.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                String photo_data = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                param.setProperty("photo_data",photo_data);
            }else if(typeFile==TYPE_FILE_VIDEO){
                File tempFile = new File(Environment.getExternalStorageDirectory()+"/qeepo/video/"+filename+".mp4");
                // When the video file is missing an empty file is created here, so the upload goes
                // ahead with zero bytes of video.
                if(!tempFile.exists()) {
                    try {
                        tempFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(tempFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                byte[] buffer = new byte[1024 * 8];
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int bytesRead;

                try {
                    while (inputStream != null && (bytesRead = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // BROWSER_COMPATIBLE multipart; FileBody sends the video from the file on disk
                // under the part name "video".
                reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                FileBody fileBody=new FileBody(tempFile);
                reqEntity.addPart("video",fileBody);

                try {
                    reqEntity.addPart("body", new StringBody(caption.getText().toString(), Charset.defaultCharset()));
                    reqEntity.addPart("recipient_id", new StringBody(idArtis, Charset.defaultCharset()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }else if(typeFile==TYPE_FILE_VOICE){
                // The memo is always read from this fixed name.
                File tempFile = new File(Environment.getExternalStorageDirectory()+"/qeepo/voice/record.aac");
                if(!tempFile.exists()) {
                    try {
                        tempFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(tempFile);
                } catch (Exception e) {
                }
                byte[] buffer = new byte[1024 * 8];
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int bytesRead;

                try {
                    while (inputStream != null && (bytesRead = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                byte[] file_arr = output.toByteArray();
                reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                try {
                    // The in-memory bytes are sent as part "audio", labelled audio/mp4 with the
                    // file name record.aac.
                    ByteArrayBody bab = new ByteArrayBody(file_arr, "audio/mp4", "record.aac");
                    reqEntity.addPart("audio", bab);
                    reqEntity.addPart("body", new StringBody(caption.getText().toString(), Charset.defaultCharset()));
                    reqEntity.addPart("recipient_id", new StringBody(idArtis, Charset.defaultCharset()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            try {
                // Video and voice go through postMessageVoice with the multipart entity; a photo
                // or plain caption goes through postMessage with param.
                if(typeFile==TYPE_FILE_VOICE||typeFile==TYPE_FILE_VIDEO)
                    returnModel = new ArtistService(PostMediaInMessageActivity.this).postMessageVoice(reqEntity);
                else
                    returnModel = new ArtistService(PostMediaInMessageActivity.this).postMessage(param);
            } catch (UnknownHostException e) {
                isError = true;
                // A failed host lookup and a refused connection both show the same message; any
                // other exception shows its own message.
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                isError = true;
                return "No internet connection.";
            } catch (Exception ex) {
                isError = true;
                return ex.getMessage();
            }
            // null with isError false tells onPostExecute the request completed and returnModel
            // holds the response.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the progress bar is visible for the
            // whole upload.
            pBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            pBar.setVisibility(View.GONE);
            try {
                if (isError) {
                    Toast.makeText(PostMediaInMessageActivity.this, s, Toast.LENGTH_SHORT).show();
                } else {
                    // equals compares with the Integer 1, so a status stored as another numeric
                    // type or as the string "1" falls to the errors toast.
                    if (returnModel.getObject("status_code").equals(1)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PostMediaInMessageActivity.this);
                        // The dialog can't be cancelled, so its only exit is OK, which returns
                        // RESULT_OK to the caller and closes this screen.
                        builder.setMessage(returnModel.getProperty("message"))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        PostMediaInMessageActivity.this.setResult(Activity.RESULT_OK, new Intent());
                                        PostMediaInMessageActivity.this.finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else
                        Toast.makeText(PostMediaInMessageActivity.this, returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                }
            }catch(Exception ex){
                // Any exception while reading the response or showing the dialog is reported as a
                // toast instead of crashing the activity.
                Toast.makeText(PostMediaInMessageActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(s);
        }
    }

}
