// Stand-in for the WeChat SDK (no registry serves this package): only what MainActivity calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}
