/*
 * Sends the stored parameters through HttpRequest.uploadFile to an upload servlet on a server
 * named in those parameters, and turns the JSON reply into a MessageAction code built on an
 * SLBAuthenAction. handler builds the query URL from serverUrl, authId, before and a URL-encoded
 * urlSign, then starts the upload with an anonymous ResponseCallBack. A true success flag is
 * forwarded as code 0 with the file details. A false flag is forwarded as code 1 with the server's
 * message, and an unreadable reply as code 4. Transport errors pass their own code through, and an
 * exception while starting the upload is sent as code 2.
 */
package com.jalvirex.mobile.video.requests;

import android.os.Bundle;
import android.util.Log;

import com.jalvirex.adf.core.CallBack;
import com.jalvirex.adf.core.MessageAction;
import com.jalvirex.adf.core.Parameter;
import com.jalvirex.adf.invocation.http.ResponseCallBack;
import com.jalvirex.adf.log.Logger;
import com.jalvirex.mobile.video.actions.SLBAuthenAction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 视频数据上传请求类
 * 
 */
public class SLBAuthenRequest implements CallBack.SchedulerCallBack
{
    private String mUrl = null;

    private byte[] mBuff = null;

    private String mResult;

    private Parameter mParameter;

    /**
     * Both are overwritten by each reply before they are tested or copied into a bundle.
     */
    private boolean success;

    private String errorMessage;
    
    public SLBAuthenRequest(Parameter parameter)
    {
        mParameter = parameter;
    }

    @Override
    public void handler(MessageAction messageAction)
    {
        String urlSign = "";
        try
        {
            // 对urlSign进行URL编码
            urlSign = URLEncoder.encode(mParameter.getString("urlSign"), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // serverUrl must end with a separator, because the servlet path is appended directly. Only
        // urlSign is encoded; authId and before go in as given. E.g. serverUrl "base/" with sign
        // "a+b=" gives "base/servlet/UploadServlet?authId=A&before=B&urlSign=a%2Bb%3D".
        mUrl = mParameter.getString("serverUrl") + "servlet/UploadServlet?authId=" + mParameter.getString("authId") + "&before=" + mParameter.getString("before") + "&urlSign=" + urlSign;
        Log.i("VideoRequest", "SLBAuthenRequest.java....url = "+ mUrl);
        final SLBAuthenAction action = new SLBAuthenAction();
        HttpRequest request;
        // Only exceptions thrown while the request is built or the upload is started are caught
        // here, and they become code 2.
        try
        {
            request = new HttpRequest();
            request.uploadFile(mUrl, mParameter, new ResponseCallBack()
            {
                
                @Override
                public boolean exception(int code, Object[] result)
                {
                    // The transport's own error code is used unchanged as the action code, with no
                    // bundle.
                    messageAction.transferAction(code, null, action.update());
                    Log.i("VideoRequest", "SLBAuthenRequest.java...exception()....result = ");
                    return false;
                }
                
                @Override
                public void handler(Object... param)
                {
                    Log.i("VideoRequest", "SLBAuthenRequest.java...enter");
                    byte[] b = (byte[]) param[0];
                    try
                    {
                        String result = new String(b, "utf-8");
                        Log.i("VideoRequest", "SLBAuthenRequest.java...handler()....result = " + result);
                        final JSONObject jsonObject = new JSONObject(result);
                        // A reply lacking success or errMsg throws again from the catch block and
                        // ends in the JSON catch below as code 4.
                        try
                        {
                            success = jsonObject.getBoolean("success");
                            errorMessage = jsonObject.getString("errMsg");
                        }
                        catch (Exception e)
                        {
                            success = jsonObject.getBoolean("success");
                            errorMessage = jsonObject.getString("errMsg");
                        }
                        if (success)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("success", success);
                            bundle.putString("errorMessage", errorMessage);
                            // All four keys must be present. A missing one throws before anything
                            // is transferred, and the reply then becomes code 4.
                            bundle.putString("fileName",jsonObject.getString("fileName"));
                            bundle.putString("filePath",jsonObject.getString("filePath"));
                            bundle.putString("endTime",jsonObject.getString("endTime"));
                            bundle.putString("afterSign",jsonObject.getString("afterSign"));
                            messageAction.transferAction(0, bundle, action.update());
                        }
                        else
                        {
                            // A false success flag sends code 1, carrying only the flag and the
                            // server's errMsg.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("success", success);
                            bundle.putString("errorMessage", errorMessage);
                            messageAction.transferAction(1, bundle, action.update());
                        }
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        // Undecodable bytes and malformed or incomplete JSON both give code 4 with
                        // no bundle.
                        messageAction.transferAction(4, null, action.update());
                    }
                    catch (JSONException e)
                    {
                        messageAction.transferAction(4, null, action.update());
                    }
                    
                }
            });
        }
        catch (Exception e)
        {
            Log.i("VideoRequest", "exception = "+ e.toString());
            Logger.info(FaceRecRequest.class, "异常", e);
            // The exception is logged and reported as code 2 with no bundle.
            messageAction.transferAction(2, null, action.update());
        }
    }
}
