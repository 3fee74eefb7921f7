/*
 * Lets the user attach up to four photos to an issue passed in the launching intent, preview them,
 * upload them one at a time, and return the result to the caller. Photos arrive from the
 * GalleryFinal camera or multi-select gallery through mOnHandlerResultCallback, which appends them
 * to mPhotoList, rebuilds the thumbnail strip and lowers the remaining pick count; deletions from
 * the strip raise it again. The upload runs as a chain of HandleClass messages: make a thumbnail,
 * fetch a SAS URL, push the bitmap with AsyncImageUpload, record the image in the issue image
 * table, then move UPLOAD_COUNT on. The per-image fields bitmap, imageName and sasUrl are shared
 * by these steps and their network callbacks, and the chain moves to the next photo only after the
 * current one finishes. When the count reaches NUM_IMAGES, or an upload or table update fails, the
 * activity sets result 2562 with the recorded images and finishes.
 */
package com.talvotra.fixi.galleryfixi;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import cn.finalteam.toolsfinal.ActivityManager;

import com.talvotra.fixi.R;
import com.talvotra.fixi.activities.BaseActivity;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.customviews.IMCDialog;
import com.talvotra.fixi.easyPermissions.EasyPermissions;
import com.talvotra.fixi.galleryfixi.adapter.PhotoViewListAdapter;
import com.talvotra.fixi.galleryfixi.listener.UILPauseOnScrollListener;
import com.talvotra.fixi.galleryfixi.loader.UILImageLoader;
import com.talvotra.fixi.galleryfixi.model.PhotoInfo;
import com.talvotra.fixi.galleryfixi.model.PhotoTempModel;
import com.talvotra.fixi.galleryfixi.widget.HorizontalListView;
import com.talvotra.fixi.galleryfixi.widget.zoomview.PhotoView;
import com.talvotra.fixi.helpers.AsyncImageUpload;
import com.talvotra.fixi.helpers.HelperBitmap;
import com.talvotra.fixi.helpers.NetworkHelper;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.helpers.ToastUtils;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.models.ModelIssueImage;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonOperationCallback;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UploadPhotoActivity extends BaseActivity implements IMCDialog.ViewDialogListener, PhotoViewListAdapter.IActionDeleteImageFromList, EasyPermissions.PermissionCallbacks {

    /**
     * Number of photos that may still be picked. It starts at 4, drops by the size of each pick
     * and rises by one per deletion, and is copied into functionConfig.maxSize each time. Example:
     * picking 3 leaves 1, and deleting one of them makes it 2.
     */
    int MAX_SIZE = 4;
    FunctionConfig functionConfig = null;
    /**
     * Photo count at which the upload chain stops; it is refreshed from mPhotoList after each pick
     * and each deletion.
     */
    int NUM_IMAGES = 0;
    /**
     * Index in mPhotoList of the photo being uploaded; uploadNextImage advances it by one per
     * photo.
     */
    int UPLOAD_COUNT = 0;
    private AuthService mAuthService;
    /**
     * Per-image upload state: getSasUrl fills sasUrl for the name held in imageName, and the
     * SAS_URL_RECEIVED step reads both together with bitmap.
     */
    private String sasUrl = null;
    private String imageName = null;
    private HandleClass handlerClass = null;
    /**
     * Thumbnail of the photo being uploaded; setting it to null marks that photo as skipped, which
     * the SAS_URL_RECEIVED step checks.
     */
    Bitmap bitmap = null;
    private ModelFixiIssue modelFixiIssue = null;

    /**
     * WIDGET
     */
    private Button btnUpload;

    /**
     * CAMERA
     */
    private final int REQUEST_CODE_CAMERA = 1000;

    /**
     * GALLERY
     */
    private final int REQUEST_CODE_GALLERY = 1001;

    private TextView mTvEmptyView;
    private PhotoView mIvSourcePhoto;
    HorizontalListView mLvPhoto;
    private Drawable mDefaultDrawable;

    private ArrayList<PhotoInfo> mPhotoList;

    private PhotoViewListAdapter mPhotoViewListAdapter;

    /**
     * Maps each photo id to a PhotoTempModel built from its path; it is rebuilt from the whole
     * mPhotoList after every pick.
     */
    private HashMap<Integer, PhotoTempModel> mPhotoTempMap;
    /**
     * Picked photos keyed by file path; a deletion removes entries by matching photo id instead.
     */
    private HashMap<String, PhotoInfo> mSelectPhotoMap;

    private RelativeLayout viewGallery;
    private RelativeLayout viewCamera;

    /**
     * Index in mPhotoList of the photo shown in the large PhotoView.
     */
    private int mSelectIndex = 0;

    /**
     * Images recorded by the issue image table during the current upload; a new list is made on
     * each Upload tap and skipToNextActivity returns it.
     */
    private ArrayList<ModelIssueImage> uploadedIssueImages;

    private PhotoViewListAdapter.IActionDeleteImageFromList iActionDeleteImageFromList;

    /**
     * Click handler passed to the thumbnail adapter; its add-photo item opens a dialog with
     * identifier 0, whose contents getView then wires up.
     */
    private View.OnClickListener onListAddMoreImagesClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.view_add_photo) {
                new IMCDialog.Builder(R.layout.view_select_image_custom_list_item, UploadPhotoActivity.this, 0)
                        .setDialogTitleBar(true)
                        .setIsCancelable(true)
                        .setDialogTitle(UploadPhotoActivity.this.getResources().getString(R.string.title_activity_add_picture))
                        .build(UploadPhotoActivity.this.getSupportFragmentManager(), "");
            }
        }
    };

    /**
     * Called by IMCDialog with the inflated layout. For identifier 0 it binds the camera and
     * gallery rows, each starting GalleryFinal with the shared config and result callback and then
     * dismissing the dialog; other identifiers are ignored.
     */
    @Override
    public void getView(final int identifier, View view, final Dialog dialog) {
        if (identifier == 0) {
            final RelativeLayout relCamera = (RelativeLayout) view.findViewById(R.id.viewPictureFromCamera);
            final RelativeLayout relGallery = (RelativeLayout) view.findViewById(R.id.viewPictureFromGallery);
            relCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GalleryFinal.openCamera(REQUEST_CODE_CAMERA, functionConfig, mOnHandlerResultCallback);
                    dialog.dismiss();
                }
            });

            relGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GalleryFinal.openGalleryMuti(REQUEST_CODE_GALLERY, functionConfig, mOnHandlerResultCallback);
                    dialog.dismiss();
                }
            });

        }
    }

    /**
     * Handles the gallery, camera and Upload buttons; the camera button goes through the storage
     * permission check before opening.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.view_gallery:
                    GalleryFinal.openGalleryMuti(REQUEST_CODE_GALLERY, functionConfig, mOnHandlerResultCallback);
                    break;
                case R.id.view_camera:
                    requestForStoragePermission();
                    break;
                case R.id.btnUpload:
                    // Starts a fresh result list and a progress HUD, then sends UPLOAD_IMAGE so
                    // the first step runs through the handler.
                    if (NetworkHelper.isOnline(UploadPhotoActivity.this)) {
                        uploadedIssueImages = new ArrayList<>();
                        UploadPhotoActivity.this.startProgressbarHUD(UploadPhotoActivity.this, getResources().getString(R.string.uploading_images), true);
                        handlerClass.sendEmptyMessage(handlerClass.UPLOAD_IMAGE);
                    } else {
                        NetworkHelper.noNetworkToast(UploadPhotoActivity.this);
                    }
                    break;
            }
        }
    };

    /**
     * Tapping a thumbnail makes it the selected photo and shows it full size.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mSelectIndex = position;
            loadImage(mPhotoList.get(position));
        }
    };

    //DELETING AN IMAGE FROM LIST AFTER SELECTING IT HAPPENS HERE:
    @Override
    public void actionDeleteImage(final int position, final PhotoInfo deletedPhoto) {

        // Gives one pick back to the limit and resyncs NUM_IMAGES with the current size of
        // mPhotoList. The photo is also deselected in an open PhotoSelectActivity, if one is
        // found, and dropped from mSelectPhotoMap.
        if (deletedPhoto != null) {
            MAX_SIZE = MAX_SIZE + 1;
            NUM_IMAGES = mPhotoList.size();
            functionConfig.maxSize = MAX_SIZE;
            PhotoSelectActivity activity = (PhotoSelectActivity) ActivityManager.getActivityManager()
                    .getActivity(PhotoSelectActivity.class.getName());
            if (activity != null) {
                activity.deleteSelect(deletedPhoto.getPhotoId());
            }
            try {
                // Removal goes through the iterator so the map can shrink during the walk; every
                // entry whose photo id matches is removed, and any exception is swallowed.
                final Iterator<Map.Entry<String, PhotoInfo>> entries = mSelectPhotoMap.entrySet().iterator();
                while (entries.hasNext()) {
                    final Map.Entry<String, PhotoInfo> entry = entries.next();
                    final PhotoInfo photoInfo = entry.getValue();
                    if (photoInfo != null) {
                        if (photoInfo.getPhotoId() == deletedPhoto.getPhotoId()) {
                            entries.remove();
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        // With nothing left, the Upload button is disabled and the placeholder layout returns in
        // place of the large view.
        if (mPhotoList.size() == 0) {

            //CURRENTLY THERE IS NO IMAGE SELECTED:
            btnUpload.setEnabled(false);

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linIssueImage);
            linearLayout.setVisibility(View.VISIBLE);
            mSelectIndex = 0;

            mIvSourcePhoto.setVisibility(View.GONE);

        } else {
            // Chooses the photo to show next. Example with 2 photos now in the list: position 0
            // shows index 0, position 2 equals the size so index 1 is shown, and position 1 shows
            // index 1.
            if (position == 0) {//IF LEFT MOST IMAGE IN LIST IS DELETED:
                mSelectIndex = 0;
            } else if (position == mPhotoList.size()) {//IF RIGHT MOST IMAGE IN LIST IS DELETED:
                mSelectIndex = position - 1;
            } else {//IF ANY MIDDLE IMAGE IN LIST IS DELETED:
                mSelectIndex = position;
            }
            loadImage(mPhotoList.get(mSelectIndex));
        }
    }

    /**
     * Left empty; the camera is opened from onRequestPermissionsResult instead.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }


    /**
     * Receives photos from the camera and the gallery alike, and from onCreate when restoring.
     * resultList is appended to what is already held rather than replacing it; then the photo-id
     * map and the strip adapter are rebuilt over the full list and the first photo is shown.
     */
    private GalleryFinal.OnHandlerResultCallback mOnHandlerResultCallback = new GalleryFinal.OnHandlerResultCallback() {
        @Override
        public void onHandlerSuccess(int requestCode, List<PhotoInfo> resultList) {
            if (mSelectPhotoMap == null) {
                mSelectPhotoMap = new HashMap<String, PhotoInfo>();
            }
            if (mPhotoList == null) {
                mPhotoList = new ArrayList<PhotoInfo>();
            }
            // Example: with 4 allowed and 3 picked, the next gallery or camera call allows 1.
            MAX_SIZE = MAX_SIZE - resultList.size();
            functionConfig.maxSize = MAX_SIZE;
            for (PhotoInfo photoInfo : resultList) {
                mSelectPhotoMap.put(photoInfo.getPhotoPath(), photoInfo);
            }

            if (resultList != null) {

                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linIssueImage);
                linearLayout.setVisibility(View.GONE);
                btnUpload.setEnabled(true);

                mIvSourcePhoto.setVisibility(View.VISIBLE);
                mPhotoList.addAll(resultList);
                NUM_IMAGES = mPhotoList.size();
            }
            mPhotoTempMap = new HashMap<Integer, PhotoTempModel>();
            for (PhotoInfo photoInfo : mPhotoList) {
                mPhotoTempMap.put(photoInfo.getPhotoId(),
                        new PhotoTempModel(photoInfo.getPhotoPath()));
            }
            // A new adapter is built on each pick so it holds the current list and the delete
            // listener assigned in onCreate.
            mPhotoViewListAdapter = new PhotoViewListAdapter(UploadPhotoActivity.this, mPhotoList, onListAddMoreImagesClick, iActionDeleteImageFromList);
            mLvPhoto.setAdapter(mPhotoViewListAdapter);
            mPhotoViewListAdapter.notifyDataSetChanged();
            if (mPhotoList.size() > 0) {
                loadImage(mPhotoList.get(0));
            }
        }

        // Shows the library's error text as a short toast; the list and counts are left unchanged.
        @Override
        public void onHandlerFailure(int requestCode, String errorMsg) {
            Toast.makeText(UploadPhotoActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Opens the camera only when every result is granted. The loop stops at the first denial with
     * permGrant false, after a toast, and an empty result array also leaves permGrant false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permGrant = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                permGrant = true;
            } else {
                permGrant = false;
            }

            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // A permission was denied
                ToastUtils.showToast(getResources().getString(R.string.permission_camera_denied_message));
                break;
            }
        }

        if (permGrant) {
            GalleryFinal.openCamera(REQUEST_CODE_CAMERA, functionConfig, mOnHandlerResultCallback);
        }

    }

    /**
     * Checks storage read and write access before opening the camera. If either is missing it asks
     * with request code 201, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestForStoragePermission() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            GalleryFinal.openCamera(REQUEST_CODE_CAMERA, functionConfig, mOnHandlerResultCallback);
        } else {
            EasyPermissions.requestPermissions(this, this, R.string.permission_storage_rationale_title, R.string.permission_tips_camera,
                    R.drawable.user, 201, perms);
        }
    }

    /**
     * Order matters: initViews reads the issue from the intent and creates the handler, and
     * initImageLoader then builds functionConfig, which the restore path below needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_photos);
        initializeActionBar();
        initViews();
        initImageLoader(this);
        setTheme();
        // Set after initViews, so only adapters built later in mOnHandlerResultCallback receive
        // this listener.
        iActionDeleteImageFromList = this;
        // After recreation the saved photos are taken in again as one pick, which also rebuilds
        // mSelectPhotoMap from them.
        if (savedInstanceState != null) {
            ArrayList<PhotoInfo> photoList = (ArrayList<PhotoInfo>) savedInstanceState.getSerializable("photoList");
            if (photoList != null && !photoList.isEmpty()) {
                // Example: restoring 3 photos lowers MAX_SIZE from 4 to 1, just as a fresh pick of
                // 3 would.
                mOnHandlerResultCallback.onHandlerSuccess(REQUEST_CODE_GALLERY, photoList);
                mSelectIndex = savedInstanceState.getInt("selectIndex");
                loadImage(mPhotoList.get(mSelectIndex));
            }
        }
    }

    /**
     * Saves both maps, the list and the selected index; onCreate reads back only the list and the
     * index.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectPhotoMap", mSelectPhotoMap);
        outState.putSerializable("photoTempMap", mPhotoTempMap);
        outState.putSerializable("photoList", mPhotoList);
        outState.putInt("selectIndex", mSelectIndex);
    }

    /**
     * initialize theme
     */
    private void setTheme() {
        // Puts the gallery theme's edit background texture behind the large view when the theme
        // supplies one.
        if (GalleryFinal.getGalleryTheme().getEditPhotoBgTexture() != null) {
            mIvSourcePhoto.setBackgroundDrawable(GalleryFinal.getGalleryTheme().getEditPhotoBgTexture());
        }

    }

    /**
     * initialize view
     */
    private void initViews() {
        // Binds widgets and listeners, then reads the issue from the intent; the issue is used
        // right after to build the title.
        viewGallery = (RelativeLayout) findViewById(R.id.view_gallery);
        viewCamera = (RelativeLayout) findViewById(R.id.view_camera);
        mTvEmptyView = (TextView) findViewById(R.id.tv_empty_view);
        mIvSourcePhoto = (PhotoView) findViewById(R.id.iv_source_photo);
        mDefaultDrawable = getResources().getDrawable(R.drawable.ic_gf_default_photo);
        btnUpload = (Button) findViewById(R.id.btnUpload);
        mLvPhoto = (HorizontalListView) findViewById(R.id.lv_photo);
        mPhotoList = new ArrayList<>();
        mPhotoViewListAdapter = new PhotoViewListAdapter(this, mPhotoList, onListAddMoreImagesClick, iActionDeleteImageFromList);
        mLvPhoto.setAdapter(mPhotoViewListAdapter);
        mLvPhoto.setOnItemClickListener(onItemClickListener);
        viewGallery.setOnClickListener(onClickListener);
        viewCamera.setOnClickListener(onClickListener);
        btnUpload.setOnClickListener(onClickListener);

        TextView lblIssueTitle = (TextView) findViewById(R.id.lblIssueTitle);
        mPhotoList = new ArrayList<>();
        ButterKnife.bind(this);
        // Created here on the main thread, so every upload step and its UI calls run on that
        // thread even when the messages are sent from network callbacks.
        handlerClass = new HandleClass();
        mAuthService = ((FixiApplication) getApplication()).getAuthService();
        extractBundle();
        // The title shows the issue id followed by the description, or by the title when the
        // description is empty.
        if (!TextUtils.isEmpty(modelFixiIssue.getDescription())) {
            lblIssueTitle.setText(modelFixiIssue.getIssueId() + ", " + modelFixiIssue.getDescription());
        } else {
            lblIssueTitle.setText(modelFixiIssue.getIssueId() + ", " + modelFixiIssue.getTitle());
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts like Back; the call still falls through to the base class
        // afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the auth service for a SAS URL for imageName, with the "issue" argument. On a bad
     * response bitmap is cleared, and SAS_URL_RECEIVED is sent in both cases so the chain always
     * moves on.
     */
    private void getSasUrl() {
        mAuthService.sasUrl(imageName, "issue", new ApiJsonOperationCallback() {
            @Override
            public void onCompleted(JsonElement jsonElement, Exception e, ServiceFilterResponse serviceFilterResponse) {

                if (AzureApiResponseHelper.isResponseValid(UploadPhotoActivity.this, serviceFilterResponse, e)) {
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    sasUrl = jsonObject.get("sasUrl").getAsString();
                } else {
                    bitmap = null;
                }
                handlerClass.sendEmptyMessage(handlerClass.SAS_URL_RECEIVED);
            }
        });
    }

    /**
     * Runs the upload as a state machine over message codes. Each case either starts a network
     * call whose callback sends the next code, or moves to the next photo, or ends the activity.
     */
    private class HandleClass extends Handler {
        final int UPLOAD_IMAGE = 0, IMAGE_UPLOAD_FAILURE = 1, SAS_URL_RECEIVED = 2, UPLOAD_TASK_DONE = 3,
                ERROR_WHILE_UPLOADING = 4, ISSUE_IMAGE_UPDATED = 5;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPLOAD_IMAGE:
                    try {
                        bitmap = null;
                        // Reads the photo at UPLOAD_COUNT; a null thumbnail or an IOException
                        // skips that photo rather than stopping the batch.
                        bitmap = HelperBitmap.getThumbnail(new File(mPhotoList.get(UPLOAD_COUNT).getPhotoPath()));
                        if (bitmap != null) {
                            // A fresh random name for each image, used both for the SAS request
                            // and for the table row.
                            imageName = UUID.randomUUID().toString();
                            getSasUrl();
                        } else {
                            bitmap = null;
                            uploadNextImage();
                        }
                    } catch (IOException e) {
                        bitmap = null;
                        uploadNextImage();
                        e.printStackTrace();
                    }
                    break;

                case SAS_URL_RECEIVED:
                    // A null bitmap here means the SAS request failed, so the photo is skipped.
                    if (bitmap != null) {
                        // On success the table update follows; a failed upload sends
                        // ERROR_WHILE_UPLOADING, which ends the batch.
                        AsyncImageUpload asyncImageUpload = new AsyncImageUpload(sasUrl, bitmap, new AsyncImageUpload.ICallBackUploadTask() {
                            @Override
                            public void callBackUploadTask(boolean isSuccess) {
                                if (isSuccess)
                                    callWebServiceUpdateIssueImageTable();
                                else
                                    handlerClass.sendEmptyMessage(handlerClass.ERROR_WHILE_UPLOADING);
                            }
                        });
                        asyncImageUpload.execute();
                    } else {
                        uploadNextImage();
                    }
                    break;

                // Reached from uploadNextImage once every photo has been tried, even if some of
                // them were skipped.
                case UPLOAD_TASK_DONE:
                    ToastUtils.showToast(getResources().getString(R.string.image_upload_success_msg));
                    skipToNextActivity(2562);
                    break;

                // A failed upload or table update ends the whole batch at once. Images already
                // stored in uploadedIssueImages are still returned, with the same result code as
                // UPLOAD_TASK_DONE.
                case ERROR_WHILE_UPLOADING:
                    ToastUtils.showToast(getResources().getString(R.string.crouton_network_error));
                    skipToNextActivity(2562);
                    break;

                // The table row is stored, so the chain moves to the next photo.
                case ISSUE_IMAGE_UPDATED:
                    uploadNextImage();
                    break;
            }
        }
    }

    /**
     * Sets up Universal Image Loader and GalleryFinal on each creation and builds functionConfig.
     * Every camera and gallery call passes that config, and the pick and delete handlers keep its
     * maxSize in step with MAX_SIZE.
     */
    private void initImageLoader(Context context) {
        //INIT THEME:
        ThemeConfig themeConfig = ThemeConfig.FIXI_LIGHT_CYAN;

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Loader threads run two steps below normal priority, the disk cache is capped at 50 MiB,
        // and queued loads run newest first.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        FunctionConfig.Builder functionConfigBuilder = new FunctionConfig.Builder();

        ImageLoader imageLoader = new UILImageLoader();
        PauseOnScrollListener pauseOnScrollListener = new UILPauseOnScrollListener(false, true);

        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config.build());

        // With MAX_SIZE at 0, only a toast is shown and functionConfig stays null; at creation
        // MAX_SIZE is 4, so the else branch runs.
        if (MAX_SIZE == 0) {
            Toast.makeText(getApplicationContext(), "MaxSize", Toast.LENGTH_SHORT).show();
        } else {
            functionConfigBuilder.setMutiSelectMaxSize(MAX_SIZE);

            functionConfigBuilder.setEnableEdit(true);
            functionConfigBuilder.setEnableCamera(true);
            functionConfigBuilder.setEnableRotate(true);

            functionConfigBuilder.setRotateReplaceSource(true);
            // This later call overrides the earlier one, so editing ends up disabled in the built
            // config.
            functionConfigBuilder.setEnableEdit(false);
            functionConfigBuilder.setSelected(mPhotoList);
            functionConfig = functionConfigBuilder.build();

            CoreConfig coreConfig = new CoreConfig
                    .Builder(this, imageLoader, themeConfig).setDebug(false)
                    .setFunctionConfig(functionConfig)
                    .setPauseOnScrollListener(pauseOnScrollListener).setNoAnimcation(false).build();
            GalleryFinal.init(coreConfig);
        }
    }

    /**
     * Builds the extras a caller puts under the "bundle" key; extractBundle reads the issue back
     * with the same parcel key.
     */
    public static Bundle getBundle(ModelFixiIssue imcIssue) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("EXTRA_IMCISSUEUTILS", imcIssue);
        return bundle;
    }

    private void extractBundle() {
        // Requires the intent extras and that bundle; if either is absent, this throws a
        // NullPointerException.
        modelFixiIssue = (ModelFixiIssue) getIntent().getExtras().getBundle("bundle").getParcelable("EXTRA_IMCISSUEUTILS");
    }

    /**
     * Moves to the next photo. Example with 3 photos: counts 1 and 2 send UPLOAD_IMAGE, and count
     * 3 equals NUM_IMAGES, so UPLOAD_TASK_DONE is sent; a count above NUM_IMAGES sends nothing.
     */
    private void uploadNextImage() {
        UPLOAD_COUNT = UPLOAD_COUNT + 1;
        if (UPLOAD_COUNT < NUM_IMAGES) {
            handlerClass.sendEmptyMessage(handlerClass.UPLOAD_IMAGE);
        } else if (UPLOAD_COUNT == NUM_IMAGES) {
            handlerClass.sendEmptyMessage(handlerClass.UPLOAD_TASK_DONE);
        }
    }

    /**
     * Records the uploaded imageName against the issue for the stored user id, with the
     * "issueImage" argument. From the reply it copies only the fields present into a
     * ModelIssueImage, adds it to uploadedIssueImages and continues; a bad response ends the batch
     * through ERROR_WHILE_UPLOADING.
     */
    private void callWebServiceUpdateIssueImageTable() {
        String userID = String.valueOf(PreferenceHelper.getInteger("PREFERECE_USER_ID"));
        mAuthService.updateIssueImage(userID, modelFixiIssue.getIssueId(), imageName, "issueImage", new TableJsonOperationCallback() {
            @Override
            public void onCompleted(JsonObject jsonObject, Exception e, ServiceFilterResponse serviceFilterResponse) {

                if (AzureApiResponseHelper.isResponseValid(UploadPhotoActivity.this, serviceFilterResponse, e)) {

                    ModelIssueImage modelIssueImage = new ModelIssueImage();

                    if (jsonObject.has("id")) {
                        modelIssueImage.setImageId(jsonObject.get("id").getAsInt());
                    }
                    if (jsonObject.has("url")) {
                        modelIssueImage.setImageName(jsonObject.get("url").getAsString());
                    }
                    if (jsonObject.has("imageType")) {
                        modelIssueImage.setImageType(jsonObject.get("imageType").getAsString());
                    }
                    if (jsonObject.has("issueID")) {
                        modelIssueImage.setIssueId(jsonObject.get("issueID").getAsInt());
                    }
                    uploadedIssueImages.add(modelIssueImage);
                    handlerClass.sendEmptyMessage(handlerClass.ISSUE_IMAGE_UPDATED);
                } else {
                    bitmap = null;
                    handlerClass.sendEmptyMessage(handlerClass.ERROR_WHILE_UPLOADING);
                }
            }
        });
    }


    /**
     * Returns the recorded images when an upload was started, and the issue under the same keys
     * the caller used, plus the issue id; then it closes the activity.
     */
    private void skipToNextActivity(int result) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (uploadedIssueImages != null)
            bundle.putParcelableArrayList("extra_uploaded_images", uploadedIssueImages);

        bundle.putParcelable("EXTRA_IMCISSUEUTILS", modelFixiIssue);
        intent.putExtra("EXTRA_ISSUE_ID", modelFixiIssue.getIssueId());
        intent.putExtra("bundle", bundle);
        setResult(result, intent);
        finish();
    }


    /**
     * Image load
     *
     * @param photo
     */
    private void loadImage(PhotoInfo photo) {
        // Hides the empty text and shows the large view; a null photo gives an empty path.
        mTvEmptyView.setVisibility(View.GONE);

        mIvSourcePhoto.setVisibility(View.VISIBLE);
        String path = "";
        if (photo != null) {
            path = photo.getPhotoPath();
        }

        // Loads through the image loader set in GalleryFinal's core config, passing
        // mDefaultDrawable and a 720 by 1280 size.
        GalleryFinal.getCoreConfig().getImageLoader().displayImage(UploadPhotoActivity.this, path, mIvSourcePhoto, mDefaultDrawable, 720, 1280);
    }
}
