/*
 * Tells the server that a widget was added. onStartCommand reads apiEndpoint, jwtToken and userID
 * from the "config" JSON in the WIDGET preferences, and sendWidgetAdded opens a socket and emits
 * widgetAdded with the user id. The service stops itself when the config is absent or unparsable,
 * when the socket or payload cannot be built, or when the server acknowledges. Nothing is stored
 * and no widget redraw is sent. The foreground setup on Android 8 and later matches
 * RemoteFetchService, with its own channel id.
 */
package com.fenbezo.app.tapchampsplugin.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetAddedService extends Service {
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

            // This channel id differs from RemoteFetchService's, so each service registers its own
            // channel, though both post with notification id 1.
            String NOTIFICATION_CHANNEL_ID = "my_channel_02";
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

        SharedPreferences sharedPreferences = getSharedPreferences("WIDGET", Context.MODE_PRIVATE);
        String widgetConfigData = sharedPreferences.getString("config", "");

        if (!widgetConfigData.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(widgetConfigData);
                mApiEndpoint = jsonObject.getString("apiEndpoint");
                mJwtToken = jsonObject.getString("jwtToken");
                mUserID = jsonObject.getString("userID");

                // A missing config key throws JSONException before the emit, so the server is only
                // contacted once all three values are read.
                sendWidgetAdded();
            } catch (JSONException e) {
                stopSelf();
                e.printStackTrace();
            }
        } else {
            stopSelf();
        }

        // With START_STICKY, a restart after the service is killed reads the config again and
        // sends widgetAdded again, so the server may see it more than once.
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

    private void sendWidgetAdded() {
        try {
            if (mIOSocket == null) {
                IO.Options options = new IO.Options();
                options.path = "/socketsio";
                options.forceNew = true;
                // Same endpoint path and token query as the games fetch, but with
                // reason=widget_added.
                options.query = "client=widget&reason=widget_added&auth_token=" + mJwtToken;
                options.reconnection = true;

                mIOSocket = IO.socket(mApiEndpoint, options);
            }

            mIOSocket.connect();

            JSONObject objData = new JSONObject();
            objData.put("user_id", mUserID);

            // The acknowledgement's content is ignored; any reply, empty or not, ends the service,
            // and onDestroy then disconnects the socket.
            mIOSocket.emit("widgetAdded", new Object[]{objData}, new Ack() {
                @Override
                public void call(Object... args) {
                    stopSelf();
                }
            });
        } catch (URISyntaxException | JSONException e) {
            e.printStackTrace();
            stopSelf();
        }
    }
}
