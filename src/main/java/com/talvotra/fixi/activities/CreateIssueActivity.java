/*
 * Collects an issue report (a location, an issue type, a description and an optional photo) and
 * uploads it. The location comes from the location helper or from the map fragment, the type from
 * the type-selection fragment, and the photo from the camera, the gallery or an image shared by
 * another app. The create menu item first queries nearby duplicates, may detour through the
 * duplicates screen and the login screen, then drives the HandleClass message chain: create the
 * issue record, fetch an upload URL, upload the image, show the confirmation fragment. FRAG_TAG
 * records what is on top so the menu and back handling match it. enableReporting gates the create
 * action, and enableBackButton is cleared while uploading.
 */
package com.talvotra.fixi.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvotra.fixi.Location.HelperGoogleLocation;
import com.talvotra.fixi.Location.ILocationHelper;
import com.talvotra.fixi.Location.LocationCallBacks;
import com.talvotra.fixi.Location.LocationFactory;
import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.customviews.IMCDialog;
import com.talvotra.fixi.fragments.FragmentConfirmIssueReported;
import com.talvotra.fixi.fragments.FragmentFixiMap;
import com.talvotra.fixi.fragments.FragmentReportAnonym;
import com.talvotra.fixi.fragments.FragmentSelectIssueType;
import com.talvotra.fixi.helpers.AsyncImageUploader;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.HelperAndroidVersion;
import com.talvotra.fixi.helpers.HelperBitmap;
import com.talvotra.fixi.helpers.HelperLogin;
import com.talvotra.fixi.helpers.IssueHelpers;
import com.talvotra.fixi.helpers.NetworkHelper;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.models.ModelIssueType;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.table.TableJsonQueryCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CreateIssueActivity extends BaseActivity implements
		IMCDialog.ViewDialogListener,FragmentFixiMap.LocationCallBack,LocationCallBacks,
		FragmentSelectIssueType.SelectIssueTypeCallback,FragmentConfirmIssueReported.SelectedActionOnIssueReportedCallback 
{	
	private EditText txtDescription;
	private ImageView imvIssueImage;
	private RelativeLayout viewDeleteImage,viewGallery,viewCamera;
	private RelativeLayout relIssueType;
	private TextView lblLocation;

	/**
	 * Static, so the URL outlives this activity instance; it is written by getSasUrl and read in
	 * the SAS_URL_RECEIVED step.
	 */
	private static String sasUrl=null;
	private String issueTitle;
	private String issueCategory;
	private String issueMunicipalityID;
	private boolean allowAnonymous;
	/**
	 * Holds -1 after resetIssueTypeToNull, meaning no type has been chosen for the current
	 * location.
	 */
	private int issueCategoryId;
	
	/**
	 * Request codes for the camera and gallery pickers; onActivityResult tells them apart only
	 * inside its RESULT_OK branch.
	 */
	private final int CAMERA_CAPTURE_IMAGE=88;
	private final int GALLERY_CAPTURE_IMAGE=87;
	/**
	 * Delay in milliseconds between starting the image upload and showing the confirmation
	 * fragment.
	 */
	private final int NEXTACTIVITY_AFTER=1000;

	/**
	 * Camera output file, created on each camera click and read back in onActivityResult.
	 */
	private File fileCached=null;
	// for location
	private String selectedLongAddress=null, selectedShortAddress=null,selectedPinCode=null,selectedCountry=null,selectedState=null,selectedCountryCode=null;
	private double selectedLongitude,selectedLatitude;
	private String selectedCity=null; 
	/**
	 * Random UUID assigned in createIssue only when a photo is attached; the same name is sent
	 * with the issue and used to request the upload URL.
	 */
	private String imageName=null;
	/**
	 * Non-null means a photo will be uploaded; it is cleared on delete and when the upload URL
	 * cannot be fetched.
	 */
	private Bitmap bitmap=null;
	/**
	 * Read by onBackPressed; it is false from the start of the upload until an error or a
	 * confirmation action re-enables it.
	 */
	private boolean enableBackButton;
	/**
	 * Recomputed by checkValidationForReportButton and required by the create menu item.
	 */
	private boolean enableReporting=false;

	private HandleClass handlerClass=null;
	private View relativeParent=null;
	private ILocationHelper mLocationHelper=null;
	/**
	 * Result intent of the login screen, handed back to the caller by skipToNextActivity.
	 */
	private Intent dataLogin=null;
	
	private ModelIssueType selectedModelIssueType;
	/**
	 * Set for ACTION_SEND or the app's create action, so leaving this screen opens the navigation
	 * activity instead of returning to a caller.
	 */
	private boolean isFromOtherApp=false;
	/**
	 * Stops onResume from fetching again, and so from reopening the GPS dialog, once that dialog
	 * has been shown.
	 */
	private boolean isDialogOpenedBefore=false;
	/**
	 * Tag of what is currently on top; ACT_TAG means the form itself is showing.
	 */
	private String FRAG_TAG=null;
	private String ACT_TAG="CREATE_ISSUE_ACTIVITY";
	
	//Web service reference
	private AuthService mAuthService;
	
	/**
	 * Issue parsed from the create response, passed to the confirmation fragment and the detail
	 * screen.
	 */
	private ModelFixiIssue modelIssueReported;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_issue);
		
		FRAG_TAG=ACT_TAG;
		enableBackButton = true;
		handlerClass=new HandleClass();
		mAuthService = ((FixiApplication) getApplication()).getAuthService();
		
		// Views must be looked up before enableAllButtons attaches listeners to them.
		initializeView();
		enableAllButtons();
		initializeActionBar();
		
		getIntent();
		handleIntent(getIntent());
		
	}
	
	//REST api call to fetch duplicate Issues
	private void callWebServiceDuplicateIssues() 
	{
		// "0" is sent as the user id for anonymous reporters.
		String userid="0";
		if (HelperLogin.isLoggedIn()) {
			userid = String.valueOf(PreferenceHelper.getInteger("PREFERECE_USER_ID"));
		}
		
		// Asks the service for "NearBy" issues around the chosen coordinates in the chosen
		// category.
		mAuthService.readDuplicateIssues(userid, "NearBy", String.valueOf(selectedLatitude), String.valueOf(selectedLongitude), issueCategoryId, new TableJsonQueryCallback() 
		{
			
			@Override
			public void onCompleted(JsonElement jsonElement, Exception exception,ServiceFilterResponse response) 
			{
				// The HUD is stopped in every outcome, because each next step either opens another
				// screen or restarts the HUD in SHOW_UPLOAD_DIALOG.
				stopProgressBarHUD(CreateIssueActivity.this);
				if (AzureApiResponseHelper.isResponseValid(CreateIssueActivity.this, response, exception)) 
				{
					// Only a non-empty array leads to the duplicates screen; an empty or null body
					// and an invalid response both continue as if there were no duplicates.
					if (jsonElement != null && !jsonElement.isJsonNull() && jsonElement.getAsJsonArray().size() != 0) 
					{
						JsonArray jsonArray = jsonElement.getAsJsonArray();
						List<ModelFixiIssue> list = IssueHelpers.getSingleTon().getIssueList(jsonArray, 2);
						// The list is copied into an ArrayList because putParcelableArrayListExtra
						// accepts only that type.
						ArrayList<ModelFixiIssue> duplicateIssueList=new ArrayList<ModelFixiIssue>();
						duplicateIssueList.addAll(list);
						callActivityDuplicateIssues(duplicateIssueList);
					} 
					else
					{
						skipDuplicateActivity();
					}
				} 
				else 
				{
					skipDuplicateActivity();
				}
			}
		});
		
		
	}
	
	private void callActivityDuplicateIssues(ArrayList<ModelFixiIssue> list)
	{
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("EXTRA_IMC_UTILS", list);	
		intent.setClass(CreateIssueActivity.this, ActivityDuplicateIssues.class);
		// Request code 2566: onActivityResult continues reporting on result 2565 and otherwise
		// restores the form.
		startActivityForResult(intent, 2566);
	}
	
	private void skipDuplicateActivity()
	{
		// Anonymous users go through login first; its results 10 and 11 call sendReport from
		// onActivityResult.
		if (!HelperLogin.isLoggedIn()) {
			callLoginActivity();
		} 
		else 
		{
			sendReport();
		}
	}

	private void handleIntent(Intent inComingIntent)
	{
		String action=inComingIntent.getAction();
		// Only a shared or app-specific create action marks the screen as opened from another app;
		// an image is loaded only when EXTRA_STREAM holds one.
		if(!TextUtils.isEmpty(action) && (Intent.ACTION_SEND.equals(action) || Commons.IntentFilters.ACTION_CREATE_ISSUE.equalsIgnoreCase(action)))
		{	
				isFromOtherApp=true;
				Uri imageUri=inComingIntent.getParcelableExtra(Intent.EXTRA_STREAM);
				if(imageUri!=null)
				{
					handlesharedImage(imageUri);
				}		
		}
	}
	
	private void handlesharedImage(Uri imageUri)
	{
		imvIssueImage.setVisibility(View.VISIBLE);
		viewDeleteImage.setVisibility(View.VISIBLE);
		// set gone on issue image button
		LinearLayout linIssueImage = ((LinearLayout) findViewById(R.id.linIssueImage));
		// Hides the add-image row while a picture is shown, the same view switch onActivityResult
		// performs.
		linIssueImage.setVisibility(View.INVISIBLE);
		try 
		{
			bitmap=HelperBitmap.getThumbnail(CreateIssueActivity.this,	imageUri);
			imvIssueImage.setImageBitmap(bitmap);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper exists only after fetchLocation has run, hence the null check.
		if (mLocationHelper != null) {
			mLocationHelper.disconnectLocation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty location label means no address has arrived yet, so the location is requested
		// again unless the GPS dialog was already shown.
		if (!isLocationFetched()) 
		{
			if (!isDialogOpenedBefore) {
				fetchLocation();
			}
		}
	}

	@Override
	public void locationDetails(String longAddress, String shortAddress,String pinCode, String city, String state,String country, double lat, double lon, float locationAccuracy,String countryCode, Address firstModelAddress) 
	{
		// Location helper callback: stores the fix, then updates the label.
		selectedLongAddress = longAddress;
		selectedShortAddress = shortAddress;
		selectedPinCode = pinCode;
		selectedCity = city;
		selectedCountry = country;
		selectedLatitude = lat;
		selectedLongitude = lon;
		selectedState = state;
		selectedCountryCode = countryCode;
		String lat1 = String.valueOf(lat);
		String lon1 = String.valueOf(lon);
		// Setting the label fires its TextWatcher, which rebuilds issueTitle from the selected
		// fields assigned just above.
		lblLocation.setText(selectedLongAddress);
		
		// The chosen type is cleared because the type fragment is opened with the location's
		// coordinates, city and country, so a new location needs a new choice.
		resetIssueTypeToNull();
		checkValidationForReportButton();
		
	}
	
	private void resetIssueTypeToNull()
	{
		// Clears both the shown label and the stored type, name and id, so validation sees no
		// category.
		TextView lblIssueType=(TextView)findViewById(R.id.lblIssueType);
		lblIssueType.setText("");
		selectedModelIssueType=null;
		issueCategory=null;
		issueCategoryId=-1;
	}

	@Override
	public void getAddressLocation(String longAddress, String shortAddress,	String pinCode, String city, String state, String country, double latitude,double longitude, String countryCode, Address firstAddressModel)
	{
		//getting the altered values of locations if altered on FragmentFixiMap
		selectedLongAddress = longAddress;
		// Map fragment callback: stores the possibly edited location, like locationDetails does.
		selectedShortAddress = shortAddress;	
		selectedLatitude = latitude;
		selectedLongitude = longitude;
		selectedPinCode = pinCode;
		selectedCity = city;
		selectedCountry= country;
		selectedState = state;
		selectedCountryCode = countryCode;
		
		lblLocation.setText(longAddress);

		String lat1 = String.valueOf(latitude);
		String lon1 = String.valueOf(longitude);
		
		// As in locationDetails, a changed location drops the chosen type and revalidates the
		// form.
		resetIssueTypeToNull();
		
		checkValidationForReportButton();
		
		// pop the top entry off the fragment back stack
		getSupportFragmentManager().popBackStack(null, 0);
		// The form is on top again, so the menu goes back to the create item.
		FRAG_TAG=ACT_TAG;
		invalidateOptionsMenu();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Get tracker and set screen name.
	    ((FixiApplication) getApplication()).getTracker(
	        FixiApplication.TrackerName.APP_TRACKER).setScreenName("CreateIssue");
	}
	
	private void initializeView() 
	{
		relativeParent = findViewById(R.id.relativeParent);

		// Every clickable view shares onClickListner, which dispatches on the view id.
		relIssueType = (RelativeLayout) findViewById(R.id.relIssueType);	
		relIssueType.setOnClickListener(onClickListner);
		lblLocation = (TextView) findViewById(R.id.lblLocation);
		txtDescription = (EditText) findViewById(R.id.txtDescription);
		imvIssueImage = (ImageView) findViewById(R.id.imvIssueImage);
		viewDeleteImage = (RelativeLayout) findViewById(R.id.viewDeleteImage);
		viewGallery=(RelativeLayout)findViewById(R.id.view_gallery);
		viewCamera=(RelativeLayout) findViewById(R.id.view_camera);
		
		// for validation check
		txtDescription.addTextChangedListener(onTextWatcher);
		
		// an implicit call, on text change of selected location
		lblLocation.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps issueTitle in step with every change of the shown address.
				changeTextInIssueTitle(selectedLongAddress,
						selectedShortAddress, issueCategory);
			}
		});
	}

	private void callLoginActivity() {
		Bundle bundle = new Bundle();
		bundle.putInt(FragmentReportAnonym.EXTRA_FLAG_FROM, FragmentReportAnonym.FLAG_FROM_REPORT);
		bundle.putBoolean(FragmentReportAnonym.EXTRA_FLAG_ALLOW_ANONYMOUS,allowAnonymous);
		// Back is re-enabled so the form stays usable if the user returns from login without
		// reporting.
		enableBackButton(true);
		// Login success comes back as result 10 or 11 and is handled in onActivityResult.
		loadActivityForResult(CreateIssueActivity.this, ActivityLogin.class,
				0, ActivityLogin.getReportExtras(FragmentReportAnonym.FLAG_FROM_REPORT, allowAnonymous));
	}

	/**
	 * The upload sequence is only started while online. Offline, a toast is shown, nothing is
	 * sent and back is enabled again.
	 */
	private void sendReport() {
		// The upload starts as a message to HandleClass rather than a direct call.
		if (NetworkHelper.isOnline(CreateIssueActivity.this)) {
			handlerClass
					.sendEmptyMessage(handlerClass.SHOW_UPLOAD_DIALOG);
		} 
		else 
		{
			enableBackButton(true);
			NetworkHelper.noNetworkToast(CreateIssueActivity.this);
		}
	}
	
	private void createIssue()
	{	/*
		 * a unique image name is generated only when an image is selected,
		 * otherwise no image name is sent
		 */
		if(bitmap!=null)
		{
			// A fresh name is generated on each attempt, so a retry never reuses an earlier image
			// name.
			imageName = UUID.randomUUID().toString();
		}
		else
		{
			imageName = null;
		}
		
		// The description is trimmed before sending, whereas validation only checks that the
		// untrimmed text is non-empty.
		mAuthService.createIssue(issueTitle, issueCategoryId, selectedLatitude, selectedLongitude, selectedLongAddress, selectedPinCode, selectedCity, selectedState, selectedCountry, imageName, new String[4], txtDescription.getText().toString().trim(),issueMunicipalityID, new TableJsonOperationCallback() 
		{
			
			@Override
			public void onCompleted(JsonObject jsonObject, Exception exception,ServiceFilterResponse response)
			{
				if(AzureApiResponseHelper.isResponseValid(CreateIssueActivity.this, response, exception))
				{
					if(jsonObject!=null && !jsonObject.isJsonNull())
					{
						// Type 2 marks an anonymous issue and 0 a logged-in one; anonymous issue
						// ids are also stored in the local database.
						int typeIssue = 2;
						if (HelperLogin.isLoggedIn()) {
							typeIssue=0;
						}
						modelIssueReported=new ModelFixiIssue();
						modelIssueReported=IssueHelpers.getSingleTon().jsonToIssueObject(
								jsonObject, typeIssue);
						if (typeIssue == 2) {
							IssueHelpers.getSingleTon().insertAnonymIssueInDB(CreateIssueActivity.this, modelIssueReported.getIssueId());
						}
						// A null body or an invalid response routes to ERROR_WHILE_REPORTING,
						// which re-enables back and shows a message.
						handlerClass.sendEmptyMessage(handlerClass.ISSUE_UPLOADED);
						//Setting Preference as refresh required on list
						PreferenceHelper.putBoolean("PREFERENCE_DO_REFRESH", true);
					}
					else
					{
						handlerClass.sendEmptyMessage(handlerClass.ERROR_WHILE_REPORTING);
					}
				}
				else
				{
					handlerClass.sendEmptyMessage(handlerClass.ERROR_WHILE_REPORTING);
				}
			}
		});
		
	}

	/**
	 * Created in onCreate, so its messages run on the main thread. Success flow:
	 * SHOW_UPLOAD_DIALOG creates the issue, ISSUE_UPLOADED fetches an upload URL when there is a
	 * photo, SAS_URL_RECEIVED starts the upload and schedules NEXT_ACTIVITY, which shows the
	 * confirmation. Any failure of the create call goes to ERROR_WHILE_REPORTING.
	 */
	private class HandleClass extends Handler 
	{
		final int SHOW_UPLOAD_DIALOG = 0;
		final int ISSUE_UPLOADED = 1;
		final int SAS_URL_RECEIVED = 2;
		final int NEXT_ACTIVITY = 3;
		final int ERROR_WHILE_REPORTING=4;
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
			case SHOW_UPLOAD_DIALOG:
				// Uploading the json report
				enableBackButton(false);
				startProgressbarHUD(CreateIssueActivity.this, "", true);
				
				createIssue();
				break;
			case ISSUE_UPLOADED:
				// Without a photo the URL request is skipped and the chain jumps straight to
				// SAS_URL_RECEIVED.
				if (bitmap != null) 
				{
					getSasUrl();
				}
				else
				{
					handlerClass.sendEmptyMessage(SAS_URL_RECEIVED);
				}
				break;
			case SAS_URL_RECEIVED:
				if (bitmap != null) 
				{
					// The confirmation is not tied to this upload finishing; it is posted
					// NEXTACTIVITY_AFTER (1000 ms) later in any case.
					new AsyncImageUploader(sasUrl,bitmap).execute();
				}
				Runnable runnable = new Runnable() 
				{
					@Override
					public void run() 
					{
						handlerClass.sendEmptyMessage(NEXT_ACTIVITY);
					}
				};
				handlerClass.postDelayed(runnable, NEXTACTIVITY_AFTER);
				break;
			case NEXT_ACTIVITY:	
				//after creating sending fragment for confirming issue reporter
				stopProgressBarHUD(CreateIssueActivity.this);
				// Hides the form so the confirmation fragment fills the container.
				relativeParent.setVisibility(View.GONE);
				CreateIssueActivity.this.setTitle(getResources().getString(R.string.title_fragment_issue_reported));
				getSupportActionBar().setDisplayShowHomeEnabled(false);	
				loadFragment(FragmentConfirmIssueReported.newInstance(modelIssueReported),R.id.frameContainer, FragmentConfirmIssueReported.TAG, false);
				// With this tag, onPrepareOptionsMenu leaves every menu item hidden.
				FRAG_TAG=FragmentConfirmIssueReported.TAG;
				invalidateOptionsMenu();
				break;
			case ERROR_WHILE_REPORTING:
				enableBackButton(true);
				stopProgressBarHUD(CreateIssueActivity.this);
				CroutonUtils.showCroutonMessage(CreateIssueActivity.this,getResources().getString(R.string.crouton_server_not_responding), 1);
			}
		}
	}

	/*method to get sas url of azure blob
	 * used for the image upload*/
	private void getSasUrl() {
	
		 mAuthService.sasUrl(imageName,"issue", new ApiJsonOperationCallback() 
		 {

			@Override
			public void onCompleted(JsonElement jsonElement, Exception exception, ServiceFilterResponse response) 
			{
				if(AzureApiResponseHelper.isResponseValid(CreateIssueActivity.this, response, exception))
				{
					// Reads the "sasUrl" field of the JSON object returned by the API.
					sasUrl = jsonElement.getAsJsonObject().get("sasUrl").getAsString();
				}
				else
				{
					// If no URL arrives, the photo is dropped so SAS_URL_RECEIVED skips the
					// upload; the issue itself is already created.
					bitmap=null;
				}
				// Sent in both cases so the chain always reaches the confirmation.
				handlerClass.sendEmptyMessage(handlerClass.SAS_URL_RECEIVED);	
			}
		});
	}
	
	@Override
	public void setSelectedIssueType(ModelIssueType selectedIssueType,boolean allowAnonymous,String municipalityID) 
	{
		selectedModelIssueType=new ModelIssueType();
		selectedModelIssueType=selectedIssueType;
		// Keeps the id for the duplicate query and the create call, and the title for the issue
		// title.
		issueCategoryId=selectedIssueType.getCategoryId();
		issueCategory=selectedIssueType.getTitle();
		this.allowAnonymous=allowAnonymous;
		issueMunicipalityID=municipalityID;
		TextView lblIssueType=(TextView)findViewById(R.id.lblIssueType);
		lblIssueType.setText(issueCategory);
		checkValidationForReportButton();
		// Rebuilds the title now that the category is known, e.g. the category name plus the
		// connecting string plus the address.
		changeTextInIssueTitle(selectedLongAddress,	selectedShortAddress, issueCategory);
		// pop the top entry off the fragment back stack
		getSupportFragmentManager().popBackStack(null, 0);
		FRAG_TAG=ACT_TAG;
		invalidateOptionsMenu();
	}
	
	private void skipToNextActivity(int flag)
	{
		// Screens opened from another app hand over to the navigation activity; others return flag
		// and login data to their caller.
		if(isFromOtherApp)
		{
			startNavigationActivity();
		}
		else
		{
			setResult(flag, dataLogin);
			finish();	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_create_issue, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Every item is hidden first, then only those for the current FRAG_TAG are shown; for
		// example, the map fragment gets the done and search items.
		menu.findItem(R.id.menu_item_create_issue).setVisible(false);
		menu.findItem(R.id.menu_item_select_issue_type).setVisible(false);
		menu.findItem(R.id.done_menu).setVisible(false);
		menu.findItem(R.id.search_place_menu).setVisible(false);
		
		if(FRAG_TAG.equalsIgnoreCase(ACT_TAG))
		{
			menu.findItem(R.id.menu_item_create_issue).setVisible(true);	
			
		}
		else if(FRAG_TAG.equalsIgnoreCase("FRAGMENT_SELECT_ISSUE_TYPE"))
		{
			menu.findItem(R.id.menu_item_select_issue_type).setVisible(true);

		}
		else if(FRAG_TAG.equalsIgnoreCase(FragmentFixiMap.TAG))
		{
			menu.findItem(R.id.done_menu).setVisible(true);
			menu.findItem(R.id.search_place_menu).setVisible(true);		
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean status = true;
		switch (item.getItemId()) 
		{
		// Home resets the title and tag, then goes through onBackPressed, which also decides
		// whether anything is popped.
		case android.R.id.home:
			if ("FRAGMENT_SELECT_ISSUE_TYPE".equalsIgnoreCase(FRAG_TAG))
			{
				setTitleReport();
			} 
			else if (FragmentFixiMap.TAG.equalsIgnoreCase(FRAG_TAG)) 
			{
				setTitleReport();
			}
			FRAG_TAG=ACT_TAG;
			onBackPressed();
			invalidateOptionsMenu();
			break;
		case R.id.menu_item_create_issue:
			// A form missing any required field shows a message instead of starting the duplicate
			// check.
			if(enableReporting)
			{
				if (NetworkHelper.isOnline(CreateIssueActivity.this)) 
				{
					// Back stays disabled until the duplicate query answers; its callback stops
					// the HUD.
					enableBackButton(false);
					startProgressbarHUD(CreateIssueActivity.this, "", true);
					callWebServiceDuplicateIssues();
				}
				else
				{
					NetworkHelper.noNetworkToast(CreateIssueActivity.this);
				}	
			}
			else
			{
				CroutonUtils.showCroutonMessage(CreateIssueActivity.this, getResources().getString(R.string.alert_please_fill_all_fields),1);
			}
			break;
		default:
			status = super.onOptionsItemSelected(item);
		}
		return status;
	}
	
	private void setTitleReport()
	{
		getSupportActionBar().setTitle(R.string.title_report_issue);
	}

	/**
	* Overriding the hardware back button.
	* Resets the title and menu; when going back is enabled it either
	* returns to the navigation activity (if opened from another app)
	* or calls the default onBackPressed.
	*/
	@Override
	public void onBackPressed()
	{
		if(FragmentFixiMap.TAG.equalsIgnoreCase(FRAG_TAG))
		{
			setTitleReport();
		}
		else if("FRAGMENT_SELECT_ISSUE_TYPE".equalsIgnoreCase(FRAG_TAG))
		{
			setTitleReport();
		}
		FRAG_TAG=ACT_TAG;
		invalidateOptionsMenu();
		// While the back button is disabled, a press only resets the title, tag and menu; nothing
		// is popped or finished.
		if(enableBackButton)
		{
			if(isFromOtherApp)
			{
				startNavigationActivity();
			}
			else
			{
				super.onBackPressed();
			}
		}
	}

	private void startNavigationActivity()
	{
		/*start the navigation activity in a cleared task and finish this one*/
		{
			// The cleared-task flag means this screen does not stay below the navigation activity.
			loadActivity(CreateIssueActivity.this, NavigationDrawerActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TASK, null);
			finish();
		}
	}

	@Override
	public void getView(final int identifier, View view, final Dialog dialog) 
	{
		// Identifier 0 matches the GPS dialog built in fetchLocation.
		if (identifier == 0) {
			final Button btnYes = (Button) view.findViewById(R.id.btnYes);
			final Button btnNo = (Button) view.findViewById(R.id.btnNo);
			btnNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// close the dialog
					dialog.dismiss();

				}
			});
			btnYes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// open location settings
					startActivity(new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					dialog.cancel();
				}
			});
			// The message depends on whether location is off entirely or only GPS is off, with its
			// own text for API level 19 and above.
			if (!HelperGoogleLocation.isLocationEnabled(this)) {
				((TextView) view.findViewById(R.id.lblDialogText))
						.setText(getString(R.string.text_enable_location));
			} else if (!HelperGoogleLocation.isGpsEnabled(this)) {
				if (HelperAndroidVersion.getAndroidVersion() >= 19) {
					((TextView) view.findViewById(R.id.lblDialogText))
							.setText(getString(R.string.lblGPSHead_subtext_above_kitkat));
				} else {
					((TextView) view.findViewById(R.id.lblDialogText))
							.setText(getString(R.string.lblGPSHead_subtext));
				}
			}
		}
	}
	
	public String getPath(Uri uri)
	{
		String result=null;
		if(uri!=null)
		{
	        String[] projection = { MediaStore.Images.Media.DATA };
	        // Looks up the file path in the media DATA column of the URI.
	        Cursor cursor =getContentResolver().query(uri, projection, null, null, null);
	        if(cursor!=null){
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            cursor.moveToFirst();
	            result= cursor.getString(column_index);
	            cursor.close();
	        }
	        else
	        {
	            // Without a cursor the URI's own path is used; a null URI yields null.
	            result= uri.getPath();
	        }
		}
        return result;
    }

	/*
	 * change the issue title according to selected location address when the
	 * address is changed
	 */
	private void changeTextInIssueTitle(String longAddress,
			String shortAddress, String issueCategory) {
		String address;
		// Prefers the short address and falls back to the long one when the short one is empty.
		if (TextUtils.isEmpty(shortAddress)) {
			address = longAddress;
		} else {
			address = shortAddress;
		}
		// The title is built even when parts are missing; whether reporting is allowed is decided
		// only by checkValidationForReportButton.
		issueTitle = issueCategory + " "
				+ getResources().getText(R.string.issue_description_text_2)
				+ " " + address;

		if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(issueCategory)) {
		}
		checkValidationForReportButton();
	}

	// check all the fields from user is available, required for report
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void checkValidationForReportButton() {
		String strNoAddress = getResources().getString(
				R.string.no_address_found);
		// Reporting needs a real address (the "no address found" text counts as missing), a
		// category and a non-empty description; a photo is optional.
		if (TextUtils.isEmpty(selectedLongAddress)
				|| strNoAddress.equalsIgnoreCase(selectedLongAddress)
				|| TextUtils.isEmpty(issueCategory)
				|| TextUtils.isEmpty(txtDescription.getText().toString())) 
		{
			enableReporting=false;
		} 
		else 
		{
			enableReporting=true;
		}
	}
	
	private void enableAllButtons() {
		viewCamera.setOnClickListener(onClickListner);
		viewDeleteImage.setOnClickListener(onClickListner);
		viewGallery.setOnClickListener(onClickListner);
		lblLocation.setOnClickListener(onClickListner);
	}
	
	View.OnClickListener onClickListner=new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.viewDeleteImage:				
					// Clearing the bitmap is what keeps the upload steps from sending an image.
					viewDeleteImage.setVisibility(View.INVISIBLE);
					imvIssueImage.setImageDrawable(null);
					imvIssueImage.setVisibility(View.INVISIBLE);
					bitmap=null;
					LinearLayout linIssueImage = ((LinearLayout) findViewById(R.id.linIssueImage));
					linIssueImage.setVisibility(View.VISIBLE);
					break;
				case R.id.view_gallery:
					// pick image from galary
					Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);			
					startActivityForResult(galleryIntent,GALLERY_CAPTURE_IMAGE);
					break;
				case R.id.view_camera:
					// Each capture writes to the same "cached_img" file in the external cache,
					// overwriting the previous one.
					fileCached=new File(getExternalCacheDir().getAbsolutePath()+File.separator, "cached_img");
					// Capture image from camera
					Intent intentCameraOpen = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intentCameraOpen.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileCached));							
					startActivityForResult(intentCameraOpen,CAMERA_CAPTURE_IMAGE);
					break;

				case R.id.lblLocation:
					// Opens the map at the current coordinates, which are 0,0 before any location
					// has arrived.
					loadFragment(FragmentFixiMap.newInstance(selectedLatitude, selectedLongitude, FragmentFixiMap.CALLED_FROM_CREATE_ISSUE),
							R.id.frameContainer, FragmentFixiMap.TAG, true);
					FRAG_TAG=FragmentFixiMap.TAG;
					invalidateOptionsMenu();
					break;
				case R.id.relIssueType:
					String strNoAddress = getResources().getString(R.string.no_address_found);
					// An issue type can be chosen only once a real address is known.
					if (TextUtils.isEmpty(selectedLongAddress) || strNoAddress.equalsIgnoreCase(selectedLongAddress)) {
						CroutonUtils.showCroutonMessage(CreateIssueActivity.this, getResources().getString(R.string.error_select_location),0);
					} 
					else 
					{
						loadFragment(FragmentSelectIssueType.newInstance(selectedLatitude,selectedLongitude,selectedCity,
										selectedCountry,selectedCountryCode,selectedModelIssueType),
										R.id.frameContainer, "FRAGMENT_SELECT_ISSUE_TYPE", true);
						FRAG_TAG="FRAGMENT_SELECT_ISSUE_TYPE";
						invalidateOptionsMenu();
					}
					break;
					
			}
				
		}
	};
	
	private TextWatcher onTextWatcher=new TextWatcher() { 
        @Override 
        public void afterTextChanged(Editable arg0) { 
            //Do nothing
        } 

        @Override 
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { 
            //Do nothing
        } 

        @Override 
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) { 
            // Every keystroke in the description recomputes enableReporting.
            checkValidationForReportButton();
        } 
    };


    //get location using google api services
    private void fetchLocation() 
    {
		// The helper is created once and reused across resumes.
		if (mLocationHelper == null) {
			mLocationHelper = LocationFactory.getLocationClient(this, this);
		}
		if (HelperGoogleLocation.isGpsEnabled(CreateIssueActivity.this)) {
			// With GPS on the helper connects with argument 100; otherwise the dialog is shown and
			// it connects with 102.
			mLocationHelper.connectLocation(100);
		} else {
			new IMCDialog.Builder(R.layout.view_dialog_gpsdisconnected, this,
					0).setDialogTitleBar(
					false).setIsCancelable(false)
					.build(getSupportFragmentManager(), "");
			// The dialog is non-cancelable, and this flag prevents it from being built again on
			// later resumes.
			isDialogOpenedBefore = true;
			mLocationHelper.connectLocation(102);
		}
	}

	private boolean isLocationFetched() 
	{
		// The label stays empty until one of the location callbacks sets it.
		if (TextUtils.isEmpty(lblLocation.getText())) {
			return false;
		} else {
			return true;
		}
	}

	private void enableBackButton(boolean enable)
	{
		enableBackButton=enable;
	}
	
	@Override
	public void setSelectedActionOnIssueReportedCallback(int operation) 
	{
	
		// Viewing the list returns result 13; viewing details opens the issue screen with request
		// code 2569, whose return also ends in skipToNextActivity(13).
		if(operation == FragmentConfirmIssueReported.FRAG_OPERATION_VIEW_LIST)
		{
			enableBackButton(true);
			skipToNextActivity(13);
		}
		else if(operation==FragmentConfirmIssueReported.FRAG_OPERATION_VIEW_ISSUE_DETAILS)
		{
			enableBackButton(true);
			Bundle bundle=new Bundle();
			bundle.putParcelable("EXTRA_IMCISSUEUTILS", modelIssueReported);
			
			Intent intent=new Intent();
			intent.setClass(this, IssueDetailActivity.class);
			intent.putExtra("bundle", bundle);		
			startActivityForResult(intent, 2569);
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK is taken as a picked image: the image views are switched on first, then the
		// bitmap is loaded for the camera or gallery code.
		if(resultCode==RESULT_OK)
		{
			//set visible on issue image button
			imvIssueImage.setVisibility(View.VISIBLE);
			viewDeleteImage.setVisibility(View.VISIBLE);
			LinearLayout linIssueImage = ((LinearLayout) findViewById(R.id.linIssueImage));
			linIssueImage.setVisibility(View.INVISIBLE);
		
			if(requestCode == CAMERA_CAPTURE_IMAGE)
			{
				 try 
				 {					
					 // Reads the photo back from the file the camera was told to write; on failure
					 // the bitmap is null and the image view is blank.
					 bitmap=HelperBitmap.getThumbnail(fileCached);
				} 
				 catch (IOException e) 
				{
					e.printStackTrace();
					bitmap=null;
				}						
				imvIssueImage.setImageBitmap(bitmap);
			}
			else if(requestCode==GALLERY_CAPTURE_IMAGE)
			{
				// Get the URI of the selected file
				final Uri selectedImageUri = data.getData();
				try 
				{
					bitmap = HelperBitmap.getThumbnail(CreateIssueActivity.this,selectedImageUri);
					imvIssueImage.setImageBitmap(bitmap);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		else if(resultCode==10 || resultCode==11)
		{
			//from login or sign up activity
			dataLogin=data;
			sendReport();
		}
		else if(requestCode==2566)
		{
			// 2565 from the duplicates screen means report anyway; any other result restores the
			// hidden form and re-enables back.
			if(resultCode==2565)
			{
				if (!HelperLogin.isLoggedIn()) {
					callLoginActivity();
				} 
				else 
				{
					sendReport();
				}
			}
			else
			{
				enableBackButton(true);
				relativeParent.setVisibility(View.VISIBLE);
			}			
		}
		// Results 15 and 1550 are forwarded as this activity's own result, whichever branch ran
		// above.
		if(resultCode==15 || resultCode==1550)
		{
			if(data!=null)
			{
				setResult(resultCode, data);
			}
			else
			{
				setResult(resultCode);
			}
		}
		// Returning from the detail screen always finishes the flow with result 13.
		if(requestCode==2569)
		{
			skipToNextActivity(13);
		}
	}
	
}
