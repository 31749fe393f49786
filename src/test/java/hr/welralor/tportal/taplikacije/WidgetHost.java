package hr.welralor.tportal.taplikacije;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen's and the system's part, with Robolectric as the host: places widgets with the
 * real provider, delivers the update, runs the service the provider starts and taps the views by
 * sending the PendingIntents the widget set. run() starts the widget against the API at
 * -Dwidget.api; the plain test command does not run it, and WidgetTest drives the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    void place(int... ids) {
        for (int id : ids) {
            shadowOf(manager).bindAppWidgetId(id, new ComponentName(app, HTWidgetProvider.class));
        }
    }

    void update(int... ids) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        runStartedService();
    }

    void tap(int id, int viewId) {
        shadowOf(manager).getViewFor(id).findViewById(viewId).performClick();
        runStartedService();
    }

    /**
     * Delivers the pending broadcast, then runs the service that the provider started on its own
     * worker thread, as IntentService does on a device, and waits for it. A view that sends
     * nothing starts no service, and then none runs.
     */
    private void runStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return;
        }
        ServiceController<UpdateWidgetService> service =
                Robolectric.buildService(UpdateWidgetService.class, intent).create().startCommand(0, 1);
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();
        service.destroy();
    }

    /**
     * What a widget shows, as "image 320x140, white dot 1 of 3, arrows".
     */
    String shows(int id) {
        View widget = shadowOf(manager).getViewFor(id);
        ImageView banner = widget.findViewById(R.id.banner);
        Bitmap bitmap = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        int resource = ReflectionHelpers.getField(banner, "mResource");
        String shows = resource == R.drawable.place_holder ? "placeholder"
                : "image " + bitmap.getWidth() + "x" + bitmap.getHeight();
        ViewGroup dots = widget.findViewById(R.id.dots_container);
        if (dots.getVisibility() != View.VISIBLE) {
            shows += ", no dots";
        } else {
            for (int i = 0; i < dots.getChildCount(); i++) {
                if (((ColorDrawable) dots.getChildAt(i).getBackground()).getColor() == Color.WHITE) {
                    shows += ", white dot " + (i + 1) + " of " + dots.getChildCount();
                }
            }
        }
        boolean arrows = widget.findViewById(R.id.leftArrow).getVisibility() == View.VISIBLE
                && widget.findViewById(R.id.rightArrow).getVisibility() == View.VISIBLE;
        return shows + (arrows ? ", arrows" : ", no arrows");
    }

    /**
     * The URL of the browser intent the last tap started, or null.
     */
    String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /**
     * The analytics hits that the stand-in tracker logged since the last call.
     */
    String hits() {
        String hits = ShadowLog.getLogsForTag("Tracker").stream().map(item -> item.msg).collect(Collectors.joining(" "));
        ShadowLog.clear();
        return hits;
    }

    @Test
    public void run() {
        C.serverUrl = System.getProperty("widget.api", C.serverUrl);
        System.out.println("API: " + C.serverUrl);
        place(1, 2);
        update(1, 2);
        System.out.println("update:      widget 1: " + shows(1) + "; widget 2: " + shows(2));
        String[] names = {"right arrow", "left arrow", "banner", "button 1", "button 2", "button 3"};
        int[] views = {R.id.rightArrow, R.id.leftArrow, R.id.banner, R.id.button_1, R.id.button_2, R.id.button_3};
        for (int i = 0; i < views.length; i++) {
            tap(1, views[i]);
            System.out.printf("%-12s widget 1: %s; opened %s; hits %s%n", names[i] + ":", shows(1), opened(), hits());
        }
    }
}
