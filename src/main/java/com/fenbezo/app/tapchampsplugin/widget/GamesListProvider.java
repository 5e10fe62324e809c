/*
 * Supplies the rows of the widget's game list from the JSON that RemoteFetchService saves under
 * "games" in the default shared preferences. The list is loaded at construction and again on each
 * onDataSetChanged, so new data only shows after a data-changed request. getViewAt turns each item
 * into a row with its title, a downloaded icon and a click fill-in intent carrying the position
 * and package name. Icons go in a URL-keyed bitmap map that lasts as long as this factory and
 * survives reloads.
 */
package com.fenbezo.app.tapchampsplugin.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.fenbezo.app.tapchampsplugin.FenbeZoWidget;
import com.fenbezo.app.tapchampsplugin.R;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GamesListProvider implements RemoteViewsService.RemoteViewsFactory {

    private List<GamesListItem> listItemList = new ArrayList<>();
    private Context mContext;
    private int mAppWidgetId;

    public static final String CLICK_ACTION = "com.fenbezo.app.tapchampsplugin.CLICK_ACTION";
    public static final String EMPTY_CLICK_ACTION = "com.fenbezo.app.tapchampsplugin.EMPTY_CLICK_ACTION";

    /**
     * Bitmaps keyed by image URL, so a row redrawn after scrolling or a reload reuses the earlier
     * download; no shown code ever removes entries.
     */
    HashMap<String, Bitmap> cache = new HashMap<>();

    public GamesListProvider(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        populateListItem(context);
    }

    private void populateListItem(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        Gson gson = new Gson();
        Type type = new TypeToken<List<GamesListItem>>() {
        }.getType();

        // An empty string means nothing has been saved yet; a saved empty list arrives as "[]" and
        // still goes through Gson, giving zero rows.
        String json = prefs.getString("games", "");

        if (!json.equals("")) {
            listItemList = gson.fromJson(json, type);
        } else {
            listItemList.clear();
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {
        populateListItem(mContext);
    }

    @Override
    public void onDestroy() {
        listItemList.clear();
    }

    @Override
    public int getCount() {
        return listItemList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_game_row);
        GamesListItem listItem = listItemList.get(position);

        //Click Handling
        Bundle extras = new Bundle();
        extras.putInt(FenbeZoWidget.EXTRA_ITEM_CLICK_POSITION, position);
        extras.putString(FenbeZoWidget.EXTRA_ITEM_CLICK_PACKAGENAME, listItem.packageName);

        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);

        // The fill-in intent only takes effect when it is merged into the pending-intent template
        // of the list view.
        rv.setOnClickFillInIntent(R.id.widget_game_row, fillInIntent);
        rv.setTextViewText(R.id.title, listItem.title);

        try {
            if (cache.containsKey(listItem.imageUrl)) {
                rv.setImageViewBitmap(R.id.imageView, cache.get(listItem.imageUrl));
            } else {
                // get() blocks until the image is loaded; on an IOException the row is returned
                // without setting the image.
                Bitmap bitmap = Picasso.get().load(listItem.imageUrl).get();
                cache.put(listItem.imageUrl, bitmap);
                rv.setImageViewBitmap(R.id.imageView, bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rv;
    }

    /*
     * This allows for the use of a custom loading view which appears between the time that
     * getViewAt(int) is called and returns. If null is returned, a default loading view
     * will be used.
     */
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after a reload a different game at the same index keeps the old
        // id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
