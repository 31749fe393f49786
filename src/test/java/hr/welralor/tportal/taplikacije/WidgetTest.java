/*
 * Drives the widget through WidgetHost against a MockWebServer that stands for the API, and checks
 * what widget 1 shows, which URL a tap opens, the tracker's hits and the stored preferences. setUp
 * starts the server, points C.serverUrl at it and places widget 1. The dispatcher reads the
 * promotions and credentials fields on every request, so a test that changes them before an update
 * changes what that update receives.
 */
package hr.welralor.tportal.taplikacije;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hr.welralor.tportal.taplikacije.model.Preferences;

import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The four jobs through the provider, as the home screen drives it, against a local server that
 * stands for the API.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Single quotes keep the JSON readable inside Java strings; the dispatcher turns them into
     * double quotes before sending.
     */
    private static final String THREE = "{'status':'OK','promotions':[{'url':'http://one','image':'/1.png'},"
            + "{'url':'http://two','image':'/2.png'},{'url':'http://three','image':'/3.png'}]}";
    /**
     * The shows() text expected while the first of the three is shown.
     */
    private static final String FIRST = "image 320x140, white dot 1 of 3, arrows";

    private final WidgetHost host = new WidgetHost();
    private final MockWebServer server = new MockWebServer();
    private String promotions = THREE;
    /**
     * The only Authorization value the server accepts for /promotions/; a test replaces it to have
     * the request refused.
     */
    private String credentials = Credentials.basic("api", "YOUR_API_PASSWORD");

    @Before
    public void setUp() throws Exception {
        // Read once from a path relative to the working directory, so tests must run from the
        // folder that holds stubs/.
        final byte[] png = Files.readAllBytes(Paths.get("stubs/api/example/red.png"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path other than /promotions/ gets the same PNG, so each promotion's image
                // loads.
                if (!request.getPath().startsWith("/promotions/")) {
                    return new MockResponse().setBody(new Buffer().write(png));
                } else if (!credentials.equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401);
                }
                return new MockResponse().setBody(promotions.replace('\'', '"'));
            }
        });
        server.start();
        // The port is only known once the server has started, so this follows start().
        C.serverUrl = "http://127.0.0.1:" + server.getPort();
        host.place(1);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void refreshShowsTheFirstOfThreeWithDotsAndArrows() {
        // Equal thread counts before and after mean the update started no further thread with
        // Picasso's dispatcher name.
        int loaders = picassoDispatchers();
        host.update(1);
        assertEquals(FIRST, host.shows(1));
        assertEquals("no new image loaders", loaders, picassoDispatchers());
    }

    private static int picassoDispatchers() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().equals("Picasso-Dispatcher") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void refusedCredentialsShowThePlaceholderAndStoreNothing() {
        credentials = Credentials.basic("api", "other");
        host.update(1);
        assertEquals("placeholder, no dots, no arrows", host.shows(1));
        // The refused request stored nothing, so the "promotions" key is still absent.
        assertTrue(Preferences.isFirstTime());
    }

    @Test
    public void onlyPromotionsWithinTheirWindowAreShown() {
        promotions = "{'status':'OK','promotions':[{'url':'http://ended','image':'/1.png','end':'2020-01-01T00:00:00Z'},"
                + "{'url':'http://now','image':'/2.png','start':'2020-01-01T00:00:00Z','end':'2099-01-01T00:00:00Z'},"
                + "{'url':'http://later','image':'/3.png','start':'2099-01-01T00:00:00+01:00'}]}";
        host.update(1);
        host.tap(1, R.id.rightArrow);
        assertEquals("image 320x140, no dots, no arrows", host.shows(1));
        host.tap(1, R.id.banner);
        assertEquals("http://now", host.opened());
    }

    @Test
    public void arrowsWrapAtBothEndsAndSendHits() {
        host.update(1);
        // From the first of three, left wraps to the third; right from there wraps back to the
        // first.
        host.tap(1, R.id.leftArrow);
        assertEquals("image 320x140, white dot 3 of 3, arrows", host.shows(1));
        assertEquals("{category=BUTTON, action=CLICK, label=LEFT ARROW}", host.hits());
        host.tap(1, R.id.rightArrow);
        assertEquals(FIRST, host.shows(1));
        assertEquals("{category=BUTTON, action=CLICK, label=RIGHT ARROW}", host.hits());
    }

    @Test
    public void bannerOpensTheShownPromotionOrTheDefaultUrl() {
        // This text does not parse, so no set is stored and the banner falls back to
        // C.default_url.
        promotions = "not a response";
        host.update(1);
        host.tap(1, R.id.banner);
        assertEquals(C.default_url, host.opened());
        promotions = THREE;
        host.update(1);
        host.tap(1, R.id.rightArrow);
        host.tap(1, R.id.banner);
        assertEquals("http://two", host.opened());
        // hits() also holds the right arrow's hit, so only the end of the string is checked.
        assertTrue(host.hits().endsWith("{category=Action, action=BANNER_CLICK}"));
    }

    @Test
    public void buttonsOpenTheirUrls() {
        host.update(1);
        host.tap(1, R.id.button_1);
        assertEquals(C.MOJ_T_APP, host.opened());
        host.tap(1, R.id.button_2);
        assertEquals(C.HT_WEBSHOP, host.opened());
        host.tap(1, R.id.button_3);
        assertEquals(C.PODRSKA, host.opened());
    }

    @Test
    public void rotateMovesOnEachRefreshAndANewSetRestartsAtTheFirst() {
        promotions = THREE.replace("'promotions'", "'rotate':true,'promotions'");
        host.update(1);
        assertEquals(FIRST, host.shows(1));
        // With rotate set, each refresh moves one ahead: the second update shows dot 2.
        host.update(1);
        assertEquals("image 320x140, white dot 2 of 3, arrows", host.shows(1));
        // Changing one image makes a different set, so the next update starts again at the first.
        promotions = THREE.replace("/3.png", "/4.png");
        host.update(1);
        assertEquals(FIRST, host.shows(1));
    }

    @Test
    public void responsesThatAreNotAnOkSetLeaveTheStoredSetAndTheWidget() {
        host.update(1);
        host.tap(1, R.id.rightArrow);
        String shown = host.shows(1);
        // Neither the unparsable text nor the ERROR status, even with a changed image, replaces
        // the stored set or moves the widget off the second promotion.
        for (String response : new String[]{"<html>error</html>", THREE.replace("OK", "ERROR").replace("/3", "/4")}) {
            promotions = response;
            host.update(1);
            assertEquals(shown, host.shows(1));
            assertEquals(THREE.replace('\'', '"'), Preferences.getString("promotions", null));
        }
    }
}
