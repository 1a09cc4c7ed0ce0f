/*
 * Checks MainActivity's WebView behaviour under Robolectric: the cover during the first load,
 * footer visibility per URL, footer buttons, the back key and link routing. It also covers the
 * script bridge, the share requests, the file chooser and NotifiUrlActivity's load. Each test
 * starts from a fresh activity set up by launch(). The shadow WebView fires no client callbacks,
 * so tests call the WebViewClient directly and build history with pushEntryToHistory.
 */
package com.e5e.jkbb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the URL the activity loads at launch.
     */
    static final String HOME = "http://portal.example";
    private MainActivity main;
    private WebView web;
    private ShadowWebView page;

    /** Calls the bridge that the WebView registers as e5eapi, as the page's script does. */
    static void e5eapi(MainActivity activity, String method, String... args) throws Exception {
        // The bridge object is found by its registered name and its method is called by
        // reflection, with one String parameter per argument. For example, two args look up
        // method(String, String).
        Object api = shadowOf((WebView) activity.findViewById(R.id.wView)).getJavascriptInterface("e5eapi");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        api.getClass().getMethod(method, types).invoke(api, (Object[]) args);
    }

    @Before
    public void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = main.findViewById(R.id.wView);
        page = shadowOf(web);
    }

    private int shown(int id) {
        return main.findViewById(id).getVisibility();
    }

    /** The back key, handed to the WebView's key listener as View.dispatchKeyEvent does. */
    private boolean back() {
        // The listener set by setOnKeyListener is read from View's private fields, because the
        // shadow has no way to deliver a key to it. These field names are internal to the
        // framework.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        return keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void launchShowsTheCoverUntilTheFirstPageFinishes() {
        assertEquals(HOME, page.getLastLoadedUrl());
        // Before onPageFinished the cover is visible and the WebView hidden; after it the two
        // swap. A later page start leaves the cover hidden.
        page.getWebViewClient().onPageStarted(web, HOME, null);
        assertEquals(View.VISIBLE, shown(R.id.mypic));
        assertEquals(View.GONE, web.getVisibility());
        page.getWebViewClient().onPageFinished(web, HOME);
        assertEquals(View.GONE, shown(R.id.mypic));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(web.getSettings().getBlockNetworkImage());
        page.getWebViewClient().onPageStarted(web, HOME + "/?webid=3", null);
        assertEquals(View.GONE, shown(R.id.mypic));
    }

    @Test
    public void footerFollowsThePortalAndPageRules() {
        // Each case pairs a URL with the expected footer visibility. On the home host the footer
        // shows only for webid=3. On the other host, in these cases, it hides for a webid or the
        // app-business page and shows for the bare root.
        Object[][] cases = {{HOME + "/?webid=3", View.VISIBLE}, {HOME + "/?webid=871", View.GONE}, {HOME + "/", View.GONE},
                {"http://other.example/?webid=3", View.GONE}, {"http://other.example/?app=app-business", View.GONE},
                {"http://other.example/", View.VISIBLE}};
        for (Object[] c : cases) {
            page.getWebViewClient().onPageStarted(web, (String) c[0], null);
            assertEquals((String) c[0], c[1], shown(R.id.bottom_panel));
        }
    }

    @Test
    public void footerButtons() {
        main.findViewById(R.id.main_footbar_fode).performClick();
        // The share button runs a page script function through a javascript: URL.
        assertEquals("javascript:showwxshare()", page.getLastLoadedUrl());
        main.findViewById(R.id.main_footbar_back).performClick();
        // With no history, the back button loads the home URL; with history, it goes back one
        // entry.
        assertEquals(HOME, page.getLastLoadedUrl());
        page.pushEntryToHistory(HOME);
        page.pushEntryToHistory(HOME + "/?webid=871");
        main.findViewById(R.id.main_footbar_back).performClick();
        assertEquals(HOME, web.getUrl());
        web.loadUrl("http://other.example/");
        main.findViewById(R.id.main_footbar_home).performClick();
        assertEquals(HOME, page.getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackThenWarnsThenLeaves() {
        web.loadUrl("http://other.example/index.php?app=app-business");
        // With no history, back on the app-business page loads home. With history it goes back one
        // entry. On the first page it shows the exit toast and consumes the key, and the next
        // press returns false, so the key is left to the activity.
        assertTrue(back());
        assertEquals(HOME, page.getLastLoadedUrl());
        page.pushEntryToHistory(HOME);
        page.pushEntryToHistory("http://other.example/a");
        assertTrue(back());
        assertEquals(HOME, web.getUrl());
        assertTrue(back());
        assertEquals("再按一次，退出杰克宝宝", ShadowToast.getTextOfLatestToast());
        assertFalse(back());
    }

    @Test
    public void webid871PageLeavesTheAppWithoutHistoryBack() {
        // On the webid=871 page, back both moves one history entry and shows the exit toast.
        page.pushEntryToHistory(HOME);
        page.pushEntryToHistory("http://other.example/b");
        page.pushEntryToHistory(HOME + "/?webid=871");
        assertTrue(back());
        assertEquals("http://other.example/b", web.getUrl());
        assertEquals("再按一次，退出杰克宝宝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void telAndOutsideLinksOpenOutsideAndSiteLinksLoadInPlace() {
        // In both cases the link opens through ACTION_VIEW with the link as data, and the WebView
        // keeps its URL. A link on the main host loads in place and starts no activity.
        for (String link : new String[] {"tel:10086", "http://other.example/?portal.example"}) {
            assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, link));
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }
        assertEquals(HOME, page.getLastLoadedUrl());
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "http://main.example/a"));
        assertEquals("http://main.example/a", page.getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void payShowsThePrepayIdAndShareSendsToEachScene() throws Exception {
        // The prepay id passed in is shown as a toast.
        e5eapi(main, "onPayReq", "wx2014102720093955");
        assertEquals("wx2014102720093955", ShadowToast.getTextOfLatestToast());
        // Flags "0" to "2" each send one request, logged under WXAPI with scenes 0, 1 and 2 in
        // order, each with a 100x100 thumbnail.
        for (String flag : new String[] {"0", "1", "2"}) {
            e5eapi(main, "onWxShare", "Title", HOME + "/p", "Desc", flag);
        }
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("WXAPI");
        assertEquals(3, sent.size());
        for (int scene = 0; scene < 3; scene++) {
            assertEquals("sendReq scene=" + scene + " title=Title description=Desc url=" + HOME + "/p thumb=100x100",
                    sent.get(scene).msg);
        }
    }

    @Test
    public void chosenImageOrCancelReachesThePage() {
        final List<Object> got = new ArrayList<>();
        MainActivity.Wccb chrome = (MainActivity.Wccb) page.getWebChromeClient();
        // got collects what each callback hands the page, in order. onShowFileChooser with
        // RESULT_OK gives a one-element Uri array, and openFileChooser with RESULT_CANCELED gives
        // null.
        assertTrue(chrome.onShowFileChooser(web, got::add, null));
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps an intent for image types.
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri image = Uri.parse("content://media/external/images/1");
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        chrome.openFileChooser(got::add, "image/*", "");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[] {image}, (Uri[]) got.get(0));
        assertEquals(null, got.get(1));
    }

    @Test
    public void notifiUrlLoadsItsUrlAndMenusInflate() {
        // NotifiUrlActivity loads its url extra and keeps the cover visible until that page
        // starts.
        NotifiUrlActivity notifi = Robolectric.buildActivity(NotifiUrlActivity.class,
                new Intent().putExtra("url", HOME + "/n")).setup().get();
        WebView nu = notifi.findViewById(R.id.nuWebview);
        assertEquals(HOME + "/n", shadowOf(nu).getLastLoadedUrl());
        assertEquals(View.VISIBLE, notifi.findViewById(R.id.mypic).getVisibility());
        shadowOf(nu).getWebViewClient().onPageStarted(nu, HOME + "/n", null);
        assertEquals(View.GONE, notifi.findViewById(R.id.mypic).getVisibility());
        // Both activities report that their options menus were created.
        assertTrue(notifi.onCreateOptionsMenu(new RoboMenu(notifi)));
        assertTrue(main.onCreateOptionsMenu(new RoboMenu(main)));
    }
}
