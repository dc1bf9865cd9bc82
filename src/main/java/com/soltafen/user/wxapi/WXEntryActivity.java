package com.soltafen.user.wxapi;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        try {
            // An intent the SDK cannot handle closes the activity at once.
            if (!api.handleIntent(getIntent(), this))
                finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // Mini program launch responses close the activity; others go to the share SDK's handler, which closes it.
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            finish();
        } else {
            super.onResp(resp);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Hand the request on to the share SDK's WeChat handler, if one is set
        if (mWxHandler != null) {
            mWxHandler.getWXEventHandler().onReq(req);
        }
        // Closes even when no handler received the request.
        finish();
    }
}
