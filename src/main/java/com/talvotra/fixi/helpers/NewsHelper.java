/*
 * Parses the bundled release notes into a NewsItem array once and keeps it in a lazily created,
 * process-wide instance. The constructor does all the parsing. Any failure leaves the array null,
 * so getNewsItems may return null. Element 0 counts as the most recent release, so the order of
 * the file decides what getMostRecentItem returns.
 */
package com.talvotra.fixi.helpers;

import android.content.Context;
import android.util.Log;

import com.talvotra.fixi.R;
import com.talvotra.fixi.models.NewsItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Reads the release notes shipped in res/raw/release_notes.json, newest release first.
 */
public class NewsHelper {

    private static NewsHelper instance;
    private NewsItem[] newsItems;

    private NewsHelper(Context context) {
        try {
            InputStream in = context.getResources().openRawResource(R.raw.release_notes);
            // The "\\A" delimiter makes the scanner return the whole stream as one token. An empty
            // file throws here and ends in the catch below.
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            JSONArray releases = new JSONArray(text);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            newsItems = new NewsItem[releases.length()];
            for (int i = 0; i < releases.length(); i++) {
                JSONObject release = releases.getJSONObject(i);
                List<String> changes = null;
                // "changes" is optional, and when it is absent the item gets a null list rather
                // than an empty one.
                JSONArray jsonChanges = release.optJSONArray("changes");
                if (jsonChanges != null) {
                    changes = new ArrayList<String>();
                    for (int c = 0; c < jsonChanges.length(); c++) {
                        changes.add(jsonChanges.getString(c));
                    }
                }
                String date = release.optString("date", "");
                // versionCode is read twice, as a long and as its decimal string: 42 gives 42L and
                // "42". An absent or empty date gives null. A malformed date throws
                // ParseException, which drops every item.
                newsItems[i] = new NewsItem(release.getLong("versionCode"),
                        release.getString("versionName"), String.valueOf(release.getLong("versionCode")),
                        date.length() > 0 ? dateFormat.parse(date) : null, changes);
            }
        } catch (Exception e) {
            Log.w("NewsHelper", "Release notes not readable", e);
            // One bad release discards the whole array, not just that entry.
            newsItems = null;
        }
    }

    public static synchronized NewsHelper sharedInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the instance from pinning the activity that
            // asked first.
            instance = new NewsHelper(context.getApplicationContext());
        }
        return instance;
    }

    public NewsItem[] getNewsItems() {
        return newsItems;
    }

    public NewsItem getMostRecentItem() {
        return newsItems == null || newsItems.length == 0 ? null : newsItems[0];
    }
}
