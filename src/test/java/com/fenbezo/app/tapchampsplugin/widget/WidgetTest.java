/*
 * Tests the home-screen widget end to end under Robolectric. A test saves a config through
 * FenbeZoPlugin.saveWidgetConfig, places a widget through the shadow AppWidgetManager and runs the
 * services that placing starts. It then checks the ServerStub's requests, the saved "games"
 * preference, the rows as laid out, or the activity started by a tap.
 */
package com.fenbezo.app.tapchampsplugin.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenbezo.app.tapchampsplugin.FenbeZoPlugin;
import com.fenbezo.app.tapchampsplugin.FenbeZoWidget;
import com.fenbezo.app.tapchampsplugin.R;
import com.fenbezo.app.tapchampsplugin.ServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * setUp registers both packages as launchable games. The first test expects any other package,
     * such as turboracer, to be left out of the saved games.
     */
    private static final String BLOCKDROP = "com.fenbezo.games.blockdrop";
    private static final String WORDHUNT = "com.fenbezo.games.wordhunt";

    private Application mApp;
    /**
     * A new ServerStub per test: its url() becomes the config's apiEndpoint, so the plugin's
     * requests land on it, and tearDown closes it.
     */
    private ServerStub mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Launcher.startProviders();
        Launcher.installGame(mApp, BLOCKDROP);
        Launcher.installGame(mApp, WORDHUNT);
        mServer = new ServerStub();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /**
     * Returns a new full config on each call, so a test can remove one key to make a partial
     * config without touching other tests.
     */
    private JSONObject config() throws Exception {
        return new JSONObject().put("apiEndpoint", mServer.url()).put("jwtToken", "token-1001")
                .put("userID", "1001").put("username", "ana");
    }

    /**
     * Places a widget as the home screen does and runs the services that it starts.
     */
    private int placeWidget() throws Exception {
        int widgetId = shadowOf(AppWidgetManager.getInstance(mApp))
                .createWidget(FenbeZoWidget.class, R.layout.tap_champs_widget_info);
        Launcher.awaitStop(Launcher.runStartedServices(mApp));
        return widgetId;
    }

    private ListView showRows(int widgetId) throws Exception {
        View widget = shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(widgetId);
        return Launcher.bindList(mApp, widget, Launcher.rows(mApp, widgetId), 480, 300);
    }

    /**
     * The row was applied as a collection child, so its fill-in response is stored as a tag under
     * the internal fillInIntent id. The first of its launch options is the fill-in Intent.
     */
    private static Intent fillIn(View row) {
        return ((RemoteViews.RemoteResponse) row.getTag(com.android.internal.R.id.fillInIntent))
                .getLaunchOptions(row).first;
    }

    @Test
    public void updateFetchesTheInstalledGamesAndShowsThemAsRows() throws Exception {
        FenbeZoPlugin.saveWidgetConfig(mApp, config().toString());
        int widgetId = placeWidget();

        assertTrue(mServer.waitFor("getUserGames").contains("{\"user_id\":\"1001\"}"));
        String games = PreferenceManager.getDefaultSharedPreferences(mApp).getString("games", "");
        assertTrue(games.contains(BLOCKDROP) && games.contains(WORDHUNT));
        assertTrue("a game that is not installed is left out", !games.contains("turboracer"));

        ListView list = showRows(widgetId);
        assertEquals(2, list.getChildCount());
        // Child 1 is the second row; its fill-in intent must carry position 1 and the Word Hunt
        // package for a tap to open that game.
        View row = list.getChildAt(1);
        assertEquals("Word Hunt", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // A drawable means the row's icon was loaded, which needs the Picasso provider started in
        // setUp.
        assertNotNull(((ImageView) row.findViewById(R.id.imageView)).getDrawable());
        assertEquals(1, fillIn(row).getIntExtra(FenbeZoWidget.EXTRA_ITEM_CLICK_POSITION, -1));
        assertEquals(WORDHUNT, fillIn(row).getStringExtra(FenbeZoWidget.EXTRA_ITEM_CLICK_PACKAGENAME));
    }

    @Test
    public void withoutAFullConfigTheSavedGamesAreShownAndNothingIsFetched() throws Exception {
        // Saves one game, with an icon URL on the stub server, before any widget exists; commit
        // writes it before the widget reads it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("games",
                "[{\"imageUrl\":\"" + mServer.url() + "/icons/red.png\",\"title\":\"Saved\","
                        + "\"packageName\":\"" + BLOCKDROP + "\"}]").commit();
        JSONObject noToken = config();
        noToken.remove("jwtToken");
        // Each partial config, an empty string and a config with no jwtToken, places a fresh
        // widget that must list only the saved game.
        for (String config : new String[]{"", noToken.toString()}) {
            FenbeZoPlugin.saveWidgetConfig(mApp, config);
            ListView list = showRows(placeWidget());
            assertEquals(1, list.getChildCount());
            assertEquals("Saved", ((TextView) list.getChildAt(0).findViewById(R.id.title))
                    .getText().toString());
        }
        assertEquals(1, mServer.lines().size());
    }

    @Test
    public void enablingTheWidgetReportsItToTheServer() throws Exception {
        FenbeZoPlugin.saveWidgetConfig(mApp, config().toString());
        placeWidget();
        assertTrue(mServer.waitFor("widgetAdded").contains("{\"user_id\":\"1001\"}"));
    }

    @Test
    public void tappingARowOpensTheGameAndTracksIt() throws Exception {
        FenbeZoPlugin.saveWidgetConfig(mApp, config().toString());
        ListView list = showRows(placeWidget());

        // Clicking child 0 fills that row's intent into the list's click template; idling the main
        // looper then lets the tap take effect.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(BLOCKDROP, shadowOf(mApp).getNextStartedActivity().getPackage());
        assertTrue(mServer.waitFor("gameOpened").contains(
                "{\"username\":\"ana\",\"packagename\":\"" + BLOCKDROP + "\"}"));
    }

    @Test
    public void aTapWithoutAPositionOrAFullConfigOpensNothing() throws Exception {
        ComponentName widget = new ComponentName(mApp, FenbeZoWidget.class);
        FenbeZoPlugin.saveWidgetConfig(mApp, config().toString());
        mApp.sendBroadcast(new Intent(GamesListProvider.CLICK_ACTION).setComponent(widget)
                .putExtra(FenbeZoWidget.EXTRA_ITEM_CLICK_PACKAGENAME, BLOCKDROP));

        JSONObject noUsername = config();
        noUsername.remove("username");
        FenbeZoPlugin.saveWidgetConfig(mApp, noUsername.toString());
        mApp.sendBroadcast(new Intent(GamesListProvider.CLICK_ACTION).setComponent(widget)
                .putExtra(FenbeZoWidget.EXTRA_ITEM_CLICK_POSITION, 0)
                .putExtra(FenbeZoWidget.EXTRA_ITEM_CLICK_PACKAGENAME, BLOCKDROP));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void tappingTheEmptyWidgetOpensFenbeZo() throws Exception {
        // No config or games are saved here, so the widget has nothing to list and shows its empty
        // view.
        int widgetId = placeWidget();
        View widget = shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(widgetId);

        widget.findViewById(R.id.empty_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.fenbezo.app.MainActivity", opened.getComponent().getClassName());
        // Starting an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK, so the empty
        // view's intent must carry it.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
