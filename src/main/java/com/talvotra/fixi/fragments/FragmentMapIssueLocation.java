/*
 * Shows every stored issue as a marker on a Google map and highlights the issue passed in when the
 * fragment is created. newIntance puts that issue in the arguments, and onCreate reads it into
 * issueSelected. onViewCreated wires the two buttons, requests the map and loads all issue rows
 * into modelFixiIssues. onMapReady adds one marker per issue, records each marker's issue id in
 * mapMarkers and fits the camera to all markers once the map has loaded. Marker clicks move the
 * highlight and replace issueSelected, which the info window and both buttons then read.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.db.dao.DaoIssue;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentMapIssueLocation extends BaseFragment implements OnMapReadyCallback
{
	public static String TAG = "fragmentMapIssueLocation";
	private GoogleMap googleMap;
	/**
	 * Every row of the issue table, filled in onViewCreated and iterated by onMapReady and the
	 * marker click listener.
	 */
	private ArrayList<ModelFixiIssue> modelFixiIssues = null;
	/**
	 * The issue currently highlighted; it starts as the argument issue and is replaced on each
	 * marker click, and the info window and both map buttons read it.
	 */
	private ModelFixiIssue issueSelected = null;
	/**
	 * The marker drawn with the clicked icon, kept so the next click can give it back its default
	 * icon.
	 */
	private Marker markerClicked = null;
	/**
	 * Links each marker to its issue's id so a clicked marker can be matched back to its model;
	 * created in onMapReady.
	 */
	private HashMap<Marker, Integer> mapMarkers = null;

	public FragmentMapIssueLocation()
	{

	}

	/**
	 * create fragment instance and set the argument to the bundle using key
	 * "EXTRA_IMCISSUEUTILS".
	 * 
	 * @param selectIssue
	 * @return
	 */
	public static FragmentMapIssueLocation newIntance(ModelFixiIssue selectIssue)
	{
		// This key must match the one read back in onCreate.
		Bundle args = new Bundle();
		args.putParcelable("EXTRA_IMCISSUEUTILS", selectIssue);
		FragmentMapIssueLocation fragmentMapIssueLocation = new FragmentMapIssueLocation();
		fragmentMapIssueLocation.setArguments(args);
		return fragmentMapIssueLocation;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		FixiApplication application = (FixiApplication) getActivity().getApplication();
		application.getTracker(FixiApplication.TrackerName.APP_TRACKER).setScreenName("MapIssueDetailsLocation");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_map_issue_location, container, false);
		setHasOptionsMenu(false);
		getActivity().setTitle(getResources().getString(R.string.fragment_title_issue_location));
		return rootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Reverses what onCreateView set, so the hosting screen gets its options menu and detail
		// title back when this fragment leaves.
		setHasOptionsMenu(true);
		getActivity().setTitle(getResources().getString(R.string.title_activity_issue_detail));
	}

	/**
	 * initialize the map and load all issues from the database
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Initialize the map and set all the view click listener
		initializeMap(view);
		
		// The query has no filter, so every issue gets a marker, not just the selected one.
		DaoIssue daoIssue = new DaoIssue(FixiApplication.getFixiApplicationContext(),
				((FixiApplication) (FixiApplication.getFixiApplicationContext())).getDbHelperInstance()
						.getSQLiteDatabase());
		String selectQuery = "SELECT * FROM " + DaoIssue.TABLE_NAME;
		modelFixiIssues = daoIssue.rawQuery(selectQuery);

	}

	/**
	 * initialize the map
	 */
	private void initializeMap(View view)
	{

		ImageView imgMapNavigation = (ImageView) view.findViewById(R.id.imgMapNavigation);
		ImageView imgMapMarker = (ImageView) view.findViewById(R.id.imgMapMarker);
		imgMapNavigation.setOnClickListener(onClickListener);
		imgMapMarker.setOnClickListener(onClickListener);
		// Try to obtain the map from the SupportMapFragment.
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.mapFragment);
		// The map arrives later through onMapReady on this fragment.
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null)
		{
			// This issue decides which marker starts with the clicked icon and the open info
			// window.
			issueSelected = args.getParcelable("EXTRA_IMCISSUEUTILS");
		}
	}

	/**
	 * focus on the issue on the map
	 */
	@Override
	public void onMapReady(GoogleMap mGoogleMap)
	{
		googleMap = mGoogleMap;
		// Each marker position goes into the builder; count guards build(), which throws when no
		// point has been included.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		int count = 0;
			mapMarkers = new HashMap<>();
			for (ModelFixiIssue modelFixiIssue : modelFixiIssues)
			{
				Marker m = googleMap.addMarker(new MarkerOptions().position(new LatLng(modelFixiIssue.getLat(), modelFixiIssue.getLon())));
				mapMarkers.put(m, modelFixiIssue.getIssueId());
				builder.include(m.getPosition());
				count++;
				// When no issue equals the argument issue, markerClicked stays null and the load
				// callback only logs an error.
				if (!modelFixiIssue.equals(issueSelected))
				{

					setDefaultMarkerIconForMarker(m, modelFixiIssue);
				} else
				{
					markerClicked = m;
					setClickedMarkerIconForMarker(m, issueSelected);
				}
			}

			if (builder != null && count > 0)
			{
				final LatLngBounds bounds = builder.build();
				if (bounds != null)
				{
					// 50 px of padding keeps edge markers off the border; the move waits for
					// onMapLoaded because a bounds update needs the map to have been laid out.
					final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
					googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
					{

						@Override
						public void onMapLoaded()
						{
							googleMap.moveCamera(cu);
							if(markerClicked != null)
							{
								markerClicked.showInfoWindow();
							}
							else
							{
								Log.e("FragmentMapIssueLoc", "markerClicked is null!");
							}
						}
					});

				}
			}
			
			// Adds 20 px of padding on each side of the map.
			googleMap.setPadding(20, 20, 20, 20);
			googleMap.setInfoWindowAdapter(infoWindowAdapter);
			googleMap.setOnMarkerClickListener(onMarkerClickListener);
			googleMap.getUiSettings().setZoomControlsEnabled(true);
			googleMap.getUiSettings().setScrollGesturesEnabled(true);
			googleMap.getUiSettings().setMapToolbarEnabled(false);

	}

	/**
	 * handle the view click listener.
	 */
	View.OnClickListener	onClickListener	= new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					switch (v.getId())
					{
					case R.id.imgMapNavigation: // start google maps navigation
												// to the selected issue
						Uri gmmIntentUri = Uri.parse("google.navigation:q=" + issueSelected.getLat() + ","
								+ issueSelected.getLon());
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
						mapIntent.setPackage("com.google.android.apps.maps");
						startActivity(mapIntent);
						break;
					case R.id.imgMapMarker: // open the selected issue
											// location in google maps
						Uri gmmIntentUri1 = Uri.parse("geo:" + issueSelected.getLat() + "," + issueSelected.getLon()
								+ "?q=" + issueSelected.getLat() + "," + issueSelected.getLon() + "("
								+ issueSelected.getTitle() + ")");
						Intent mapIntent1 = new Intent(Intent.ACTION_VIEW, gmmIntentUri1);
						mapIntent1.setPackage("com.google.android.apps.maps");
						startActivity(mapIntent1);

						break;
					default:
						break;
					}
				}
			};

	/**
	 * this adapter is used to present the custom info window for each
	 * selected issue on marker.
	 */
	GoogleMap.InfoWindowAdapter	infoWindowAdapter	= new GoogleMap.InfoWindowAdapter()
													{

														@Override
														public View getInfoWindow(Marker marker)
														{
															// Returning null keeps the default window frame and
															// makes the map call getInfoContents for the inside.
															return null;
														}

														@Override
														public View getInfoContents(Marker marker)
														{
															View v = getActivity().getLayoutInflater().inflate(R.layout.view_map_marker_info_window_layout, null);
															TextView lblIssueAddress = (TextView) v.findViewById(R.id.lblIssueAddress);
															// Uses issueSelected instead of the marker, which
															// matches the clicked marker because the click
															// listener replaces issueSelected before it calls
															// showInfoWindow.
															lblIssueAddress.setText(issueSelected.getDescription());
															return v;
														}
													};

	/**
	 * handle the marker click listener
	 */
	GoogleMap.OnMarkerClickListener	onMarkerClickListener	= new GoogleMap.OnMarkerClickListener()
															{

														@Override
														public boolean onMarkerClick(Marker marker)
														{
															// This must run before issueSelected is replaced,
															// since the default icon is chosen from the old
															// issue's status.
															if (markerClicked != null)
															{
																setDefaultMarkerIconForMarker(markerClicked, issueSelected);
															}
															markerClicked = marker;
															// A blank model is the fallback when no issue id
															// matches the marker.
															issueSelected = new ModelFixiIssue();
															int pos = 0;
															for (ModelFixiIssue modelFixiIssue : modelFixiIssues)
															{
																// pos walks in step with the loop, so get(pos) is
																// the current element; for a marker mapped to id 7
																// where the third issue has id 7, pos reaches 2 and
																// that issue is selected.
																if (mapMarkers.get(marker).equals(modelFixiIssues.get(pos).getIssueId()))
																{
																	issueSelected = modelFixiIssue;
																	break;
																}
																pos++;
															}
															// Matches the clicked marker by its id among the
															// stored markers and gives it the clicked icon for
															// the newly selected issue.
															for(Marker m : mapMarkers.keySet())
															{
																if(marker.getId().equals(m.getId()))
																{
																	setClickedMarkerIconForMarker(m, issueSelected);
																}
															}
															marker.showInfoWindow();
															// Returning false lets the map also run its default
															// click behaviour, which centres the camera on the
															// marker.
															return false;
														}
													};

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		SupportMapFragment mapFragment = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.mapFragment));
		if (mapFragment != null)
		{
			getFragmentManager().beginTransaction().remove(mapFragment).commit();
		}
	}

	/**
	 * Set the icon for all marker which are not clicked.
	 * @param clickedMarker 
	 * For which marker you want to set default icon.
	 * @param issueSelected
	 * From the model(selected model) we will decide which image will used in the marker.
	 */
	private void setDefaultMarkerIconForMarker(Marker clickedMarker, ModelFixiIssue issueSelected)
	{
		// Status 1 gets the reported icon, 2 and 5 the in-progress icon, 3 solved and 4 denied;
		// any other status leaves the icon as it is.
		if (issueSelected.getStatus() == 1)
		{

			clickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.issue_map_marker_reported));
		}

		else if (issueSelected.getStatus() == 2)
		{

			clickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.issue_map_marker_in_progress));
		}
		else if (issueSelected.getStatus() == 5)
		{

			clickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.issue_map_marker_in_progress));
		}

		else if (issueSelected.getStatus() == 3)
		{

			clickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.issue_map_marker_solved));
		}

		else if (issueSelected.getStatus() == 4)
		{

			clickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.issue_map_marker_denied));
		}
	}
	/**
	 * Set/change the marker icon of clicked marker only.
	 * @param clickedMarker
	 * for which marker you want to set clicked image.
	 * @param issueSelected
	 * from here we will get status and according to status we will set image to marker.
	 */
	private void setClickedMarkerIconForMarker(Marker clickedMarker,ModelFixiIssue  issueSelected)
	{
		// Uses the same status mapping as setDefaultMarkerIconForMarker but with the clicked
		// drawables, so the two methods must be changed together.
		if (issueSelected.getStatus() == 1)
		{

			clickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.issue_map_marker_reported_clicked));

		} else if (issueSelected.getStatus() == 2)
		{

			clickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.issue_map_marker_in_progress_clicked));
		} else if (issueSelected.getStatus() == 5)
		{

			clickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.issue_map_marker_in_progress_clicked));
		}

		else if (issueSelected.getStatus() == 3)
		{

			clickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.issue_map_marker_solved_clicked));
		}

		else if (issueSelected.getStatus() == 4)
		{

			clickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.issue_map_marker_denied_clicked));
		}
}

}
