/*
 * Lets the user capture a coupon photo with the camera or pick one from the gallery, previews it,
 * uploads it on accept and returns the resulting URL to the calling activity. onCreate reads the
 * intent extras to choose camera or gallery mode, and it shows an existing coupon image by
 * downloading it in GetImagePreview. The take-picture button either launches the camera, after a
 * permission check, or opens the gallery picker. onActivityResult decodes a downsampled bitmap
 * into _holder through _fileUri and then shows the accept button. Accept runs
 * UploadToLink4AndReturn, which posts _holder and finishes with the returned URL.
 */
package com.peldalio.fuelbookmanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.peldalio.fuelbookmanager.controller.LoginController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.midario.khtoolbox.media.KHLink4Handler;
import net.midario.khtoolbox.utility.KHImageCache;

public class CouponImageEdit
		extends FBLiveBaseActivity implements View.OnClickListener {

	private static final String TAG = CouponImageEdit.class.getSimpleName();

	public static final String CAMERA_SAVED_MAX_HEIGHT_KEY = "com.peldalio.fuelbookmanager.camera.saved_max_height";
	public static final String CAMERA_SAVED_MAX_WIDTH_KEY = "com.peldalio.fuelbookmanager.camera.saved_max_width";
	public static final String CAMERA_IMAGE_SAVED_NAME_KEY = "com.peldalio.fuelbookmanager.camera.image_name";
	public static final String DEFAULT_TO_FRONT_FACING_KEY = "com.peldalio.fuelbookmanager.camera.default_ffc_key";

	/**
	 * Request code passed to startActivityForResult for the camera and matched in
	 * onActivityResult.
	 */
	public static final int CAMERA_CAPTURE = 101;
	/**
	 * Request code for the storage permission request, matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 544;
	private static final int GALLERY_CHOICE = 102;
	/**
	 * Bundle key under which _fileUri is saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String FILE_URI_STATE_KEY = "com.peldalio.fuelbookmanager.camera.file_uri";

	/**
	 * Set by createImageFile to the absolute path of the most recently created capture file.
	 */
	private String mCurrentPhotoPath;

	/**
	 * The image being worked on: either the FileProvider URI the camera writes into or the URI
	 * returned by the gallery pick. Both decoding passes and the EXIF read open streams on it, so
	 * it is kept across activity recreation.
	 */
	private Uri _fileUri;

	/**
	 * True selects camera mode, false selects gallery mode; it drives the button text, the
	 * placeholder image and what the button launches.
	 */
	private boolean _isTakePicture;

	private ImageView _imagePreview;

	private long _locationId;
	private String _locationName;
	private String _couponImageUrl;

	private ProgressDialog _progressDialog;

	/**
	 * Decoded bitmap that is shown in the preview and posted by the upload task; it is null until
	 * a camera or gallery result has been decoded.
	 */
	Bitmap _holder;
	private ProgressBar progressBar;

	private Button _takePicture;
	private Button _accept;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");

		// Restores the URI the camera was told to write to, so that a result arriving after
		// recreation can still be decoded.
		if(savedInstanceState != null){
			_fileUri = savedInstanceState.getParcelable(FILE_URI_STATE_KEY);
		}

		setContentView(R.layout.coupon_details);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		_takePicture = (Button) findViewById(R.id.take_picture);
		_imagePreview = (ImageView) findViewById(R.id.picture_viewer);
		_accept = (Button) findViewById(R.id.accept);
		progressBar =(ProgressBar)findViewById(R.id.image_loading);

		_takePicture.setOnClickListener(this);
		_accept.setOnClickListener(this);


		Bundle extras = getIntent().getExtras();

		// A missing flag defaults to gallery mode.
		_isTakePicture = extras.getBoolean("com.peldalio.fuelbookmanager.fuelbookmanagerapp.takepicture", false);
		_locationId = extras.getLong("com.peldalio.fuelbookmanager.fuelbookmanagerapp.id");
		_locationName = extras.getString("com.peldalio.fuelbookmanager.fuelbookmanagerapp.name");
		((TextView)findViewById(R.id.title_text)).setText(getResources().getString(R.string.coupon_picture) + ": " + _locationName);

		_couponImageUrl = extras.getString("com.peldalio.fuelbookmanager.fuelbookmanagerapp.couponurl");

		if(_isTakePicture){
			_takePicture.setText(R.string.take_new_picture);
		} else {
			_takePicture.setText(R.string.choose_photo);
		}

		// A non-empty URL means a coupon image already exists, and it is downloaded off the main
		// thread; otherwise a placeholder that matches the mode is shown.
		if(_couponImageUrl != null  && _couponImageUrl.length()> 0){
			//we already have an image to show, trigger the async task
			new GetImagePreview().execute(_couponImageUrl);
		} else {

			if (_isTakePicture) {
				_imagePreview.setImageResource(R.drawable.camera_lens);

			} else {
				_imagePreview.setImageResource(R.drawable.image_stack);
			}
		}


	}

	@Override
	protected void onSaveInstanceState(Bundle outState){

		super.onSaveInstanceState(outState);
		outState.putParcelable(FILE_URI_STATE_KEY, _fileUri);
	}

	@Override
	public void onResume(){

		super.onResume();

		// Each time the activity comes to the foreground, a missing login controller and a
		// logged-out one both lead to clearToTop.
		LoginController lc = FuelbookManagerApp.getLoginController();

		if(lc != null){

			if(!lc.isLoggedIn()){

				FuelbookManagerApp.clearToTop(this);
			}

		} else{

			FuelbookManagerApp.clearToTop(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.logout, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		int menuId = item.getItemId();

		switch(menuId){

			case R.id.logout:{

				LoginController lc = FuelbookManagerApp.getLoginController();

				// Logs out first, then calls clearToTop.
				lc.logout();

				FuelbookManagerApp.clearToTop(this);

				return true;
			}
			case android.R.id.home:{

				// this wont perform up nav correctly if that changes with your apps' design
				finish();

				return true;
			}
			default:{

				return super.onOptionsItemSelected(item);
			}
		}
	}

	private File createImageFile() throws IOException{

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// createTempFile adds a unique part after the timestamp prefix, so two captures within the
		// same second still get separate files in the app's external pictures directory.
		File image = File.createTempFile(
				imageFileName,
				".jpg",
				storageDir
		);

		mCurrentPhotoPath = image.getAbsolutePath();

		return image;
	}

	private void dispatchTakePictureIntent() {

		//lets double check if we are allowed to access the filesystem

		int checkPermHolder = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// The camera is launched only once the permission is granted; otherwise a request is made,
		// and onRequestPermissionsResult calls this method again on a grant.
		if(checkPermHolder == PackageManager.PERMISSION_GRANTED){

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// If no app can handle the capture intent, nothing happens.
			if (cameraIntent.resolveActivity(getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;

				try {
					photoFile = createImageFile();
				} catch (IOException ex) {
					// Error occurred while creating the File
					// Continue only if the File was successfully created
				}

				// If the file could not be created, photoFile stays null and the camera is not
				// launched.
				if (photoFile != null) {

					// A content URI lets the camera app write into this app's file; with
					// EXTRA_OUTPUT set, the image is read back from _fileUri rather than from the
					// result intent.
					_fileUri = FileProvider.getUriForFile(this,
							"com.peldalio.android.fileprovider",
							photoFile);

					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, _fileUri);

					startActivityForResult(cameraIntent, CAMERA_CAPTURE);
				}
			}

		} else {

			//request permission
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode == REQUEST_EXTERNAL_STORAGE){

			//was granted or rejected

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {


				dispatchTakePictureIntent();
			}
		}

	}

	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.take_picture) {


			// start the camera or the gallery picker.
			if(_isTakePicture) {
				// Accept is hidden while the camera runs and is shown again only after the new
				// image has been decoded.
				_accept.setVisibility(View.GONE);
				dispatchTakePictureIntent();
			} else {

				Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pickIntent, GALLERY_CHOICE);
			}


		} else if(v.getId() == R.id.accept) {

			// The dialog cannot be cancelled, which blocks interaction until the upload task
			// dismisses it.
			_progressDialog = new ProgressDialog(this);

			_progressDialog.setTitle(R.string.please_wait);

			_progressDialog.setMessage(getResources().getString(R.string.uploading_image));

			_progressDialog.setCancelable(false);

			_progressDialog.show();

			new UploadToLink4AndReturn().execute();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		// update the imageview AND store image in our variable
			if (requestCode == CAMERA_CAPTURE){

				if (resultCode == Activity.RESULT_OK) {

					Log.d(TAG, "handling camera result; imagePreview width: " + _imagePreview.getWidth()
							+ ", and height: " + _imagePreview.getHeight());

					BitmapFactory.Options options = new BitmapFactory.Options();
					// First pass reads only the image dimensions into options so that a sample
					// size can be chosen before the full decode.
					options.inJustDecodeBounds = true;

					try {

						BitmapFactory.decodeStream(getContentResolver().openInputStream(_fileUri), null, options);

						// Ratios compare the photo with the preview size, for example 4000x3000
						// against 800x600 gives 5 and 5, so inSampleSize is 5, which the decoder
						// may round down to a power of two. If either ratio is 1 or less, the
						// sample size stays at 1 and the image is decoded at full size.
						int heightRatio = (int)Math.ceil(options.outHeight/(float)_imagePreview.getHeight());
						int widthRatio = (int)Math.ceil(options.outWidth/(float)_imagePreview.getWidth());

						if(heightRatio > 1 && widthRatio > 1){
							//lets take the larger ratio and use that to resize

							if(heightRatio > widthRatio){
								options.inSampleSize = heightRatio;
							} else {
								options.inSampleSize = widthRatio;
							}
						}

						Log.d(TAG, "the heightRatio: " + heightRatio + ", and widthRation: " + widthRatio);

						//actually decode the image
						options.inJustDecodeBounds = false;

						// A fresh stream is opened because the bounds pass has already consumed
						// the first one.
						_holder = BitmapFactory.decodeStream(getContentResolver().openInputStream(_fileUri), null, options);

						findViewById(R.id.image_loading).setVisibility(View.INVISIBLE);

						_imagePreview.setImageBitmap(_holder);

						_accept.setVisibility(View.VISIBLE);

					} catch (Exception e) {

						e.printStackTrace();
						progressBar.setVisibility(View.INVISIBLE);
					}


				}

			} else if(requestCode == GALLERY_CHOICE){

				if(resultCode == Activity.RESULT_OK){

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;

					// The picked URI replaces _fileUri, so the EXIF read and the saved state refer
					// to the gallery image.
					_fileUri = intent.getData();

					try {

						// With inJustDecodeBounds set, this returns no bitmap and only fills
						// options; _holder is overwritten by the full decode below.
						_holder = BitmapFactory.decodeStream(getContentResolver().openInputStream(_fileUri), null, options);

						Display display = getWindowManager().getDefaultDisplay();

						// Gallery images are measured against the display size rather than the
						// preview, for example 3000x4000 on a 1080x1920 display gives ratios of 3
						// and 3, so inSampleSize is 3.
						int heightRatio = (int)Math.ceil(options.outHeight / (float)display.getHeight());
						int widthRatio = (int)Math.ceil(options.outWidth / (float)display.getWidth());

						if(heightRatio > 1 && widthRatio > 1){

							if(heightRatio > widthRatio){
								options.inSampleSize = heightRatio;
							} else {
								options.inSampleSize = widthRatio;
							}

						}

						//decode the image
						options.inJustDecodeBounds = false;

						_holder = BitmapFactory.decodeStream(getContentResolver().openInputStream(_fileUri), null, options);

						// Rotation is applied only through the view's image matrix; the _holder
						// bitmap that gets uploaded keeps its decoded orientation.
						adjustImageOrientation();

						RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)_imagePreview.getLayoutParams();
						// Centers the preview within its parent after the gallery image is set.
						rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

						_imagePreview.setLayoutParams(rlp);
						_imagePreview.invalidate();

						progressBar.setVisibility(View.INVISIBLE);

						_accept.setVisibility(View.VISIBLE);


					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

				}

			}

	}

	private void adjustImageOrientation(){

		// MATRIX scale type makes the view draw with the image matrix set on the next line instead
		// of its own scaling.
		_imagePreview.setScaleType(ImageView.ScaleType.MATRIX);
		_imagePreview.setImageMatrix(adjustmentMatrixForFileUri());
		_imagePreview.setImageBitmap(_holder);
		_imagePreview.invalidate();
	}



	private int orientationParameterFromExif(){

		// -1 is returned when the stream cannot be opened or the tag is absent, and it falls
		// through to no rotation.
		int orientation = -1;

		try {
			// The tags are read from a stream opened through the content resolver. If the tag
			// cannot be read, the IOException is logged and -1 is returned, which maps to no rotation.
			InputStream in = getContentResolver().openInputStream(_fileUri);
			ExifInterface exif = new ExifInterface(in);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "the exif orientation value of our file is: " + orientation);

		return orientation;
	}

	private Matrix adjustmentMatrixForFileUri(){

		int orientationParameter = orientationParameterFromExif();

		int degreesToRotate = 0;

		// Only the three rotation tags produce a non-zero angle; flip, transpose and unknown
		// values all leave it at 0.
		if(orientationParameter == ExifInterface.ORIENTATION_ROTATE_90){
			degreesToRotate = 90;
		} else if (orientationParameter == ExifInterface.ORIENTATION_ROTATE_180){
			degreesToRotate = 180;
		} else if (orientationParameter == ExifInterface.ORIENTATION_ROTATE_270){
			degreesToRotate = 270;
		} else if(orientationParameter == ExifInterface.ORIENTATION_NORMAL){

			degreesToRotate = 0; //no difference
			Log.d(TAG, "orientation is normal");
		} else if (orientationParameter == ExifInterface.ORIENTATION_UNDEFINED){

			degreesToRotate = 0;
			Log.d(TAG, "orientation is undefined");
		}

		Matrix orientationMatrix = new Matrix();

		Log.d(TAG, "the calculated out orienation based on exif orientation tag of: "
				+ orientationParameter
				+ " is: " + degreesToRotate);

		// Rotates about the preview's center, for example a 90-degree turn in an 800x600 preview
		// pivots at (400, 300).
		orientationMatrix.postRotate(degreesToRotate, (int)(_imagePreview.getWidth()*0.5f), (int)(_imagePreview.getHeight()*0.5f));

		return orientationMatrix;
	}

	class GetImagePreview extends AsyncTask<String, Void, Drawable>{

		@Override
		protected Drawable doInBackground(String... params) {

			Drawable imageHolder;

			// Runs on a background thread; a null result leaves the current preview image
			// unchanged in onPostExecute.
			imageHolder = KHImageCache.DownloadImage(params[0]);

			return imageHolder;
		}

		@Override
		protected void onPostExecute(Drawable imageResult){

			super.onPostExecute(imageResult);

			if(imageResult != null){

				_imagePreview.setImageDrawable(imageResult);

			}

		}

	}

	class UploadToLink4AndReturn extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {

			// Compresses _holder as JPEG at quality 100 and posts it; a non-null result is treated
			// as the URL of the uploaded image.
			String result = KHLink4Handler.postImage(_holder, Bitmap.CompressFormat.JPEG, 100,
					"YOUR_LINK4_API_KEY");

			return result;
		}

		@Override
		protected void onPostExecute(String result){

			// The wait dialog is dismissed before either the success path or the error path runs.
			if(_progressDialog != null){

				_progressDialog.dismiss();
			}

			super.onPostExecute(result);

			if(result != null){

				Log.d(TAG, "onPostExecute; putting string for lin4 return url: " + result);
				Bundle bundle = new Bundle();

				// The caller reads the uploaded image URL under this key from the result intent.
				bundle.putString("Link4Url", result);

				Intent backTo = new Intent();

				backTo.putExtras(bundle);

				setResult(Activity.RESULT_OK, backTo);

				finish();

			} else {

				//error alert

				AlertDialog.Builder builder = new AlertDialog.Builder(CouponImageEdit.this);

				builder.setTitle("Image Upload Error");
				// After a failed post, the error detail is taken from the handler's last recorded
				// error.
				builder.setMessage("Unable to update the coupon image: " + KHLink4Handler.getError().getErrorMessage());
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
					}
				});

				AlertDialog alert = builder.create();

				alert.show();
			}
		}
	}

}
