/*
 * Receives callbacks from the WeChat Open SDK. onCreate builds the API object with an app id
 * looked up from the current circle id, then passes the launching intent to handleIntent, which
 * dispatches to onReq or onResp. A successful login authorization is broadcast within this package
 * as action CODE_EVENT, with the auth code in extra "code"; a failed one shows a toast. The
 * activity finishes after each callback and when the intent is not handled.
 */
package org.norneto.android.pisces.compass.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.norneto.android.pisces.compass.MyApplication;
import org.norneto.common.circle.CircleSettings;
import org.norneto.common.util.NetworkConfig;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = WXEntryActivity.class.getSimpleName();

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = NetworkConfig.getAppId(CircleSettings.getInstance().getCircleId());
        api = WXAPIFactory.createWXAPI(this, appId, false);
        try {
            Intent intent = getIntent();
            boolean isHanled = api.handleIntent(intent, this);
            // An intent the SDK does not recognise leaves nothing to wait for, so the activity
            // closes at once.
            if (!isHanled) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Incoming requests are not processed; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are ignored apart from closing the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {//判断是否是获取授权的请求
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            if (authResp.errCode == SendAuth.Resp.ErrCode.ERR_OK) {//授权成功
                Intent intent = new Intent("CODE_EVENT");
                // Only this app's own receiver may get the code.
                intent.setPackage(getPackageName());
                intent.putExtra("code", authResp.code);
                MyApplication.getAppContext().sendBroadcast(intent);
            } else {//授权失败
                Toast.makeText(this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }

}
