package com.talvotra.fixi.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvotra.fixi.PlacePicker.PlaceDetail;
import com.talvotra.fixi.PlacePicker.PlaceInfo;
import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.AsyncTaskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Place search through the platform Geocoder. A picked place goes back with result 14 and its
 * text under "place_picker_place_desc"; fetchDetails turns that text into a PlaceDetail.
 */
public class ActivityPlacePicker extends BaseActivity {
    private static final int MAX_RESULTS = 5;
    /** Half the side of the viewport around a found place, in degrees. */
    private static final double VIEWPORT_SPAN = 0.01;

    private EditText txtPlaceSearch;
    private ArrayAdapter<PlaceInfo> adapterPlaces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_picker);
        initializeActionBar();
        txtPlaceSearch = (EditText) findViewById(R.id.txtPlaceSearch);
        adapterPlaces = new ArrayAdapter<PlaceInfo>(this, android.R.layout.simple_list_item_1, new ArrayList<PlaceInfo>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getDescription());
                return view;
            }
        };
        ListView lstPlaces = (ListView) findViewById(R.id.lstPlaces);
        lstPlaces.setAdapter(adapterPlaces);
        lstPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("place_picker_place_desc", adapterPlaces.getItem(position).getDescription());
                setResult(14, intent);
                finish();
            }
        });
        findViewById(R.id.btnPlaceSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPlaces(txtPlaceSearch.getText().toString().trim());
            }
        });
    }

    private void searchPlaces(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        AsyncTaskUtil.execute(new AsyncTask<String, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(String... params) {
                return findAddresses(getApplicationContext(), params[0], MAX_RESULTS);
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                adapterPlaces.clear();
                for (Address address : addresses) {
                    String name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
                    String description = TextUtils.isEmpty(address.getCountryName()) ? "" : address.getCountryName();
                    adapterPlaces.add(new PlaceInfo("", name, description));
                }
            }
        }, text);
    }

    private static List<Address> findAddresses(Context context, String text, int max) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocationName(text, max);
            if (addresses != null) {
                return addresses;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<Address>();
    }

    /**
     * Looks the place text up again and calls back on the main thread with its details, or null
     * when nothing is found. The key is unused: the platform Geocoder needs none.
     */
    public static void fetchDetails(String apiKey, String placeDescription, final OnDetailFetched callback) {
        AsyncTaskUtil.execute(new AsyncTask<String, Void, PlaceDetail>() {
            @Override
            protected PlaceDetail doInBackground(String... params) {
                if (TextUtils.isEmpty(params[0])) {
                    return null;
                }
                List<Address> addresses = findAddresses(FixiApplication.getFixiApplicationContext(), params[0], 1);
                if (addresses.isEmpty() || !addresses.get(0).hasLatitude()) {
                    return null;
                }
                Address address = addresses.get(0);
                PlaceDetail detail = new PlaceDetail();
                detail.mAddressType = address.getThoroughfare() != null ? "street_address" : "locality";
                detail.description = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : params[0];
                detail.latitude = address.getLatitude();
                detail.longitude = address.getLongitude();
                detail.southWestLat = detail.latitude - VIEWPORT_SPAN;
                detail.southWestLong = detail.longitude - VIEWPORT_SPAN;
                detail.northEastLat = detail.latitude + VIEWPORT_SPAN;
                detail.northEastLong = detail.longitude + VIEWPORT_SPAN;
                return detail;
            }

            @Override
            protected void onPostExecute(PlaceDetail detail) {
                callback.completed(detail);
            }
        }, placeDescription);
    }

    public interface OnDetailFetched {
        void completed(PlaceDetail placeInfoDetail);
    }
}
