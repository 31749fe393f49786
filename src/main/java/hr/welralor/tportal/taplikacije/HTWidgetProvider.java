package hr.welralor.tportal.taplikacije;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the home screen's updates and the widget's click actions, and hands each to
 * UpdateWidgetService.
 */
public class HTWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, UpdateWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            super.onReceive(context, intent);
        } else {
            // One of the C action names that the widget's PendingIntents broadcast.
            Intent service = new Intent(context, UpdateWidgetService.class).setAction(intent.getAction());
            service.putExtra("clickedWidgetId", intent.getIntExtra("clickedWidgetId", 0));
            context.startService(service);
        }
    }
}
