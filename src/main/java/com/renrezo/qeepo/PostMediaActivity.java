/*
 * Screen for composing a post: a caption of up to 300 characters, a private flag that artists can
 * set, and one photo, video or voice memo attached through a chooser dialog. selectMedia starts
 * the camera, a file picker or AudioRecordActivity, which write into folders under qeepo on
 * external storage, with each capture named by a timestamp kept in filename. onActivityResult then
 * copies picked files there, sends photos through a square crop and shows a preview. typeFile,
 * filename, bmpResult, privateContent and unsupportedAttachedFile are the state these callbacks
 * set and PostData reads. PostData uploads on a background thread, shows the server's reply and,
 * on success, sends a push to the poster's channel before finishing with RESULT_OK.
 */
package com.renrezo.qeepo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.entity.mime.HttpMultipartMode;
import com.parse.entity.mime.MultipartEntity;
import com.parse.entity.mime.content.ByteArrayBody;
import com.parse.entity.mime.content.FileBody;
import com.parse.entity.mime.content.StringBody;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.CommonUtil;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class PostMediaActivity extends ActionBarActivity {

    /**
     * Request code shared by the camera, storage and microphone permission requests made in
     * selectMedia.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 999;

    private CheckBox chxbox;
    private ImageView imgPlaceholder;
    /**
     * Photo decoded from the cropped file in the crop result branch. PostData compresses it when
     * typeFile is TYPE_FILE_PHOTO, so a photo post needs it set first.
     */
    private Bitmap bmpResult;
    /**
     * Request codes for onActivityResult. Each must differ from the others, including
     * REQUEST_CODE_RESULT_CROP, because the result branch is chosen by value alone.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 0;
    private static final int REQUEST_CODE_TAKE_VIDEO = 1;
    private static final int REQUEST_CODE_TAKE_FROM_LIBRARY = 2;
    private static final int REQUEST_CODE_TAKE_VOICEMEMO = 3;
    private static final int TYPE_FILE_VIDEO_ATTACHFILE = 19;
    // Photo Request
    private static final int REQUEST_CODE_RESULT_CROP = 6;
    /**
     * Timestamp base name for the current attachment, set when a menu choice starts an activity.
     * The capture path, the result handlers, the crop and PostData all rebuild paths from it, so
     * it must not change between starting an activity and handling its result.
     */
    private String filename;
    /**
     * Sent as the private field of every post that goes out, and toggled by the checkbox.
     */
    private boolean privateContent=false;
    /**
     * Set when the last library pick gave a path that could not be resolved or that does not end
     * in jpg, png, mp4 or 3gp. PostData refuses to send while it is true.
     */
    private boolean unsupportedAttachedFile = false;

    /**
     * Attachment kinds stored in typeFile. PostData picks the shape of the request from them.
     */
    private static final int TYPE_TEXT =9;
    private static final int TYPE_FILE_PHOTO =16;
    private static final int TYPE_FILE_VIDEO =17;
    private static final int TYPE_FILE_VOICE =18;
    /**
     * Caption limit, used both by the input filter and by the remaining-characters counter.
     */
    private int maxCharacter = 300;
    /**
     * Current attachment kind. It starts as a text-only post and returns to it when a result is
     * not RESULT_OK or a library copy fails.
     */
    private int typeFile=TYPE_TEXT;
    private EditText caption;
    private TextView txtCounter;
    private ProgressBar pBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postmedia);

        ActionBarUtils.setCustomActionBar(this, "Cancel", ActionBarUtils.TypeActionBar.POSTMEDIA);
        caption = (EditText) findViewById(R.id.postMedia_textView);
        pBar = (ProgressBar) findViewById(R.id.postMedia_pBar);

        // The length filter stops input past maxCharacter, so the counter below never goes
        // negative.
        setEditTextMaxLength(maxCharacter);
        imgPlaceholder = (ImageView) findViewById(R.id.postMedia_placeholder);
        txtCounter = (TextView) findViewById(R.id.postMedia_counter);
        // Initial counter for an empty caption, for example "300 left".
        txtCounter.setText(maxCharacter+" left");

        chxbox = (CheckBox) findViewById(R.id.postMedia_chxbox);
        chxbox.setChecked(this.privateContent);
        chxbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                privateContent = isChecked;
            }
        });

        // The private checkbox is made visible only when the stored is_artist setting is "true" in
        // any letter case. Otherwise its visibility comes from the layout.
        boolean isArtist = SettingUtil.getInstance(this).getProperty("is_artist").equalsIgnoreCase("true");
        if(isArtist){
            chxbox.setVisibility(View.VISIBLE);
        }

        // File.mkdir creates only the last directory, so this root has to exist before selectMedia
        // makes its photo, video and voice subfolders.
        File fl = new File(Environment.getExternalStorageDirectory().toString()+ "/qeepo");
        if(!fl.exists()){
            fl.mkdir();
        }

        ActionBarUtils.mTextView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The caption text is the task's single argument and is read back as strings[0].
                // Every other post input is read from the activity's fields when the task runs.
                new PostData().execute(caption.getText().toString());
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
                // Remaining count after each edit. With 260 characters typed it shows "40 left" in
                // red because 40 is under 50; with 250 typed it shows "50 left" in black.
                txtCounter.setText(String.valueOf((maxCharacter - caption.length()))+" left");
                if((maxCharacter - caption.length())<50){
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
        // setFilters replaces any filters already on the field with this single length limit.
        InputFilter[] filterArray = {new InputFilter.LengthFilter(length)};
        caption.setFilters(filterArray);
    }

    @SuppressLint("NewApi")
    private void selectMedia(){

        // On Android 6.0 and later the camera permission is checked before any menu appears,
        // whichever item the user then wants. If it is not granted, the request is made and the
        // method returns without showing the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
                if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }


        // Choices are matched by their label text below, so a label changed here must also be
        // changed in its equals test.
        final CharSequence[] items = {"Take photo", "Take video", "Choose from Library", "Add voice memo","Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take photo")) {
                    typeFile = TYPE_FILE_PHOTO;
                    // The millisecond timestamp becomes the base name that is used again when the
                    // result comes back.
                    filename = String.valueOf(System.currentTimeMillis());
                    File fl = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/photo");
                    if (!fl.exists()) {
                        fl.mkdir();
                    }

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera app writes the full image to this file, so the photo result
                    // branch reads it from this path and not from the returned Intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
                            new File(Environment.getExternalStorageDirectory() + "/qeepo/photo", filename + ".jpg")));
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
                } else if (items[item].equals("Choose from Library")) {

                    // Reading the chosen file needs storage access. Without it the request is made
                    // and the click returns with typeFile and filename unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            int hasReadExtStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                            if (hasReadExtStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
                                return;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Set to photo before picking. The result branch switches it to video when a
                    // video file comes back.
                    typeFile = TYPE_FILE_PHOTO;
                    filename = String.valueOf(System.currentTimeMillis());
                    File fl = new File(Environment.getExternalStorageDirectory().toString()+ "/qeepo/photo");
                    if(!fl.exists()){
                        fl.mkdir();
                    }

                    Intent intent;
                    // Below KitKat the gallery picker is offered images and videos. From KitKat
                    // on, the document picker accepts any type, which is why onActivityResult
                    // filters by extension.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/* video/*");

                        startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_CODE_TAKE_FROM_LIBRARY);
                    } else {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("*/*");

                        startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_CODE_TAKE_FROM_LIBRARY);
                    }
                } else if (items[item].equals("Take video")) {
                    typeFile = TYPE_FILE_VIDEO;
                    filename = String.valueOf(System.currentTimeMillis());
                    File fl = new File(Environment.getExternalStorageDirectory().toString()+ "/qeepo/video");
                    if(!fl.exists()){
                        fl.mkdir();
                    }

                    // The recorder writes to this timestamped mp4, which the video result branch
                    // and PostData read back.
                    File f = new File(Environment.getExternalStorageDirectory()+ "/qeepo/video",filename + ".mp4");
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    // Quality 0 asks the recorder for low quality, which keeps the upload smaller.
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);

                }else if (items[item].equals("Add voice memo")) {

                    // Recording needs the microphone. Without that permission the request is made
                    // and no recorder is started.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            int hasRecordAudioPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                            if (hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_ASK_PERMISSIONS);
                                return;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // filename is refreshed here, but the voice upload reads the fixed file
                    // record.aac under qeepo/voice, not this name.
                    typeFile = TYPE_FILE_VOICE;
                    filename = String.valueOf(System.currentTimeMillis());
                    File fl = new File(Environment.getExternalStorageDirectory().toString()+ "/qeepo/voice");
                    if(!fl.exists()){
                        fl.mkdir();
                    }
                    Intent voiceIntent = new Intent(PostMediaActivity.this, AudioRecordActivity.class);
                    startActivityForResult(voiceIntent, REQUEST_CODE_TAKE_VOICEMEMO);
                } else if (items[item].equals("Cancel")) {
                    // Cancel only closes the dialog; any attachment chosen earlier stays.
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on; every other result code goes to the else branch
        // below.
        if(resultCode==RESULT_OK){
            // A later pick replaces an unsupported one.
            unsupportedAttachedFile = false;
            if(requestCode==REQUEST_CODE_TAKE_FROM_LIBRARY){
                // The returned Uri is turned into a file path. The extension tests below are
                // case-sensitive, so a path ending in .JPG falls to the unsupported branch.
                String selectedFile = CommonUtil.getPath(getApplicationContext(), data.getData());
                // A null path is treated like an unsupported type: the flag blocks posting until
                // another pick succeeds or a result is cancelled.
                if(selectedFile == null){
                    unsupportedAttachedFile = true;
                    Toast.makeText(getApplicationContext(), "Unsupported file to attach, please chooses jpg,png,mp4 & 3gp format only!", Toast.LENGTH_SHORT).show();
                    return;
                }else if( selectedFile.endsWith("jpg") || selectedFile.endsWith("png")){
                    try{
                        // The picked image is copied into the photo folder under the pending
                        // timestamp name and then sent to the crop screen. A png keeps its bytes
                        // under the .jpg name.
                        File f = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/photo/"+filename+".jpg");
                        copyFile(new File(selectedFile), f);
                        runCropImage(f.getAbsolutePath());
                    }catch(Exception e){
                        // Any failure to copy or to start the crop turns the post back into text
                        // only.
                        typeFile = TYPE_TEXT;
                        Log.e("imgP", e.getMessage());
                    }
                }else if( selectedFile.endsWith("mp4") || selectedFile.endsWith("3gp") ){
                    // selectMedia set the type to photo before picking, so a picked video must
                    // switch it here.
                    typeFile = TYPE_FILE_VIDEO;
                    try{
                        File f = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/video/"+filename+".mp4");
                        // Only "Take video" made this folder so far.
                        f.getParentFile().mkdir();
                        copyFile(new File(selectedFile), f);
                        // The thumbnail is taken from the original picked file, not from the copy.
                        Bitmap bMap = ThumbnailUtils.createVideoThumbnail(selectedFile, MediaStore.Video.Thumbnails.MICRO_KIND);
                        imgPlaceholder.setImageBitmap(bMap);
                    }catch(Exception e){
                        typeFile = TYPE_TEXT;
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    unsupportedAttachedFile = true;
                    Toast.makeText(getApplicationContext(), "Unsupported file to attach, please chooses jpg,png,mp4 & 3gp format only!", Toast.LENGTH_SHORT).show();
                }

            }else if(requestCode==REQUEST_CODE_TAKE_PHOTO){
                // The camera wrote here through EXTRA_OUTPUT. The photo goes through the square
                // crop before it can be posted.
                File file = new File(Environment.getExternalStorageDirectory().toString()+ "/qeepo/photo/" +filename +".jpg");
                try {
                    runCropImage(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(requestCode==REQUEST_CODE_TAKE_VIDEO){
                // typeFile is already video from the menu, so only the preview thumbnail is
                // needed.
                File f = new File(Environment.getExternalStorageDirectory()+ "/qeepo/video" ,filename + ".mp4");
                Bitmap bMap = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                imgPlaceholder.setImageBitmap(bMap);
            }else if(requestCode==REQUEST_CODE_RESULT_CROP){

                // The crop result branch decodes this same photo path without sampling into
                // bmpResult, which PostData uploads.
                File f = new File(Environment.getExternalStorageDirectory().toString() + "/qeepo/photo/"+filename+".jpg");

                final BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
                bmpResult = bm;
                imgPlaceholder.setImageBitmap(bm);
            }else if(requestCode==REQUEST_CODE_TAKE_VOICEMEMO){
                // The voice memo preview is a fixed icon; PostData reads the recording itself from
                // record.aac.
                imgPlaceholder.setImageResource(R.drawable.ic_voicememo);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }else{
            // A cancelled capture, pick or crop leaves nothing attached: the post goes as text.
            typeFile = TYPE_TEXT;
            unsupportedAttachedFile = false;
            // bmpResult keeps its old value, but with typeFile at TYPE_TEXT, PostData does not
            // read it.
            imgPlaceholder.setImageBitmap(null);
        }
    }
    private void runCropImage(String imgPath){
        // Opens the crop screen on imgPath with a 1:1 aspect and scaling on. Its result arrives as
        // REQUEST_CODE_RESULT_CROP.
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra(CropImage.IMAGE_PATH,imgPath);
        intent.putExtra(CropImage.SCALE, true);
        intent.putExtra(CropImage.ASPECT_X, 1);
        intent.putExtra(CropImage.ASPECT_Y, 1);
        startActivityForResult(intent,REQUEST_CODE_RESULT_CROP);
    }
    private void copyFile(File sourceFile, File destFile) throws IOException {
        // A source that does not exist is skipped without error, leaving destFile untouched. An
        // existing destFile is overwritten from its start with source.size() bytes.
        if (sourceFile.exists()) {
            FileChannel source = new FileInputStream(sourceFile).getChannel();
            FileChannel destination = new FileOutputStream(destFile).getChannel();
            if (source != null) {
                destination.transferFrom(source, 0, source.size());
            }
            if (source != null) {
                source.close();
            }

            destination.close();
        }
    }
    /**
     * Two-pass decode. The first pass fills only outWidth and outHeight without allocating pixels.
     * The second decodes with the factor from calculateInSampleSize, so each side shrinks by that
     * factor.
     */
    public static Bitmap decodeSampledBitmapFromResource(
            String tempPath, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(tempPath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(tempPath, options);
    }
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Returns 1 when the image already fits both requested sizes. Otherwise it starts from one
        // twentieth of each side and doubles the factor while both reduced sides exceed the
        // request. For example, 4000x3000 with a 50x50 request gives reduced sides of 200x150; the
        // loop goes 1, 2, 4 and stops when 200/4 = 50 is no longer above 50, so it returns 4.
        if (height > reqHeight || width > reqWidth) {

            final int reducedHeight = height / 20;
            final int reducedWidth = width / 20;

            // Largest power of 2 that keeps the reduced height and width above the requested ones.
            while ((reducedHeight / inSampleSize) > reqHeight
                    && (reducedWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Background task that sends the post. Its String result is an error message, or null
     * otherwise.
     */
    private class PostData extends AsyncTask<String, String, String> {
        /**
         * Reply from the service. It stays the model created here when no request is made.
         */
        private CommonModel returnModel = new CommonModel();
        /**
         * Set only when the service call threw. onPostExecute then shows result instead of reading
         * returnModel.
         */
        private boolean isError = false;

        public PostData(){

        }

        @Override
        protected String doInBackground(String... strings) {

            String result = null;
            // An unsupported pick blocks the post: a toast is shown through the UI thread, because
            // doInBackground runs off it, and no request is made.
            if(unsupportedAttachedFile){
                unsupportedAttachedFile = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Unsupported file to attach, please chooses jpg,png,mp4 & 3gp format only!", Toast.LENGTH_SHORT).show();
                    }
                });
                return result;
            }

            String captions = strings[0];

            MultipartEntity reqEntity = null;
            CommonModel param = new CommonModel();
            // Text and photo posts send this property model through postWall; video and voice
            // posts use reqEntity instead.
            param.setProperty("caption", captions);
            param.setProperty("private",privateContent);
            if(typeFile==TYPE_FILE_PHOTO){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The cropped bitmap is re-encoded as JPEG at quality 100 and sent as Base64 text
                // in photo_data. Base64.DEFAULT inserts line breaks into that text.
                bmpResult.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                String photo_data = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                param.setProperty("photo_data", photo_data);
            }else if(typeFile == TYPE_FILE_VIDEO || typeFile == TYPE_FILE_VIDEO_ATTACHFILE) {
                File tempFile = null;
                if(typeFile == TYPE_FILE_VIDEO) {
                    tempFile = new File(Environment.getExternalStorageDirectory() + "/qeepo/video/" + filename + ".mp4");
                }else{
                    tempFile = new File(filename );
                }
                // When the video file is absent, an empty one is created, so the multipart still
                // gets a file part with no bytes.
                if(!tempFile.exists()){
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
                byte[] buffer = new byte[8192];
                int bytesRead;
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                if(inputStream!=null) {
                    try {
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The video goes as a file part named video, with caption and private as text
                // parts. FileBody reads the file from disk when the entity is written.
                reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                FileBody fileBody= new FileBody(tempFile);
                reqEntity.addPart("video",fileBody);
                try {
                    reqEntity.addPart("caption", new StringBody(captions));
                    reqEntity.addPart("private", new StringBody(String.valueOf(privateContent)));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else if(typeFile==TYPE_FILE_VOICE){
                // The voice upload always reads record.aac in qeepo/voice, whatever filename
                // holds. An absent file is created empty.
                File tempFile = new File(Environment.getExternalStorageDirectory()+"/qeepo/voice/record.aac");
                if(!tempFile.exists()){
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
                byte[] buffer = new byte[8192];
                int bytesRead;
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                if(inputStream!=null) {
                    try {
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The whole recording is held in memory and sent as a part named audio, typed
                // audio/mp4 and named record.aac.
                byte[] bytes = output.toByteArray();
                reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                ByteArrayBody bab = null;
                try {
                    bab = new ByteArrayBody(bytes, "audio/mp4", "record.aac");
                    reqEntity.addPart("audio",bab);
                    reqEntity.addPart("caption", new StringBody(captions));
                    reqEntity.addPart("private", new StringBody(String.valueOf(privateContent)));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {

                ArtistService service = new ArtistService(PostMediaActivity.this);
                // Multipart types go to postVoice; everything else, text and photo included, goes
                // to postWall.
                if(typeFile==TYPE_FILE_VOICE|| typeFile==TYPE_FILE_VIDEO || typeFile == TYPE_FILE_VIDEO_ATTACHFILE){
                    returnModel = service.postVoice(reqEntity);
                }else {
                    returnModel = service.postWall(param);
                }
            }catch (UnknownHostException e){
                // Host lookup and connection failures become a fixed no-connection message. Any
                // other exception shows its own message, which may be null.
                isError = true;
                result = "No internet connection.";
            }
            catch (HttpHostConnectException e){
                isError = true;
                result = "No internet connection.";
            }
            catch (Exception ex){
                isError = true;
                result = ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the upload starts and hidden in onPostExecute.
            pBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            pBar.setVisibility(View.GONE);
            try {
                if(isError){
                    Toast.makeText(PostMediaActivity.this, result, Toast.LENGTH_SHORT).show();
                }else{
                    // Success is a status_code equal to a boxed Integer 1. Any other value shows
                    // the errors property as a toast.
                    if(returnModel.getObject("status_code").equals(1)){
                        try {
                            // The push goes out before the confirmation dialog. The dialog cannot
                            // be cancelled, so only OK closes it, which returns RESULT_OK to the
                            // caller and finishes.
                            sendPushNotif();
                            AlertDialog.Builder builder = new AlertDialog.Builder(PostMediaActivity.this);
                            builder.setMessage(returnModel.getProperty("message"))
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            setResult(RESULT_OK, new Intent());
                                            finish();

                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }else{
                        Toast.makeText(PostMediaActivity.this, returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                    }
                }


            } catch (Exception ex){ex.printStackTrace();}
            super.onPostExecute(result);
        }
    }
    private void sendPushNotif(){
        // The channel is the stored name with spaces removed. For example, "Blue Sky" becomes
        // BlueSky, and the message reads "Blue Sky just upload a new photo".
        String name = SettingUtil.getInstance(this).getProperty("name");
        List<String> listChannel = new ArrayList<String>();
        listChannel.add(name.replaceAll(" ", ""));

        HashMap<String, Object> params = new HashMap<String,Object>();
        params.put("channel",name.replaceAll(" ", ""));
        // Only photo and video get their own word; every other typeFile value is called a voice
        // memo.
        params.put("message",name+" just upload a new "+ (typeFile==TYPE_FILE_PHOTO?"photo":typeFile==TYPE_FILE_VIDEO?"video":"voice memo"));

        // The sendPushToUser cloud function runs in the background. Its reply and any
        // ParseException are ignored, so a failed push does not change what the user sees.
        ParseCloud.callFunctionInBackground("sendPushToUser", params, new FunctionCallback<String>() {
            @Override
            public void done(String s, ParseException e) {

            }
        });
    }
}
