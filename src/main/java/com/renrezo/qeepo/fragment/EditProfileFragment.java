/*
 * Lets the user replace their avatar and cover images. Each image is kept as a JPEG in the
 * qeepo/photo folder on external storage, with the "name" setting in its file name. Tapping either
 * image opens a dialog: the camera writes straight to that file, while a library pick is copied
 * onto it. Both paths then send the file to the crop activity, at 1:1 for the avatar or 3:1 for
 * the cover. When cropping returns, the file is decoded, shown and uploaded Base64-encoded by
 * PostData, which reads the typeFile field, set just before it starts, to pick the payload and the
 * service call.
 */
package com.renrezo.qeepo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.SettingUtil;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;

import org.apache.http.conn.HttpHostConnectException;

public class EditProfileFragment extends Fragment{
	
	/**
	 * These request codes route each result in onActivityResult; runCropImage chooses between the
	 * two crop codes from the aspect ratio it is given.
	 */
	private static final int REQUEST_CODE_TAKE_PHOTO = 0;
	private static final int REQUEST_CODE_TAKE_FROM_LIBRARY = 1;
	private static final int REQUEST_CODE_TAKE_COVER = 3;
	private static final int REQUEST_CODE_TAKE_COVER_FROM_LIBRARY = 4;
	private static final int REQUEST_CODE_RESULT_CROP = 6;
	private static final int REQUEST_CODE_RESULT_CROP_COVER = 7;
	private ImageView imgPlaceholderPhoto,imgPlaceholderCover;
	private String name;
	private Bitmap bmpResult;
	/**
	 * Starts at 0, which matches neither type constant; it is set to the avatar or cover constant
	 * after a crop, before PostData starts reading it on its background thread.
	 */
	private int typeFile = 0;
	private static final int TYPE_FILE_PHOTO_AVATAR = 16;
	private static final int TYPE_FILE_PHOTO_COVER = 17;

