// Stand-in for Umeng share's WeChat callback activity (com.umeng.socialize.weixin.view.WXCallbackActivity):
// a plain Activity handling WeChat events; no share SDK handler exists, so mWxHandler stays null.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.umeng.socialize.handler.UMWXHandler;

public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {
    protected UMWXHandler mWxHandler = null;

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only finishes; the library first hands the response to its handler.
        finish();
    }
}
