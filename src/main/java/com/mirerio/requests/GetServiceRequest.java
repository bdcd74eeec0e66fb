/*
 * Fetches upload-service details with call 501932 over HttpRequest on a worker thread and reports
 * them in a GetServiceAction. On error code 0, eight strings are copied from results[0] into the
 * bundle: serverUrl, fileName, filePath, fileType, authId, before, sign and urlSign.
 * SLBAuthenRequest reads serverUrl, authId, before and urlSign from its args under these same
 * names. Other outcomes match the sibling requests: 1 with error_code and msg, 2 for no body or
 * -110/-111, 5 for any exception.
 */
package com.mirerio.requests;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mirerio.action.GetServiceAction;
import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.base.BaseWork;
import com.mirerio.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @description 501932 获取上传服务信息
 */
public class GetServiceRequest extends BaseWork implements Runnable {
    private String mUrl = null;
    private String mResult;
    private byte[] mBuff = null;
    private int errorCode;
    private String errorMessage;
    HashMap<String, Object> mapResult = new HashMap<String, Object>();

    public GetServiceRequest(Context context, Map args)
    {
        super(context, args);
    }

    public void run()
    {
        work();
    }

    public void work()
    {

        // Any ? in the base URL is removed before ;jsessionid= and a trailing ? are added. A
        // missing jsessionid throws here, outside the try, so no action is sent.
        mUrl = MipcaActivityCapture.url.replace("?", "") + ";jsessionid=" + args.get("jsessionid").toString().trim() + "?";
        Log.e("请求地址", mUrl);
        args.put("funcNo", "501932");
        Log.i("dengchen", "args = " + args.toString());
        try
        {
            HttpRequest request = new HttpRequest();
            mBuff = request.post(mUrl, args);
            if (null != mBuff)
            {
                mResult = new String(mBuff, "UTF-8");
                Log.e("501932返回结果", mResult);
                Log.i("dengchen", "FaceVerifyRequest.java...work()....mResult = " + mResult);
                JSONObject jsonObject = new JSONObject(mResult);
                try
                {
                    // If error_no or error_info is missing, errorNo/errorInfo are read instead,
                    // which matches the error JSON HttpRequest builds for socket failures.
                    errorCode = jsonObject.getInt("error_no");
                    errorMessage = jsonObject.getString("error_info");
                }
                catch (Exception e)
                {
                    errorCode = jsonObject.getInt("errorNo");
                    errorMessage = jsonObject.getString("errorInfo");
                }
                if (0 == errorCode)
                {
                	Bundle bundle = new Bundle();
                	// Each field is read from results[0]; if any of the eight is missing, a
                	// JSONException jumps to the catch and no bundle is stored.
                	bundle.putString("serverUrl", jsonObject.getJSONArray("results").getJSONObject(0).getString("serverUrl"));
                	bundle.putString("fileName", jsonObject.getJSONArray("results").getJSONObject(0).getString("fileName"));
                	bundle.putString("filePath", jsonObject.getJSONArray("results").getJSONObject(0).getString("filePath"));
                	bundle.putString("fileType", jsonObject.getJSONArray("results").getJSONObject(0).getString("fileType"));
                	bundle.putString("authId", jsonObject.getJSONArray("results").getJSONObject(0).getString("authId"));
                	bundle.putString("before", jsonObject.getJSONArray("results").getJSONObject(0).getString("before"));
                	bundle.putString("sign", jsonObject.getJSONArray("results").getJSONObject(0).getString("sign"));
                	bundle.putString("urlSign", jsonObject.getJSONArray("results").getJSONObject(0).getString("urlSign"));
                	
                    mapResult.put("bundle", bundle);
                	mapResult.put("responseCode", 0);
                }
                else
                {
                    // -110 and -111 come from HttpRequest's socket-reset and timeout documents, so
                    // they are reported like a null body. Any other nonzero code, -119 included,
                    // is passed on with its message.
                    if (-110 == errorCode || -111 == errorCode) {
                    	mapResult.put("responseCode", 2);
    				} else {
    					Bundle bundle = new Bundle();
                    	bundle.putString("error_code", String.valueOf(errorCode));
                    	bundle.putString("msg", errorMessage);
                    	mapResult.put("bundle", bundle);
                        mapResult.put("responseCode", 1);
    				}
                }
            }
            else
            {
            	// null means HttpRequest saw a non-200 status or could not encode its fallback
            	// text.
            	mapResult.put("responseCode", 2);
            }
        }
        catch (Exception e)
        {
        	mapResult.put("responseCode", 5);
        }
        sendMessage(new GetServiceAction(mapResult));
    }
}
