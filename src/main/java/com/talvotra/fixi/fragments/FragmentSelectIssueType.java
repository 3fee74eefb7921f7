/*
 * Lets the user pick an issue category for a reported location from the list that the municipality
 * lookup returns. newInstance packs the coordinates, city, country code and any earlier choice
 * into the arguments, and onCreate reads them back. onCreateView fetches the auth service.
 * onViewCreated then wires the expandable list and starts the lookup, whose callback builds the
 * titles, the description map and the adapter, and re-expands an earlier choice. Tapping a group
 * makes it the single selection, and the menu action hands that selection, the anonymous flag and
 * the municipality id to the host activity.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.adapters.AdapterIssueTypeExpandableList;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.models.ModelIssueType;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentSelectIssueType extends BaseFragment {
    /**
     * Implemented by the host activity; the flag and id passed along are the ones read from the
     * most recent valid municipality response.
     */
    public interface SelectIssueTypeCallback {
        void setSelectedIssueType(ModelIssueType selectedIssueType, boolean isAllowedAnonymous, String issueMunicipalityID);
    }

    private SelectIssueTypeCallback selectIssueTypeCallback;
    public static final String TAG = "FRAGMENT_SELECT_ISSUE_TYPE";
    private static String EXTRA_LAT = "extra_issue_lat";
    private static String EXTRA_LONGI = "extra_issue_longi";
    private static String EXTRA_MODEL_ISSUE_TYPE = "extra_model_issue_type";
    private static String EXTRA_ISSUE_LOCATION_CITY = "extra_issue_location_city";
    private static String EXTRA_ISSUE_LOCATION_COUNTRY_CODE = "extra_issue_location_country_code";
    AdapterIssueTypeExpandableList listIssueTypeAdapter;
    List<ModelIssueType> listIssueTypeTitle;
    /**
     * Each category maps to a one-element list holding its description text, or "" when the
     * response has none.
     */
    HashMap<ModelIssueType, List<String>> listIssueTypeDescription;
    /**
     * Starts as the type passed to newInstance, which may be null, and is replaced on each group
     * tap; the confirm menu action only proceeds while this is non-null.
     */
    private ModelIssueType selectedIssueType;
    /**
     * Stays false until a valid municipality response sets it.
     */
    private boolean allowAnonymous = false;
    private Double issueLat, issueLong;
    private AuthService mAuthService;
    private String issueLocationCity, issueLocationCountryCode;
    private String issueMunicipalityID;

    ExpandableListView lvExpSelectIssueType;

    /**
     * putDouble unboxes lat and longi, so both must be non-null or this throws a
     * NullPointerException.
     */
    public static FragmentSelectIssueType newInstance(Double lat, Double longi, String city, String country, String countryCode, ModelIssueType modelSelectedIssueType) {
        Bundle bundle = new Bundle();
        bundle.putDouble(EXTRA_LAT, lat);
        bundle.putDouble(EXTRA_LONGI, longi);
        bundle.putParcelable(EXTRA_MODEL_ISSUE_TYPE, modelSelectedIssueType);
        bundle.putString(EXTRA_ISSUE_LOCATION_CITY, city);
        bundle.putString(EXTRA_ISSUE_LOCATION_COUNTRY_CODE, countryCode);

        FragmentSelectIssueType fragmentSelectIssueType = new FragmentSelectIssueType();
        fragmentSelectIssueType.setArguments(bundle);

        return fragmentSelectIssueType;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast ties this fragment to activities implementing SelectIssueTypeCallback; any
        // other host throws ClassCastException when attaching.
        selectIssueTypeCallback = (SelectIssueTypeCallback) activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before onViewCreated, because prepareListData calls mAuthService.
        mAuthService = ((FixiApplication) getParentActivity().getApplication()).getAuthService();
        if (isAdded())
            getActivity().setTitle(getResources()
                    .getString(R.string.select_issue_type_default_text));
        return inflater.inflate(R.layout.fragment_select_issue_type, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list view has to be found first, since the lookup callback sets its adapter and
        // expands groups on it.
        initListView(view);
        prepareListData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initListView(View view) {
        lvExpSelectIssueType = (ExpandableListView) view.findViewById(R.id.lvExpSelectIssueType);
        // A null indicator removes the default expand arrow from each group row.
        lvExpSelectIssueType.setGroupIndicator(null);
        lvExpSelectIssueType.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // The tapped group is flagged and kept, and the loop clears the flag on every
                // other group and collapses it. For example, tapping group 2 of 4 expands 2 and
                // collapses 0, 1 and 3, so at most one group is open.
                listIssueTypeTitle.get(groupPosition).setUserSelected(true);
                selectedIssueType = new ModelIssueType();
                selectedIssueType = listIssueTypeTitle.get(groupPosition);
                for (int i = 0; i < listIssueTypeTitle.size(); i++) {
                    if (i == groupPosition) // for
                        // expand
                        lvExpSelectIssueType.expandGroup(i);
                    else {
                        listIssueTypeTitle.get(i).setUserSelected(false);
                        lvExpSelectIssueType.collapseGroup(i);
                    }
                }

                listIssueTypeAdapter.notifyDataSetChanged();
                // Returning true consumes the click, so the list view does not toggle the group
                // itself and close the one just expanded.
                return true;
            }
        });
    }

    private void prepareListData() {
        // The HUD stays up until the lookup callback stops it.
        startProgressbarHUD(getParentActivity(), "", true);
        listIssueTypeTitle = new ArrayList<ModelIssueType>();
        listIssueTypeDescription = new HashMap<>();

        // Coordinates go out as text through String.valueOf, so 52.5 is sent as "52.5".
        mAuthService.getMunicipalityDetails(String.valueOf(issueLat), String.valueOf(issueLong), issueLocationCity,
                issueLocationCountryCode, new ApiJsonOperationCallback() {
                    @Override
                    public void onCompleted(JsonElement jsonElement, Exception e, ServiceFilterResponse serviceFilterResponse) {
                        // The HUD is stopped before the validity check, so it also closes when the
                        // request fails.
                        stopProgressBarHUD(getParentActivity());
                        if (AzureApiResponseHelper.isResponseValid(getParentActivity(), serviceFilterResponse, e)) {
                            JsonObject jsonObjectCategories = jsonElement.getAsJsonObject();
                            // The response must carry id, allowAnonymous and categories, because
                            // get returns null for an absent key and the conversion calls would
                            // then throw.
                            issueMunicipalityID = jsonObjectCategories.get("id").getAsString();
                            allowAnonymous = jsonObjectCategories.get("allowAnonymous").getAsBoolean();
                            JsonArray jsonArray = jsonObjectCategories.get("categories").getAsJsonArray();
                            for (int catId = 0; catId < jsonArray.size(); catId++) {
                                JsonObject jsonObject = jsonArray.get(catId).getAsJsonObject();
                                ModelIssueType issueType = new ModelIssueType();
                                issueType.setCategoryId(jsonObject.get("id").getAsInt());
                                // A JSON null title becomes "", but the title key itself must
                                // exist, unlike descriptionText, which is checked with has first.
                                if (!jsonObject.get("title").isJsonNull()) {
                                    issueType.setTitle(jsonObject.get("title").getAsString());
                                } else {
                                    issueType.setTitle("");
                                }
                                listIssueTypeTitle.add(issueType);
                                List<String> lstDesc = new ArrayList<String>();
                                if (jsonObject.has("descriptionText") && !jsonObject.get("descriptionText").isJsonNull()) {
                                    lstDesc.add(jsonObject.get("descriptionText").getAsString());
                                } else {
                                    lstDesc.add("");
                                }
                                // listIssueTypeTitle.get(catId) is the issueType just added,
                                // because the list was emptied in prepareListData and grows by one
                                // on each pass.
                                listIssueTypeDescription.put(listIssueTypeTitle.get(catId), lstDesc);
                            }

                            listIssueTypeAdapter = new AdapterIssueTypeExpandableList<ModelIssueType>(getParentActivity(), listIssueTypeTitle, listIssueTypeDescription);
                            lvExpSelectIssueType.setAdapter(listIssueTypeAdapter);

                            // An earlier choice is matched by title, not category id, so the first
                            // category with an equal title is flagged and expanded.
                            // selectedIssueType still refers to the passed-in object, not to that
                            // list entry.
                            if (selectedIssueType != null) {
                                for (int i = 0; i < listIssueTypeTitle.size(); i++) {
                                    if (selectedIssueType.getTitle().equals(listIssueTypeTitle.get(i).getTitle())) {
                                        listIssueTypeTitle.get(i).setUserSelected(true);
                                        lvExpSelectIssueType.expandGroup(i);
                                        listIssueTypeAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_item_select_issue_type:
                // With nothing selected, an alert shows the select prompt and the callback is not
                // called.
                if (selectedIssueType != null)
                    selectIssueTypeCallback.setSelectedIssueType(selectedIssueType, allowAnonymous, issueMunicipalityID);
                else
                    CroutonUtils.showCroutonMessage(getParentActivity(), getResources().getString(R.string.select_issue_type_default_text), CroutonUtils.CROUTON_STYLE_ALERT);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's menu items never reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        getFromBundle();
    }

    private void getFromBundle() {
        Bundle bundle = getArguments();
        // getDouble yields 0.0 for a missing key, so absent coordinates would be sent as "0.0".
        issueLat = bundle.getDouble(EXTRA_LAT);
        issueLong = bundle.getDouble(EXTRA_LONGI);
        selectedIssueType = (ModelIssueType) bundle.getParcelable(EXTRA_MODEL_ISSUE_TYPE);
        issueLocationCity = bundle.getString(EXTRA_ISSUE_LOCATION_CITY);
        issueLocationCountryCode = bundle.getString(EXTRA_ISSUE_LOCATION_COUNTRY_CODE);
    }
}