    @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
    	 // Any menu item, including the action bar's up arrow, leaves the screen by popping the
    	 // back stack before the default handling runs.
    	 getFragmentManager().popBackStack();
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment receives no onOptionsItemSelected calls, so the up arrow would
        // not pop the back stack.
        setHasOptionsMenu(true);
        // mkdir creates one level only, so the photo subfolder is created separately before each
        // capture or pick.
        File fl = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo");
        if(!fl.exists()) fl.mkdir();
    }
	
	public static EditProfileFragment newInstance() {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_edit_profile, container, false);
		
		// The stored name goes into both file names, so each name has its own avatar and cover
		// files on the device.
		name = SettingUtil.getInstance(getActivity()).getProperty("name");
		ActionBarUtils.setCustomActionBar((ActionBarActivity)getActivity(),"Edit Profile",ActionBarUtils.TypeActionBar.FRAGMENTBACK);
        ActionBarUtils.mTextView2.setText("Save");
        ActionBarUtils.mTextView2.setVisibility(View.VISIBLE);
        // Converts 10dp to pixels for the Save label's right padding; on a screen with density 2.0
        // this gives 20 pixels.
        float px = TypedValue.applyDimension(
        	    TypedValue.COMPLEX_UNIT_DIP,
        	    10,
        	    getActivity().getResources().getDisplayMetrics()
        	);
        ActionBarUtils.mTextView2.setPadding(0, 0, (int)px, 0);
        
        // Save only leaves the screen, because each image is already uploaded as soon as its crop
        // finishes.
        ActionBarUtils.mTextView2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		
        imgPlaceholderPhoto = (ImageView)v.findViewById(R.id.imgPlaceholderPhoto);
		imgPlaceholderCover = (ImageView)v.findViewById(R.id.imgPlaceholderCover);
		
		File fAvatar = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo/avatar_"+name+".jpg");
		File fCover = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo/cover_"+name+".jpg");
		BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
		// decodeFile returns null for a missing file, so a user with no saved images gets empty
		// image views instead of a crash.
		try {
			Bitmap bm = BitmapFactory.decodeFile(fAvatar.getAbsolutePath(), btmapOptions);
			bmpResult = bm;
			imgPlaceholderPhoto.setImageBitmap(bm);
			bm = BitmapFactory.decodeFile(fCover.getAbsolutePath(), btmapOptions);
			bmpResult = bm;
			imgPlaceholderCover.setImageBitmap(bm);
		} catch (Exception e) {
		}
		
		v.findViewById(R.id.editprofile_Photo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final CharSequence[] items = {"Take photo", "Choose from Library", "Cancel"};

			    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setItems(items, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int item) {
			            
			            // The chosen item is matched by its label text, so "Cancel" falls through
			            // both branches and only closes the dialog.
			            if (items[item].equals("Take photo")){
			            	File fl = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo");
					        if(!fl.exists()) fl.mkdir();
					        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					        // EXTRA_OUTPUT makes the camera write the full image to the avatar
					        // file, which is why the TAKE_PHOTO result branch reads that path and
					        // not the returned intent.
					        intent.putExtra(MediaStore.EXTRA_OUTPUT,
					                Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/qeepo/photo/avatar_"+name+".jpg")));
					        startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
			            }
			            else if (items[item].equals("Choose from Library")){
			            	File fl = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo");
					        if(!fl.exists()) fl.mkdir();
			            	File file = new File(Environment.getExternalStorageDirectory()+"/qeepo/photo/avatar_"+name+".jpg");
			                Intent intent = new Intent(
			                        Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			                intent.setType("image/*");
			                // The picked image comes back as a content Uri in the result intent;
			                // onActivityResult resolves it to a file path with getPath.
			                startActivityForResult(
			                        Intent.createChooser(intent, "Select File"),
			                        REQUEST_CODE_TAKE_FROM_LIBRARY);
			            }
			        }
			    });
			    builder.show();
				
			}
		});
		
		// Same flow as the avatar dialog, but it writes to the cover_ file and uses the cover
		// request codes.
		v.findViewById(R.id.editprofile_Cover).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final CharSequence[] items = {"Take photo", "Choose from Library", "Cancel"};

			    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setItems(items, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int item) {
			            
			            if (items[item].equals("Take photo")){
			            	File fl = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo");
					        if(!fl.exists()) fl.mkdir();
					        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					        intent.putExtra(MediaStore.EXTRA_OUTPUT,
					                Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/qeepo/photo/cover_"+name+".jpg")));
					        startActivityForResult(intent, REQUEST_CODE_TAKE_COVER);
			            }
			            else if (items[item].equals("Choose from Library")){
			            	File fl = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo");
					        if(!fl.exists()) fl.mkdir();
			            	File file = new File(Environment.getExternalStorageDirectory()+"/qeepo/photo/cover_"+name+".jpg");
			                Intent intent = new Intent(
			                        Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			                intent.setType("image/*");
			                startActivityForResult(
			                        Intent.createChooser(intent, "Select File"),
			                        REQUEST_CODE_TAKE_COVER_FROM_LIBRARY);
			            }
			        }
			    });
			    builder.show();
				
			}
		});
		
		return v;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so the files and the images on screen keep
		// their previous contents.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_TAKE_FROM_LIBRARY) {
				Uri selectedImage = data.getData();
				final File f = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo/avatar_"+name+".jpg");
				
				try {
					// The picked image is copied over the avatar file, so the crop and the later
					// upload work on a copy and not on the library file; any failure is shown as a
					// toast.
					copyFile(new File(getPath(data.getData())), f);
					 
	                //crop image
					runCropImage(f.getAbsolutePath(),1,1);
				} catch (Exception e) {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
			}
			else if(requestCode == REQUEST_CODE_TAKE_PHOTO){
				File file = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo/avatar_"+name+".jpg");

                try {

                    //crop image
                	runCropImage(file.getAbsolutePath(),1,1);
					
                } catch (Exception e) {
                    e.printStackTrace();
                    
                }
			}
			else if (requestCode == REQUEST_CODE_TAKE_COVER_FROM_LIBRARY) {
				Uri selectedImage = data.getData();
				final File f = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo/cover_"+name+".jpg");
				
				try {
					copyFile(new File(getPath(data.getData())), f);
					 
	                //crop image
					runCropImage(f.getAbsolutePath(),3,1);
				} catch (Exception e) {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
				
			}
			else if(requestCode == REQUEST_CODE_TAKE_COVER){
				File file = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo/cover_"+name+".jpg");

                try {

                    //crop image
                	runCropImage(file.getAbsolutePath(),3,1);
					
                } catch (Exception e) {
                    e.printStackTrace();
                    
                }
			}
			else if (requestCode == REQUEST_CODE_RESULT_CROP) {
				// The avatar file is read back from disk after cropping; the result intent itself
				// is not used.
				final File f = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo/avatar_"+name+".jpg");
				BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
		        
		        Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
		        bmpResult = bm;
		        imgPlaceholderPhoto.setImageBitmap(bm);
		        // typeFile must be set before execute, because doInBackground reads it to choose
		        // the avatar payload and changePhotoAvatar.
		        typeFile = TYPE_FILE_PHOTO_AVATAR;
		        new PostData().execute(bm);
			}
			else if (requestCode == REQUEST_CODE_RESULT_CROP_COVER) {
				final File f = new File(Environment.getExternalStorageDirectory().toString()+"/qeepo/photo/cover_"+name+".jpg");
				BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
		        
		        Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
		        bmpResult = bm;
		        imgPlaceholderCover.setImageBitmap(bm);
		        typeFile = TYPE_FILE_PHOTO_COVER;
		        new PostData().execute(bm);
			}
		}
	}
	
	/**
	 * Queries the MediaStore DATA column for the Uri and returns that column from the first row;
	 * managedQuery ties the cursor to the activity's lifecycle.
	 */
	private String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        getActivity().startManagingCursor(cursor);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
	
	/**
	 * x alone selects the request code: 3 gives REQUEST_CODE_RESULT_CROP_COVER, and any other
	 * value gives REQUEST_CODE_RESULT_CROP, so (3,1) is a cover crop and (1,1) an avatar crop.
	 */
	private void runCropImage(String imgPath, int x, int y){
        //Create an instance of the Intent
        Intent intent = new Intent(getActivity(), CropImage.class);
		intent.putExtra("image-path", imgPath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", x);
		intent.putExtra("aspectY", y);
		//Start the Activity
		startActivityForResult(intent, x==3?REQUEST_CODE_RESULT_CROP_COVER:REQUEST_CODE_RESULT_CROP);
    }
	
	/**
	 * Does nothing and throws nothing when the source is missing. Otherwise it copies
	 * source.size() bytes from position 0 into the destination, which FileOutputStream creates or
	 * truncates.
	 */
	private void copyFile(File sourceFile, File destFile) throws IOException {
	    if (sourceFile.exists()) {
	        FileChannel source = new FileInputStream(sourceFile).getChannel();
	        FileChannel destination = null;
	        // The finally closes the source also when the destination cannot be opened or written.
	        try {
	            destination = new FileOutputStream(destFile).getChannel();
	            if (destination != null && source != null) {
	                destination.transferFrom(source, 0, source.size());
	            }
	        } finally {
	            if (source != null) {
	                source.close();
	            }
	            if (destination != null) {
	                destination.close();
	            }
	        }
	        
	    }
	}
	
	/**
	 * Uploads one bitmap. doInBackground returns null on success or an error message with isError
	 * set, and onPostExecute turns either outcome into a toast.
	 */
	private class PostData extends AsyncTask<Bitmap, String, String>{

		private CommonModel returnModel = new CommonModel();
		private boolean isError = false;
		
		@Override
		protected String doInBackground(Bitmap... bmp) {
			// The avatar payload also carries the user's name; the cover payload holds only
			// background_data.
			CommonModel param = new CommonModel();
			
			if(typeFile == TYPE_FILE_PHOTO_AVATAR){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The bitmap is re-encoded as JPEG at quality 100 in memory, and those bytes are
				// Base64-encoded into the request property.
				bmp[0].compress( Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] imageBytes = baos.toByteArray();
				String photo_data = Base64.encodeToString(imageBytes, Base64.DEFAULT);
				param.setProperty("avatar_data", photo_data);
				param.setProperty("name", name);
			}
			else if(typeFile == TYPE_FILE_PHOTO_COVER){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp[0].compress( Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] imageBytes = baos.toByteArray();
				String photo_data = Base64.encodeToString(imageBytes, Base64.DEFAULT);
				param.setProperty("background_data", photo_data);
			}
			try{
				UserService service = new UserService(getActivity());
				// Any typeFile other than the avatar constant, including the initial 0, goes to
				// changePhotoCover.
				if(typeFile == TYPE_FILE_PHOTO_AVATAR)
					returnModel = service.changePhotoAvatar(param);
				else
					returnModel = service.changePhotoCover(param);
			}catch(UnknownHostException e){
				// Unknown-host and refused-connection errors both map to the same offline message;
				// any other exception passes on its own message.
				isError = true;
				return "No internet connection.";
			}
			catch(HttpHostConnectException e){
				isError = true;
				return "No internet connection.";
			}
			catch(Exception ex){
				isError = true;
				return ex.getMessage();
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String s) {
			// A screen left before the answer came has no activity to show a message on.
			if(getActivity() == null){
				return;
			}
			if(!isError){
				
				// status_code is compared by equals with the Integer 1, so any other value or type
				// counts as failure. Transport errors set isError and show their own message below.
				if(!returnModel.getObject("status_code").equals(1)){
					Toast.makeText(getActivity(), returnModel.getProperty("message"), Toast.LENGTH_SHORT).show();
				}
				
			}else{
				Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
			}
			
			super.onPostExecute(s);
		}
		
	}
}
