/*
 * Lets the user pick a location on a Google map and hands its reverse-geocoded address to the host
 * activity. The map arrives asynchronously in onMapReady. A starting coordinate, a map tap or a
 * place search result then leads to addMarker or getPlaceDetails, which move the camera and start
 * a reverse geocode answered through fetchedAddress. resetLocationObject keeps the address parts
 * and chosen LatLng in fields, and the info window reads mLongAddress from there. Done, from the
 * button or the menu, passes those fields to the activity's LocationCallBack only when the current
 * marker sits on the stored location.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvotra.fixi.PlacePicker.PlaceDetail;
import com.talvotra.fixi.R;
import com.talvotra.fixi.activities.ActivityPlacePicker;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.customviews.IMCDialog;
import com.talvotra.fixi.helpers.AsyncTaskUtil;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.mapHelpers.AsyncTaskGetAddress;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Serves as the reverse-geocode listener, the map-ready callback and a dialog view listener. The
 * host activity must implement LocationCallBack.
 */
public class FragmentFixiMap extends BaseFragment implements AsyncTaskGetAddress.IGetAddress,
        OnMapReadyCallback,
        IMCDialog.ViewDialogListener {
    public static String TAG = "LocationMapFragment";
    /**
     * Values for the flag argument. CALLED_FROM_CREATE_ISSUE also equals the 0 that getInt returns
     * when the flag is absent.
     */
    public static int CALLED_FROM_CREATE_ISSUE = 0;
    public static int CALLED_FROM_DETECT_MUNICIPALITY = 1;
    private static String EXTRA_FLAG_FROM = "extra_flag_from";
    @Bind(R.id.btnLocationDone)
    Button doneButton;
    /**
     * Zoom 18 frames a single building around a placed marker. Zoom 12 shows the surrounding area
     * when only the saved home point is known.
     */
    private final float ZOOM_LEVEL_BUILDING = 18.0f;
    private final float ZOOM_LEVEL_LOCALITY = 12.0f;
    private GoogleMap mMap;
    private double DEFAULT_LAT;
    private double DEFAULT_LONG;
    /**
     * Marker for the current pick. It is null when none has been placed or after an area-level
     * search result, and then Done does not proceed.
     */
    private Marker currentLocationMarker;
    private String mLongAddress = null;
    private String mShortAddress = null;
    /**
     * Coordinate whose address is held in the fields below. It comes from the arguments, the saved
     * home point, a search result or a geocode result.
     */
    private LatLng mLocation = null;
    private String mCity, mState, mCountry, mCountryCode, mPinCode;
    private Address mFirstModelAddress;
    private LocationCallBack callBack;
    /**
     * Set when Done passes the location on, and reset whenever the fragment is attached.
     */
    private boolean btnDonePressed = false;
    /**
     * Stays -1 until onCreate reads the flag argument.
     */
    private int flag_from = -1;

    public FragmentFixiMap() {
    }

    /**
     * Stores the starting coordinate and the caller flag as arguments, which onCreate reads back
     * under the same keys. A coordinate of exactly 0 on either axis is later treated as no
     * starting point.
     */
    public static FragmentFixiMap newInstance(double lat, double lon, int flagFrom) {
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", lat);
        bundle.putDouble("loni", lon);
        bundle.putInt(EXTRA_FLAG_FROM, flagFrom);
        FragmentFixiMap locationMapFragment = new FragmentFixiMap();
        locationMapFragment.setArguments(bundle);
        return locationMapFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts the fragment into options-menu callbacks, which onOptionsItemSelected handles.
        setHasOptionsMenu(true);
        // getArguments is null unless the fragment was built through newInstance, and the reads
        // below would then throw.
        Bundle bundle = getArguments();
        double lat, loni;
        lat = bundle.getDouble("lat");
        loni = bundle.getDouble("loni");
        flag_from = bundle.getInt(EXTRA_FLAG_FROM);

        // Both axes must be nonzero. For example, lat 12.9 with lon 0 leaves mLocation null, so
        // onMapReady falls back to the saved home point. The single & evaluates both comparisons
        // but gives the same result as &&.
        if ((lat != 0) & (loni != 0)) {
            mLocation = new LatLng(lat, loni);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement LocationCallBack.
        callBack = (LocationCallBack) activity;
        btnDonePressed = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        ButterKnife.bind(this, view);
        // Runs after binding. The map is only requested here and is delivered later to onMapReady.
        initializeMap(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((FixiApplication) getActivity().getApplication()).getTracker(FixiApplication.TrackerName.APP_TRACKER).setScreenName("LocationMap");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the map fragment, if one is found, when the view is torn down.
        SupportMapFragment f = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        if (f != null) {
            getFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            // Opens the place picker with request code 2806, which onActivityResult matches. There
            // is no break, so control continues into default and the returned value comes from the
            // superclass handler.
            case R.id.search_place_menu:
                Intent intent = new Intent(getActivity(), ActivityPlacePicker.class);
                intent.putExtra("place_picker_api_key", "YOUR_GOOGLE_PLACES_API_KEY");
                startActivityForResult(intent, 2806);
            default:
                res = super.onOptionsItemSelected(item);
                break;
            // Done from the menu goes through the same check as the Done button and always reports
            // the item as handled.
            case R.id.done_menu:
                handleDoneButtonClick();
                res = true;
                break;
        }
        return res;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set the viewports bounds of the map on the basis of bounds which is passed as parameter
     *
     * @param latLngBounds
     */
    private void setViewPort(LatLngBounds latLngBounds) {
        // Fits the bounds in view with 50 pixels of padding on each side, moving instantly with no
        // animation.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50));
    }

    /**
     * Set the map to focus on some location and zoom on the map with some specific  LEVEL of zoom
     *
     * @param mLocation
     * @param zoomLevel
     */
    private void setLocationOnMap(LatLng mLocation, float zoomLevel) {
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLocation, zoomLevel));
    }

    private void initializeMap(View view) {

        // mMap is null until onMapReady, so the map is requested asynchronously from the child
        // fragment in the layout. getMapAsync then calls back on this fragment.
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.mapFragment);
            mapFragment.getMapAsync(this);
        }
        // Only the create-issue flow retitles the activity and shows the usage tip as a toast.
        if (flag_from == CALLED_FROM_CREATE_ISSUE) {
            if (isAdded()) {
                getActivity().setTitle(getResources().getString(R.string.txtLocation_hint));
            }
            showAddressToast(getResources().getString(R.string.str_tip_for_using_map));
        }
    }

    /**
     * This is the call back method which gets called when the
     * MapReady and configure all thing here after that
     *
     * @param googleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // addMarker, setLocationOnMap and setViewPort use mMap without a null check, so they need
        // this assignment to have happened.
        mMap = googleMap;

        mMap.setOnMapClickListener(mapClickListener);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // A starting coordinate gets a marker and a geocode. Otherwise the saved home point, if
        // both parts are present, only centres the camera at locality zoom with no marker, so Done
        // keeps showing the tip until the user taps the map.
        if (mLocation != null) {
            addMarker(mLocation);
        } else {
            if (!TextUtils.isEmpty(PreferenceHelper.getString("HOME_LAT")) && !TextUtils.isEmpty(PreferenceHelper.getString("HOME_LONG"))) {
                // parseDouble throws NumberFormatException if either stored value is not a number.
                mLocation = new LatLng(Double.parseDouble(PreferenceHelper.getString("HOME_LAT")), Double.parseDouble(PreferenceHelper.getString("HOME_LONG")));
                setLocationOnMap(mLocation, ZOOM_LEVEL_LOCALITY);
            }
        }
        // Returning null from getInfoWindow keeps the default window frame and uses
        // getInfoContents for its body. The body shows mLongAddress as stored at the moment the
        // window opens.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View v = getParentActivity().getLayoutInflater().inflate(R.layout.view_map_marker_info_window_layout, null);
                TextView lblIssueAddress = (TextView) v.findViewById(R.id.lblIssueAddress);
                lblIssueAddress.setText(mLongAddress);
                return v;
            }
        });
    }

    /**
     * Method of to add the marker and set the location on Google Map Object
     *
     * @param latLng
     */
    public void addMarker(LatLng latLng) {
        // Hue 240 is the library's blue. The marker is kept so Done can compare its position with
        // mLocation.
        currentLocationMarker = mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(240f)));

        setLocationOnMap(latLng, ZOOM_LEVEL_BUILDING);

        final FragmentActivity ctx = getActivity();
        if (ctx != null) {
            // This fragment is passed as the listener, so the reverse-geocode result for latLng
            // returns to fetchedAddress.
            AsyncTaskGetAddress getAddressByReversGeoCoding = new AsyncTaskGetAddress(ctx.getBaseContext(), -1, this);
            AsyncTaskUtil.execute(getAddressByReversGeoCoding, latLng);
        }
    }

    /**
     * Method used here to show the TOAST Message to user
     *
     * @param text
     */
    private void showAddressToast(String text) {
        // Does nothing when the fragment is not added, because the inflater and parent activity
        // are needed.
        if (isAdded()) {
            final View view = getLayoutInflater(null).inflate(R.layout.toast_custom_view, null);
            TextView txtToastMsg = (TextView) view.findViewById(R.id.textView);
            txtToastMsg.setText(text);
            final Toast toast = Toast.makeText(getParentActivity(), text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * All thing done , just pass the values which we built here to the calling Activity
     */
    private void callbackToActivity() {
        // Substitutes 0,0 when no location is stored, so the callback always gets numeric
        // coordinates.
        if (mLocation == null) {
            mLocation = new LatLng(0.0D, 0.0D);
        }
        // Sends whatever address parts are stored, and any may still be null or blank. For
        // example, right after a precise search result, Done can pass before its geocode has
        // returned.
        callBack.getAddressLocation(mLongAddress, mShortAddress, mPinCode, mCity, mState, mCountry,
                mLocation.latitude, mLocation.longitude, mCountryCode, mFirstModelAddress);
    }

    /**
     * Method called here when we got the address from LatLng we passed; the separated
     * address components are stored for later use
     *
     * @param location
     * @param longAddress
     * @param shortAddress
     * @param pinCode
     * @param city
     * @param state
     * @param country
     * @param locationAccuracy
     * @param countryCode
     * @param firstModelAddress
     */
    @Override
    public void fetchedAddress(LatLng location, String longAddress, String shortAddress, String pinCode,
                               String city, String state, String country,
                               float locationAccuracy, final String countryCode, Address firstModelAddress) {
        // Results that arrive while the fragment is not added are dropped, and the stored fields
        // stay unchanged.
        if (isAdded()) {
            // An empty address replaces both the long and short text with the no-address string
            // and disables Done. The location is still stored below.
            if (TextUtils.isEmpty(longAddress)) {
                longAddress = shortAddress = getResources().getString(R.string.no_address_found);
                doneButton.setEnabled(false);
            } else {
                doneButton.setEnabled(true);
                // Once the map finishes loading, the marker's info window is opened so the new
                // address is visible. The null check covers the case where no marker is held.
                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        if (currentLocationMarker != null) {
                            currentLocationMarker.showInfoWindow();
                            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                            View view = layoutInflater.inflate(R.layout.view_map_marker_info_window_layout, null);
                            TextView textView = (TextView) view.findViewById(R.id.lblIssueAddress);
                            textView.setText(mLongAddress);

                        }
                    }
                });
            }
            // Runs for both outcomes, so mLocation becomes the geocoded coordinate that Done
            // compares with the marker position.
            resetLocationObject(location, longAddress, shortAddress, pinCode, city, state, country, countryCode, firstModelAddress);
        }
    }

    /**
     * All thing happening here to just reset the all address/location components we got after
     * pinpointing on location on map
     *
     * @param mLocation
     * @param longAddress
     * @param shortAddress
     * @param pinCode
     * @param city
     * @param state
     * @param country
     * @param countryCode
     * @param firstModelAddress
     */
    private void resetLocationObject(LatLng mLocation, String longAddress,
                                     String shortAddress, String pinCode, String city, String state, String country,
                                     String countryCode, Address firstModelAddress) {
        // Overwrites every stored part, so values from an earlier pick never mix with a new one. A
        // null argument clears the matching field.
        this.mLocation = mLocation;
        this.mLongAddress = longAddress;
        this.mShortAddress = shortAddress;
        this.mCity = city;
        this.mCountry = country;
        this.mPinCode = pinCode;
        this.mState = state;
        this.mCountryCode = countryCode;
        this.mFirstModelAddress = firstModelAddress;
    }

    /**
     * Listener which runs when we pinpoint a location on the map
     */
    GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {

        @Override
        public void onMapClick(LatLng latLng) {
            if (currentLocationMarker != null) {
                currentLocationMarker.remove();
            }
            if (mMap != null)
                mMap.clear();

            addMarker(latLng);

        }
    };

    /**
     * Required by the dialog listener interface; nothing happens here.
     */
    @Override
    public void getView(int identifier, View view, Dialog dialog) {

    }

    /**
     * Method used in callback to get the MAP DETAIL OBJECT's after pin pointing on result
     * return by search
     *
     * @param placeInfoDetail
     */
    private void getPlaceDetails(PlaceDetail placeInfoDetail) {
        // longAddress starts blank and becomes the no-address string only when the description is
        // empty. The real address parts arrive later through fetchedAddress.
        String longAddress = "";
        String shortAddress = null;
        LatLng currentLocation = null;
        String pinCode = null;
        String city = null;
        String state = null;
        String country = null;
        String countryCode = null;
        Address firstModelAddress = null;
        LatLngBounds latlngBounds = null;
        String addressType = null;
        // A null detail stores an empty pick and moves nothing on the map.
        if (placeInfoDetail != null) {
            addressType = placeInfoDetail.mAddressType;

            // The southwest and northeast corners span the place's area, which the viewport branch
            // uses.
            LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
            latLngBoundsBuilder.include(new LatLng(placeInfoDetail.southWestLat, placeInfoDetail.southWestLong));
            latLngBoundsBuilder.include(new LatLng(placeInfoDetail.northEastLat, placeInfoDetail.northEastLong));
            latlngBounds = latLngBoundsBuilder.build();

            if (TextUtils.isEmpty(placeInfoDetail.description)) {
                longAddress = getResources().getString(R.string.no_address_found);
            }
            currentLocation = new LatLng(placeInfoDetail.latitude, placeInfoDetail.longitude);
        }
        // Storing currentLocation first makes it equal to the marker position that addMarker is
        // about to place, and that equality is what Done checks.
        resetLocationObject(currentLocation, longAddress, shortAddress, pinCode, city, state, country, countryCode, firstModelAddress);
        if (currentLocation != null) {
            // Types that name one spot, such as street_address or point_of_interest, get a marker
            // at building zoom. Any other type, such as a city, only frames its bounds.
            if (addressType != null && (addressType.equals("street_address") || addressType.equals("route") || addressType.equals("premise") || addressType.equals("intersection") || addressType.equals("subpremise")
                    || addressType.equals("park") || addressType.equals("floor") || addressType.equals("parking")
                    || addressType.equals("room") || addressType.equals("street_number") || addressType.equals("bus_station") || addressType.equals("train_station") || addressType.equals("transit_station") || addressType.equals("point_of_interest"))) {
                addMarker(currentLocation);
            } else {
                // Dropping the marker reference keeps Done on the tip until the user taps a
                // precise point.
                currentLocationMarker = null;
                setViewPort(latlngBounds);
                final FragmentActivity ctx = getActivity();
                // As in addMarker, no reverse geocode is started once the activity is gone.
                if (ctx != null) {
                    AsyncTaskGetAddress getAddressByReversGeoCoding = new AsyncTaskGetAddress(ctx.getBaseContext(), -1, this);
                    AsyncTaskUtil.execute(getAddressByReversGeoCoding, currentLocation);
                }
            }
        }
    }

    /**
     * After getting the response back from Text Search, we handle things here
     * only when the request code was matched what we threw on user action
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2806 is the code sent with the picker intent, and 14 is the result code accepted from
        // it. data is read without a null check, so it must be present for this pair.
        if (requestCode == 2806 && resultCode == 14) {

            String strMsg = data.getStringExtra("place_picker_place_desc");
            // The map is cleared only when a description came back. The old marker reference stays
            // until getPlaceDetails replaces or drops it.
            if (!TextUtils.isEmpty(strMsg)) {
                showAddressToast(strMsg);
                if (mMap != null) {
                    mMap.clear();
                }
            }
            // Details are fetched for the description text, and the result is handled in
            // getPlaceDetails.
            ActivityPlacePicker.fetchDetails("YOUR_GOOGLE_PLACES_API_KEY",
                    data.getStringExtra("place_picker_place_desc"), new ActivityPlacePicker.OnDetailFetched() {
                        @Override
                        public void completed(final PlaceDetail placeInfoDetail) {
                            getPlaceDetails(placeInfoDetail);
                        }
                    });
        }
    }

    @OnClick(R.id.btnLocationDone)
    void onDoneButtonClicked() {
        handleDoneButtonClick();
    }

    private void handleDoneButtonClick() {
        // Done proceeds only once a marker exists and its address has arrived. Otherwise the
        // usage tip is shown and no callback is made.
        if (currentLocationMarker != null && currentLocationMarker.getPosition().equals(mLocation)) {
            btnDonePressed = true;
            callbackToActivity();
        } else {
            CroutonUtils.showCroutonMessage(getParentActivity(), getParentActivity().getResources().getString(R.string.str_tip_for_using_map), CroutonUtils.CROUTON_STYLE_INFO);
        }
    }

    /**
     * Implemented by the host activity to receive the chosen address parts and coordinates when
     * Done proceeds.
     */
    public interface LocationCallBack {
        void getAddressLocation(String formatedAddress, String smallAddress,
                                String pinCode, String city, String state, String country, double lat, double lon, String countryCode, Address address);
    }

}
