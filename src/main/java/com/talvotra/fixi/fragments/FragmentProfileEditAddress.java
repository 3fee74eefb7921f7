/*
 * Lets the user edit a postal address (street line, zip, city and country) and hands the result to
 * the hosting activity. The initial values arrive as arguments from newInstance, are read in
 * onCreate, and are copied into the text fields once the view exists. The country list is fetched
 * asynchronously through the application's AuthService and fills a spinner whose first entry is a
 * hint. The spinner listener records the chosen country name in selectedCountry, and the done menu
 * item checks all four values before calling EditAddressCallback.setUpdatedAddress. initializeView
 * starts the country query, so mAuthService must be set in onCreateView, which the fragment
 * lifecycle runs before onViewCreated.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.DebugHelper;
import com.talvotra.fixi.helpers.TypeFaceProvider;
import com.talvotra.fixi.models.ModelCountries;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonQueryCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentProfileEditAddress extends BaseFragment {

    /**
     * Argument keys under which newInstance stores the initial address and getFromBundle reads it
     * back, so both sides must use the same key.
     */
    public static String EXTRA_ADDRESS_LINE = "extra_address_line";
    public static String EXTRA_ADDRESS_ZIP = "extra_address_zip";
    public static String EXTRA_ADDRESS_CITY = "extra_address_city";

    public static String EXTRA_ADDRESS_COUNTRY = "extra_address_country";

    private EditText txtAddressLine;
    private EditText txtAddressZip;
    private EditText txtAddressCity;

    private Spinner spnCountryList;
    private RelativeLayout relSpinnerCountry;
    /**
     * Countries parsed from the last successful response, in server order; null until a response
     * arrives. Spinner position p maps to index p - 1 here because position 0 is the hint.
     */
    private List<ModelCountries> listCountries = null;
    /**
     * Name of the country last picked at a non-hint position, either by the user or by the
     * preselection in initializeSpinnerCountryList; null means none yet, which blocks the done
     * action.
     */
    private String selectedCountry = null;
    /**
     * Built only inside the country callback, together with the spinner's title list.
     */
    private CustomAdapter adapter;

    private ImageView imvDeleteAddressLine;
    private ImageView imvDeleteAddressZip;
    private ImageView imvDeleteAddressCity;


    AuthService mAuthService;



    /**
     * Initial values from the arguments; they only seed the fields and the country preselection
     * and are not updated as the user types.
     */
    String addressLine;
    String addressZip;
    String addressCity;
    String addressCountry;




    /**
     * The attached activity, set in onAttach; it receives the validated address.
     */
    private EditAddressCallback editAddressCallback;

    public static String TAG = "FRAGMENT_EDIT_PROFILE_ADDRESS";

    /**
     * Packs the four initial values into the arguments bundle. Null values are allowed, because
     * initializeView and the preselection skip empty or null values.
     */
    public static FragmentProfileEditAddress newInstance(String address_line, String address_zip,
                                                         String address_city, String address_country) {
        Bundle mBundle = new Bundle();
        mBundle.putString(EXTRA_ADDRESS_LINE, address_line);
        mBundle.putString(EXTRA_ADDRESS_ZIP, address_zip);
        mBundle.putString(EXTRA_ADDRESS_CITY, address_city);
        mBundle.putString(EXTRA_ADDRESS_COUNTRY, address_country);

        FragmentProfileEditAddress fragmentProfileEditAddress = new FragmentProfileEditAddress();
        fragmentProfileEditAddress.setArguments(mBundle);

        return fragmentProfileEditAddress;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Reading the arguments here, before any view exists, makes the values ready for
        // initializeView and for the country callback.
        getFromBundle();
    }

    private void getFromBundle() {
        // getArguments is dereferenced without a check, so the fragment has to be created through
        // newInstance.
        Bundle mBundle = getArguments();

        addressLine = mBundle.getString(EXTRA_ADDRESS_LINE);
        addressZip = mBundle.getString(EXTRA_ADDRESS_ZIP);
        addressCity = mBundle.getString(EXTRA_ADDRESS_CITY);
        addressCountry = mBundle.getString(EXTRA_ADDRESS_COUNTRY);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched here so that it is set before onViewCreated starts the country query.
        mAuthService = ((FixiApplication) this.getParentActivity().getApplication()).getAuthService();
        return inflater.inflate(R.layout.fragment_profile_edit_address, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // EditAddressCallback.
        editAddressCallback = (EditAddressCallback) activity;

    }

    public interface EditAddressCallback {

        /**
         * Receives the edited values; this fragment passes the country name and an empty string as
         * the country code.
         */
        public void setUpdatedAddress(String address_line, String address_zip, String address_city, String address_country, String address_country_code);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeView(view);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {


            case R.id.done_menu: {
                // Checks run in field order and stop at the first empty field, which gets focus;
                // the same alert text is shown for every missing value. TextUtils.isEmpty only
                // tests for length 0, so a value of spaces passes.
                if (TextUtils.isEmpty(txtAddressLine.getText().toString())) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getResources().getString(R.string.error_text_enter_address), CroutonUtils.CROUTON_STYLE_ALERT);
                    txtAddressLine.requestFocus();
                } else if (TextUtils.isEmpty(txtAddressZip.getText().toString())) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getResources().getString(R.string.error_text_enter_address), CroutonUtils.CROUTON_STYLE_ALERT);
                    txtAddressZip.requestFocus();
                } else if (TextUtils.isEmpty(txtAddressCity.getText().toString())) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getResources().getString(R.string.error_text_enter_address), CroutonUtils.CROUTON_STYLE_ALERT);
                    txtAddressCity.requestFocus();
                } else if (TextUtils.isEmpty(selectedCountry)) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getResources().getString(R.string.error_text_enter_address), CroutonUtils.CROUTON_STYLE_ALERT);
                } else {
                    // Reached only when all four values are present.
                    editAddressCallback.setUpdatedAddress(txtAddressLine.getText().toString(), txtAddressZip.getText().toString(), txtAddressCity.getText().toString(), selectedCountry,"");
                }
                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    /**
     * initialize UI controls
     *
     * @param view fragment containing view
     */
    private void initializeView(View view) {

        txtAddressLine = (EditText) view.findViewById(R.id.txtAddressLine);
        txtAddressZip = (EditText) view.findViewById(R.id.txtAddressZip);
        txtAddressCity = (EditText) view.findViewById(R.id.txtAddressCity);

        spnCountryList = (Spinner) view.findViewById(R.id.spnCountryList);

        relSpinnerCountry = (RelativeLayout) view.findViewById(R.id.relSpinnerCountry);
        // Starts the country query and shows the progress HUD until its callback returns.
        initializeSpinnerCountryList();
        spnCountryList.setOnItemSelectedListener(onItemSelectedListener);
        relSpinnerCountry.setOnClickListener(clickListener);

        imvDeleteAddressLine = (ImageView) view.findViewById(R.id.imvDeleteAddressLine);
        imvDeleteAddressZip = (ImageView) view.findViewById(R.id.imvDeleteAddressZip);
        imvDeleteAddressCity = (ImageView) view.findViewById(R.id.imvDeleteAddressCity);

        // Empty or null initial values leave the matching field untouched.
        if (!TextUtils.isEmpty(addressLine)) {
            txtAddressLine.setText(addressLine);
        }
        if (!TextUtils.isEmpty(addressZip)) {
            txtAddressZip.setText(addressZip);
        }

        if (!TextUtils.isEmpty(addressCity)) {
            txtAddressCity.setText(addressCity);
        }
        // One shared listener recolours each field's delete icon, switching on the view id.
        txtAddressLine.setOnFocusChangeListener(focusChangeListener);
        txtAddressZip.setOnFocusChangeListener(focusChangeListener);
        txtAddressCity.setOnFocusChangeListener(focusChangeListener);

        imvDeleteAddressLine.setOnClickListener(clickListener);
        imvDeleteAddressZip.setOnClickListener(clickListener);
        imvDeleteAddressCity.setOnClickListener(clickListener);


    }

    /**
     * Runs for user picks and for programmatic selections such as the preselection in the country
     * callback.
     */
    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            String spinnerItem = "";

            // spinnerItem only decides whether the selected view is restyled. Titles hold one
            // entry more than listCountries, so the last position equals listCountries.size() and
            // get(position) would be out of range; with 3 countries, position 3 reads index 2
            // instead.
            if (position == listCountries.size()) {
                spinnerItem = listCountries.get(position - 1).getCountryName();
            } else {
                spinnerItem = listCountries.get(position).getCountryName();
            }

            // position 0 is the hint entry, so countries are shifted by one
            if (position != 0) {
                // The setSelection call in the country callback also lands here, which is how a
                // preselected country reaches selectedCountry.
                selectedCountry = listCountries.get(position - 1).getCountryName();

            }

            if (!TextUtils.isEmpty(spinnerItem)) {
                String font = getResources().getString(R.string.font_roboto_medium);

                // Child 0 of the spinner is the view showing the current selection; the null check
                // skips the restyling when that child does not exist.
                TextView txtSpinnerSelected = (TextView) parent.getChildAt(0);
                if (txtSpinnerSelected != null) {
                    txtSpinnerSelected.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.lblLocation_text_size));

                    txtSpinnerSelected.setTypeface(TypeFaceProvider.getTypeFace(getActivity(),
                            font));
                    // Three quarters of the common left padding, truncated to an int: a 21px
                    // dimension gives 15.75, stored as 15.
                    int paddingLeft = (int) (getResources().getDimension(R.dimen.common_padding_left) * 0.75);
                    txtSpinnerSelected.setPadding(paddingLeft, 0, 0, 0);
                }

            }

        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Spinner adapter that hides one position from the dropdown while that entry can still show as
     * the closed spinner's selection; the country spinner hides index 0, the hint.
     */
    public class CustomAdapter extends ArrayAdapter<String> {

        private int hidingItemIndex;

        public CustomAdapter(Context context, int textViewResourceId, List<String> objects, int hidingItemIndex) {
            super(context, textViewResourceId, objects);
            this.hidingItemIndex = hidingItemIndex;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == hidingItemIndex) {
                // A fresh GONE view takes no space in the dropdown list, so the hint cannot be
                // picked there.
                TextView tv = new TextView(getContext());
                tv.setVisibility(View.GONE);
                return tv;
            } else {
                // convertView is passed as null so that a recycled view, possibly the GONE hint
                // view, is never reused for a real row.
                return super.getDropDownView(position, null, parent);
            }
        }

    }


    /**
     * Handles both the spinner wrapper and the three delete icons, dispatching on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.relSpinnerCountry:
                    // The wrapper layout is clickable as well, so a tap anywhere on it opens the
                    // spinner dropdown.
                    spnCountryList.performClick();
                    break;
                case R.id.imvDeleteAddressLine:
                    // Focus is requested first so the focus listener turns the icon green and the
                    // cleared field is ready for typing; the same order is used for zip and city.
                    txtAddressLine.requestFocus();
                    txtAddressLine.setText("");
                    break;
                case R.id.imvDeleteAddressZip:
                    txtAddressZip.requestFocus();
                    txtAddressZip.setText("");
                    break;
                case R.id.imvDeleteAddressCity:
                    txtAddressCity.requestFocus();
                    txtAddressCity.setText("");
                    break;
            }
        }
    };


    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            switch (view.getId()) {

                case R.id.txtAddressLine:
                    if (hasFocus) {
                        // Green icon while the field has focus, gray otherwise; zip and city
                        // follow the same rule.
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
                    break;
            }
        }
    };

    /**
     * Populate the spinner containing the List of Countries
     */
    private void initializeSpinnerCountryList() {
        // The HUD is stopped at the end of the callback on both of its branches.
        startProgressbarHUD(getParentActivity(), "", true);
        final List<String> title = new ArrayList<String>();
        String language = Locale.getDefault().getLanguage();
        // Only Dutch is requested as is; every other device language falls back to English.
        if (!language.equals("nl")) {
            language = "en";
        }


        mAuthService.getCountryNames(language, new TableJsonQueryCallback() {
            @Override
            public void onCompleted(JsonElement result, Exception error, ServiceFilterResponse response) {

                // The fragment must still be attached, and both a valid response and a non-null
                // result are required before the body is parsed as an array.
                if (isAdded() && AzureApiResponseHelper.isResponseValid(getParentActivity(), response, error) && result != null) {

                    JsonArray jsonArray = result.getAsJsonArray();
                    // The hint goes in first, so the titles stay one entry ahead of listCountries.
                    title.add(getResources().getString(R.string.txt_address_country_hint_text));
                    // Rebuilt for each response rather than appended to.
                    listCountries = new ArrayList<ModelCountries>();
                    for (int count = 0; count < jsonArray.size(); count++) {

                        JsonObject countryJson = jsonArray.get(count).getAsJsonObject();
                        ModelCountries modelCountries = new ModelCountries();

                        // Each attribute is copied only when present and not JSON null, so a
                        // missing key leaves the model's default. A country without a name still
                        // adds whatever getCountryName returns for an unset name to the titles.
                        if (countryJson.has("id") && !countryJson.get("id").isJsonNull()) {
                            modelCountries.setCountryId(countryJson.get("id").getAsInt());
                        }

                        if (countryJson.has("language") && !countryJson.get("language").isJsonNull()) {
                            modelCountries.setLanguageCode(countryJson.get("language").getAsString());
                        }
                        if (countryJson.has("code") && !countryJson.get("code").isJsonNull()) {
                            modelCountries.setCountryCode(countryJson.get("code").getAsString());
                        }
                        if (countryJson.has("name") && !countryJson.get("name").isJsonNull()) {
                            modelCountries.setCountryName(countryJson.get("name").getAsString());
                        }
                        title.add(modelCountries.getCountryName());

                        listCountries.add(modelCountries);
                    }

                    // Hiding index 0 keeps the hint out of the dropdown, so it can only appear as
                    // the initial selection.
                    adapter = new CustomAdapter(getActivity(), android.R.layout.simple_list_item_1, title, 0);
                    spnCountryList.setAdapter(adapter);
                    // The match ignores case, so "germany" selects the title "Germany"; the
                    // selection fires the listener, which sets selectedCountry. Without a match
                    // the hint stays selected and selectedCountry stays null.
                    if (!TextUtils.isEmpty(addressCountry)) {
                        int pos = 0;
                        for (String s : title) {
                            if (addressCountry.equalsIgnoreCase(s)) {
                                spnCountryList.setSelection(pos, true);
                                break;
                            }
                            pos = pos + 1;
                        }
                    }

                } else {
                    // Only logs when an exception exists. An invalid response, a null result or a
                    // detached fragment all leave the spinner without an adapter.
                    if (error != null) {
                        DebugHelper.d("Exception while reading countries", String.valueOf(error.getMessage()));
                    }
                }
                // Runs after either branch, so the HUD started in initializeSpinnerCountryList is
                // dismissed.
                stopProgressBarHUD(getParentActivity());
            }
        });

    }

}
