/*
 * Holds shared constants: the credentials and host for the promotions API, the intent actions sent
 * by the widget's clickable views, and the pages those buttons open.
 */
package hr.welralor.tportal.taplikacije;

public class C {
     /**
      * Sent Base64-encoded as the HTTP Basic Authorization header on every Util.fetchString
      * request.
      */
     public static String serverBasicAuth =  "api:YOUR_API_PASSWORD";

    /**
     * Broadcast actions put on widget click intents; UpdateWidgetService.processIntent dispatches
     * on these values, so each one must stay distinct.
     */
    public static String WIDGET_BUTTON_LEFT = "htwidget.WIDGET_BUTTON_LEFT";
    public static String WIDGET_BUTTON_RIGHT = "htwidget.WIDGET_BUTTON_RIGHT";
    public static String WIDGET_BANNER = "htwidget.WIDGET_BANNER";
    public static String WIDGET_BUTTON_APLIKACIJA = "htwidget.WIDGET_BUTTON_APLIKACIJA";
    public static String WIDGET_BUTTON_WEBSHOP = "htwidget.WIDGET_BUTTON_WEBSHOP";
    public static String WIDGET_BUTTON_PODRSKA = "htwidget.WIDGET_BUTTON_PODRSKA";
    // The promotions API host; image paths from the API are relative to it.
    public static String serverUrl = "https://widget-api.example";
    // opened when the banner is clicked but no promotion is available
    public static String default_url = "https://www.operator.example/?utm_source=widget&utm_campaign=widget-button" +
            "&utm_medium=mobile&utm_content=webshop-button";
    /**
     * Opened by the application, webshop and support buttons respectively.
     */
    public static String MOJ_T_APP = "https://play.google.com/store/apps/details?id=com.example.selfcare&hl=hr";
    public static String HT_WEBSHOP = "https://www.operator.example/?utm_source=widget&utm_campaign=widget-button" +
            "&utm_medium=mobile&utm_content=webshop-button";
    public static String PODRSKA = "https://www.operator.example/podrska?utm_source=widget&utm_campaign" +
            "=widget-button&utm_medium=mobile&utm_content=podrska-button";
}
