/*
 * WeChat callback screen built on the share SDK's callback activity. It hands the launch intent to
 * a WeChat API instance and closes itself when the intent is not handled, after a mini-program
 * launch response, or after forwarding any request.
 */
package com.soltafen.user.wxapi;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXCallbackActivity extends com.umeng.socialize.weixin.view.WXCallbackActivity {
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi= WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID");
        try {
            if(!wxApi.handleIntent(getIntent(), this)){
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if(baseResp.getType()== ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            finish();
        }

    }

    @Override
    public void onReq(BaseReq baseReq) {
        // mWxHandler comes from the base class; requests go to its WeChat event handler when one
        // is present.
        if(mWxHandler!=null){
            mWxHandler.getWXEventHandler().onReq(baseReq);
        }
        finish();
    }
}
