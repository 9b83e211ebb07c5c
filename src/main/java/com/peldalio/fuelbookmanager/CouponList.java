/*
 * Lets a signed-in manager browse, create, edit and delete a location's coupons. Every reload goes
 * through load, which records the coupon id, shows a progress dialog and runs LoadTask. That task
 * builds a CouponController and fetches the location's coupons, then fills the list, the category
 * spinner and the form on the main thread. SaveTask and DeleteTask call the server off the main
 * thread and then load again, so the list is refetched after each change. The picture buttons
 * start CouponImageEdit, and onActivityResult keeps the returned URL for the next save.
 */
package com.peldalio.fuelbookmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalio.fuelbookmanager.controller.LoginController;
import com.peldalio.fuelbookshared.controller.CouponController;
import com.peldalio.fuelbookshared.controller.TMLocationController;
import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.peldalio.fuelbookshared.model.TMCoupon;
import com.peldalio.fuelbookshared.model.TMMarketCategory;

import java.util.ArrayList;

/**
 * A location's specials: the list of its current coupons and a form to make a new one or to change
 * or delete the one picked from the list. The picture comes from CouponImageEdit as an uploaded
 * image's URL.
 */
public class CouponList extends SignedInActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Read once from the intent extras; if the extra is missing it reads as 0.
	 */
	private long _locationId;
	private String _locationName;
	/**
	 * The coupon in the form; 0 while the form holds a new one.
	 */
	private long _couponId;
	/**
	 * The picture URL sent with the next save; set by fillForm and by onActivityResult.
	 */
	private String _imageUrl;
	/**
	 * Replaced on every completed load and null until the first LoadTask finishes, while the
	 * non-cancelable progress dialog blocks input.
	 */
	private CouponController _couponController;
	/**
	 * Kept in the same order as the list adapter's names, so a row position indexes its coupon
	 * directly.
	 */
	private ArrayList<TMCoupon> _coupons;

	private ListView _listView;
	private EditText _nameEditText;
	private EditText _expiresEditText;
	private EditText _detailsEditText;
	private Spinner _categorySpinner;
	private TextView _imageText;
	private View _newButton;
	private View _takePictureButton;
	private View _choosePhotoButton;
	private View _saveButton;
	private View _deleteButton;
	/**
	 * Each task dismisses the dialog that was shown just before it started.
	 */
	private ProgressDialog _progressDialog;

	/**
	 * Loads the editor's categories with the coupon of the given id (0 for a new one), and the
	 * location's current coupons for the list.
	 */
	private class LoadTask extends AsyncTask<Long, Void, ArrayList<TMCoupon>> {
		/**
		 * Built on the worker thread and handed to the activity only in onPostExecute, so the
		 * screen switches controllers in one step.
		 */
		private CouponController _controller;

		@Override
		protected ArrayList<TMCoupon> doInBackground(Long... params) {
			// An id of 0 stands for a new coupon, as it does for _couponId.
			_controller = new CouponController(CouponList.this, params[0], _locationId);
			// Fetches the location again as the manager app type and takes its coupons for the
			// list.
			return new TMLocationController(_locationId, FuelbookApplicationType.MANAGER).getLocation(CouponList.this).getCoupons();
		}

		@Override
		protected void onPostExecute(ArrayList<TMCoupon> coupons) {
			_progressDialog.dismiss();
			_couponController = _controller;
			_coupons = coupons;
			ArrayList<String> names = new ArrayList<String>();
			// Names keep the coupons' order so that onItemClick can map a row position back to its
			// coupon.
			for (TMCoupon coupon : coupons) {
				names.add(coupon.getName());
			}
			_listView.setAdapter(new ArrayAdapter<String>(CouponList.this, android.R.layout.simple_list_item_1, names));
			_categorySpinner.setAdapter(new ArrayAdapter<String>(CouponList.this, android.R.layout.simple_spinner_item,
					_couponController.getAllMarketCategoriesWithSubtext()));
			// fillForm treats a null coupon as a new one and clears the form.
			fillForm(_couponController.getCoupon());
		}
	}

	/**
	 * Creates the coupon when the form holds a new one, else updates it; then loads the list again.
	 */
	private class SaveTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// _couponId chooses the call: 0 creates a coupon, any other id updates that coupon.
			if (_couponId == 0) {
				// params are name, expiry and details, in the order onClick passes them.
				return _couponController.createCoupon(CouponList.this, params[0], params[1], params[2], _imageUrl,
						_couponController.getSelectedMarketsCollection(), null);
			}
			return _couponController.updateCoupon(CouponList.this, _couponId, params[0], params[1], params[2], _imageUrl,
					_couponController.getSelectedMarketsCollection(), null);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			_progressDialog.dismiss();
			if (result) {
				Toast.makeText(CouponList.this, R.string.success, Toast.LENGTH_SHORT).show();
				// Reloads with the same id; after a create the id is still 0, so the form comes
				// back empty for another new coupon.
				load(_couponId);
			} else {
				displayErrorAlertWithTitleAndMessageResources(R.string.error, R.string.coupon_save_error);
			}
		}
	}

	private class DeleteTask extends AsyncTask<Long, Void, Void> {
		@Override
		protected Void doInBackground(Long... params) {
			// The id is sent as a decimal string, so 42 becomes "42".
			TMLocationController.deleteCoupon(CouponList.this, "" + params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			_progressDialog.dismiss();
			// After a delete the form returns to an empty new coupon.
			load(0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		_locationId = extras.getLong(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG);
		_locationName = extras.getString(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG);
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(getString(R.string.coupon_list) + ": " + _locationName);

		_listView = (ListView) findViewById(R.id.coupon_list_view);
		_listView.setOnItemClickListener(this);
		_nameEditText = (EditText) findViewById(R.id.coupon_name);
		_expiresEditText = (EditText) findViewById(R.id.coupon_expires);
		_detailsEditText = (EditText) findViewById(R.id.coupon_details);
		_categorySpinner = (Spinner) findViewById(R.id.coupon_category);
		_imageText = (TextView) findViewById(R.id.coupon_image_url);
		_newButton = findViewById(R.id.coupon_new);
		_takePictureButton = findViewById(R.id.coupon_take_picture);
		_choosePhotoButton = findViewById(R.id.coupon_choose_photo);
		_saveButton = findViewById(R.id.coupon_save);
		_deleteButton = findViewById(R.id.coupon_delete);
		for (View button : new View[] {_newButton, _takePictureButton, _choosePhotoButton, _saveButton, _deleteButton}) {
			button.setOnClickListener(this);
		}
		// Starts with an empty form for a new coupon while the list loads.
		load(0);
	}

	private void load(long couponId) {
		// Set before the task runs, so a later SaveTask knows whether to create or update.
		_couponId = couponId;
		// Indeterminate and not cancelable, so the screen takes no input until LoadTask dismisses
		// it.
		_progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.coupons_wait), true, false);
		new LoadTask().execute(couponId);
	}

	/**
	 * Shows the coupon in the form, or an empty form for a new coupon when it is null; the buttons
	 * follow what the signed-in manager may do with it.
	 */
	private void fillForm(TMCoupon coupon) {
		_nameEditText.setText(coupon != null ? coupon.getName() : "");
		// Expiry is read from the coupon's raw JSON; optString gives an empty string when the key
		// is missing.
		_expiresEditText.setText(coupon != null ? coupon.getData().optString("timeExpires") : "");
		_detailsEditText.setText(coupon != null ? coupon.getDetails() : "");
		_imageUrl = coupon != null ? coupon.getUrlForImage() : null;
		_imageText.setText(_imageUrl);
		// Selects the spinner row whose category name equals the controller's selected one. With
		// duplicate names the last match wins, and with no match the spinner keeps its current
		// row.
		ArrayList<TMMarketCategory> categories = _couponController.getAllMarketCategories();
		for (int i = 0; i < categories.size(); i++) {
			if (categories.get(i).getName().equals(_couponController.getSelectedCategory())) {
				_categorySpinner.setSelection(i);
			}
		}
		LoginController loginController = FuelbookManagerApp.getLoginController();
		// A new coupon needs the add right and an existing one needs the edit right; delete needs
		// both an existing coupon and the edit right.
		boolean canSave = coupon == null ? loginController.canAddCoupons() : loginController.canEditCoupons();
		_saveButton.setEnabled(canSave);
		_takePictureButton.setEnabled(canSave);
		_choosePhotoButton.setEnabled(canSave);
		_deleteButton.setEnabled(coupon != null && loginController.canEditCoupons());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reloads the picked coupon from the server by its id instead of reusing the list's copy.
		load(_coupons.get(position).getId());
	}

	@Override
	public void onClick(View v) {
		if (v == _newButton) {
			// Only the form and id are reset; the controller from the last load stays in place.
			_couponId = 0;
			fillForm(null);
		} else if (v == _takePictureButton || v == _choosePhotoButton) {
			boolean takePicture = v == _takePictureButton;
			Intent intent = new Intent(this, CouponImageEdit.class);
			intent.putExtra(FuelbookManagerApp.LOCATION_ID_INTENT_FLAG, _locationId);
			intent.putExtra(FuelbookManagerApp.LOCATION_NAME_INTENT_FLAG, _locationName);
			intent.putExtra(FuelbookManagerApp.TAKE_PICTURE_INTENT_FLAG, takePicture);
			intent.putExtra(FuelbookManagerApp.COUPON_IMAGE_URL_FLAG, _imageUrl);
			// The request code records which button started the editor; onActivityResult handles
			// both codes the same way.
			startActivityForResult(intent, takePicture ? FuelbookManagerApp.LINK4_RESULT_NEW_IMAGE : FuelbookManagerApp.LINK4_RESULT_GALLERY_IMAGE);
		} else if (v == _saveButton) {
			String name = _nameEditText.getText().toString().trim();
			if (name.length() == 0) {
				displayErrorAlertWithTitleAndMessageResources(R.string.error, R.string.coupon_name_error);
			} else {
				// Records the spinner's choice on the controller, which SaveTask then reads
				// through getSelectedMarketsCollection.
				_couponController.addSelectedMarketCategory((String) _categorySpinner.getSelectedItem());
				_progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.saving), true, false);
				// Sends the trimmed name, expiry and details, in the order SaveTask reads them.
				new SaveTask().execute(name, _expiresEditText.getText().toString().trim(), _detailsEditText.getText().toString().trim());
			}
		} else if (v == _deleteButton) {
			_progressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.saving), true, false);
			// Deletes the coupon in the form; fillForm enables this button only for an existing
			// coupon.
			new DeleteTask().execute(_couponId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a cancelled result, leaves the current image URL unchanged.
		if ((requestCode == FuelbookManagerApp.LINK4_RESULT_NEW_IMAGE || requestCode == FuelbookManagerApp.LINK4_RESULT_GALLERY_IMAGE)
				&& resultCode == Activity.RESULT_OK) {
			// The URL is held only in memory and reaches the server with the next save.
			_imageUrl = data.getStringExtra(FuelbookManagerApp.LINK4_RETURN);
			_imageText.setText(_imageUrl);
		}
	}
}
