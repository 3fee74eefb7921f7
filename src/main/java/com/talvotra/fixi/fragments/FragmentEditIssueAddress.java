/*
 * Lets the user edit an issue's address line, zip and city, keeps a combined long address preview
 * in step, and hands the result to the hosting activity. newInstance packs the five address
 * strings into arguments, onCreate reads them into member variables, and initializeView fills the
 * inputs and attaches the listeners. Every text change rebuilds the long address from the three
 * inputs plus the fixed state, and stores the trimmed values back into the members. The members
 * therefore always hold what the menu action later validates and sends. The host must implement
 * EditIssueAddressCallback, which receives the address once the edit menu item passes validation.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.webservicehelper.AuthService;

/**
 *  Fragment shows the address fields associated with an issue.
 *  values from the address fields can be modified.
 */

public class FragmentEditIssueAddress extends BaseFragment {

    /**
     * Tag under which onDestroy looks this fragment up and removes it.
     */
    public static String TAG = "FRAGMENT_EDIT_ISSUE_ADDRESS";

    public static final String EXTRA_SHORT_ADDRESS_LINE = "extra_short_address_line";
    public static final String EXTRA_LONG_ADDRESS_LINE = "extra_long_address_line";
    public static final String EXTRA_ADDRESS_ZIP = "extra_address_zip";
    public static final String EXTRA_ADDRESS_CITY = "extra_address_city";
    public static final String EXTRA_ADDRESS_STATE = "extra_address_state";

    /**
     * Working copies of the address: first taken from the arguments, then rewritten on each edit
     * by changeTextInLongAddress.
     */
    String shortaddressLine,longAddressLine;
    String addressZip;
    String addressCity;
    String addressState;

    private EditText txtShortAddressLine;
    private EditText txtAddressZip;
    private EditText txtAddressCity;

    private TextView lblAddressState;
    private TextView lblLongAddress;

    /**
     * Declared again here, this field hides the one in BaseFragment; onCreateView sets this one
     * from the application.
     */
    AuthService mAuthService;

    private EditIssueAddressCallback editAddressCallback;

    //delete images
    private ImageView imvDeleteAddressLine;
    private ImageView imvDeleteAddressZip;
    private ImageView imvDeleteAddressCity;

    /**
     * Creates instance of {@link FragmentEditIssueAddress}
     * @return {@link FragmentEditIssueAddress}
     */
    public static FragmentEditIssueAddress newInstance(String longAddressLine, String shortaddressLine, String addressZip, String addressCity, String addressState) {

        // The parameters take the long line first, while the bundle keys keep the two lines apart
        // by name, so callers must mind the order.
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SHORT_ADDRESS_LINE, shortaddressLine);
        bundle.putString(EXTRA_LONG_ADDRESS_LINE, longAddressLine);
        bundle.putString(EXTRA_ADDRESS_ZIP, addressZip);
        bundle.putString(EXTRA_ADDRESS_CITY, addressCity);
        bundle.putString(EXTRA_ADDRESS_STATE, addressState);



        FragmentEditIssueAddress fragmentEditIssueAddress = new FragmentEditIssueAddress();

