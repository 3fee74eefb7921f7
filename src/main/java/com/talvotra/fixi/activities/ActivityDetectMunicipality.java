package com.talvotra.fixi.activities;

import android.Manifest;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.talvotra.fixi.Location.HelperGoogleLocation;
import com.talvotra.fixi.Location.ILocationHelper;
import com.talvotra.fixi.Location.LocationCallBacks;
import com.talvotra.fixi.Location.LocationFactory;
import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.easyPermissions.EasyPermissions;
import com.talvotra.fixi.fragments.FragmentEditIssueAddress;
import com.talvotra.fixi.fragments.FragmentFixiMap;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonElement;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

/**
 * Sets the home location: the device position on the map, moved by the user, is accepted once the
 * server knows its municipality; the address is then confirmed and stored. Result 2568 when set,
 * 15 when left.
 */
public class ActivityDetectMunicipality extends BaseActivity implements LocationCallBacks,
        FragmentFixiMap.LocationCallBack, FragmentEditIssueAddress.EditIssueAddressCallback {
    private static final int REQUEST_LOCATION_PERMISSION = 301;
    private ILocationHelper mLocationHelper;
    private AuthService mAuthService;
    private double homeLat, homeLong;
    private String homeCountry;
    private boolean mapShown = false;
    private boolean editShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect_municipality);
        setTitle(R.string.title_detect_municipality);
        mAuthService = ((FixiApplication) getApplication()).getAuthService();
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            fetchLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            fetchLocation();
        }
    }

    /** Without location services or permission the map opens at once, for a tap or a search. */
    private void fetchLocation() {
        if (!HelperGoogleLocation.isLocationEnabled(this)
                || !EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showMap(0, 0);
            return;
        }
        mLocationHelper = LocationFactory.getLocationClient(this, this);
        mLocationHelper.connectLocation(HelperGoogleLocation.isGpsEnabled(this) ? 100 : 102);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationHelper != null) {
            mLocationHelper.disconnectLocation();
        }
    }

    @Override
    public void locationDetails(String longAddress, String shortAddress, String pinCode, String city, String state,
                                String country, double lat, double lon, float accuracy, String countryCode, Address address) {
        showMap(lat, lon);
    }

    private void showMap(double lat, double lon) {
        if (mapShown) {
            return;
        }
        mapShown = true;
        findViewById(R.id.lblDetectingLocation).setVisibility(View.GONE);
        loadFragment(FragmentFixiMap.newInstance(lat, lon, FragmentFixiMap.CALLED_FROM_DETECT_MUNICIPALITY),
                R.id.frameContainer, FragmentFixiMap.TAG, false);
        invalidateOptionsMenu();
    }

    /** Done on the map: the point is accepted only where the server knows a municipality. */
    @Override
    public void getAddressLocation(final String longAddress, final String shortAddress, final String pinCode, final String city,
                                   final String state, String country, double lat, double lon, String countryCode, Address address) {
        homeLat = lat;
        homeLong = lon;
        homeCountry = country;
        startProgressbarHUD(this, "", false);
        mAuthService.getMunicipalityByLatLong(String.valueOf(lat), String.valueOf(lon), city, countryCode, new ApiJsonOperationCallback() {
            @Override
            public void onCompleted(JsonElement jsonElement, Exception exception, ServiceFilterResponse response) {
                stopProgressBarHUD(ActivityDetectMunicipality.this);
                if (AzureApiResponseHelper.isResponseValid(ActivityDetectMunicipality.this, response, exception)) {
                    loadFragment(FragmentEditIssueAddress.newInstance(longAddress, shortAddress, pinCode, city, state),
                            R.id.frameContainer, FragmentEditIssueAddress.TAG, true);
                    editShown = true;
                    invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public void setUpdatedIssueAddress(String shortaddressLine, String longAddressLine, String addressZip, String addressCity, String addressState) {
        PreferenceHelper.putString("HOME_LAT", String.valueOf(homeLat));
        PreferenceHelper.putString("HOME_LONG", String.valueOf(homeLong));
        PreferenceHelper.putString("home_address_line", shortaddressLine);
        PreferenceHelper.putString("home_address_zip", addressZip);
        PreferenceHelper.putString("home_address_city", addressCity);
        PreferenceHelper.putString("home_address_country", homeCountry);
        PreferenceHelper.putBoolean("PREFERENCE_IS_MUNICIPALITY_DETECTED", true);
        // the address fragment leaves before the activity stops
        getSupportFragmentManager().popBackStackImmediate();
        setResult(2568);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detect_municipality, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.done_menu).setVisible(mapShown && !editShown);
        menu.findItem(R.id.search_place_menu).setVisible(mapShown && !editShown);
        menu.findItem(R.id.menu_item_edit_issue_addr).setVisible(editShown);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        if (editShown) {
            editShown = false;
            invalidateOptionsMenu();
            super.onBackPressed();
        } else {
            setResult(15);
            finish();
        }
    }
}
