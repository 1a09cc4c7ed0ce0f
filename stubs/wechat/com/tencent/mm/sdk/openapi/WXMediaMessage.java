// Stand-in for the WeChat SDK: the message MainActivity fills in.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXMediaMessage {
    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    public Bitmap thumb;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * Keeps the Bitmap; the real SDK compresses it into thumbData.
     */
    public void setThumbImage(Bitmap thumb) {
        this.thumb = thumb;
    }
}
