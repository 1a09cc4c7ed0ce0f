// Stand-in for the WeChat SDK: WeChat is not on these machines, so sendReq logs what it would hand over.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String id) {
                return true;
            }

            // Logs instead of handing the request to WeChat.
            public boolean sendReq(SendMessageToWX.Req req) {
                WXMediaMessage m = req.message;
                Log.i("WXAPI", "sendReq scene=" + req.scene + " title=" + m.title + " description="
                        + m.description + " url=" + m.mediaObject.webpageUrl + " thumb="
                        + m.thumb.getWidth() + "x" + m.thumb.getHeight());
                return true;
            }
        };
    }
}
