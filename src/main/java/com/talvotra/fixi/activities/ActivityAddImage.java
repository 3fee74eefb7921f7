/*
 * Lets the user take a photo or pick one from the gallery, shows a thumbnail, then uploads it and
 * records its name on the issue passed in the launching intent. The upload is a chain of
 * HandleClass messages: pressing add picture requests a SAS URL for a fresh UUID name, the URL
 * starts AsyncImageUpload, its callback leads to the issue-image web service update, and success
 * ends with a result intent carrying the image name. A failure at any step posts
 * ERROR_WHILE_UPLOADING, which stops the progress HUD and re-enables the delete view. The bitmap
 * field is the shared state that picks each branch of the chain.
 */
package com.talvotra.fixi.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.AsyncImageUpload;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.HelperBitmap;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonOperationCallback;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * <p>
 * This activity captures image from the camera or gallery.
 */
public class ActivityAddImage extends BaseActivity implements
		AsyncImageUpload.ICallBackUploadTask {

	/**
	 * Issue read from the launching intent in extractBundle; its id is sent with the image-name
	 * update.
	 */
	private ModelFixiIssue modelFixiIssue;
	/**
	 * Key under which the uploaded image name is returned inside the result bundle.
	 */
	public static String EXTRA_ISSUE_IMAGE = "extra_issue_image";
	private ImageView imvIssueImage;
	private RelativeLayout viewDeleteImage;
	private RelativeLayout viewGallery;
	private RelativeLayout viewCamera;
	private Button btnAddPicture;

	/**
	 * Request codes that onActivityResult uses to tell camera results from gallery results.
	 */
	private final int CAMERA_CAPTURE_IMAGE = 88;
	private final int GALLERY_CAPTURE_IMAGE = 87;
	/**
	 * A fresh UUID string is set on each upload attempt; it names the blob and is the value
	 * returned to the caller.
	 */
	private String imageName = null;
	private AuthService mAuthService;
	/**
	 * Static, so it is shared by every instance of this activity; getSasUrl sets it before posting
	 * SAS_URL_RECEIVED.
	 */
	private static String sasUrl = null;
	/**
	 * Current thumbnail; null means no image is chosen, which blocks add picture and steers the
	 * handler branches.
	 */
	private Bitmap bitmap = null;
	/**
	 * Set by onPause and onResume so the success step can skip the dialog when the activity is not
	 * visible.
	 */
	private boolean activityInBackground;
	/**
	 * Camera output file, kept so onActivityResult can read the captured image back.
	 */
	private File fileCached = null;
	private HandleClass handlerClass = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_image);
		mAuthService = ((FixiApplication) FixiApplication
				.getFixiApplicationContext()).getAuthService();
		// The handler is created on the main thread, so messages posted from web or upload
		// callbacks are handled there.
		handlerClass = new HandleClass();
		extractBundle();
		initializeActionBar();
		// Views must be looked up before enableAllButtons attaches listeners to them.
		initializeView();
		enableAllButtons();

	}

	/**
	 * {@link Handler} class used to handle various message types passed from
	 * here to this class.
	 * 
	 */
	private class HandleClass extends Handler {

		/**
		 * Message codes for the upload chain; each handled step posts or triggers the next.
		 */
		final int SAS_URL_RECEIVED = 0, IMAGE_UPLOADED = 1,
				ISSUE_IMAGE_UPDATED = 2, ERROR_WHILE_UPLOADING = 3;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SAS_URL_RECEIVED:
				// With no bitmap the upload is skipped and reported as a success; otherwise the
				// image is sent to the stored SAS URL.
				if (bitmap == null)
					callBackUploadTask(true);
				else
					new AsyncImageUpload(sasUrl, bitmap, ActivityAddImage.this)
							.execute();
				break;

			case IMAGE_UPLOADED:
				// If the bitmap is null, the issue update is skipped and the chain jumps straight
				// to the success step.
				if (bitmap != null)
					callWebServiceUpdateIssueImage();
				else
					handlerClass.sendEmptyMessage(ISSUE_IMAGE_UPDATED);
				break;

			case ISSUE_IMAGE_UPDATED:
				stopProgressBarHUD(ActivityAddImage.this);
				showImageUploadSuccessDialog();
				break;

			case ERROR_WHILE_UPLOADING:
				stopProgressBarHUD(ActivityAddImage.this);
				// Re-enables delete, which add picture disabled when the upload began.
				viewDeleteImage.setEnabled(true);
				CroutonUtils.showCroutonMessage(ActivityAddImage.this,
						getResources().getString(
								R.string.crouton_server_not_responding),
						1);
				break;
			}
		}
	}

	/**
	 * Callback method initiated from {@link AsyncImageUpload} when issue image
	 * is uploaded successfully or failed.
	 * 
	 * @param isSuccess
	 *            {@link Boolean}, true when success else false.
	 */
	@Override
	public void callBackUploadTask(boolean isSuccess) {
		// Turns the upload result into a handler message, so the next step runs in handleMessage
		// rather than inside the upload task.
		if (isSuccess) {
			handlerClass.sendEmptyMessage(handlerClass.IMAGE_UPLOADED);
		} else {
			handlerClass.sendEmptyMessage(handlerClass.ERROR_WHILE_UPLOADING);
		}
	}

	/**
	 * This dialog will get displayed when image is successfully uploaded when
	 * activity in foreground; in background the result is returned at once.
	 */
	private void showImageUploadSuccessDialog() {
		// When paused, no dialog is shown and the result is returned at once.
		if (!activityInBackground) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getResources().getString(R.string.image_upload_success_msg))
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {
							skipToNextActivity(2562);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else
			skipToNextActivity(2562);
	}

	/**
	 * Returns the image name under EXTRA_ISSUE_IMAGE, inside a bundle stored as the extra named
	 * bundle, with the given result code, then closes the activity.
	 */
	private void skipToNextActivity(int result) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_ISSUE_IMAGE, imageName);
		intent.putExtra("bundle", bundle);
		setResult(result, intent);
		finish();
	}

	/**
	 * This method will call the web service that is used to update the image
	 * name of the selected issue.
	 */
	private void callWebServiceUpdateIssueImage() {
		// The user id is stored as an integer preference and sent in its string form.
		String userID = String.valueOf(PreferenceHelper
				.getInteger("PREFERECE_USER_ID"));
		mAuthService.updateIssueImage(userID, modelFixiIssue.getIssueId(),
				imageName,
				"issueImage", new TableJsonOperationCallback() {

					@Override
					public void onCompleted(JsonObject jsonObject,
							Exception exception, ServiceFilterResponse response) {
						if (AzureApiResponseHelper.isResponseValid(
								ActivityAddImage.this, response, exception)) {
							handlerClass
									.sendEmptyMessage(handlerClass.ISSUE_IMAGE_UPDATED);

						} else {
							// Clearing the bitmap on failure means a retry needs a new image,
							// since add picture then only shows a message.
							bitmap = null;
							handlerClass
									.sendEmptyMessage(handlerClass.ERROR_WHILE_UPLOADING);
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityInBackground = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityInBackground = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * All the buttons will be enabled here
	 */
	private void enableAllButtons() {
		// One shared listener serves all four views; onClick switches on the view id.
		viewCamera.setOnClickListener(onClickListner);
		viewDeleteImage.setOnClickListener(onClickListner);
		viewGallery.setOnClickListener(onClickListner);
		btnAddPicture.setOnClickListener(onClickListner);

	}

	View.OnClickListener onClickListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.viewDeleteImage:
				// Delete hides the preview, drops the bitmap, shows the placeholder layout and
				// disables add picture until a new image arrives.
				viewDeleteImage.setVisibility(View.INVISIBLE);
				imvIssueImage.setImageDrawable(null);
				imvIssueImage.setVisibility(View.INVISIBLE);
				bitmap = null;
				LinearLayout linIssueImage = (LinearLayout) findViewById(R.id.linIssueImage);
				linIssueImage.setVisibility(View.VISIBLE);
				btnAddPicture.setEnabled(false);
				break;

			case R.id.btnAddPicture:
				// here image, UUID , sas url has to make be uploaded
				if (bitmap != null) {
					// Delete is disabled for the whole upload so the bitmap cannot be cleared
					// while the chain runs.
					viewDeleteImage.setEnabled(false);
					startProgressbarHUD(ActivityAddImage.this, "", true);
					imageName = UUID.randomUUID().toString();
					getSasUrl();

				} else
					CroutonUtils
							.showCroutonMessage(
									ActivityAddImage.this,
									getResources()
											.getString(
													R.string.title_activity_add_image),
									1);

				break;

			case R.id.view_gallery:
				// The gallery returns the picked image's Uri in the result intent data, which
				// onActivityResult reads.
				Intent galleryIntent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Get image from gallery
				startActivityForResult(galleryIntent, GALLERY_CAPTURE_IMAGE);
				break;

			case R.id.view_camera:

				// The camera writes the full image to the fixed file cached_img in the external
				// cache, so each capture overwrites the previous one.
				fileCached = new File(getExternalCacheDir().getAbsolutePath()
						+ File.separator, "cached_img");
				Intent cameraIntent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(fileCached));
				// Take image from camera
				startActivityForResult(cameraIntent, CAMERA_CAPTURE_IMAGE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Creates a bundle {@link Bundle} with {@link ModelFixiIssue} object.
	 * 
	 * @param modelFixiIssue
	 *            {@link ModelFixiIssue} object
	 * @return {@link Bundle} object
	 */
	public static Bundle getBundle(ModelFixiIssue modelFixiIssue) {
		// Uses the same key extractBundle reads; extractBundle expects this bundle nested under
		// the intent extra named bundle.
		Bundle bundle = new Bundle();
		bundle.putParcelable("EXTRA_IMCISSUEUTILS", modelFixiIssue);
		return bundle;
	}

	/**
	 * Extracts the {@link Parcelable} content from the intent bundles.
	 */
	private void extractBundle() {
		Intent intent = getIntent();
		// Reads the nested bundle first, then the issue parcelable from it.
		Bundle bundle = intent.getExtras().getBundle("bundle");
		modelFixiIssue = (ModelFixiIssue) bundle.getParcelable("EXTRA_IMCISSUEUTILS");

	}

	/**
	 * Initialises various views used in this activity.
	 */
	private void initializeView() {
		imvIssueImage = (ImageView) findViewById(R.id.imvIssueImage);
		viewDeleteImage = (RelativeLayout) findViewById(R.id.viewDeleteImage);
		viewGallery = (RelativeLayout) findViewById(R.id.view_gallery);
		viewCamera = (RelativeLayout) findViewById(R.id.view_camera);

		btnAddPicture = (Button) findViewById(R.id.btnAddPicture);

	}

	/**
	 * This will retreive the sas url to upload the image in specifiec
	 * container
	 */
	private void getSasUrl() {
		// Asks the service for an upload URL for imageName in the issue container; a valid reply
		// stores sasUrl and advances the chain.
		mAuthService.sasUrl(imageName, "issue", new ApiJsonOperationCallback() {

			@Override
			public void onCompleted(JsonElement jsonElement,
									Exception exception, ServiceFilterResponse response) {
				if (AzureApiResponseHelper.isResponseValid(
						ActivityAddImage.this, response, exception)) {
					JsonObject jsonObj = jsonElement.getAsJsonObject();
					// Reads the sasUrl string field of the returned JSON object.
					sasUrl = jsonObj.get("sasUrl").getAsString();
					handlerClass.sendEmptyMessage(handlerClass.SAS_URL_RECEIVED);

				} else {
					handlerClass
							.sendEmptyMessage(handlerClass.ERROR_WHILE_UPLOADING);
				}

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_add_image, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {

		case android.R.id.home:

			// The home arrow behaves like the back key.
			onBackPressed();

			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A cancelled pick leaves the current preview and bitmap untouched.
		if (resultCode == RESULT_OK) {
			imvIssueImage.setVisibility(View.VISIBLE);
			viewDeleteImage.setVisibility(View.VISIBLE);
			LinearLayout linIssueImage = (LinearLayout) findViewById(R.id.linIssueImage);
			linIssueImage.setVisibility(View.INVISIBLE);

			// The camera thumbnail is decoded from the file the camera wrote, not from the intent
			// data.
			if (requestCode == CAMERA_CAPTURE_IMAGE) {

				try {
					bitmap = HelperBitmap.getThumbnail(fileCached);
				} catch (IOException e) {
					e.printStackTrace();
				}
				imvIssueImage.setImageBitmap(bitmap);
				btnAddPicture.setEnabled(true);

			} else if (requestCode == GALLERY_CAPTURE_IMAGE) {
				// For the gallery path, a decode failure leaves the preview image unset and add
				// picture in its previous state.
				Uri selectedImageUri = intent.getData();
				try {
					bitmap = HelperBitmap.getThumbnail(
							ActivityAddImage.this, selectedImageUri);
					imvIssueImage.setImageBitmap(bitmap);
					btnAddPicture.setEnabled(true);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
