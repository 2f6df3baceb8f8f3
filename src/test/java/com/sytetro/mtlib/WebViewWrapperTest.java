/*
 * Checks the web view that MainActivity opens over the game: what showWebView loads and sets, how
 * the close button reacts to a touch that slides off it, how links are routed by their scheme, and
 * that a page still open when the activity is destroyed comes back with the next activity. setUp
 * keeps the controller for the lifecycle test. tearDown closes any web view left open, because
 * isWebViewOpen is static state and would otherwise carry into the next test.
 */
package com.sytetro.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import jp.ne.cybenex.t7s.R;

@RunWith(HostRunner.class)
public class WebViewWrapperTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Launch.start();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (MainActivity.isWebViewOpen()) {
            activity.onClickClose(null);
        }
    }

    private WebView webView() {
        return Launch.find(activity.getWindow().getDecorView(), WebView.class);
    }

    @Test
    public void showWebViewLoadsWithCookieDeviceHeaderAndAgentHoldsTheLoopAndCloses() throws Exception {
        // The surface is brought up first, so the test can see frames stop reaching the engine
        // while the page is open and start again after it closes.
        Launch.bringUpSurface(activity);
        int mark = Launch.engineLines().size();
        MainActivity.showWebView("http://127.0.0.1/invite/main?sid=abc");

        assertTrue(MainActivity.isWebViewOpen());
        assertEquals("http://127.0.0.1/invite/main?sid=abc", shadowOf(webView()).getLastLoadedUrl());
        // The X-Device-X header goes with the request; only its presence is checked, not its
        // value.
        assertTrue(shadowOf(webView()).getLastAdditionalHttpHeaders().containsKey("X-Device-X"));
        assertEquals(DeviceInfo.getUserAgent(), webView().getSettings().getUserAgentString());
        // The sid query parameter is also stored as a cookie for the page's URL.
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1/invite/main").contains("sid=abc"));
        assertTrue(Launch.engineSince(mark).contains("[mtlib] nativeWebViewSetDisable(false)"));

        assertFalse(Launch.framesReachEngine());

        View close = activity.findViewById(R.id.button1);
        // Pressing swaps the background to the pushed image. Sliding 60 px left off the button and
        // releasing there restores the normal image and leaves the view open.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(R.drawable.button_close_push, shadowOf(close.getBackground()).getCreatedFromResId());
        assertTrue(MainActivity.isWebViewOpen());
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -60, 5, 0)); // slid off
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -60, 5, 0));
        assertEquals(R.drawable.button_close, shadowOf(close.getBackground()).getCreatedFromResId());
        assertTrue(MainActivity.isWebViewOpen());
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0)); // released on it
        // Only a release on the button closes the view, sends nativeWebViewSetDisable(true) and
        // lets frames reach the engine again.
        assertFalse(MainActivity.isWebViewOpen());
        assertTrue(Launch.engineSince(mark).contains("[mtlib] nativeWebViewSetDisable(true)"));
        assertTrue(Launch.framesReachEngine());
    }

    @Test
    public void linksOpenTheBrowserMoveTheSceneOrLoadInPlace() throws Exception {
        MainActivity.showWebView("http://127.0.0.1/news");
        WebView view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();

        // webto: is rewritten to http: and handed to an outside activity, so the scheme decides
        // that the link leaves the app.
        assertTrue(client.shouldOverrideUrlLoading(view, "webto://127.0.0.1/shop"));
        assertEquals("http://127.0.0.1/shop", shadowOf(activity).getNextStartedActivity().getDataString());
        // contents: links also leave the app as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "contents://top"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar1);
        // Finishing a page hides the progress bar. A plain http link returns false so the WebView
        // loads it in place, and the bar shows again.
        client.onPageFinished(view, "http://127.0.0.1/news");
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/next"));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(MainActivity.isWebViewOpen());

        int mark = Launch.engineLines().size();
        // sceneto: passes the whole URL to nativeMoveScene and closes the web view.
        assertTrue(client.shouldOverrideUrlLoading(view, "sceneto:gacha"));
        assertTrue(Launch.engineSince(mark).contains("[mtlib] nativeMoveScene(sceneto:gacha)"));
        assertFalse(MainActivity.isWebViewOpen());
    }

    @Test
    public void aWebViewOpenWhenDestroyedIsReopenedOnTheNextResume() {
        MainActivity.showWebView("http://127.0.0.1/event");
        // Destroying the activity closes the view but keeps its URL, so the next activity reopens
        // it and loads the same page again.
        controller.pause().stop().destroy();
        assertFalse(MainActivity.isWebViewOpen());

        activity = Launch.start().get();
        assertTrue(MainActivity.isWebViewOpen());
        assertEquals("http://127.0.0.1/event", shadowOf(webView()).getLastLoadedUrl());
    }
}
