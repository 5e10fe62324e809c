/*
 * Runs as a started, sticky service: onStartCommand reads the login config, fetchDataFromWeb opens
 * a socket and asks for the user's games, and the acknowledgement hands the reply to
 * processResult. Each finishing path ends in populateWidget, which broadcasts DATA_FETCHED with
 * the stored widget id and stops the service. An empty acknowledgement is the exception, and it
 * only stops the service. The socket lives in a field and is reused by later starts, while the
 * fetched list is rebuilt from scratch on each reply.
 */
package com.fenbezo.app.tapchampsplugin.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.fenbezo.app.tapchampsplugin.FenbeZoWidget;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's games over socket.io and keeps only the installed ones. It saves them as JSON
 * under "games", then tells FenbeZoWidget to redraw.
 */
public class RemoteFetchService extends Service {

    /**
     * Public and static, so every instance shares it and other classes can read it; processResult
     * clears and refills it before saving.
     */
    public static ArrayList<GamesListItem> gamesItemList = new ArrayList<>();

    /**
     * Kept across starts so a restart with a null intent still reports the last widget id, or
     * INVALID_APPWIDGET_ID if none was ever given.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private Socket mIOSocket = null;
    private String mApiEndpoint;
    private String mJwtToken;
    private String mUserID;

    @Override
    public void onCreate() {
        super.onCreate();

        //For Android 8+ starts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "Channel human readable title";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle("")
                    .setContentText("")
                    .build();

            startForeground(1, notification);
        }
        //For Android 8+ ends
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A sticky restart delivers a null intent
        if(intent != null && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // The config JSON must hold apiEndpoint, jwtToken and userID. A missing key or a malformed
        // endpoint skips the fetch and redraws the widget from the saved data.
        SharedPreferences sharedPreferences = getSharedPreferences("WIDGET", Context.MODE_PRIVATE);
        String widgetConfigData = sharedPreferences.getString("config", "");

        if (!widgetConfigData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(widgetConfigData);
                mApiEndpoint = jsonObject.getString("apiEndpoint");
                mJwtToken = jsonObject.getString("jwtToken");
                mUserID = jsonObject.getString("userID");

                fetchDataFromWeb();
            } catch (JSONException e) {
                populateWidget();
                e.printStackTrace();
            }
        } else {
            populateWidget();
        }

        // START_STICKY asks the system to recreate the service if it is killed before stopSelf,
        // which runs the whole fetch again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mIOSocket != null) {
            mIOSocket.disconnect();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void fetchDataFromWeb() {
        try {
            // The socket is built once per instance and later starts only call connect again;
            // forceNew keeps it from sharing a connection with other sockets to the same endpoint.
            if (mIOSocket == null) {
                IO.Options options = new IO.Options();
                options.path = "/socketsio";
                options.forceNew = true;
                // The token goes into the connection query string as auth_token, next to fixed
                // client and reason values.
                options.query = "client=widget&reason=fetch_games&auth_token=" + mJwtToken;
                options.reconnection = true;

                mIOSocket = IO.socket(mApiEndpoint, options);
            }

            mIOSocket.connect();

            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("user_id", mUserID);

            // The acknowledgement runs once the server answers and casts its first argument to
            // JSONObject. An empty reply stops the service without a redraw, so the widget keeps
            // its current rows.
            mIOSocket.emit("getUserGames", new Object[]{jsonPayload}, new Ack() {
                @Override
                public void call(Object... args) {
                    if(args.length > 0) {
                        JSONObject response = (JSONObject) args[0];
                        processResult(response);
                    } else {
                        stopSelf();
                    }
                }
            });
        } catch (URISyntaxException | JSONException e) {
            e.printStackTrace();
            populateWidget();
        }
    }

    private void processResult(JSONObject response) {
        // Because the list is cleared first, a reply whose "games" array is missing or malformed
        // saves only the items parsed before the error, possibly none.
        gamesItemList.clear();

        try {
            JSONArray gamesArray = response.getJSONArray("games");
            for (int i = 0; i < gamesArray.length(); i++) {
                JSONObject obj = gamesArray.getJSONObject(i);
                JSONObject gameObj = obj.getJSONObject("game");

                String icon = gameObj.getString("icon");
                String name = gameObj.getString("name");
                String package_name = gameObj.getString("packagename");

                GamesListItem gamesListItem = new GamesListItem(icon, name, package_name);

                // A game is kept only if its package has a launch intent on this device; for
                // example, three games with one not installed save two items.
                if (isInstalledApp(package_name)) {
                    gamesItemList.add(gamesListItem);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Save the data in the SharedPreferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(gamesItemList);
        prefsEditor.putString("games", json);
        // commit writes synchronously, so the "games" value that GamesListProvider reads is
        // updated before the redraw broadcast goes out.
        prefsEditor.commit();

        populateWidget();
    }

    private boolean isInstalledApp(String package_name) {
        return this.getPackageManager().getLaunchIntentForPackage(package_name) != null;
    }

    private void populateWidget() {
        Intent widgetUpdateIntent = new Intent();
        widgetUpdateIntent.setAction(FenbeZoWidget.DATA_FETCHED);
        widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The explicit component sends the broadcast only to FenbeZoWidget.
        widgetUpdateIntent.setComponent(new ComponentName(this, FenbeZoWidget.class));
        this.sendBroadcast(widgetUpdateIntent);

        stopSelf();
    }
}