        fragmentEditIssueAddress.setArguments(bundle);
        return fragmentEditIssueAddress;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the edit menu item.
        setHasOptionsMenu(true);
        getFromBundle();
    }

    //get from bundle args
    private void getFromBundle() {
        Bundle bundle = getArguments();
        shortaddressLine = bundle.getString(EXTRA_SHORT_ADDRESS_LINE);
        addressZip = bundle.getString(EXTRA_ADDRESS_ZIP);
        addressCity = bundle.getString(EXTRA_ADDRESS_CITY);
        addressState = bundle.getString(EXTRA_ADDRESS_STATE);
        longAddressLine = bundle.getString(EXTRA_LONG_ADDRESS_LINE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The auth service comes from the application object, reached through the hosting
        // activity.
        mAuthService = ((FixiApplication) getParentActivity().getApplication()).getAuthService();
        return inflater.inflate(R.layout.fragment_edit_issue_address, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement EditIssueAddressCallback.
        editAddressCallback = (FragmentEditIssueAddress.EditIssueAddressCallback) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeView(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On destroy the fragment removes itself by TAG from the activity's support fragment
        // manager, if a fragment with that tag is still registered.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment frag = fragmentManager.findFragmentByTag(TAG);
        if (frag != null) {
            // The activity may already have saved its state, as when the screen turns.
            getFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
        }
    }

    /**
     * Menu click actions
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks run in order: line, then zip, then city. The first empty one shows an alert
        // and marks its input focusable, and only when all three have text is the callback called.
        // This case returns true in every branch, so the item counts as handled even when
        // validation fails.
        boolean addressUpdated = false;
        switch (item.getItemId()) {
            case R.id.menu_item_edit_issue_addr:
                // Hides the soft keyboard before any alert is shown or the address is sent.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (TextUtils.isEmpty(shortaddressLine)) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getResources().getString(R.string.error_text_enter_issue_address), CroutonUtils.CROUTON_STYLE_ALERT);
                    txtShortAddressLine.setFocusable(true);
                } else if (TextUtils.isEmpty(addressZip)) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getResources().getString(R.string.error_text_enter_issue_address), CroutonUtils.CROUTON_STYLE_ALERT);
                    txtAddressZip.setFocusable(true);
                } else if (TextUtils.isEmpty(addressCity)) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getResources().getString(R.string.error_text_enter_issue_address), CroutonUtils.CROUTON_STYLE_ALERT);
                    txtAddressCity.setFocusable(true);
                } else
                    editAddressCallback.setUpdatedIssueAddress(shortaddressLine,longAddressLine, addressZip, addressCity, addressState);
                addressUpdated = true;
                return addressUpdated;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //initializing the views
    private void initializeView(View view) {
        //the address is split into separate edittexts.
        txtShortAddressLine = ((EditText) view.findViewById(R.id.txtAddressLine));
        txtAddressZip = ((EditText) view.findViewById(R.id.txtAddressZip));

        txtAddressCity = ((EditText) view.findViewById(R.id.txtAddressCity));
        lblAddressState = ((TextView) view.findViewById(R.id.lblAddressState));

        //shortaddressLine + city + state + zip = longaddressline
        lblLongAddress = (TextView) view.findViewById(R.id.lblLongAddr);

        //Address state isn't edited
        if(!TextUtils.isEmpty(addressState))
            lblAddressState.setText(addressState);
        else {
            // Without a state, both the value label and its hint are hidden; the state is never
            // editable, so this choice holds for the whole screen.
            lblAddressState.setVisibility(View.GONE);
            TextView lblHintState = (TextView) view.findViewById(R.id.lblHintState);
            lblHintState.setVisibility(View.GONE);
        }

        //initializing the delete images next to the edittexts.
        imvDeleteAddressLine = (ImageView) view.findViewById(R.id.imvDeleteAddressLine);
        imvDeleteAddressZip = (ImageView) view.findViewById(R.id.imvDeleteAddressZip);
        imvDeleteAddressCity = (ImageView) view.findViewById(R.id.imvDeleteAddressCity);

        // With no short line, the field and the short line start from the long line so neither
        // is blank when an address exists.
        if (!TextUtils.isEmpty(shortaddressLine))
            txtShortAddressLine.setText(shortaddressLine);
        else {
            shortaddressLine = longAddressLine;
            txtShortAddressLine.setText(longAddressLine);
        }

        // The inputs are filled before the watchers below are attached, so these setText calls do
        // not rebuild the long address; the preview starts as the argument value.
        if (!TextUtils.isEmpty(addressZip))
            txtAddressZip.setText(addressZip);
        if (!TextUtils.isEmpty(addressCity))
            txtAddressCity.setText(addressCity);
        if (!TextUtils.isEmpty(longAddressLine))
            lblLongAddress.setText(longAddressLine);

        //to identify the focus changes on the edittext and their relative drawable images.
        txtShortAddressLine.setOnFocusChangeListener(focusChangeListener);
        txtAddressZip.setOnFocusChangeListener(focusChangeListener);
        txtAddressCity.setOnFocusChangeListener(focusChangeListener);

        //to check the text changes on the edittext and relatively update the longaddressline textview
        txtShortAddressLine.addTextChangedListener(textWatcher);
        txtAddressZip.addTextChangedListener(textWatcher);
        txtAddressCity.addTextChangedListener(textWatcher);

        // Each delete icon clears its own input; clearing fires the text watcher, so the long
        // address updates too.
        imvDeleteAddressLine.setOnClickListener(clickListener);
        imvDeleteAddressZip.setOnClickListener(clickListener);
        imvDeleteAddressCity.setOnClickListener(clickListener);
    }

    /**
     * clears the text in the respective fields.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imvDeleteAddressLine:
                    // Focus is requested before clearing, so the focus listener turns this input's
                    // icon green while it is emptied.
                    txtShortAddressLine.requestFocus();
                    txtShortAddressLine.setText("");
                    break;
                case R.id.imvDeleteAddressZip:
                    txtAddressZip.requestFocus();
                    txtAddressZip.setText("");
                    break;
                case R.id.imvDeleteAddressCity:
                    txtAddressCity.requestFocus();
                    txtAddressCity.setText("");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * switches the delete image of the edittext between green and gray as focus changes.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            switch (view.getId()) {
                case R.id.txtAddressLine:
                    if (hasFocus) {
                        imvDeleteAddressLine.setImageDrawable(getResources().getDrawable(R.drawable.ic_ac_profile_delete_green));
                    } else {
                        imvDeleteAddressLine.setImageDrawable(getResources().getDrawable(R.drawable.ic_ac_profile_delete_gray));
                    }
                    break;
                case R.id.txtAddressZip:
                    if (hasFocus) {
                        imvDeleteAddressZip.setImageDrawable(getResources().getDrawable(R.drawable.ic_ac_profile_delete_green));
                    } else {
                        imvDeleteAddressZip.setImageDrawable(getResources().getDrawable(R.drawable.ic_ac_profile_delete_gray));
                    }
                    break;
                case R.id.txtAddressCity:
                    if (hasFocus) {
                        imvDeleteAddressCity.setImageDrawable(getResources().getDrawable(R.drawable.ic_ac_profile_delete_green));
                    } else {
                        imvDeleteAddressCity.setImageDrawable(getResources().getDrawable(R.drawable.ic_ac_profile_delete_gray));
                    }
            }
        }
    };

    /**
     * Only afterTextChanged does work: each change in any of the three inputs rebuilds the long
     * address.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            changeTextInLongAddress();
        }
    };

    /**
     * Builds "line, city, state, zip". For example "Main St 1", "Springfield", "IL", "62701" gives
     * "Main St 1, Springfield, IL, 62701". The state is the unchanged argument value, left out
     * when there is none.
     */
    private void changeTextInLongAddress() {
        // The trimmed text is written back to the members, so surrounding spaces never reach
        // validation or the callback, and an input holding only spaces counts as empty.
        shortaddressLine = txtShortAddressLine.getText().toString().trim();
        addressZip = txtAddressZip.getText().toString().trim();
        addressCity = txtAddressCity.getText().toString().trim();
        // Separators are added even for empty parts: with the line "Main St 1", an empty city,
        // state "IL" and zip "62701", the result is "Main St 1, , IL, 62701".
        String strLongAddr = shortaddressLine +", "+addressCity + (TextUtils.isEmpty(addressState) ? "" : ", " +addressState) + ", "+addressZip;
        lblLongAddress.setText(strLongAddr);

        // The long line is replaced by the rebuilt text, so after any edit it no longer holds the
        // argument value.
        longAddressLine = strLongAddr;
    }


    /**
     * Interface to retrieve the address from the address fields.
     */
    public interface EditIssueAddressCallback {

        /**
         * Receives the trimmed line, zip and city, and the unchanged state. The long line is as
         * last rebuilt, or the argument value if nothing was edited.
         */
        void setUpdatedIssueAddress(String shortaddressLine, String longAddressLine, String addressZip, String addressCity, String addressState);
    }
}
