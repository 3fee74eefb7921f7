/*
 * Shows each PhotoInfo as a full-page zoomable image in a recycling pager. A view holder is made
 * by inflating the preview item layout, and binding sets a placeholder and then passes the photo
 * path to the shared image loader.
 */
package com.talvotra.fixi.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.talvotra.fixi.R;
import com.talvotra.fixi.galleryfixi.adapter.ViewHolderRecyclingPagerAdapter;
import com.talvotra.fixi.galleryfixi.model.PhotoInfo;
import com.talvotra.fixi.galleryfixi.widget.zoomview.PhotoView;
import com.talvotra.fixi.helpers.FactoryImageLoader;
import com.talvotra.fixi.helpers.HelperImageLoader.ImageLoader;

import java.util.List;

public class ImagePreviewAdapter extends ViewHolderRecyclingPagerAdapter<ImagePreviewAdapter.ImagePreviewViewHolder, PhotoInfo> {
    private Activity mActivity = null;
    private ImageLoader imgLoader = null;

    public ImagePreviewAdapter(Activity context, List<PhotoInfo> datas) {
        super(context, datas);
        mActivity = context;
        imgLoader = FactoryImageLoader.getSingleton().getImageLoader();

    }


    @Override
    public void onBindViewHolder(ImagePreviewViewHolder holder, int position) {
        PhotoInfo photoInfo = getDatas().get(position);
        String imageUrl = "";
        // A null PhotoInfo leaves the path empty, and that empty path is still passed to the
        // loader together with the placeholder id.
        if (photoInfo != null) {
            imageUrl = photoInfo.getPhotoPath();
        }
        // Reset first so a recycled page does not keep showing the previous photo while the new
        // one loads.
        holder.mImageView.setImageResource(R.drawable.issue_image_place_holder);
        mActivity.getResources().getDrawable(R.drawable.issue_image_place_holder);
        imgLoader.displayImage(imageUrl, holder.mImageView, R.drawable.issue_image_place_holder);
    }

    @Override
    public ImagePreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = getLayoutInflater().inflate(R.layout.gf_adapter_preview_viewpgaer_item, null);
        return new ImagePreviewViewHolder(convertView);
    }


    static class ImagePreviewViewHolder extends ViewHolderRecyclingPagerAdapter.ViewHolder {

        public ImagePreviewViewHolder(View view) {
            super(view);
            // The root view of the inflated layout is cast, so that layout's root must be a
            // PhotoView.
            mImageView = (PhotoView) view;
        }
        PhotoView mImageView;
    }
}
