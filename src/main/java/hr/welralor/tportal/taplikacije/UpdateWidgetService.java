/*
 * Does all widget work off the main thread. Each incoming intent is either a click from one of the
 * widget's views or a refresh that carries widget ids. A refresh fetches the promotion list,
 * caches its images, stores the JSON in Preferences and redraws each listed widget. Clicks either
 * move that widget's carousel index or open a page in the browser. Preferences holds the shared
 * state: the promotions JSON, the rotate flag and each widget's last shown index under
 * "last_<id>".
 */
package hr.welralor.tportal.taplikacije;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import hr.welralor.tportal.taplikacije.model.Preferences;
import hr.welralor.tportal.taplikacije.model.Promotion;
import hr.welralor.tportal.taplikacije.model.PromotionResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * IntentService handles one intent at a time on a worker thread, so the blocking network and image
 * calls below do not stall the UI.
 */
public class UpdateWidgetService extends IntentService {

    private Tracker mTracker;

    public UpdateWidgetService() {
        super("UpdateWidgetService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running during the fetch and image downloads;
        // releasing it in finally means an exception cannot leave it held.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "htWidgetLock");
        mTracker = HTWidgetApp.getInstance().getDefaultTracker();

        wl.acquire();
        try {
            processIntent(intent);
        } finally {
            wl.release();
            Log.e("onHandleIntent", "finally");
        }
    }

    /**
     * The arrows move the index by +1 or -1, and the banner and the three buttons open pages. Any
     * other action is treated as a refresh that expects EXTRA_APPWIDGET_IDS.
     */
    private synchronized void processIntent(Intent intent) {
        if (C.WIDGET_BUTTON_RIGHT.equals(intent.getAction())) {
            onChangeImage(intent.getIntExtra("clickedWidgetId", 0), 1);
            HTWidgetApp.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("BUTTON")
                    .setAction("CLICK")
                    .setLabel("RIGHT ARROW")
                    .build());
        } else if (C.WIDGET_BUTTON_LEFT.equals(intent.getAction())) {
            onChangeImage(intent.getIntExtra("clickedWidgetId", 0), -1);
            HTWidgetApp.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("BUTTON")
                    .setAction("CLICK")
                    .setLabel("LEFT ARROW")
                    .build());
        } else if (C.WIDGET_BANNER.equals(intent.getAction())) {
            onPromotionClicked(intent.getIntExtra("clickedWidgetId", 0));
        } else if (C.WIDGET_BUTTON_APLIKACIJA.equals(intent.getAction())) {
            onAplikacijaButtonClick();
        } else if (C.WIDGET_BUTTON_WEBSHOP.equals(intent.getAction())) {
            onWebshopButtonClick();
        } else if (C.WIDGET_BUTTON_PODRSKA.equals(intent.getAction())) {
            onPodrskaButtonClick();
        } else {
            int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // When Preferences.isFirstTime() is true, each widget first shows the placeholder
            // before the slower fetch below, because a null list yields index -1.
            if (Preferences.isFirstTime()) {
                for (int wid : allWidgetIds) {
                    displayPromotion(wid, null, 0, true);
                }
            }

            // changes is true only when a different promotion set was saved with all its images
            // cached; displayPromotion then resets each widget to index 0.
            boolean changes = updatePromotions();
            List<Promotion> promotions = getPromotions();
            boolean rotate = Preferences.getBoolean("rotate", false);
            // With rotate on, each refresh advances every widget by one promotion; with it off,
            // the current one is redrawn.
            int step = rotate?1:0;
            for (int wid : allWidgetIds) {
                displayPromotion(wid, promotions, step, changes);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTracker = null;
    }

    private void onAplikacijaButtonClick() {
        launchBrowser(C.MOJ_T_APP);
    }

    private void onWebshopButtonClick() {
        launchBrowser(C.HT_WEBSHOP);
    }

    private void onPodrskaButtonClick() {
        launchBrowser(C.PODRSKA);
    }

    private void onPromotionClicked(int clickedWidgetId) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("BANNER_CLICK")
                .build());
        List<Promotion> promotions = getPromotions();
        // With offset 0 and changes false, this re-reads the widget's stored index, so the click
        // opens the promotion being shown; -1 means there is no list.
        int index = getPromotionToDisplay(clickedWidgetId, promotions, 0, false);
        if (index == -1) {
            launchBrowser(C.default_url);
        } else {
            Promotion p = promotions.get(index);
            launchBrowser(p.url);
        }
     }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service. Failures, such as no
     * app handling the URL, are only logged.
     */
    private void launchBrowser(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onChangeImage(int clickedWidgetId, int plusMinusStep) {
        List<Promotion> promotions = getPromotions();
        displayPromotion(clickedWidgetId, promotions, plusMinusStep, false);
    }

    /**
     * Clearing the container first stops dots piling up across updates; then one dot is added per
     * promotion, white at position and black elsewhere.
     */
    private void initDotsIndicator(RemoteViews views, List<Promotion> promotions, int position) {
        views.removeAllViews(R.id.dots_container);
        for (int i = 0; i < promotions.size(); i++) {
            if (i != position) {
                RemoteViews newView = new RemoteViews(getPackageName(), R.layout.dot_black);
                views.addView(R.id.dots_container, newView);
            } else {
                RemoteViews newView = new RemoteViews(getPackageName(), R.layout.dot_white);
                views.addView(R.id.dots_container, newView);
            }
        }
    }

    /**
     * Redraws one widget. Index -1, or an image missing from the cache, shows the placeholder with
     * the arrows and dots hidden. A single promotion hides the arrows and dots; two or more show
     * them and wire the arrows to this widget id.
     */
    private void displayPromotion(int wid, List<Promotion> promotions, int offset, boolean changes) {
        int toDisplayIndex = getPromotionToDisplay(wid, promotions, offset, changes);
        RemoteViews remoteViews = new RemoteViews(HTWidgetApp.getInstance().getPackageName(), R.layout.widget_layout);
        Context context = HTWidgetApp.getInstance();

        if (toDisplayIndex == -1) {
            remoteViews.setImageViewResource(R.id.banner, R.drawable.place_holder);
            remoteViews.setViewVisibility(R.id.dots_container, View.GONE);
            remoteViews.setViewVisibility(R.id.leftArrow, View.GONE);
            remoteViews.setViewVisibility(R.id.rightArrow, View.GONE);
        } else {
            Promotion promotion = promotions.get(toDisplayIndex);
            if (promotions.size() < 2) {
                remoteViews.setViewVisibility(R.id.leftArrow, View.GONE);
                remoteViews.setViewVisibility(R.id.rightArrow, View.GONE);
                remoteViews.setViewVisibility(R.id.dots_container, View.GONE);
            } else {
                initDotsIndicator(remoteViews, promotions, toDisplayIndex);
                remoteViews.setViewVisibility(R.id.dots_container, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.leftArrow, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rightArrow, View.VISIBLE);

                PendingIntent piLeft = buildPendingIntent(C.WIDGET_BUTTON_LEFT, context, wid);
                remoteViews.setOnClickPendingIntent(R.id.leftArrow, piLeft);
                PendingIntent piRight = buildPendingIntent(C.WIDGET_BUTTON_RIGHT, context, wid);
                remoteViews.setOnClickPendingIntent(R.id.rightArrow, piRight);
            }
            // Reads only from the disk cache; null means the image was never cached or has since
            // been evicted.
            Bitmap bm = Util.loadImage(promotion.image, getApplicationContext());
            if (bm != null) {
               remoteViews.setImageViewBitmap(R.id.banner, bm);
            } else {
                remoteViews.setImageViewResource(R.id.banner, R.drawable.place_holder);
                remoteViews.setViewVisibility(R.id.dots_container, View.GONE);
                remoteViews.setViewVisibility(R.id.leftArrow, View.GONE);
                remoteViews.setViewVisibility(R.id.rightArrow, View.GONE);
            }
        }

        // The banner and the three buttons are wired in every case, including the placeholder, so
        // these clicks still respond when there are no promotions.
        PendingIntent pi = buildPendingIntent(C.WIDGET_BANNER, context, wid);
        remoteViews.setOnClickPendingIntent(R.id.banner, pi);

        PendingIntent button_1 = buildPendingIntent(C.WIDGET_BUTTON_APLIKACIJA, context, wid);
        PendingIntent button_2 = buildPendingIntent(C.WIDGET_BUTTON_WEBSHOP, context, wid);
        PendingIntent button_3 = buildPendingIntent(C.WIDGET_BUTTON_PODRSKA, context, wid);
        remoteViews.setOnClickPendingIntent(R.id.button_1, button_1);
        remoteViews.setOnClickPendingIntent(R.id.button_2, button_2);
        remoteViews.setOnClickPendingIntent(R.id.button_3, button_3);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // This replaces the widget's whole view, which is why every click intent is set again
        // above.
        appWidgetManager.updateAppWidget(wid, remoteViews);
    }

    /**
     * Returns the index to show and stores it under "last_<wid>", or returns -1 for a null or
     * empty list. When changes is true, the index resets to 0. Otherwise offset is added and the
     * index wraps at both ends. With 3 promotions, stored 2 plus 1 gives 3, which wraps to 0;
     * stored 0 minus 1 gives -1, which wraps to 2.
     */
    private int getPromotionToDisplay(int wid, List<Promotion> promotions, int offset, boolean changes) {
        int lastDisplayed = 0;
        if (promotions == null || promotions.size() == 0) {
            lastDisplayed = -1; // nothing to display
        } else {
            if (changes) {
                Preferences.setInt("last_" + wid, 0);
            } else {
                lastDisplayed = Preferences.getInt("last_" + wid, -1);
                lastDisplayed += offset;
                if (lastDisplayed >= promotions.size()) {
                    lastDisplayed = 0;
                }
                if (lastDisplayed < 0) {
                    lastDisplayed = promotions.size() - 1;
                }
                Preferences.setInt("last_" + wid, lastDisplayed);
            }
        }
        return lastDisplayed;
    }

    /**
     * Parses the stored JSON on every call. It returns an empty list when nothing is stored, null
     * when PromotionResponse.parse returns null, and otherwise only the active promotions.
     */
    private List<Promotion> getPromotions() {
        List<Promotion> list = null;
        String promotionsString = Preferences.getString("promotions", null);
        if (promotionsString == null) {
            list = new ArrayList<>();
        } else {
            PromotionResponse promos = PromotionResponse.parse(promotionsString);
            if (promos != null) {
                list = promos.getActivePromotions();
            }
        }
        return list;
    }

    /**
     * Returns true only when the fetched response has status "OK", differs from the stored text
     * and all of its images were cached; only then is it saved along with its rotate flag. A
     * failed fetch, a bad status or a failed download leaves the stored set as it was.
     */
    private boolean updatePromotions() {
        boolean result = false;
        String existing = Preferences.getString("promotions", null);
        String newPromotions = fetchNewPromotions();
        if (newPromotions == null) {
            // error
        } else {
            PromotionResponse promos = PromotionResponse.parse(newPromotions);
            if (promos != null && promos.getStatus().equals("OK")) {
                if (newPromotions.equals(existing)) {
                    // no change, only re-download images missing from the cache
                    List<Promotion> active = promos.getActivePromotions();
                    // The first missing image triggers one download pass over the whole list, and
                    // the loop then stops.
                    for (int i = 0; i < active.size(); i++) {
                        if (Util.loadImage(active.get(i).image, getApplicationContext()) == null) {
                            downloadImages(promos.promotions);
                            break;
                        }
                    }
                } else {
                    // Images are cached before the JSON is saved, so a saved set has had all of
                    // its images fetched once.
                    boolean ok = downloadImages(promos.promotions);
                    if (!ok) {
                        // could not download all images
                    } else {
                        Preferences.setString("promotions", newPromotions);
                        Preferences.setBoolean("rotate", promos.rotate);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Prefixes each relative image path with the API host and caches the results. A null or empty
     * list counts as success.
     */
    private boolean downloadImages(List<Promotion> promotions) {
        boolean cacheImages = true;
        if (promotions != null && promotions.size() != 0) {
            List<String> imageUrls = new ArrayList<String>();
            for (Promotion p : promotions) {
                imageUrls.add(C.serverUrl + p.image);
            }
            cacheImages = Util.cacheImages(imageUrls, getApplicationContext());
        }
        return cacheImages;
    }

    private String fetchNewPromotions() {
        // Returns null on an I/O error or a non-2xx response, as Util.fetchString does.
        String url= C.serverUrl + "/promotions/?model=" + Build.MODEL + "&device=" + Build.DEVICE;
        return Util.fetchString(url);
    }

    /**
     * The widget id serves as both the extra and the request code. Since intent matching ignores
     * extras, this gives each widget its own PendingIntent per action instead of one shared across
     * widgets. FLAG_UPDATE_CURRENT refreshes the extra when an existing one is reused.
     */
    private static PendingIntent buildPendingIntent(String name, Context c, int clickedWidgetId) {
        Intent intent = new Intent(name);
        intent.putExtra("clickedWidgetId", clickedWidgetId);
        return PendingIntent.getBroadcast(c, clickedWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
