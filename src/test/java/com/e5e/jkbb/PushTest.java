/*
 * Runs Wjservice against a loopback ServerSocket owned by the test, with ConnectState pointed at
 * it. The first test follows sign-in through the page bridge and the handshake line, then a pushed
 * message becoming a notification that opens ShowProfit with its text. It then checks that a
 * "logout" line makes the main page load the logout URL, and that stopping and destroying the
 * service closes the socket. The second test points at a closed port and checks that the service
 * stops itself with socketState false.
 */
package com.e5e.jkbb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import com.e5e.service.Wjservice;
import com.e5e.socket.ConnectState;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds in all, idling the main looper each pass so
     * posted broadcasts and notifications are handled. It then asserts, so a condition that is
     * still false fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void pushMessagesNotifyAndLogoutReachesThePage() throws Exception {
        // Port 0 lets the system pick a free port. ConnectState's static fields are set before the
        // service starts because connect() reads them.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ConnectState.host = "127.0.0.1";
        ConnectState.port = server.getLocalPort();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.e5eapi(main, "onConnect", "7", "amy");
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(Wjservice.class.getName(), start.getComponent().getClassName());
        ServiceController<Wjservice> service = Robolectric.buildService(Wjservice.class, start).create().startCommand(0, 1);

        Socket client = server.accept();
        // Blocked reads fail after 5 seconds instead of hanging.
        client.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        PrintWriter out = new PrintWriter(client.getOutputStream(), true);
        // The handshake is the uid, a tab and the user, as passed to onConnect.
        assertEquals("7\tamy", in.readLine());
        assertTrue(ConnectState.socketState);

        out.println("收益 12 元");
        ShadowNotificationManager notes = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        await(() -> notes.size() == 1);
        // The notification's pending intent holds the ShowProfit intent carrying the message, and
        // that intent launches the activity checked next.
        Intent open = shadowOf(notes.getAllNotifications().get(0).contentIntent).getSavedIntent();
        ShowProfit profit = Robolectric.buildActivity(ShowProfit.class, open).setup().get();
        assertEquals("收益 12 元", ((TextView) profit.findViewById(R.id.tvProfit)).getText().toString());

        out.println("logout");
        WebView web = main.findViewById(R.id.wView);
        // The logout line reaches MainActivity as a broadcast, after which it loads the
        // systemlogout page. await drains the looper so the broadcast is delivered.
        await(() -> "http://main.example/index.php?app=app-business&act=systemlogout".equals(shadowOf(web).getLastLoadedUrl()));

        // onClose asks for the service to stop. destroy() then closes the socket, so the server
        // side reads end of stream.
        MainActivityTest.e5eapi(main, "onClose");
        assertEquals(start.getComponent(), shadowOf(main).getNextStoppedService().getComponent());
        service.destroy();
        assertFalse(ConnectState.socketState);
        assertNull(in.readLine());
        server.close();
    }

    @Test
    public void failedConnectionLeavesSocketStateFalse() throws Exception {
        // Opening and then closing a socket yields a port with no listener. Connect fails, finally
        // runs, and the service stops itself.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        ConnectState.host = "127.0.0.1";
        ConnectState.port = closed.getLocalPort();
        Wjservice service = Robolectric.buildService(Wjservice.class).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(ConnectState.socketState);
    }
}
