/*
 * Drives an endlessly scrolling issue list: it wraps an IssueListAdapter and, when the end of the
 * list is reached, asks the issue web service for the next page of the selected list. The skip
 * offset is the number of issues already held, counted in the local database for the own and all
 * lists or taken from the in-memory list for the search and anonymous lists. Search responses go
 * to an OnSearchListLoad listener; other pages are written to the database, issueUtilList is
 * refilled from it, and the view is notified. A spinning throbber row marks loading and is hidden
 * when no request is made or a response brings nothing.
 */
package com.talvotra.fixi.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.db.dao.DaoIssue;
import com.talvotra.fixi.helpers.IssueHelpers;
import com.talvotra.fixi.helpers.NetworkHelper;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonQueryCallback;

import java.util.List;

/**
 * The Class PartByPartScrollHelperAdapter.
 */
public class PartByPartScrollHelperAdapter extends EndlessAdapter {

  /** The context. */
  private Activity context;

  /** The issue util list. */
  private List<ModelFixiIssue> issueUtilList = null;

  /** The mAuth service. */
  final private AuthService mAuthService;

  /** The rotate. */
  private RotateAnimation rotate = null;

  /** The pending view. */
  private View pendingView = null;

  /** The issue list selected. */
  private int issueListSelected = 0;

  /** The paging offset of the all list. */
  private static int INCREMENT_VALUE_ALL = 0;

  /** The paging offset of the search list. */
  private static int INCREMENT_VALUE_SEARCH=0;

  /** The paging offset of the anonymous own list. */
  private static int INCREMENT_VALUE_ANONYM_OWN = 0;

  /** The paging offset of the own list. */
  private int INCREMENT_VALUE_OWN = 0;

  /** The on click listener. */
  private View.OnClickListener onClickListener =
      null;

  /** The on search list load. */
  private OnSearchListLoad onSearchListLoad;

  /** The search text. */
  private String searchText = "";

  /** The lon. */
  double lon;

  /** The lat. */
  double lat;

  /** The sort order. */
  String sortOrder;

  /** The sort on. */
  String sortOn;

  /**
   * Reads local issue counts for the own and all lists; each constructor builds it on the
   * application's SQLite database.
   */
  private DaoIssue daoIssue=null;



  /**
   * Instantiates a new part by part scroll helper adapter.
   *
   */
  public PartByPartScrollHelperAdapter(Activity context,
      AuthService mAuthService ,
      List<ModelFixiIssue> issueUtilList, int selected,double lat,double lon ,
      String sortOn,String sortOrder, View.OnClickListener listener,
      IssueListAdapter.IActionIssue actionIssue ,
      String searchText) {
    // Rows are drawn by the wrapped IssueListAdapter; this class adds the loading row and the page
    // fetching.
    super(new IssueListAdapter(context, issueUtilList,listener, actionIssue));

    this.context = context;
    this.issueUtilList = issueUtilList;
    this.issueListSelected = selected;

    // These coordinates and the sort settings are sent only by callNewWebserviceListWithFilter.
    this.lat=lat;
    this.lon=lon;
    this.sortOn=sortOn;
    this.sortOrder=sortOrder;
    this.mAuthService = mAuthService;
    this.searchText=searchText;
    // One full turn about the view's centre every 600 ms, restarting without end, for the
    // throbber.
    rotate =
        new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);

