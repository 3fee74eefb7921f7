package com.talvotra.fixi.activities;

import android.os.Bundle;

import com.talvotra.fixi.R;
import com.talvotra.fixi.galleryfixi.widget.zoomview.PhotoView;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.FactoryImageLoader;

/**
 * Shows one picture full-screen, zoomable. The intent's "bundle" extra holds its name under
 * "EXTRA_IMAGE_NAME"; the intent type EXTRA_MODEL_COMMENT marks a comment's picture, any other
 * an issue's.
 */
public class ActivityEnlargeImage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enlarge_image);
        initializeActionBar();
        String imageName = getIntent().getBundleExtra("bundle").getString("EXTRA_IMAGE_NAME");
        String baseUrl = ActivityIssueCommentsList.EXTRA_MODEL_COMMENT.equals(getIntent().getType())
                ? Commons.UrlClass.COMMENT_IMAGE_URL : Commons.UrlClass.ISSUE_IMAGE_URL;
        PhotoView imvEnlargeImage = (PhotoView) findViewById(R.id.imvEnlargeImage);
        FactoryImageLoader.getSingleton().getImageLoader().displayImage(baseUrl + imageName, imvEnlargeImage,
                R.drawable.issue_image_place_holder);
    }
}
