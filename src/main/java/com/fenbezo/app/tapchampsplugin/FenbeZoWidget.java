/*
 * Runs a home-screen widget whose list is filled by WidgetService and which reacts to its own
 * broadcasts. onUpdate starts RemoteFetchService once per widget id. A later DATA_FETCHED
 * broadcast carrying that id makes onReceive rebuild the views through updateWidgetListView and
 * tell the list that its data changed. Clicks on list items and on the empty view come back to
 * onReceive as broadcasts, which open a tracked package or the main app. onEnabled registers this
 * provider for DATA_FETCHED, and onDisabled undoes that through the shared static field.
 */
package com.fenbezo.app.tapchampsplugin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.fenbezo.app.tapchampsplugin.widget.GamesListProvider;
import com.fenbezo.app.tapchampsplugin.widget.RemoteFetchService;
import com.fenbezo.app.tapchampsplugin.widget.WidgetAddedService;
import com.fenbezo.app.tapchampsplugin.widget.WidgetService;

import org.json.JSONException;
import org.json.JSONObject;

public class FenbeZoWidget extends AppWidgetProvider {
    /**
     * Extra keys that onReceive reads from a list-item click; a click without the position extra
     * reads as -1 and is dropped.
     */
    public static final String EXTRA_ITEM_CLICK_POSITION = "com.fenbezo.app.tapchampsplugin.POSITION";
    public static final String EXTRA_ITEM_CLICK_PACKAGENAME = "com.fenbezo.app.tapchampsplugin.PACKAGE_NAME";

    /**
     * Action of the broadcast that says a widget's data is ready; it needs EXTRA_APPWIDGET_ID, or
     * the update is aimed at INVALID_APPWIDGET_ID.
     */
    public static final String DATA_FETCHED = "com.fenbezo.app.tapchampsplugin.DATA_FETCHED";

    // The instance onEnabled registered; onDisabled runs on another one.
    private static FenbeZoWidget sEnabledReceiver;

    /**
     * Builds the full layout for one widget id: the list takes its adapter from WidgetService, the
     * empty view shows while the list has no items, and both click routes broadcast back to this
     * class. Called from onUpdate and on DATA_FETCHED.
     */
    private RemoteViews updateWidgetListView(Context context, int appWidgetId) {
        //which layout to show on widget
        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(), R.layout.tap_champs_widget_info);
        //RemoteViews Service needed to provide adapter for ListView
        Intent svcIntent = new Intent(context, WidgetService.class);
        //passing app widget id to that RemoteViews Service
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        //setting a unique Uri to the intent
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        //setting adapter to listview of the widget
        remoteViews.setRemoteAdapter(R.id.listViewWidget, svcIntent);
        //setting an empty view in case of no data
        remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);

        // The system treats intents that differ only in extras as equal, so the id-bearing Uri set
        // below keeps each widget's PendingIntent separate even though every request code is 0;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        Intent emptyIntent = new Intent(context, FenbeZoWidget.class);
        emptyIntent.setAction(GamesListProvider.EMPTY_CLICK_ACTION);
        emptyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        emptyIntent.setData(Uri.parse(emptyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent pendingEmptyIntent = PendingIntent.getBroadcast(context, 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.empty_view, pendingEmptyIntent);

        //list items broadcast their clicks back to this provider through the template intent
        Intent clickIntentTemplate = new Intent(context, FenbeZoWidget.class);
        // The system merges each list item's own intent into this template, so a click arrives
        // with action CLICK_ACTION plus that item's position and package extras.
        clickIntentTemplate.setAction(GamesListProvider.CLICK_ACTION);
        clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntentTemplate.setData(Uri.parse(clickIntentTemplate.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.listViewWidget, clickPendingIntentTemplate);
        return remoteViews;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        Log.d("FenbeZoWidget", "onUpdate");
        // One fetch service per widget id; the views built here are not handed to the
        // AppWidgetManager, so the visible widget changes only when DATA_FETCHED arrives.
        for (int i = 0; i < N; i++) {
            Intent intent = new Intent(context, RemoteFetchService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            updateWidgetListView(context, appWidgetIds[i]);
            // From Android O the app must use startForegroundService here, and the started service
            // then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    @Override
    public void onEnabled(final Context context) {
        // Registers this provider instance on the application context so DATA_FETCHED broadcasts
        // reach onReceive until onDisabled.
        sEnabledReceiver = this;
        context.getApplicationContext().registerReceiver(this, new IntentFilter(DATA_FETCHED));
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The base class first dispatches the standard widget actions to onUpdate, onEnabled and
        // onDisabled; only then are the custom actions below checked.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Sent once, when the first instance of this widget is added; super has already run
        // onEnabled by this point.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            Intent newIntent = new Intent(context, WidgetAddedService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(newIntent);
            } else {
                context.startService(newIntent);
            }
        } else if (action.equals(DATA_FETCHED)) {
            // Rebuilds the views for the id the broadcast carries, replaces the widget's layout,
            // and makes the list adapter reload through notifyAppWidgetViewDataChanged.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            RemoteViews rv = updateWidgetListView(context, appWidgetId);
            mgr.updateAppWidget(appWidgetId, rv);
            mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewWidget);
        } else if (action.equals(GamesListProvider.CLICK_ACTION)) {
            int pos = intent.getIntExtra(EXTRA_ITEM_CLICK_POSITION, -1);
            String packageName = intent.getStringExtra(EXTRA_ITEM_CLICK_PACKAGENAME);
            if (pos < 0) {
                return;
            }
            try {
                // The stored config must be a JSON object with apiEndpoint, jwtToken and username.
                // A missing config reads as an empty string, which JSONObject rejects, so the
                // click then only prints the exception and opens nothing.
                String configStr = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE)
                        .getString("config", "");
                JSONObject config = new JSONObject(configStr);
                FenbeZoPlugin.openAndTrackFromWidget(context, packageName,
                        config.getString("apiEndpoint"),
                        config.getString("jwtToken"),
                        config.getString("username"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (action.equals(GamesListProvider.EMPTY_CLICK_ACTION)) {
            // A tap on the empty view opens the main app without any tracking.
            FenbeZoPlugin.openFenbezo(context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Null when onEnabled has not run in this process, in which case nothing is registered and
        // there is nothing to unregister.
        if (sEnabledReceiver != null) {
            context.getApplicationContext().unregisterReceiver(sEnabledReceiver);
            sEnabledReceiver = null;
        }
    }
}
