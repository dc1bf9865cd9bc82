// Stand-in for Umeng share's WeChat handler (com.umeng.socialize.handler.UMWXHandler): an event
// handler that ignores WeChat requests and responses.
package com.umeng.socialize.handler;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class UMWXHandler {
    private final IWXAPIEventHandler eventHandler = new IWXAPIEventHandler() {
        @Override
        public void onReq(BaseReq req) {
        }

        @Override
        public void onResp(BaseResp resp) {
        }
    };

    public IWXAPIEventHandler getWXEventHandler() {
        return eventHandler;
    }
}
