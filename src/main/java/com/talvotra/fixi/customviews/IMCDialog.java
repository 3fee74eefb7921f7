package com.talvotra.fixi.customviews;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * A dialog showing a given layout; the host wires the inflated views through ViewDialogListener.
 */
public class IMCDialog extends DialogFragment {

    private static final String ARG_LAYOUT = "layout";
    private static final String ARG_IDENTIFIER = "identifier";
    private static final String ARG_TITLE_BAR = "titleBar";
    private static final String ARG_TITLE = "title";

    /**
     * Called once the layout is inflated, so the host can wire its views and dismiss the dialog.
     */
    public interface ViewDialogListener {
        void getView(int identifier, View view, Dialog dialog);
    }

    private ViewDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Dialog dialog = new Dialog(getActivity());
        if (args.getBoolean(ARG_TITLE_BAR)) {
            dialog.setTitle(args.getString(ARG_TITLE));
        } else {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = LayoutInflater.from(getActivity()).inflate(args.getInt(ARG_LAYOUT), null);
        dialog.setContentView(view);
        ViewDialogListener listener = getActivity() instanceof ViewDialogListener
                ? (ViewDialogListener) getActivity() : mListener;
        if (listener != null) {
            listener.getView(args.getInt(ARG_IDENTIFIER), view, dialog);
        }
        return dialog;
    }

    public static class Builder {
        private final int mLayoutRes;
        private final ViewDialogListener mListener;
        private final int mIdentifier;
        private boolean mTitleBar;
        private boolean mCancelable = true;
        private String mTitle;

        public Builder(int layoutRes, ViewDialogListener listener, int identifier) {
            mLayoutRes = layoutRes;
            mListener = listener;
            mIdentifier = identifier;
        }

        public Builder setDialogTitleBar(boolean titleBar) {
            mTitleBar = titleBar;
            return this;
        }

        public Builder setIsCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setDialogTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Creates the dialog and shows it.
         */
        public IMCDialog build(FragmentManager fragmentManager, String tag) {
            IMCDialog dialog = new IMCDialog();
            Bundle args = new Bundle();
            args.putInt(ARG_LAYOUT, mLayoutRes);
            args.putInt(ARG_IDENTIFIER, mIdentifier);
            args.putBoolean(ARG_TITLE_BAR, mTitleBar);
            args.putString(ARG_TITLE, mTitle);
            dialog.setArguments(args);
            dialog.mListener = mListener;
            dialog.setCancelable(mCancelable);
            dialog.show(fragmentManager, tag);
            return dialog;
        }
    }
}
