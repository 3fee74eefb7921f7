/*
 * Supplies rows for a navigation drawer list from a list of ModelNavigationDrawer items, inflating
 * each row once and reusing it through a view holder. The selected position decides how each row
 * looks: the row at selectedPos minus one gets the enabled icon and the black Roboto face, and
 * every other row gets the normal icon and the regular face. getItem reads one slot lower than the
 * position it is given, while getView indexes the list directly.
 */
package com.talvotra.fixi.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.helpers.TypeFaceProvider;
import com.talvotra.fixi.models.ModelNavigationDrawer;

import java.util.List;

public class NavigationDrawerAdapter extends ArrayAdapter<ModelNavigationDrawer> {

  public static final int HEADER =0;
  public static final int ISSUES = 1;
  public static final int HOME_LOCATION = 2;
  public static final int INVITE = 3;
  public static final int SETTINGS = 4;
  public static final int FEEDBACK = 5;
  Context context;
  int layoutResID;
  List<ModelNavigationDrawer> drawerItemList;
  /**
   * Compared against position plus one in getView; it starts at ISSUES (1), so row 0 is
   * highlighted until setSelectedPos changes it.
   */
  private int selectedPos = -1;

  public NavigationDrawerAdapter(Context context, int layoutResourceID,
      List<ModelNavigationDrawer> listItems) {
    super(context, layoutResourceID, listItems);
    this.context = context;
    this.drawerItemList = listItems;
    this.layoutResID = layoutResourceID;
    selectedPos = ISSUES;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;

    DrawerItemHolder drawerHolder;

    if(convertView == null) {
      // The context must be an Activity, since its inflater is reached through a cast.
      LayoutInflater inflater = ((Activity) context).getLayoutInflater();

      drawerHolder = new DrawerItemHolder();

      view = inflater.inflate(layoutResID, parent, false);
      drawerHolder.lblDrawerNames = (TextView) view.findViewById(R.id.lblDrawerNames);
      drawerHolder.imvNavMenuIcons=(ImageView) view.findViewById(R.id.imvNavMenuIcons);
      drawerHolder.imvNavMenuIcons.setImageResource(drawerItemList.get(position).getImgResID());


      // The holder is stored on the row so a recycled row skips the findViewById lookups.
      view.setTag(drawerHolder);

    } else {
      drawerHolder = (DrawerItemHolder) view.getTag();
    }
    // Example: with selectedPos set to SETTINGS (4), only position 3 takes this branch.
    if(position ==(selectedPos-1)){
      drawerHolder.imvNavMenuIcons.setImageResource(drawerItemList.get(position).getImgResIDEnabled());
      drawerHolder.lblDrawerNames.setTypeface(TypeFaceProvider.getTypeFace(context, context.getResources().getString(R.string.font_roboto_black)));

    }else{
      drawerHolder.imvNavMenuIcons.setImageResource(drawerItemList.get(position).getImgResID());
      drawerHolder.lblDrawerNames.setTypeface(TypeFaceProvider.getTypeFace(context, context.getResources().getString(R.string.font_roboto_regular)));

    }
    drawerHolder.lblDrawerNames.setText(drawerItemList.get(position).getItemName());

    return view;
  }

  public static class DrawerItemHolder {
    private TextView lblDrawerNames;
    private ImageView imvNavMenuIcons;

  }

  /**
   * Takes effect only on later getView calls; nothing here asks the list to redraw.
   */
  public void setSelectedPos(int selectedPos) {
    this.selectedPos = selectedPos;
  }
  @Override
  public ModelNavigationDrawer getItem(int position) {
    // Position 1 maps to element 0 of drawerItemList, so positions are shifted by one relative to
    // getView.
    return drawerItemList.get(position-1);
  }
}
