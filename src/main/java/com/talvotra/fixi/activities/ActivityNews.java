/*
 * Shows news items from NewsAdapter in an expandable list, with a done button that closes the
 * screen. On each creation the id of the most recent news item is stored under
 * PREFERENCE_LATEST_NEWS_ID.
 */
package com.talvotra.fixi.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.adapters.NewsAdapter;
import com.talvotra.fixi.helpers.NewsHelper;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.models.NewsItem;

public class ActivityNews extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        
        ExpandableListView expandableList = (ExpandableListView) findViewById(R.id.news_list);
        NewsAdapter adapter = new NewsAdapter(this);
        expandableList.setAdapter(adapter);
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView,
					View view, int groupPosition, long id) {
				// Returning true marks the group click as handled, so tapping a group never
				// expands or collapses it.
				return true;
			}
		});
        
        Button doneButton = (Button) findViewById(R.id.news_button_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
        
        // Store most recent newsItem
        NewsItem item = NewsHelper.sharedInstance(this).getMostRecentItem();
        // Nothing is written when there is no news item, leaving any previously stored id in
        // place.
        if(null!=item){
        PreferenceHelper.putLong("PREFERENCE_LATEST_NEWS_ID", item.getId());
        }
    }
}
