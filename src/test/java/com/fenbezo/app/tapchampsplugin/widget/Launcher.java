/*
 * Stands in for the system and a launcher around the widget in Robolectric tests. It registers
 * providers and launchable games, runs the services queued on the shadow application one at a
 * time, waits for each to stop, and builds and lays out the widget's rows. After placing a widget
 * a test calls runStartedServices and then awaitStop. To see the rows on screen it calls rows and
 * then bindList.
 */
package com.fenbezo.app.tapchampsplugin.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fenbezo.app.tapchampsplugin.R;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the parts of Android and a home screen that Robolectric leaves out: content providers,
 * installed games, started services and the widget's list adapter.
 */
public class Launcher {

    /**
     * Android creates the manifest's providers at process start; Picasso.get() needs its own.
     */
    public static void startProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class,
                "com.fenbezo.app.com.squareup.picasso");
    }

    public static void installGame(Application app, String packageName) {
        // A launcher finds a game's start activity with this MAIN and LAUNCHER intent limited to
        // the package. For blockdrop the resolve info registered for it names
        // com.fenbezo.games.blockdrop.MainActivity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, info);
    }

    /**
     * Runs each service started so far, as Android would, and returns them.
     */
    public static List<Service> runStartedServices(Application app) throws Exception {
        List<Service> services = new ArrayList<>();
        Intent intent;
        // The queue is read until it is empty, so a service that another one starts during its
        // onStartCommand runs too. getComponent() is null for an intent with no explicit
        // component, which ends the loop with a NullPointerException; a class that is not a
        // Service fails asSubclass with ClassCastException.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            services.add(Robolectric.buildService(type, intent).create()
                    .startCommand(0, services.size() + 1).get());
        }
        return services;
    }

    /**
     * Waits up to 10 s for each service to stop itself, then lets the main looper deliver what
     * they sent before.
     */
    public static void awaitStop(List<Service> services) throws InterruptedException {
        for (Service service : services) {
            // Each service gets its own 10 s from when its wait begins, so three slow services
            // could take up to 30 s. The check repeats every 20 ms until the service has called
            // stopSelf.
            long end = System.currentTimeMillis() + 10_000;
            while (!shadowOf(service).isStoppedBySelf()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError(service + " did not stop");
                }
                Thread.sleep(20);
            }
        }
        // Runs the tasks that the services queued on the main looper, so the caller sees their
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The rows of WidgetService's factory, read off the main thread, as a launcher's list adapter
     * reads them.
     */
    public static List<RemoteViews> rows(Application app, int appWidgetId) throws Exception {
        Intent intent = new Intent(app, WidgetService.class)
                .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.setupService(WidgetService.class).onGetViewFactory(intent);
        factory.onCreate();
        List<RemoteViews> rows = new ArrayList<>();
        // getCount is read again on each pass. join makes the rows added on the reader thread
        // visible here; an exception thrown inside the thread is not passed on and leaves the list
        // short.
        Thread reader = new Thread(() -> {
            for (int i = 0; i < factory.getCount(); i++) {
                rows.add(factory.getViewAt(i));
            }
        });
        reader.start();
        reader.join();
        return rows;
    }

    /**
     * Shows the rows in the widget's list and lays the widget out at that size.
     */
    public static ListView bindList(Application app, View widget, List<RemoteViews> rows,
                                    int width, int height) {
        ListView list = widget.findViewById(R.id.listViewWidget);
        List<View> views = new ArrayList<>();
        for (RemoteViews row : rows) {
            // Lets the row's fill-in intent reach the list's click template.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            views.add(row.apply(app, list));
        }
        // The adapter ignores convertView and returns the same prebuilt views, with each position
        // as its id.
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public Object getItem(int position) {
                return views.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return views.get(position);
            }
        });
        // Exact specs of the given size make the ListView lay out its children, and only rows that
        // fit in the height become children; the tests read them with getChildCount and
        // getChildAt.
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        return list;
    }
}
