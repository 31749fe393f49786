/*
 * Sets up process-wide services when the app starts: crash reporting, Joda time-zone data, one
 * shared OkHttp client, and the Picasso singleton backed by a disk cache. The instance stores
 * itself in a static field, so the widget service and Util can reach the client, tracker and
 * Picasso builder without a Context. These static getters depend on onCreate having run first,
 * which Android does before any component of the process starts.
 */
package hr.welralor.tportal.taplikacije;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.OkHttpClient;

public class HTWidgetApp extends Application {

    private Tracker mTracker;
    private OkHttpClient client;
    /**
     * Assigned in onCreate; getHttpClient and getPicassoBuilder read it.
     */
    private static HTWidgetApp instance;
    private Picasso.Builder picassoBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        JodaTimeAndroid.init(this);
        instance = this;
        initHttpClient();
        initPicasso();
    }

    /**
     * Builds the tracker on first call; synchronized so that concurrent callers share a single
     * Tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    private void initPicasso() {
        picassoBuilder = new Picasso.Builder(this);
        // The 30 MB disk cache lives in the files directory.
        // Util.loadImage reads only from cache and depends on it.
        picassoBuilder.downloader(new OkHttp3Downloader(getApplicationContext().getFilesDir(), 30L*1024*1024));
        Picasso.setSingletonInstance(picassoBuilder.build());
    }

    public static OkHttpClient getHttpClient() {
        return getInstance().client;
    }

    private void initHttpClient() {
        client = new OkHttpClient();
    }

    public static HTWidgetApp getInstance() {
        return instance;
    }

    public static Picasso.Builder getPicassoBuilder() {
        return instance.picassoBuilder;
    }
}
