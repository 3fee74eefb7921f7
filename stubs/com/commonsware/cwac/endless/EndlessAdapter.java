// Replacement for cwac-endless's EndlessAdapter (not the original library), written from its caller
// (PartByPartScrollHelperAdapter): wraps a ListAdapter and, while more data may follow, adds a
// pending row at the end; showing that row asks the subclass for more (cacheInBackground).
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {

    private final ListAdapter wrapped;
    private View pendingView;
    private boolean keepOnAppending = true;
    private boolean runInBackground = true;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** Fetches more data; returns whether still more may follow. Runs off the UI thread unless runInBackground is false. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Adds what cacheInBackground fetched to the wrapped adapter (UI thread, background path only). */
    protected abstract void appendCachedData();

    /** The row shown at the end while more data is loading. */
    protected abstract View getPendingView(ViewGroup parent);

    public void setRunInBackground(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    /** Called when data asked for with runInBackground false has arrived: the next end row asks again. */
    public void onDataReady() {
        pendingView = null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < wrapped.getCount() ? wrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < wrapped.getCount() && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < wrapped.getCount() || !keepOnAppending) {
            return wrapped.getView(position, convertView, parent);
        }
        if (pendingView == null) {
            pendingView = getPendingView(parent);
            if (runInBackground) {
                new AppendTask().execute();
            } else {
                try {
                    keepOnAppending = cacheInBackground();
                } catch (Exception e) {
                    Log.e("EndlessAdapter", "cacheInBackground failed", e);
                    keepOnAppending = false;
                }
            }
        }
        return pendingView;
    }

    private class AppendTask extends AsyncTask<Void, Void, Exception> {

        private boolean more;

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                more = cacheInBackground();
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (error != null) {
                Log.e("EndlessAdapter", "cacheInBackground failed", error);
                keepOnAppending = false;
            } else {
                keepOnAppending = more;
                appendCachedData();
            }
            pendingView = null;
            notifyDataSetChanged();
        }
    }
}
