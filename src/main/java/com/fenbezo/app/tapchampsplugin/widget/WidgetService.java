/*
 * Binds the widget's collection view to a new GamesListProvider and passes on the request intent,
 * from which the provider reads the widget id.
 */
package com.fenbezo.app.tapchampsplugin.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new GamesListProvider(getApplicationContext(), intent);
    }
}
