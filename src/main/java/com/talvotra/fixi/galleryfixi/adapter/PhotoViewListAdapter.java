/*
 * Shows a list of PhotoInfo in a list widget. Positions below the list size show a 100 by 100
 * thumbnail, loaded through GalleryFinal's image loader, with a delete button. One extra last
 * position shows the add-more tile when that listener is non-null. A delete removes the photo from
 * the caller's own list, refreshes the adapter and then calls the delete listener.
 */
package com.talvotra.fixi.galleryfixi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.galleryfixi.GalleryFinal;
import com.talvotra.fixi.galleryfixi.model.PhotoInfo;

import java.util.List;

/**
 * The strip of chosen photos, each with a delete button, followed by an add-more tile when an
 * add-more listener is given.
 */
public class PhotoViewListAdapter extends BaseAdapter {

    /**
     * Called after the removal, with the position the photo held and the removed photo.
     */
    public interface IActionDeleteImageFromList {
        void actionDeleteImage(int position, PhotoInfo photo);
    }

    private final Activity mActivity;
    private final List<PhotoInfo> mList;
    private final View.OnClickListener mOnAddMoreClick;
    private final IActionDeleteImageFromList mDeleteAction;

    public PhotoViewListAdapter(Activity activity, List<PhotoInfo> list, View.OnClickListener onAddMoreClick,
                                IActionDeleteImageFromList deleteAction) {
        mActivity = activity;
        // The list is kept as given, not copied, so deletes made here change the caller's list.
        mList = list;
        mOnAddMoreClick = onAddMoreClick;
        mDeleteAction = deleteAction;
    }

    @Override
    public int getCount() {
        // For example, three photos and an add-more listener give four positions; without the
        // listener there are three.
        return mList.size() + (mOnAddMoreClick != null ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The add-more position has no item and returns null.
        return position < mList.size() ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a photo row and type 1 the add-more row, so a recycled view is only reused for
        // its own kind.
        return position < mList.size() ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (position >= mList.size()) {
            View addView = convertView != null ? convertView
                    : mActivity.getLayoutInflater().inflate(R.layout.gf_adapter_add_photo_item, parent, false);
            addView.setOnClickListener(mOnAddMoreClick);
            return addView;
        }
        View view = convertView != null ? convertView
                : mActivity.getLayoutInflater().inflate(R.layout.gf_adapter_photo_list_item, parent, false);
        ImageView ivPhoto = (ImageView) view.findViewById(R.id.iv_photo);
        View ivDelete = view.findViewById(R.id.iv_delete);
        // The default drawable is shown while loading and when loading fails.
        GalleryFinal.getCoreConfig().getImageLoader().displayImage(mActivity, mList.get(position).getPhotoPath(), ivPhoto,
                mActivity.getResources().getDrawable(R.drawable.ic_gf_default_photo), 100, 100);
        // The click uses the position captured when the row was bound; notifyDataSetChanged
        // rebinds the rows, so the later rows get listeners with their new positions.
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo leaves the list before the listener hears of it.
                PhotoInfo photo = mList.remove(position);
                notifyDataSetChanged();
                if (mDeleteAction != null)
                    mDeleteAction.actionDeleteImage(position, photo);
            }
        });
        return view;
    }
}