    rotate.setDuration(600);
    rotate.setRepeatMode(Animation.RESTART);
    rotate.setRepeatCount(Animation.INFINITE);
    // The application context must be a FixiApplication, since it is cast to reach the database
    // helper.
    daoIssue=new DaoIssue(FixiApplication.getFixiApplicationContext(), ((FixiApplication) FixiApplication.getFixiApplicationContext())
        .getDbHelperInstance().getSQLiteDatabase());
    this.onSearchListLoad = null;

  }

  /**
   * Instantiates a new part by part scroll helper adapter.
   *
   */
  public PartByPartScrollHelperAdapter(Activity context,
      AuthService mAuthService,
      List<ModelFixiIssue> issueUtilList, int selected,
      View.OnClickListener listener,
      IssueListAdapter.IActionIssue actionIssue ,
      String searchText) {
    // Same as the constructor above, but lat and lon stay 0.0 and sortOn and sortOrder stay null,
    // and those are the values the filtered request then sends.
    super(new IssueListAdapter(context, issueUtilList,listener,actionIssue));

    this.context = context;
    this.issueUtilList = issueUtilList;
    this.issueListSelected = selected;
    this.mAuthService = mAuthService;
    this.searchText=searchText;
    rotate =
        new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);

    rotate.setDuration(600);
    rotate.setRepeatMode(Animation.RESTART);
    rotate.setRepeatCount(Animation.INFINITE);
    daoIssue=new DaoIssue(FixiApplication.getFixiApplicationContext(), ((FixiApplication) FixiApplication.getFixiApplicationContext())
        .getDbHelperInstance().getSQLiteDatabase());
    this.onSearchListLoad = null;

  }

  /*
   * (non-Javadoc)
   *
   * @see com.commonsware.cwac.endless.EndlessAdapter#cacheInBackground()
   */
  @Override protected boolean cacheInBackground() throws Exception {
    // Turns off the library's own background task, so this method only starts requests; each
    // callback calls onDataReady itself once rows arrive.
    setRunInBackground(false);

    if (NetworkHelper.isOnline(context)){
      // List codes: 0 own, 2 all, 3 search, 4 anonymous own. Selection 1 matches no branch, so no
      // request is made for it and loading ends there.
      if(issueListSelected == 0){
        // Example: with 20 own issues stored locally, skipRows is 20 and the service is asked for
        // the rows after those.
        INCREMENT_VALUE_OWN =  daoIssue.getCount(IssueHelpers.getSingleTon().getWhereClause(issueListSelected));
        callNewWebserviceListWithFilter(INCREMENT_VALUE_OWN);
      } else if (issueListSelected == 2){
        // The all, search and anonymous offsets are static, so every instance of this adapter
        // writes the same three fields; the own offset belongs to each instance.
        INCREMENT_VALUE_ALL = daoIssue.getCount(IssueHelpers.getSingleTon().getWhereClause(issueListSelected));
        callNewWebserviceListWithFilter(INCREMENT_VALUE_ALL);
      } else if(issueListSelected == 3){
        // Search results are not stored in the database, so the offset is the size of the list
        // already shown.
        INCREMENT_VALUE_SEARCH =  issueUtilList.size();
        callNewWebserviceList(INCREMENT_VALUE_SEARCH);
      } else if (issueListSelected == 4) { //Anonymous Own List
        INCREMENT_VALUE_ANONYM_OWN =  issueUtilList.size();
        // This request reads INCREMENT_VALUE_ANONYM_OWN itself rather than taking it as an
        // argument, so it must be set first.
        callWebServiceAnonymIssueList();
      } else {
        // pendingView is the throbber set by getPendingView; hiding it ends the loading indicator.
        pendingView.setVisibility(View.GONE);
      }
    } else {
      NetworkHelper.noNetworkToast(context);
      pendingView.setVisibility(View.GONE);
    }

    // Always reports that more data may follow. Loading ends when no request is made, or when a
    // callback hides the throbber on an invalid or empty response.
    return true;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.commonsware.cwac.endless.EndlessAdapter#appendCachedData()
   */
  @Override protected void appendCachedData() {

  }

  /*
   * (non-Javadoc)
   *
   * @see com.commonsware.cwac.endless.EndlessAdapter#getPendingView(android
   * .view.ViewGroup)
   */
  @Override protected View getPendingView(ViewGroup parent) {
    View row =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.row, parent,
            false);

    // The row's text is hidden first, then pendingView is reassigned to the throbber so the
    // callbacks can hide it later.
    pendingView = row.findViewById(android.R.id.text1);
    pendingView.setVisibility(View.GONE);

    pendingView = row.findViewById(R.id.throbber);
    pendingView.setVisibility(View.VISIBLE);
    startProgressAnimation();

    return (row);
  }

  /**
   * Start progress animation.
   */
  public void startProgressAnimation() {
    // Skips the call when getPendingView has not yet created the throbber.
    if (pendingView != null)
      pendingView.startAnimation(rotate);
  }

  /**
   * Call new webservice list.
   */
  void callNewWebserviceList(int skipRows) {
    // Home coordinates come from preferences here and shadow the lat and lon fields.
    String lat=PreferenceHelper.getString("HOME_LAT");
    String lon=PreferenceHelper.getString("HOME_LONG");
    int issueType = issueListSelected;
    // Search (3) is sent to the service as type 2; the own list (0) sends zero coordinates.
    if(issueListSelected ==3){
      issueType = 2;
    }else if(issueListSelected == 0){
      lat="0";
      lon="0";
    }

    mAuthService.issueList(issueType,skipRows,searchText,lat,lon, new TableJsonQueryCallback() {
      @Override
      public void onCompleted(JsonElement jsonElement, Exception e, ServiceFilterResponse serviceFilterResponse) {
        // Both a valid service response and a non-empty array are required; otherwise the throbber
        // is hidden and no further page follows.
        if(AzureApiResponseHelper.isResponseValid(context,serviceFilterResponse,e) && jsonElement!=null
            && jsonElement.getAsJsonArray().size()!=0) {

          JsonArray array=jsonElement.getAsJsonArray();
          List<ModelFixiIssue> ownmodelFixiIssueList = IssueHelpers.getSingleTon().getIssueList(array, issueListSelected);
          // Restarts the throbber spin, then onDataReady tells the endless adapter this page is
          // finished.
          startProgressAnimation();
          onDataReady();
          if(issueListSelected ==3){
            if (onSearchListLoad != null) {

              // Search results go only to the listener; issueUtilList is left as it is.
              onSearchListLoad.onSearchListLoad(ownmodelFixiIssueList);
            }
          }else {

            if (issueListSelected == 0) {
              // For codes 0, 1 and 2 the page is stored locally under its list code.
              IssueHelpers.getSingleTon().insertIntoDataBase(context, ownmodelFixiIssueList,
                  issueListSelected);
            } else if (issueListSelected == 1) {
              IssueHelpers.getSingleTon().insertIntoDataBase(context, ownmodelFixiIssueList,
                  issueListSelected);
            } else if (issueListSelected == 2) {
              IssueHelpers.getSingleTon().insertIntoDataBase(context, ownmodelFixiIssueList,
                  issueListSelected);
            }
            // The list is rebuilt from the database, so it holds all stored rows of this type, not
            // just the new page.
            issueUtilList.clear();
            issueUtilList.addAll(IssueHelpers.getSingleTon().readIssuesType(issueListSelected));
            notifyDataSetChanged();
          }
        }else {
          pendingView.setVisibility(View.GONE);
        }
      }
    });

  }

  /**
   * Call new webservice list with filter.
   */
  void callNewWebserviceListWithFilter(int skipRows) {
    // The user id is read as an integer preference and sent as text.
    String userId=String.valueOf(PreferenceHelper.getInteger("PREFERECE_USER_ID"));

    // As in callNewWebserviceList, search is sent as mode 2; here the coordinates come from the
    // fields, and the own list does not get zeroed coordinates.
    int issuemode = issueListSelected;
    if(issueListSelected == 3){
      issuemode = 2;
    }

    mAuthService.issueListByFilter(issuemode,userId,lat,lon,sortOn,sortOrder,skipRows,searchText,new TableJsonQueryCallback() {
      @Override
      public void onCompleted(JsonElement jsonElement, Exception e, ServiceFilterResponse serviceFilterResponse) {
        if(AzureApiResponseHelper.isResponseValid(context,serviceFilterResponse,e) && jsonElement!=null
            && jsonElement.getAsJsonArray().size()!=0) {

          JsonArray array=jsonElement.getAsJsonArray();
          List<ModelFixiIssue> ownmodelFixiIssueList = IssueHelpers.getSingleTon().getIssueList(array, issueListSelected);
          startProgressAnimation();
          onDataReady();
          if(issueListSelected ==3){
            if (onSearchListLoad != null) {

              onSearchListLoad.onSearchListLoad(ownmodelFixiIssueList);
            }
          }else {

            if (issueListSelected == 0) {
              IssueHelpers.getSingleTon().insertIntoDataBase(context, ownmodelFixiIssueList,
                  issueListSelected);
            } else if (issueListSelected == 1) {
              IssueHelpers.getSingleTon().insertIntoDataBase(context, ownmodelFixiIssueList,
                  issueListSelected);
            } else if (issueListSelected == 2) {
              IssueHelpers.getSingleTon().insertIntoDataBase(context, ownmodelFixiIssueList,
                  issueListSelected);
            }
            issueUtilList.clear();
            issueUtilList.addAll(IssueHelpers.getSingleTon().readIssuesType(issueListSelected));
            notifyDataSetChanged();
          }
        }else {
          pendingView.setVisibility(View.GONE);
        }

      }
    });

  }

  /**
   * Call web service anonym issue list.
   */
  private void callWebServiceAnonymIssueList() {
    String uniqueDeviceId = PreferenceHelper.getString("PREFERENCE_UNIQUE_DEVICE_UUID");
    // Issues are looked up by the device identifier stored in preferences, skipping as many as
    // issueUtilList held when loading began.
    mAuthService.getAnonymousIssues(uniqueDeviceId, INCREMENT_VALUE_ANONYM_OWN, new ApiJsonOperationCallback() {
          @Override
          public void onCompleted(JsonElement jsonElement, Exception exception,
              ServiceFilterResponse serviceFilterResponse) {
            // Only a non-null, non-empty array is checked here; AzureApiResponseHelper is not
            // consulted for this request.
            if(jsonElement!=null && jsonElement.getAsJsonArray().size()!=0){
              JsonArray jsonIssueUtilList = jsonElement.getAsJsonArray();
              List<ModelFixiIssue> anonymModelFixiIssueList = IssueHelpers.getSingleTon().getIssueList(jsonIssueUtilList,issueListSelected);
              startProgressAnimation();
              onDataReady();
              // Each page is stored under list code 4, and the list is then refilled from the
              // database.
              IssueHelpers.getSingleTon().insertIntoDataBase(context, anonymModelFixiIssueList,issueListSelected);
              issueUtilList.clear();
              issueUtilList.addAll(IssueHelpers.getSingleTon().readIssuesType(issueListSelected));
              notifyDataSetChanged();
            }else {
              pendingView.setVisibility(View.GONE);
            }
          }
        });
  }

  /*
   * (non-Javadoc)
   *
   * @see android.widget.Adapter#getItem(int)
   */
  @Override public ModelFixiIssue getItem(int position) {

    // Items come from issueUtilList directly, not from the wrapped adapter.
    return (issueUtilList.get(position));
  }

  public int indexOf(ModelFixiIssue item){
    return issueUtilList.indexOf(item);
  }

  public void set(int pos, ModelFixiIssue item){
    // A negative position, such as -1 from indexOf for an absent item, is ignored, so
    // set(indexOf(x), x) does nothing when x is not in the list.
    if(pos >= 0){
      this.issueUtilList.set(pos, item);
    }
  }

  /**
   * Sets the on search load search list.
   *
   * @param onSearchListLoad the new on search list load search list
   */
  public void setOnSearchListLoad(
      OnSearchListLoad onSearchListLoad) {
    // Replaces any earlier listener; only search results (code 3) are delivered to it, and null
    // turns delivery off.
    this.onSearchListLoad = onSearchListLoad;
  }

  /**
   * The listener interface for receiving the loaded search list.
   */
  public interface OnSearchListLoad {

    /**
     * On search list load.
     *
     * @param issues the loaded issues
     */
    void onSearchListLoad(List<ModelFixiIssue> issues);
  }


}
