/*
 * Lets the user edit the stored profile (name, mobile number, address and picture) and sends the
 * changes to the server. init fills the form from PreferenceHelper. A new picture comes back from
 * the camera or gallery through onActivityResult and is held in the bitmap field, and a new
 * address comes back from FragmentProfileEditAddress through setUpdatedAddress. On save, a new
 * picture first needs an upload URL from getSasUrl; the handler callback then uploads it and calls
 * callWebserviceEdit, while without a new picture callWebserviceEdit runs at once. The server's
 * reply is written back to preferences, where init reads it the next time.
 */
package com.talvotra.fixi.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.customviews.CircularImageView;
import com.talvotra.fixi.fragments.FragmentProfileEditAddress;
import com.talvotra.fixi.helpers.AsyncImageUpload;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.HelperBitmap;
import com.talvotra.fixi.helpers.NetworkHelper;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.helpers.StringUtils;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonOperationCallback;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/**
 * Implements EditAddressCallback so the address fragment opened from this screen can hand its
 * result back through setUpdatedAddress.
 */
public class ActivityEditProfile extends BaseActivity implements
        FragmentProfileEditAddress.EditAddressCallback {

    public static final String TAG = "EditProfileFragment";

    private CircularImageView viewUserImage;
    private ImageView imvDeleteName, imvDeleteMobile, imvEditAddress;
    private Button btnSaveProfile;
    private EditText txtProfileName, txtProfileMobileNo, txtProfileAddress;
    /**
     * Set when the camera is launched and read back in onActivityResult, so it must keep its value
     * across the camera round trip.
     */
    private File fileCached = null;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private final int CAMERA_CAPTURE_IMAGE = 99;
    private final int GALLERY_CAPTURE_IMAGE = 100;
    /**
     * Message codes for the handler callback; they select a step, not a Handler message queue.
     */
    private final  int SAS_URL_RECEIVED = 0;
    private final  int IMAGE_UPLOADED = 1;
    /**
     * A fresh UUID when a new picture is being saved, otherwise the stored name; sent to
     * editProfile either way.
     */
    private String imageName = null;
    /**
     * Filled from the getSasUrl response and read by the SAS_URL_RECEIVED step.
     */
    private String sasUrl = null;
    /**
     * The newly picked picture. Null means no new picture, which picks the save path and decides
     * whether putValueInPreferences stores picture data.
     */
    private Bitmap bitmap;
    private AuthService mAuthService;
    /**
     * Address parts sent to editProfile. setAddressOnView resets the four it handles to empty
     * strings; addressCountryCode is set only by setUpdatedAddress, so it stays null until the
     * fragment returns an address.
     */
    String addressId, addressLine, addressZip, addressCity, addressCountry,
            addressCountryCode;

    /**
     * mAuthService is first needed on a save click, which can only come after onCreate has
     * finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        init();
        initializeActionBar();
        mAuthService = ((FixiApplication) getApplication()).getAuthService();
    }

    /**
     * Shown when a save starts and dismissed where each save path ends, whether it succeeds or
     * fails.
     */
    private void showProgressbar(){
        startProgressbarHUD(this,"",true);
    }

    private void dismissProgressBar(){
        stopProgressBarHUD(this);
    }

    /**
     * Binds the views, shows the stored picture or a default one, fills the fields and sends all
     * clicks to clickListener and focus changes to focusChangeListener.
     */
    private void init() {
        btnSaveProfile = (Button) findViewById(R.id.btnSaveProfile);
        imvDeleteName = (ImageView) findViewById(R.id.imvDeleteName);
        imvDeleteMobile = (ImageView) findViewById(R.id.imvDeleteMobileNo);
        imvEditAddress = (ImageView) findViewById(R.id.imvEditAddress);
        viewUserImage = (CircularImageView) findViewById(R.id.viewProfileImage);
        txtProfileName = (EditText) findViewById(R.id.txtProfileName);
        RelativeLayout viewCamera = (RelativeLayout) findViewById(R.id.view_camera);
        RelativeLayout viewGallery = (RelativeLayout) findViewById(R.id.view_gallery);
        txtProfileMobileNo = (EditText) findViewById(R.id.txtProfileMobileNo);
        txtProfileAddress = (EditText) findViewById(R.id.txtProfileAddress);
        EditText txtProfileEmail = (EditText) findViewById(R.id.txtProfileEmail);

        // This local shadows the bitmap field, so the stored picture is only displayed and is not
        // treated as a new picture on save.
        Bitmap bitmap = readUserImage();

        if (bitmap != null) {
            viewUserImage.setImageBitmap(bitmap);
        } else {
            viewUserImage.setImageResource(R.drawable.user);
        }

        // fill the form with the stored user data
        txtProfileName.setText(PreferenceHelper
                .getString("name"));
        txtProfileEmail.setText(PreferenceHelper
                .getString("emailId"));
        txtProfileMobileNo.setText(PreferenceHelper
                .getString("mobile_number"));
        // Going through setAddressOnView also fills the address fields, so a save without an
        // address edit sends the stored address back unchanged.
        setAddressOnView(
                PreferenceHelper
                        .getString("user_address_line"),
                PreferenceHelper
                        .getString("user_address_zip"),
                PreferenceHelper
                        .getString("user_address_city"),
                PreferenceHelper
                        .getString("user_address_country"));

        viewCamera.setOnClickListener(clickListener);
        viewGallery.setOnClickListener(clickListener);
        btnSaveProfile.setOnClickListener(clickListener);
        imvDeleteName.setOnClickListener(clickListener);
        imvDeleteMobile.setOnClickListener(clickListener);
        imvEditAddress.setOnClickListener(clickListener);
        txtProfileName.setOnFocusChangeListener(focusChangeListener);
        txtProfileMobileNo.setOnFocusChangeListener(focusChangeListener);
        txtProfileAddress.setOnFocusChangeListener(focusChangeListener);
    }

    /**
     * Runs the image upload and profile save steps in order.
     */
    Handler.Callback handler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Both callers call handleMessage directly rather than posting to a Handler, so each
            // step runs at once inside the caller's callback.
            switch (msg.what) {
                case SAS_URL_RECEIVED:
                    // An empty URL falls back to saving without an upload, while imageName still
                    // holds the new UUID.
                    if (!TextUtils.isEmpty(sasUrl)) {
                        new AsyncImageUpload(sasUrl, bitmap, new AsyncImageUpload.ICallBackUploadTask() {
                            @Override
                            public void callBackUploadTask(boolean isDataAdded) {
                                // The profile is saved only once the picture is uploaded, so it
                                // never names a picture that is not there.
                                if (isDataAdded) {
                                    Message msg = Message.obtain();
                                    msg.what = IMAGE_UPLOADED;
                                    handler.handleMessage(msg);
                                } else {
                                    dismissProgressBar();
                                    CroutonUtils.showCroutonMessage(ActivityEditProfile.this, getString(R.string.crouton_server_not_responding), 1);
                                }

                            }
                        }).execute();
                    } else {

                        callWebserviceEdit();
                    }
                    break;
                case IMAGE_UPLOADED:
                    callWebserviceEdit();
                    break;

                default:

                    break;
            }
            // Neither caller reads the return value.
            return false;
        }
    };

    /**
     * Builds the one-line address text and updates the address fields. Each field is reset first
     * so that a part left out of the new address does not keep its old value.
     */
    private void setAddressOnView(String addressLine, String addressZip,
                                  String addressCity, String addressCountry) {
        this.addressCountry = this.addressZip = this.addressCity = this.addressLine = "";
        StringBuffer completeAddress = new StringBuffer();
        if (!TextUtils.isEmpty(addressLine)) {
            this.addressLine = addressLine;
            // Only the country is appended without a separator, so ("L", "", "C", "") shows "L, C,
            // " with a trailing comma, and the zip field stays "".
            completeAddress.append(addressLine + ", ");
        }
        if (!TextUtils.isEmpty(addressZip)) {
            this.addressZip = addressZip;
            completeAddress.append(addressZip + ", ");
        }
        if (!TextUtils.isEmpty(addressCity)) {
            this.addressCity = addressCity;
            completeAddress.append(addressCity + ", ");
        }
        if (!TextUtils.isEmpty(addressCountry)) {
            this.addressCountry = addressCountry;
            completeAddress.append(addressCountry);
        }
        txtProfileAddress.setText(completeAddress);
    }

    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Focusing any field enables the save button. Only the name and mobile fields swap
            // their clear icon, green while focused and gray after.
            if (hasFocus)
                btnSaveProfile.setEnabled(true);
            switch (view.getId()) {
                case R.id.txtProfileName:
                    if (hasFocus) {
                        imvDeleteName.setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_ac_profile_delete_green));
                    } else {
                        imvDeleteName.setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_ac_profile_delete_gray));
                    }
                    break;

                case R.id.txtProfileMobileNo:
                    if (hasFocus) {
                        imvDeleteMobile.setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_ac_profile_delete_green));
                    } else {
                        imvDeleteMobile.setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_ac_profile_delete_gray));
                    }
                    break;
            }
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Any click, including the picture and address controls, enables the save button.
            btnSaveProfile.setEnabled(true);
            switch (view.getId()) {
                case R.id.view_gallery:
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, GALLERY_CAPTURE_IMAGE);
                    break;
                case R.id.view_camera:
                    // The camera writes its full-size photo to this fixed file in the external
                    // cache, so each capture replaces the previous one.
                    fileCached = new File(getExternalCacheDir().getAbsolutePath()
                            + File.separator, "cached_prof");
                    Intent cameraIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileCached));

                    startActivityForResult(cameraIntent, CAMERA_CAPTURE_IMAGE);
                    break;
                case R.id.btnSaveProfile:
                    // Saving is refused only when every text field is blank and no new picture was
                    // picked; a single filled field is enough to save.
                    if ((TextUtils.isEmpty(txtProfileName.getText().toString().trim()))
                            && (TextUtils.isEmpty(txtProfileAddress.getText().toString().trim()))
                            && (TextUtils.isEmpty(txtProfileName.getText().toString().trim()))
                            && (TextUtils.isEmpty(txtProfileMobileNo.getText().toString().trim()))
                            && (bitmap == null)) {
                        CroutonUtils.showCroutonMessage(ActivityEditProfile.this, " " + getResources().getString(R.string.nothing_to_update), 0);
                    }else {
                        if (NetworkHelper.isOnline(getBaseContext())) {
                            showProgressbar();
                            // A new picture gets a random name and needs an upload URL first.
                            // Otherwise the stored image name is sent so the server keeps the
                            // current picture.
                            if (bitmap != null) {
                                imageName = UUID.randomUUID().toString();
                                getSasUrl();
                            } else {
                                imageName = PreferenceHelper.getString("imageName");
                                callWebserviceEdit();
                            }
                        }else{
                            NetworkHelper.noNetworkToast(ActivityEditProfile.this);
                        }
                    }
                    break;
                case R.id.imvDeleteName:
                    // Focus is requested first so the focus listener turns the clear icon green
                    // before the text is cleared.
                    txtProfileName.requestFocus();
                    txtProfileName.setText("");
                    break;
                case R.id.imvDeleteMobileNo:
                    txtProfileMobileNo.requestFocus();
                    txtProfileMobileNo.setText("");
                    break;
                case R.id.imvEditAddress:
                    // Shows the address editor over frameContainer with back-stack entry enabled;
                    // its result comes back through setUpdatedAddress, which pops that entry.
                    loadFragment(
                            FragmentProfileEditAddress.newInstance(addressLine,
                                    addressZip, addressCity, addressCountry),
                            R.id.frameContainer,
                            FragmentProfileEditAddress.TAG, true);
                    break;
            }
        }
    };

    /**
     * Asks the server for an upload URL for imageName with the "user" argument, so imageName must
     * be set before this call.
     */
    private void getSasUrl() {
        mAuthService.sasUrl(imageName, "user", new ApiJsonOperationCallback() {
            @Override
            public void onCompleted(JsonElement jsonElement, Exception e, ServiceFilterResponse serviceFilterResponse) {
                if (AzureApiResponseHelper.isResponseValid(ActivityEditProfile.this, serviceFilterResponse, e)) {
                    // The response must carry a "sasUrl" field.
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    sasUrl = jsonObject.get("sasUrl").getAsString();
                    Message msg = Message.obtain();
                    msg.what = SAS_URL_RECEIVED;
                    // Step SAS_URL_RECEIVED decides between uploading and saving directly.
                    handler.handleMessage(msg);
                } else {
                    // Without an upload URL the new picture cannot be uploaded, so nothing is
                    // saved; isResponseValid has shown the error.
                    dismissProgressBar();

                }
            }
        });
    }

    /**
     * Sends the current field values, the address fields, addressCountryCode and imageName, with
     * the user id read from preferences. Text is read at call time, so edits made while an upload
     * runs are included.
     */
    private void callWebserviceEdit() {
        String name = txtProfileName.getText().toString().trim();
        String mobileNumber = txtProfileMobileNo.getText().toString().trim();

        // The preference key is written here exactly as PreferenceHelper stores it and must match
        // that spelling.
        mAuthService.editProfile(String.valueOf(PreferenceHelper.getInteger("PREFERECE_USER_ID")),
                name, mobileNumber,
                addressLine, addressZip, addressCity,
                addressCountry, addressCountryCode, imageName, new TableJsonOperationCallback() {
                    @Override
                    public void onCompleted(JsonObject jsonObject, Exception e, ServiceFilterResponse serviceFilterResponse) {
                        if (AzureApiResponseHelper.isResponseValid(ActivityEditProfile.this, serviceFilterResponse, e)) {
                            setResult(16);
                            dismissProgressBar();
                            // These locals shadow the address fields, so the reply updates
                            // preferences but not the values this screen sends on its next save. A
                            // JSON null becomes an empty string.
                            String name = "", mobileNumber = "", addressId = "",
                                    addressLine = "", addressZip = "",
                                    addressCity = "", addressCountry = "", imageURL = "";
                            if (!jsonObject.get("name").isJsonNull()) {
                                name = jsonObject.get("name").getAsString();
                            }
                            if (!jsonObject.get("mobileNumber").isJsonNull()) {
                                mobileNumber = jsonObject.get("mobileNumber").getAsString();
                            }
                            // The reply must contain an "address" object with id, line, zip, city
                            // and country keys, or the get calls below fail.
                            JsonObject jsonAddress = jsonObject.getAsJsonObject("address");
                            if (!jsonAddress.get("id").isJsonNull()) {
                                addressId = jsonAddress.get("id").getAsString();
                            }
                            if (!jsonAddress.get("line").isJsonNull()) {
                                addressLine = jsonAddress.get("line").getAsString();
                            }
                            if (!jsonAddress.get("zip").isJsonNull()) {
                                addressZip = jsonAddress.get("zip").getAsString();
                            }
                            if (!jsonAddress.get("city").isJsonNull()) {
                                addressCity = jsonAddress.get("city").getAsString();
                            }
                            if (!jsonAddress.get("country").isJsonNull()) {
                                addressCountry = jsonAddress.get("country").getAsString();
                            }
                            if (!jsonObject.get("imageURL").isJsonNull()) {
                                imageURL = jsonObject.get("imageURL").getAsString();
                            }
                            putValueInPreferences(name, mobileNumber, imageURL, addressId,
                                    addressLine, addressZip,
                                    addressCity, addressCountry);
                            // With no message, the confirmation names the user. Otherwise quotes
                            // are removed, the first character is dropped and the text is split on
                            // "~". For example "Xa~b" gives ["a", "b"] and "b" is appended, so the
                            // text must contain a "~" for stringMessage[1] to exist.
                            if(jsonObject.get("message").isJsonNull())
                                CroutonUtils.showCroutonMessage(ActivityEditProfile.this, name + " " + getString(R.string.crouton_profile_updated), 2);
                            else {

                                String[] stringMessage = StringUtils.removeQuotesFromString(jsonObject.get("message").toString()).substring(1).split("~");
                                String msg = getString(R.string.crouton_profile_updated) + " , " + stringMessage[1];
                                CroutonUtils.showCroutonMessage(ActivityEditProfile.this, msg, 0);

                            }
                            // Clearing focus returns the name and mobile clear icons to gray.
                            ActivityEditProfile.this.clearFocusOfAllViews();

                        } else
                        {
                            dismissProgressBar();
                            CroutonUtils.showCroutonMessage(ActivityEditProfile.this, getString(R.string.crouton_server_not_responding), 1);
                        }
                    }
                });
    }

    /**
     * Overwrites the preference keys that init reads. Picture keys are written only when a new
     * picture was picked, so a text-only save leaves the stored picture alone.
     */
    private void putValueInPreferences(String name, String mobileNumber,
                                       String imageURL, String addressId,
                                       String addressLine, String addressZip,
                                       String addressCity, String addressCountry) {
        PreferenceHelper.putString("name",
                name);
        PreferenceHelper.putString("mobile_number",
                mobileNumber);
        PreferenceHelper.putString(
                "user_address_id",
                addressId);
        PreferenceHelper.putString(
                "user_address_line",
                addressLine);
        PreferenceHelper.putString(
                "user_address_zip",
                addressZip);
        PreferenceHelper.putString(
                "user_address_city",
                addressCity);
        PreferenceHelper.putString(
                "user_address_country",
                addressCountry);
        if (bitmap != null) {
            // The server's imageURL value is stored as the image name, and the full address is
            // built by prefixing USER_IMAGE_URL. Both the normal and the large URL keys get the
            // same value.
            String imageName = imageURL, serverImage = Commons.UrlClass.USER_IMAGE_URL
                    + imageName;
            PreferenceHelper.putString(
                    "imageName",
                    imageName);
            PreferenceHelper.putString(
                    "imageURL",
                    serverImage);
            PreferenceHelper.putString(
                    "imageURL_BIG",
                    serverImage);
            // Saved under both names that readUserImage can choose from, so either setting of
            // "check" finds the new picture.
            saveThePicture(bitmap,
                    "userImageLarge");
            saveThePicture(bitmap,
                    "userImageSmall");
        }
    }

    /**
     * Only the view that currently holds focus needs clearing; when nothing is focused, nothing is
     * done.
     */
    private void clearFocusOfAllViews() {

        View focus = getWindow().getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
    }

    /**
     * Picks the small file when the "check" preference is 2, otherwise the large one, from the
     * application's image folder. BitmapFactory returns null when the file is missing or cannot be
     * decoded, and init then shows the default picture.
     */
    public Bitmap readUserImage(){
        String title ;
        if(PreferenceHelper.getInteger("check")==2){
            title= "userImageSmall";}
        else{
            title= "userImageLarge";
        }

        File folder = new File(((FixiApplication) FixiApplication.getFixiApplicationContext()).getImageFolderPath());
        File file=new File(folder.getAbsolutePath(), title);
        String photoPath = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(photoPath, options);
    }

    /**
     * Finds a file path for a content URI by reading the MediaStore DATA column of the first row.
     * When the query gives no cursor, it falls back to the URI's own path. It is used only on API
     * levels below 19.
     */
    public String getPath(Uri uri) {
        String result = null;
        if (uri != null) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
                cursor.close();
            } else
                result = uri.getPath();
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action bar's home button behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so bitmap keeps whatever picture was picked before.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE_IMAGE) {
                try {
                    // If reading the thumbnail fails, bitmap keeps its earlier value, possibly
                    // null, and that is what gets shown.
                    bitmap = HelperBitmap.getThumbnail(fileCached);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                viewUserImage.setImageBitmap(bitmap);

            } else if (requestCode == GALLERY_CAPTURE_IMAGE) {
                Uri selectedImageUri = data.getData();
                // Below API 19 the picked image is decoded at full size from a file path; from 19
                // on it is read through a file descriptor and downsampled.
                if (Build.VERSION.SDK_INT < 19) {
                    String selectedImagePath = getPath(selectedImageUri);
                    bitmap = BitmapFactory.decodeFile(selectedImagePath);
                    viewUserImage.setImageBitmap(bitmap);
                } else {
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    try {
                        parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImageUri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                        BitmapFactory.Options o = new BitmapFactory.Options();
                        // The first decode reads only the image size without allocating pixels, so
                        // the sample size can be chosen before the real decode.
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, o);


                        // Doubles the scale while halving it again would still leave both sides at
                        // least 90. For 1000x800 the scale goes 1, 2, 4, 8 and stops because
                        // 1000/8/2 = 62 is below 90, giving about 125x100.
                        final int REQUIRED_SIZE = 90;
                        int width_tmp = o.outWidth, height_tmp = o.outHeight;
                        int scale = 1;
                        while (true) {
                            if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
                                break;
                            }
                            scale *= 2;
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The loop only yields powers of two, which is what inSampleSize expects.
                        options.inSampleSize = scale;

                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                        viewUserImage.setImageBitmap(bitmap);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError oe) {
                        oe.printStackTrace();
                    } finally {
                        // The descriptor is closed whether decoding succeeded or threw.
                        if (parcelFileDescriptor != null) {
                            try {
                                parcelFileDescriptor.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the address fragment when the user confirms an address. Popping the back stack
     * removes the fragment before the form is updated.
     */
    @Override
    public void setUpdatedAddress(String addressLine, String addressZip,
                                  String addressCity, String addressCountry,
                                  String addressCountryCode) {
        getSupportFragmentManager().popBackStack(null,
                0);
        setAddressOnView(addressLine, addressZip, addressCity, addressCountry);
        // Stored separately because setAddressOnView does not handle the country code;
        // callWebserviceEdit sends it with the next save.
        this.addressCountryCode = addressCountryCode;
    }

}
