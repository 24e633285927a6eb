/*
 * Checks the Html155610 web screen under Robolectric through its WebView shadow and the
 * WebViewClient it installs. The tests cover the page it loads at start, the refresh menu entry
 * after a failed load, and how links are handled: tel, mailto and market links go to other apps as
 * intents, while http links stay in the WebView. A last test covers the back key once the renderer
 * is gone. Each test builds its own activity with setup(), so the WebView exists and has loaded
 * its page before any check.
 */
package com.mivorio.dev897117.app1034306;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Html155610Test {

    /**
     * The asset page the screen loads at start. The tests also report it to the client as the
     * started page and expect refresh to load it again.
     */
    private static final String PAGE = "file:///android_asset/Html155610/index.html";

    @Test
    public void loadsItsPageAndRefreshReloadsItAfterAnError() {
        Html155610 activity = Robolectric.buildActivity(Html155610.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals(PAGE, web.getLastLoadedUrl());

        // The page started, then failed and was replaced by the blank placeholder.
        web.getWebViewClient().onPageStarted(activity.webView, PAGE, null);
        // After this load the WebView's last URL is about:blank. The check below can therefore
        // pass only if refresh loads the page reported as started, rather than whatever was loaded
        // last.
        activity.webView.loadUrl("about:blank");
        // A bare MenuBuilder filled by onCreateOptionsMenu holds real items with the screen's ids
        // without any toolbar, so findItem gives the entry a user would tap.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void appLinksGoOutAsIntentsAndWebLinksStay() {
        Html155610 activity = Robolectric.buildActivity(Html155610.class).setup().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Each row pairs a link with the intent action the screen must start for it: dial for tel,
        // view for mailto and market.
        String[][] links = {
                {"tel:5550100", Intent.ACTION_DIAL},
                {"mailto:info@localhost", Intent.ACTION_VIEW},
                {"market://details?id=x", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            // true from shouldOverrideUrlLoading means the WebView does not load the link itself.
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, link[0]));
            // getNextStartedActivity takes the recorded start off the queue, so each pass of the
            // loop sees only the intent of its own link.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], intent.getAction());
            assertEquals(link[0], intent.getDataString());
        }
        // false leaves an http link to the WebView, and no activity start is recorded for it.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://localhost/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no app to take it, the link is still consumed and a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, a start that no activity resolves throws
        // ActivityNotFoundException, as on a device without a dialer.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:5550100"));
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesTheScreen() {
        Html155610 activity = Robolectric.buildActivity(Html155610.class).setup().get();
        // true tells the WebView that its client handled the renderer's death; the screen then
        // drops its WebView.
        assertTrue(shadowOf(activity.webView).getWebViewClient().onRenderProcessGone(activity.webView, null));
        assertNull(activity.webView);
        // Back is sent as a down and an up event, as a real key press arrives. With no WebView
        // left there is no page history to go back in, so the activity finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
