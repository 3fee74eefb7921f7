package com.talvotra.fixi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.fragments.FragmentImagePreview;
import com.talvotra.fixi.fragments.FragmentMapIssueLocation;
import com.talvotra.fixi.galleryfixi.UploadPhotoActivity;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.FactoryImageLoader;
import com.talvotra.fixi.helpers.HelperDateFormat;
import com.talvotra.fixi.helpers.HelperLogin;
import com.talvotra.fixi.helpers.IssueHelpers;
import com.talvotra.fixi.helpers.NetworkHelper;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.models.ModelIssueImage;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonQueryCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One issue: its fields, pictures, place, support, share, comments and adding pictures.
 * Opened with "bundle" holding EXTRA_IMCISSUEUTILS, or from a notification (ACTION_FROM_NOTIFICATION)
 * whose "bundle" is the push bundle; that issue is then read again from the server. When the issue
 * changed it is written to the database and result 1550 carries its id as "EXTRA_ISSUE_ID".
 */
public class IssueDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_COMMENTS = 1, REQUEST_ADD_IMAGE = 2, REQUEST_UPLOAD_PHOTOS = 3;
    private AuthService mAuthService;
    private ModelFixiIssue mImcIssue;
    private ArrayList<ModelIssueImage> mIssueImages = new ArrayList<>();

    private ImageView imvIssueImage;
    private TextView lblTitle, lblCategory, lblStatus, lblAddress, lblDate, lblDescription, lblDenyReason,
            lblSupportCount, lblCommentCount, lblPictures;
    private Button btnSupport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_detail);
        initializeActionBar();
        setTitle(R.string.title_activity_issue_detail);
        mAuthService = ((FixiApplication) FixiApplication.getFixiApplicationContext()).getAuthService();
        imvIssueImage = (ImageView) findViewById(R.id.imvIssueDetailImage);
        lblTitle = (TextView) findViewById(R.id.lblIssueDetailTitle);
        lblCategory = (TextView) findViewById(R.id.lblIssueDetailCategory);
        lblStatus = (TextView) findViewById(R.id.lblIssueDetailStatus);
        lblAddress = (TextView) findViewById(R.id.lblIssueDetailAddress);
        lblDate = (TextView) findViewById(R.id.lblIssueDetailDate);
        lblDescription = (TextView) findViewById(R.id.lblIssueDetailDescription);
        lblDenyReason = (TextView) findViewById(R.id.lblIssueDetailDenyReason);
        lblSupportCount = (TextView) findViewById(R.id.lblIssueDetailSupportCount);
        lblCommentCount = (TextView) findViewById(R.id.lblIssueDetailCommentCount);
        lblPictures = (TextView) findViewById(R.id.lblIssueDetailPictures);
        btnSupport = (Button) findViewById(R.id.btnIssueDetailSupport);
        int[] clickable = {R.id.imvIssueDetailImage, R.id.lblIssueDetailPictures, R.id.btnIssueDetailSupport,
                R.id.btnIssueDetailComments, R.id.btnIssueDetailShare, R.id.btnIssueDetailMap,
                R.id.btnIssueDetailAddPicture, R.id.btnIssueDetailAddPictures};
        for (int id : clickable)
            findViewById(id).setOnClickListener(this);
        readIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntent(intent);
    }

    private void readIntent(Intent intent) {
        Bundle bundle = intent.getBundleExtra("bundle");
        boolean fromNotification = Commons.IntentFilters.ACTION_FROM_NOTIFICATION.equals(intent.getAction());
        if (fromNotification) {
            // The push bundle carries the issue as JSON; the server has it as it is now.
            mImcIssue = new ModelFixiIssue();
            try {
                mImcIssue = IssueHelpers.getSingleTon().JSONToIssueData(new JSONObject(bundle.getString("issue")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mImcIssue = bundle.getParcelable("EXTRA_IMCISSUEUTILS");
        }
        mIssueImages = new ArrayList<>();
        showIssue();
        showImages();
        if (fromNotification)
            readIssue();
        loadImages();
    }

    private void readIssue() {
        mAuthService.readIssue(String.valueOf(mImcIssue.getIssueId()), new TableJsonQueryCallback() {
            @Override
            public void onCompleted(JsonElement jsonElement, Exception exception, ServiceFilterResponse response) {
                if (AzureApiResponseHelper.isResponseValid(IssueDetailActivity.this, response, exception)
                        && jsonElement != null && jsonElement.isJsonArray() && jsonElement.getAsJsonArray().size() > 0) {
                    mImcIssue = IssueHelpers.getSingleTon().jsonToIssueObject(
                            jsonElement.getAsJsonArray().get(0).getAsJsonObject(), -1);
                    showIssue();
                    showImages();
                    issueChanged();
                }
            }
        });
    }

    private void loadImages() {
        final int issueId = mImcIssue.getIssueId();
        mAuthService.getIssueImages(String.valueOf(issueId), new TableJsonQueryCallback() {
            @Override
            public void onCompleted(JsonElement jsonElement, Exception exception, ServiceFilterResponse response) {
                if (AzureApiResponseHelper.isResponseValid(IssueDetailActivity.this, response, exception)
                        && jsonElement != null && jsonElement.isJsonArray() && issueId == mImcIssue.getIssueId()) {
                    JsonArray rows = jsonElement.getAsJsonArray();
                    mIssueImages = new ArrayList<>();
                    for (int i = 0; i < rows.size(); i++) {
                        JsonObject row = rows.get(i).getAsJsonObject();
                        ModelIssueImage image = new ModelIssueImage();
                        image.setImageId(row.has("id") ? row.get("id").getAsInt() : 0);
                        image.setIssueId(issueId);
                        if (row.has("url"))
                            image.setImageName(row.get("url").getAsString());
                        if (row.has("imageType"))
                            image.setImageType(row.get("imageType").getAsString());
                        mIssueImages.add(image);
                    }
                    showImages();
                }
            }
        });
    }

    private void showIssue() {
        lblTitle.setText(mImcIssue.getIssueId() + ", " + (TextUtils.isEmpty(mImcIssue.getTitle()) ? "" : mImcIssue.getTitle()));
        lblCategory.setText(mImcIssue.getCategory());
        lblAddress.setText(mImcIssue.getAddress());
        lblDescription.setText(mImcIssue.getDescription());
        lblDate.setText(mImcIssue.getReportedDate() == null ? "" : HelperDateFormat.getRelativeTimeInUTC(mImcIssue.getReportedDate()));
        lblSupportCount.setText(getString(R.string.lbl_issue_detail_supports, countOf(mImcIssue.getTotalSupports())));
        lblCommentCount.setText(getString(R.string.lbl_issue_detail_comments, countOf(mImcIssue.getCommentsCount())));
        int status = mImcIssue.getStatus();
        if (status == 1) {
            lblStatus.setText(R.string.issue_status_reported);
            lblStatus.setBackgroundColor(getResources().getColor(R.color.issue_open));
        } else if (status == 2 || status == 5) {
            lblStatus.setText(R.string.issue_status_in_progress);
            lblStatus.setBackgroundColor(getResources().getColor(R.color.issue_in_progress));
        } else if (status == 3) {
            lblStatus.setText(R.string.issue_status_closed);
            lblStatus.setBackgroundColor(getResources().getColor(R.color.issue_closed));
        } else if (status == 4) {
            lblStatus.setText(R.string.issue_status_denied);
            lblStatus.setBackgroundColor(getResources().getColor(R.color.issue_denied));
        }
        boolean denied = status == 4 && !TextUtils.isEmpty(mImcIssue.getDenyReason());
        lblDenyReason.setVisibility(denied ? View.VISIBLE : View.GONE);
        lblDenyReason.setText(denied ? mImcIssue.getDenyReason() : "");
        btnSupport.setEnabled(!mImcIssue.isSupported());
        String imageUrl = TextUtils.isEmpty(mImcIssue.getImageName()) ? null
                : Commons.UrlClass.ISSUE_IMAGE_URL + mImcIssue.getImageName();
        FactoryImageLoader.getSingleton().getImageLoader().displayImage(imageUrl, imvIssueImage, R.drawable.issue_image_place_holder);
    }

    private String countOf(String count) {
        return count == null ? "0" : count;
    }

    /**
     * The issue's own picture first, unless it is one of the picture rows, then the rows.
     */
    private ArrayList<ModelIssueImage> getAllImages() {
        ArrayList<ModelIssueImage> images = new ArrayList<>();
        boolean listed = false;
        for (ModelIssueImage image : mIssueImages)
            listed |= TextUtils.equals(image.getImageName(), mImcIssue.getImageName());
        if (!listed && !TextUtils.isEmpty(mImcIssue.getImageName()))
            images.add(issueImage(mImcIssue.getImageName()));
        images.addAll(mIssueImages);
        return images;
    }

    /**
     * A picture of this issue known by its name only, as the issue row and ActivityAddImage give it.
     */
    private ModelIssueImage issueImage(String imageName) {
        ModelIssueImage image = new ModelIssueImage();
        image.setImageId(0);
        image.setIssueId(mImcIssue.getIssueId());
        image.setImageName(imageName);
        image.setImageType("issueImage");
        return image;
    }

    private void showImages() {
        lblPictures.setText(getString(R.string.lbl_issue_detail_pictures, String.valueOf(getAllImages().size())));
    }

    /**
     * Writes the issue to the database, keeping its list memberships, and answers 1550 with its id.
     */
    private void issueChanged() {
        IssueHelpers.getSingleTon().updateImcIssue(mImcIssue, -1);
        Intent intent = new Intent();
        intent.putExtra("EXTRA_ISSUE_ID", mImcIssue.getIssueId());
        setResult(1550, intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imvIssueDetailImage:
            case R.id.lblIssueDetailPictures:
                ArrayList<ModelIssueImage> images = getAllImages();
                if (!images.isEmpty())
                    loadFragment(FragmentImagePreview.newInstance(0, images, mImcIssue), R.id.frameIssueDetail,
                            FragmentImagePreview.TAG, true);
                break;
            case R.id.btnIssueDetailMap:
                // The map draws the cached issues; a report just made is not cached yet.
                IssueHelpers.getSingleTon().insertIntoDataBase(this, Collections.singletonList(mImcIssue), -1);
                loadFragment(FragmentMapIssueLocation.newIntance(mImcIssue), R.id.frameIssueDetail,
                        FragmentMapIssueLocation.TAG, true);
                break;
            case R.id.btnIssueDetailShare:
                IssueHelpers.getSingleTon().shareIssueData(this, mImcIssue);
                break;
            case R.id.btnIssueDetailSupport:
                if (mImcIssue.getStatus() == 3)
                    CroutonUtils.showCroutonMessage(this, getString(R.string.crouton_text_cannot_support_resolved_issue), 0);
                else if (canSendAsUser())
                    IssueHelpers.getSingleTon().webserviceSupport(mImcIssue.getIssueId(), mAuthService, this, supportCallback);
                break;
            case R.id.btnIssueDetailComments:
                if (canSendAsUser())
                    loadActivityForResult(this, ActivityIssueCommentsList.class, REQUEST_COMMENTS,
                            ActivityIssueCommentsList.getBundle(mImcIssue));
                break;
            case R.id.btnIssueDetailAddPicture:
                if (canSendAsUser())
                    loadActivityForResult(this, ActivityAddImage.class, REQUEST_ADD_IMAGE, ActivityAddImage.getBundle(mImcIssue));
                break;
            case R.id.btnIssueDetailAddPictures:
                if (canSendAsUser())
                    loadActivityForResult(this, UploadPhotoActivity.class, REQUEST_UPLOAD_PHOTOS,
                            UploadPhotoActivity.getBundle(mImcIssue));
                break;
        }
    }

    /**
     * Offline shows the no-network toast; a guest is sent to sign in.
     */
    private boolean canSendAsUser() {
        if (!NetworkHelper.isOnline(this)) {
            NetworkHelper.noNetworkToast(this);
            return false;
        }
        if (!HelperLogin.isLoggedIn()) {
            loadActivityForResult(this, ActivityLogin.class, 0, null);
            return false;
        }
        return true;
    }

    private IssueHelpers.ISupportCallback supportCallback = new IssueHelpers.ISupportCallback() {
        @Override
        public void callBackSupport(int issueid, boolean status) {
            if (status && issueid == mImcIssue.getIssueId()) {
                IssueHelpers.getSingleTon().incrementSupportedCount(mImcIssue);
                mImcIssue.setSupported(true);
                showIssue();
                issueChanged();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null)
            return;
        if (resultCode == 2570) {
            // The comment screen hands back the issue with its new comment count.
            ModelFixiIssue issue = data.getParcelableExtra("EXTRA_IMCISSUEUTILS");
            if (issue != null)
                mImcIssue = issue;
            showIssue();
            issueChanged();
        } else if (resultCode == 2562) {
            // UploadPhotoActivity returns the stored picture rows, ActivityAddImage the one name.
            Bundle bundle = data.getBundleExtra("bundle");
            if (bundle == null)
                return;
            ArrayList<ModelIssueImage> uploaded = bundle.getParcelableArrayList("extra_uploaded_images");
            if (uploaded != null)
                mIssueImages.addAll(uploaded);
            String imageName = bundle.getString(ActivityAddImage.EXTRA_ISSUE_IMAGE);
            if (imageName != null)
                mIssueImages.add(issueImage(imageName));
            showImages();
            issueChanged();
        }
    }
}
