/*
 * Networking and image helpers used by the widget service. fetchString performs an authenticated
 * GET with the shared OkHttp client. cacheImages downloads images through Picasso so they land in
 * the disk cache set up in HTWidgetApp, and loadImage later reads them back without touching the
 * network. Both image methods size images to the screen width at a 25:11 aspect, so the two use
 * the same request size.
 */
package hr.welralor.tportal.taplikacije;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Util {

    /**
     * Blocking GET; returns the body text, or null on an I/O error or a non-2xx status. Because
     * execute is synchronous, it must run off the main thread.
     */
    public static String fetchString(String urlStr) {
        String result = null;
        OkHttpClient client = HTWidgetApp.getHttpClient();
        Request.Builder builder = new Request.Builder().url(urlStr);
        String encodedAuthorization = Base64.encodeToString(C.serverBasicAuth.getBytes(), 0,  C.serverBasicAuth.length(), Base64.NO_WRAP);
        builder.addHeader("Authorization", "Basic " + encodedAuthorization);
        Request request = builder.get().build();

        Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }

        if (response != null && response.isSuccessful()) {
            try {
                result = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (response != null) {
            response.close();
        }
        return result;
    }

    public static int getScreenWidthInPixel(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        Point size = new Point();
        // Display.getSize exists from API 13; older versions fall back to the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }
        return width;
    }

    /**
     * Expects full URLs. Picasso's get() blocks, so images load one after another. The first
     * IOException or null bitmap returns false, so true means every image loaded.
     */
    public static boolean cacheImages(List<String> imageUrls, Context context) {
        // The singleton that HTWidgetApp builds, so that no call starts threads of its own.
        Picasso picasso = Picasso.with(context);

        int imageWidth = getScreenWidthInPixel(context);
        // Sets a 25:11 aspect; for example, a width of 1080 gives 1080 / 25 * 11 = 475.2, which
        // truncates to 475.
        int imageHeight = (int)(imageWidth / 25f * 11f);

        for (String imageUrl : imageUrls) {
            RequestCreator loader = picasso.load(imageUrl).resize(imageWidth, imageHeight);
            Bitmap bm;
            try {
                bm = loader.get();
                if (bm == null) {
                    return false;
                }
             } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public static Bitmap loadImage(String imageUrl, Context context) {
        Bitmap bitmap = null;
        // Takes a path relative to the API host, unlike cacheImages. OFFLINE makes Picasso skip
        // the network, so a null result means the image is not cached.
        String fullImageUrl = C.serverUrl + imageUrl;
        int imageWidth = getScreenWidthInPixel(context);
        int imageHeight = (int)(imageWidth / 25f * 11f);

        // The singleton that HTWidgetApp builds, so that no call starts threads of its own.
        Picasso picasso = Picasso.with(context);
        RequestCreator loader = picasso.load(fullImageUrl).resize(imageWidth, imageHeight).networkPolicy(NetworkPolicy.OFFLINE);

        try {
            bitmap = loader.get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
