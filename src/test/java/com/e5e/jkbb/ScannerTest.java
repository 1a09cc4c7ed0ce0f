package com.e5e.jkbb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private MainActivity main;

    @Before
    public void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A white 640x480 NV21 preview frame, with a QR code of text in it unless text is null. */
    private static byte[] frame(String text) throws Exception {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    if (qr.get(x, y)) nv21[(y + 40) * 640 + x + 120] = 0;
                }
            }
        }
        return nv21;
    }

    private IntentForResult scanFor(String cid) throws Exception {
        MainActivityTest.e5eapi(main, "onQRCode", cid);
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
        return scan;
    }

    @Test
    public void scannedUrlOpensNotifiUrlActivity() throws Exception {
        IntentForResult scan = scanFor("0");
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan.intent).setup().get();
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(frame("http://portal.example/?webid=5"));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NotifiUrlActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://portal.example/?webid=5", open.getStringExtra("url"));
    }

    @Test
    public void cidOneHandsTheEscapedTextToThePage() throws Exception {
        shadowOf(main).receiveResult(scanFor("1").intent, Activity.RESULT_OK, new Intent().putExtra("result", "it's é"));
        WebView web = main.findViewById(R.id.wView);
        assertEquals("javascript:onUrl('it\\u0027s\\u0020\\u00e9')", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void frameWithoutCodeKeepsScanningUntilPause() throws Exception {
        ActivityController<MipcaActivityCapture> capture = Robolectric.buildActivity(MipcaActivityCapture.class).setup();
        Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertFalse(capture.get().isFinishing());
        capture.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
