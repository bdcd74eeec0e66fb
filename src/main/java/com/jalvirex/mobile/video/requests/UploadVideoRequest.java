/*
 * Sends the stored parameters to the video server as an upload and reports the outcome to the
 * MessageAction as a numeric code built on an UploadVideoAction. funcNo 501933 is added to the
 * parameters, the session id is placed in the URL path, and the reply arrives in an anonymous
 * ResponseCallBack. Error code zero gives code 0 with the server's message under info. -110 or
 * -111 give code 2, and other nonzero codes give code 1 with error_code and msg. An unreadable
 * reply gives 4 and a transport failure gives 5.
 */
package com.jalvirex.mobile.video.requests;

import android.os.Bundle;

import com.jalvirex.adf.core.CallBack;
import com.jalvirex.adf.core.MessageAction;
import com.jalvirex.adf.core.Parameter;
import com.jalvirex.adf.invocation.http.ResponseCallBack;
import com.jalvirex.adf.tools.ConfigStore;
import com.jalvirex.mobile.video.actions.UploadVideoAction;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 视频数据上传请求类
 * 
 */
public class UploadVideoRequest implements CallBack.SchedulerCallBack
{
    private String mUrl = null;

    private byte[] mBuff = null;

    private String mResult;

    private Parameter mParameter;

    /**
     * Filled from each reply before it is tested, so a reused instance keeps only the latest
     * reply's values.
     */
    private int errorCode;
    
    private String errorMessage;
    
    
    public UploadVideoRequest(Parameter parameter)
    {
        mParameter = parameter;
    }

    @Override
    public void handler(MessageAction messageAction)
    {
        FaceHttpRequest request = new FaceHttpRequest();
        final UploadVideoAction action = new UploadVideoAction();
        // Written into the caller's Parameter object itself, which keeps this funcNo after the
        // call.
        mParameter.addParameter("funcNo", "501933");
        // All "?" characters are stripped from the configured URL before ";jsessionid=" and the
        // session id are added, e.g. "base?" with session S becomes "base;jsessionid=S?".
        request.uploadTo(ConfigStore.getConfigValue("system", "VIDEO_SERVER_URL").replace("?", "") + ";jsessionid=" + mParameter.getString("jsessionid") + "?", mParameter, new ResponseCallBack()
        {
            
            @Override
            public boolean exception(int code, Object[] result)
            {
                // Transport failures are sent as code 5 with no bundle.
                messageAction.transferAction(5, null, action.update());
                return false;
            }

            @Override
            public void handler(Object... param)
            {
                byte[] b = (byte[]) param[0];
                try
                {
                    String result = new String(b, "utf-8");
                    final JSONObject jsonObject = new JSONObject(result);
                    // The reply may use error_no/error_info or errorNo/errorInfo. If neither pair
                    // is present, the second read throws and the reply is reported as code 4.
                    try
                    {
                        errorCode = jsonObject.getInt("error_no");
                        errorMessage = jsonObject.getString("error_info");
                    }
                    catch (Exception e)
                    {
                        errorCode = jsonObject.getInt("errorNo");
                        errorMessage = jsonObject.getString("errorInfo");
                    }
                    if (errorCode == 0)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("info", errorMessage);
                        // Only the server's message is forwarded on success, under info.
                        messageAction.transferAction(0, bundle, action.update());
                    }
                    else
                    {
                        // 网络异常
                        if (-110 == errorCode || -111 == errorCode)
                        {
                            // -110 and -111 count as loss of network. The return skips the generic
                            // error bundle, so code 2 carries no details.
                            messageAction.transferAction(2, null, action.update());
                            return;
                        }
                        Bundle bundle = new Bundle();
                        // E.g. error code 7 is sent as code 1 with error_code "7" and the server's
                        // text under msg.
                        bundle.putString("error_code", String.valueOf(errorCode));
                        bundle.putString("msg", errorMessage);
                        messageAction.transferAction(1, bundle, action.update());
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    messageAction.transferAction(4, null, action.update());
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    // Malformed JSON or missing keys get the same code 4 as undecodable bytes.
                    messageAction.transferAction(4, null, action.update());
                    e.printStackTrace();
                }
            }
        });
    }
}
