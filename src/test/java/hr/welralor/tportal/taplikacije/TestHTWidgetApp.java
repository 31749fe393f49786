package hr.welralor.tportal.taplikacije;

import com.squareup.picasso.Picasso;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric makes a new application for each test in one class loader, where Picasso keeps its
 * singleton: clear it so that HTWidgetApp.onCreate can set its own, as in a new process.
 */
public class TestHTWidgetApp extends HTWidgetApp {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        super.onCreate();
    }
}
