/*
 * Runs the whole start in one Robolectric test with native graphics, so the bitmaps hold real
 * pixels. First the activity with a hand-built masked view is printed as a view tree and saved as
 * a PNG. Then the widget is placed against a local server, its rows and two taps are printed, and
 * the lines the server logged are listed. Nothing is asserted: a failure shows as an exception,
 * such as the server's wait running out.
 */
package com.fenbezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenbezo.app.tapchampsplugin.FenbeZoPlugin;
import com.fenbezo.app.tapchampsplugin.FenbeZoWidget;
import com.fenbezo.app.tapchampsplugin.ServerStub;
import com.fenbezo.app.tapchampsplugin.widget.Launcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under Robolectric: MainActivity through MainApplication and the React Native
 * stand-in, with the inverted masked view as the JS side would render it; then the home-screen
 * widget against the server stand-in. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Both steps share one application and one Robolectric environment, and they run in this
        // order.
        showApp();
        showWidget();
    }

    private void showApp() throws IOException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The JS renderer's part, once: a circle masking a green content view.
        ViewGroup masked = (ViewGroup) activity.createView("RNCInvertedMaskedView");
        View mask = new View(activity);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(Color.BLACK);
        mask.setBackground(circle);
        View content = new View(activity);
        content.setBackgroundColor(0xFF2E7D32);
        // The mask has to be added before the content, because the view takes child 0 as the mask
        // and draws the others as content.
        masked.addView(mask);
        masked.addView(content);
        activity.getReactRootView().addView(masked, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the pending layout, which gives masked the size of the root
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        int width = masked.getWidth();
        int height = masked.getHeight();
        // The mask is a centred square whose side is half the shorter side. For a 480x800 view,
        // side is 240 and the mask spans 120,280 to 360,520.
        int side = Math.min(width, height) / 2;
        // The masked view's onLayout does nothing, so its children get bounds only from these
        // calls. Without them the children would stay 0x0 and draw nothing.
        content.layout(0, 0, width, height);
        mask.layout((width - side) / 2, (height - side) / 2, (width + side) / 2,
                (height + side) / 2);

        View decor = activity.getWindow().getDecorView();
        System.out.println("MainActivity on screen:");
        print(decor, "  ");
        save(decor, "target/app-start.png");
    }

    private void showWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.startProviders();
        // The games are installed before the widget is placed, so its first update already finds
        // them.
        Launcher.installGame(app, "com.fenbezo.games.blockdrop");
        Launcher.installGame(app, "com.fenbezo.games.wordhunt");

        // close destroys the node process even when a step below throws.
        try (ServerStub server = new ServerStub()) {
            // The config has to be saved before the widget is created, because the services that
            // its update starts read it.
            FenbeZoPlugin.saveWidgetConfig(app, new JSONObject()
                    .put("apiEndpoint", server.url())
                    .put("jwtToken", "token-1001")
                    .put("userID", "1001")
                    .put("username", "ana")
                    .toString());

            // The home screen places the first widget: Robolectric's AppWidgetManager sends it
            // ENABLED, then updates it.
            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            int widgetId = shadowOf(manager).createWidget(FenbeZoWidget.class,
                    com.fenbezo.app.tapchampsplugin.R.layout.tap_champs_widget_info);
            // The services the update started are run and awaited, so the list is read only after
            // their work is done.
            Launcher.awaitStop(Launcher.runStartedServices(app));

            View widget = shadowOf(manager).getViewFor(widgetId);
            ListView list = Launcher.bindList(app, widget, Launcher.rows(app, widgetId), 480, 300);
            System.out.println("Widget rows:");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // The fill-in intent sits in the row's RemoteResponse tag. The first element of
                // the launch options pair is that intent, and its package extra is printed next to
                // the title.
                Intent fillIn = ((RemoteViews.RemoteResponse) row.getTag(
                        com.android.internal.R.id.fillInIntent)).getLaunchOptions(row).first;
                System.out.println("  " + ((TextView) row.findViewById(
                        com.fenbezo.app.tapchampsplugin.R.id.title)).getText() + "  "
                        + fillIn.getStringExtra(FenbeZoWidget.EXTRA_ITEM_CLICK_PACKAGENAME));
            }
            save(widget, "target/widget.png");

            // The tap on row 0 is expected to start its game. waitFor then holds the test for up
            // to 10 s until the server logs gameOpened, and fails otherwise.
            list.performItemClick(list.getChildAt(0), 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Row tap opened: " + shadowOf(app).getNextStartedActivity());
            server.waitFor("gameOpened");
            widget.findViewById(com.fenbezo.app.tapchampsplugin.R.id.empty_view).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes what it returns, so each print shows only an activity
            // started since the previous read, or null.
            System.out.println("Empty view tap opened: " + shadowOf(app).getNextStartedActivity());

            System.out.println("The server received:");
            for (String line : server.lines()) {
                System.out.println("  " + line);
            }
        }
    }

    /**
     * Prints one line per view: position relative to its parent, then size, e.g. "View at 120,280,
     * 240x240". Description, text and a hidden mark are added when present, and each level of
     * children is indented two more spaces.
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName())
                .append(" at ").append(view.getLeft()).append(',').append(view.getTop())
                .append(", ").append(view.getWidth()).append('x').append(view.getHeight());
        if (view.getContentDescription() != null) {
            line.append(" \"").append(view.getContentDescription()).append('"');
        }
        if (view instanceof TextView) {
            line.append(" text \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(" (hidden)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void save(View view, String path) throws IOException {
        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
