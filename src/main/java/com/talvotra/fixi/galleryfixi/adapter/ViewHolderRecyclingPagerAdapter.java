/*
 * Lets subclasses build pager pages as view holders. instantiateItem takes a queued holder or asks
 * onCreateViewHolder for a new one, binds it to the position and attaches its view. destroyItem
 * detaches the view and queues the holder for reuse. The holder itself is the pager's key object,
 * which isViewFromObject matches to its view.
 */
package com.talvotra.fixi.galleryfixi.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

/**
 * A pager adapter over a list that reuses the view holders of pages that left the pager.
 */
public abstract class ViewHolderRecyclingPagerAdapter<VH extends ViewHolderRecyclingPagerAdapter.ViewHolder, T> extends PagerAdapter {

    private final List<T> mDatas;
    private final LayoutInflater mInflater;
    /**
     * Holders of removed pages; only view type 0 is ever requested, so any queued holder can serve
     * any page.
     */
    private final LinkedList<VH> mRecycled = new LinkedList<>();

    public ViewHolderRecyclingPagerAdapter(Context context, List<T> datas) {
        mDatas = datas;
        mInflater = LayoutInflater.from(context);
    }

    public List<T> getDatas() {
        return mDatas;
    }

    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH holder, int position);

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        VH holder = mRecycled.poll();
        if (holder == null)
            holder = onCreateViewHolder(container, 0);
        onBindViewHolder(holder, position);
        // The page is bound before it is added, so it is attached with its contents already set.
        container.addView(holder.itemView);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void destroyItem(ViewGroup container, int position, Object object) {
        VH holder = (VH) object;
        container.removeView(holder.itemView);
        // The view is detached before the holder is queued, so a reused holder's view has no
        // parent when it is added again.
        mRecycled.add(holder);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((ViewHolder) object).itemView == view;
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
