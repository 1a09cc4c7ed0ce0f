/*
 * Builds MainActivity under Robolectric, drives the first page load by hand, and prints the loaded
 * URL and whether the cover image and footer are visible. When push.uid is set, it signs in
 * through the page's script bridge and starts the service the activity requested. It then prints
 * each notification's text until the socket closes or the page loads a logout URL.
 */
package com.e5e.jkbb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import com.e5e.socket.ConnectState;
import com.e5e.service.Wjservice;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android launches it and prints what the screen holds: mvn -q test -Dtest=Launch.
 * With -Dpush.uid=7 -Dpush.user=amy -Dpush.host=127.0.0.1 the page signs in to the push server
 * (stubs/PushServer.java) and what it pushes is printed until the connection ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.wView);
        ShadowWebView page = shadowOf(web);
        // The shadow WebView fires no client callbacks, so page start and finish are sent to the
        // client by hand for the last loaded URL.
        page.getWebViewClient().onPageStarted(web, page.getLastLoadedUrl(), null);
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        System.out.println("loaded: " + page.getLastLoadedUrl());
        System.out.println("cover shown: " + (main.findViewById(R.id.mypic).getVisibility() == View.VISIBLE));
        System.out.println("footer shown: " + (main.findViewById(R.id.bottom_panel).getVisibility() == View.VISIBLE));
        // Without push.uid, only the page state is printed.
        if (System.getProperty("push.uid") == null) return;

        MainActivityTest.e5eapi(main, "onConnect", System.getProperty("push.uid"), System.getProperty("push.user", ""));
        // The service is built from the intent the activity started and is started directly,
        // because Robolectric does not start services on its own.
        Robolectric.buildService(Wjservice.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        // This gives the connection thread time to connect before socketState is read.
        Thread.sleep(1000);
        System.out.println("push connected: " + ConnectState.socketState);
        int seen = 0;
        do {
            Thread.sleep(100);
            // Running pending main-looper tasks lets posted work, such as the logout broadcast,
            // reach the activity.
            shadowOf(Looper.getMainLooper()).idle();
            List<Notification> shown = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications();
            // seen keeps its count across passes, so each notification prints once. For example,
            // with 3 shown and seen at 1, only indices 1 and 2 print.
            for (; seen < shown.size(); seen++) {
                System.out.println("notification: " + shown.get(seen).extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        } while (ConnectState.socketState && !page.getLastLoadedUrl().contains("logout"));
        System.out.println("loaded: " + page.getLastLoadedUrl());
    }
}
