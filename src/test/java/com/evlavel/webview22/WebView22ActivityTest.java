/*
 * Robolectric tests that drive WebView22Activity through its WebView and the Robolectric shadow of
 * that WebView. Each test calls launch(), which caches the activity and its WebView in fields.
 * Tests then take the WebViewClient or WebChromeClient from the shadow and call its callbacks
 * directly. They assert on the last loaded URL, the requested orientation, the user agent, or the
 * values read back through prefs().
 */
package com.evlavel.webview22;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evlavel.OnlineAVL.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebView22ActivityTest {

    /**
     * Expected start page when no URL is saved, and also the page that stays loaded after a link
     * the activity handles itself.
     */
    static final String HOME = "https://avl.example/iavl/account/changeCountry.html";
    WebView22Activity activity;
    WebView webView;

    /**
     * Each call replaces the activity and webView fields, so after a second launch every assertion
     * refers to the new instance.
     */
    ShadowWebView launch() {
        activity = Robolectric.buildActivity(WebView22Activity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        return shadowOf(webView);
    }

    /**
     * Opens the activity's own preferences file by its PREFS_NAME constant, so values the activity
     * stored can be read here.
     */
    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(WebView22Activity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void launchLoadsDefaultPageWithJavaScript() {
        assertEquals(HOME, launch().getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void screenSizeSetsOrientationAndUserAgent() {
        launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The user agent must end with the orientation word followed by a number made of digits
        // and dots.
        assertTrue(webView.getSettings().getUserAgentString().matches(".* Portrait [0-9.]+"));
        // The first launch uses the default qualifiers and gets portrait; switching to an xlarge
        // landscape configuration before relaunching must give landscape.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-mdpi");
        launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(webView.getSettings().getUserAgentString().matches(".* Landscape [0-9.]+"));
    }

    @Test
    public void linksToGeoTelMailtoAreHandledOthersLoad() {
        ShadowWebView shadow = launch();
        WebViewClient client = shadow.getWebViewClient();
        // These schemes return true but load nothing in the WebView, so the last loaded URL stays
        // HOME.
        for (String link : new String[] {"geo:0,0", "tel:123", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link));
            assertEquals(HOME, shadow.getLastLoadedUrl());
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://avl.example/page"));
        assertEquals("https://avl.example/page", shadow.getLastLoadedUrl());
    }

    @Test
    public void userAndBaseUrlAreRemembered() {
        WebViewClient client = launch().getWebViewClient();
        // From /iAVL/Home/Main/bob the activity stores "bob" as the user and everything before
        // /Home as the base URL.
        client.shouldOverrideUrlLoading(webView, "https://avl.example/iAVL/Home/Main/bob");
        assertEquals("bob", prefs().getString("user", null));
        assertEquals("https://avl.example/iAVL", prefs().getString("url", null));
        // the page finished right after a handled link is skipped once
        client.onPageFinished(webView, "https://other.example/iAVL/Home/Main/ann");
        assertEquals("bob", prefs().getString("user", null));
        // The second call is not skipped, so user "ann" and the other host's base URL replace the
        // stored values.
        client.onPageFinished(webView, "https://other.example/iAVL/Home/Main/ann");
        assertEquals("ann", prefs().getString("user", null));
        assertEquals("https://other.example/iAVL", prefs().getString("url", null));
    }

    @Test
    public void storedUserNameIsAddedToLinks() {
        ShadowWebView shadow = launch();
        WebViewClient client = shadow.getWebViewClient();
        // No user is stored yet, so the URL loads unchanged.
        client.shouldOverrideUrlLoading(webView, "https://avl.example/a?x=1");
        assertEquals("https://avl.example/a?x=1", shadow.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "https://avl.example/iAVL/Home/Main/bob");
        // With no query string, the stored user is appended after "?".
        assertEquals("https://avl.example/iAVL/Home/Main/bob?user=bob", shadow.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "https://avl.example/a?x=1");
        // With an existing query, the user is appended with "&".
        assertEquals("https://avl.example/a?x=1&user=bob", shadow.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "https://avl.example/a?User=ann");
        // A link that already has a User parameter, even in another letter case, is left as is.
        assertEquals("https://avl.example/a?User=ann", shadow.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "https://avl.example/iAVL/Home/Main/");
        // With nothing after /Main/, no user parameter is added.
        assertEquals("https://avl.example/iAVL/Home/Main/", shadow.getLastLoadedUrl());
    }

    @Test
    public void relaunchLoadsSavedUrl() {
        // commit() writes synchronously, so the value is present before launch() reads it.
        prefs().edit().putString("url", "https://avl.example/iAVL").commit();
        assertEquals("https://avl.example/iAVL", launch().getLastLoadedUrl());
    }

    @Test
    public void geolocationPromptAsksTheUser() {
        WebChromeClient client = launch().getWebChromeClient();
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            Object[] answer = new Object[3];
            client.onGeolocationPermissionsShowPrompt("https://avl.example",
                    (origin, allow, retain) -> { answer[0] = origin; answer[1] = allow; answer[2] = retain; });
            // Nothing is passed to the callback until a dialog button is pressed.
            assertNull(answer[0]);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            // Runs the main-looper work queued by the click before the answer is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Allow is true only for the positive button, and retain is false in both cases.
            assertArrayEquals(new Object[] {"https://avl.example", button == AlertDialog.BUTTON_POSITIVE, false}, answer);
        }
    }
}
