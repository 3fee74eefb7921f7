/*
 * Feeds an expandable list of release notes: each group is a NewsItem from the shared NewsHelper,
 * and its children are that item's change strings. Every method fetches the array from NewsHelper
 * again, so this adapter holds no copy of it. A group header shows the version and build, marked
 * when it matches the installed app's version, plus the release date when one is known, and each
 * group is expanded as soon as it is drawn. Ids are not declared stable, and no child can be
 * selected.
 */
package com.talvotra.fixi.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.helpers.HelperAndroidVersion;
import com.talvotra.fixi.helpers.NewsHelper;
import com.talvotra.fixi.models.NewsItem;

import java.util.Date;

public class NewsAdapter extends BaseExpandableListAdapter{

  private Context context;
  private String currentVersion="";
  public NewsAdapter(Context context){
    this.context=context;
    // Built with the same formatter that NewsItem headers use, so getGroupView can match the two
    // with equals.
    currentVersion=NewsItem.formatVersionAndBuild(HelperAndroidVersion.getVersionName(context), String.valueOf(HelperAndroidVersion.getVersionCode(context)));
  }


  @SuppressWarnings("unchecked") // Might be ClassCastExceptions on the List object
  @Override public String getChild(int listPosition, int expandedListPosition) {
   NewsItem newsItem=getGroup(listPosition);
   // Returns null when the item has no change list.
   if (newsItem.getChanges()!=null) {
     return (String) newsItem.getChanges().get(expandedListPosition);
   }
   return null;
  }

  @Override public long getChildId(int listPosition, int expandedListPosition) {
    // The child's index serves as its id, so ids repeat across groups.
    return expandedListPosition;
  }

  @Override public View getChildView(int listPosition, int expandedListPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    NewsItem newsItem=getGroup(listPosition);
    // getChildrenCount reports zero children when the change list is null, so this is reached only
    // when a list is present; each entry is cast to String.
    final String changeItem=(String) newsItem.getChanges().get(expandedListPosition);
    if (convertView == null) {
      LayoutInflater layoutInflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = layoutInflater.inflate(R.layout.view_news_child, null);
    }
   TextView changeTitleTextView = (TextView) convertView
        .findViewById(R.id.newsChildText);
    changeTitleTextView.setText(changeItem);

    return convertView;
  }

  @Override public int getChildrenCount(int listPosition) {
    NewsItem newsItem=getGroup(listPosition);
    if (newsItem.getChanges()!=null) {
      return newsItem.getChanges().size();
    }
    return 0;
  }

  @Override public NewsItem getGroup(int listPosition) {
    // Indexes the shared array directly; valid positions come from getGroupCount, which reads the
    // same array.
    return NewsHelper.sharedInstance(context).getNewsItems()[listPosition];
  }

  @Override public int getGroupCount() {
    NewsItem[] newsItems = NewsHelper.sharedInstance(context).getNewsItems();
    if (newsItems!=null) {
      return newsItems.length;
    }
    return 0;
  }

  @Override public long getGroupId(int listPosition) {
    NewsItem newsItem=getGroup(listPosition);
    return newsItem.getId();
  }

  @Override public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    NewsItem newsItem=getGroup(listPosition);
    String headerTitle = newsItem.getVersionAndBuild();
    // Example: if this item's version and build string equals currentVersion, the current-version
    // label is appended after a space.
    if (headerTitle.equals(currentVersion)) {
      headerTitle=headerTitle+" "+context.getString(R.string.news_current_header_title);
    }
    Date releaseDate=newsItem.getDate();
    if (releaseDate!=null) {
      String stringDate = DateFormat.getDateFormat(context).format(releaseDate);
      // The locale-formatted date is inserted into the release-date format string and appended
      // after a space.
      headerTitle=headerTitle+" "+String.format(context.getString(R.string.news_release_date_format),  stringDate);
    }
    if (convertView == null) {
      LayoutInflater layoutInflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = layoutInflater.inflate(R.layout.view_news_header, null);
    }
    TextView versionTextView=(TextView) convertView
        .findViewById(R.id.newsHeaderText);

    versionTextView.setText(headerTitle);
    // The parent must be an ExpandableListView, since it is cast; expanding here opens every group
    // once it is drawn.
    ExpandableListView mExpandableListView = (ExpandableListView) parent;
    mExpandableListView.expandGroup(listPosition);
    return convertView;
  }

  @Override public boolean hasStableIds() {
    return false;
  }

  @Override public boolean isChildSelectable(int listPosition, int expandedListPosition) {
    return false;
  }
}
