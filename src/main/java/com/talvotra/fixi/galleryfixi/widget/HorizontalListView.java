/*
 * Lays out every adapter item in one row, with no view recycling. populate removes all children
 * and asks the adapter for new views whenever the adapter is set or reports a change. onMeasure
 * gives each child the full inner height and either its fixed layout width or its natural width,
 * and onLayout places the children side by side from the left padding. Selection is not supported:
 * there is never a selected view, and setSelection does nothing.
 */
package com.talvotra.fixi.galleryfixi.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of all the adapter's items, left to right, each as tall as this view. An item without
 * a click listener of its own reports clicks to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;

    /**
     * A change and an invalidation both rebuild every child.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first, so its later changes no longer rebuild this view.
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mObserver);
        populate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void populate() {
        // The in-layout variant avoids a layout request for each removed child; a single
        // requestLayout follows at the end.
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                final int position = i;
                // convertView is always null, so the adapter inflates a new view for every item on
                // every rebuild.
                final View child = mAdapter.getView(i, null, this);
                // A view that already has its own listener, such as the add-more tile, keeps it;
                // any other view reports its clicks through performItemClick with the item's
                // position and id.
                if (!child.hasOnClickListeners()) {
                    child.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performItemClick(child, position, mAdapter.getItemId(position));
                        }
                    });
                }
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null)
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Index -1 appends, which keeps adapter order, and true suppresses a layout
                // request for each child.
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For example, a measured height of 120 px with 10 px padding at top and bottom gives
        // every child exactly 100 px.
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A positive width is applied exactly; zero, WRAP_CONTENT and MATCH_PARENT (both
            // negative constants) are measured unconstrained, so the child takes its natural
            // width.
            int width = child.getLayoutParams().width;
            child.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child starts where the previous one ended: widths 80 and 100 after a left
            // padding of 8 put the children at x 8 and x 88.
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }
}
