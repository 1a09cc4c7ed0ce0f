package com.e5e.jkbb;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android launches it and prints what the screen holds (mvn test -Dtest=Launch). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.wView);
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageStarted(web, page.getLastLoadedUrl(), null);
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        System.out.println("loaded: " + page.getLastLoadedUrl());
        System.out.println("cover shown: " + (main.findViewById(R.id.mypic).getVisibility() == View.VISIBLE));
        System.out.println("footer shown: " + (main.findViewById(R.id.bottom_panel).getVisibility() == View.VISIBLE));
    }
}
