/*
 * Uploads a photo through call 501526 over HttpRequest on a worker thread and reports the outcome
 * in an UploadPhotoAction. Success carries only responseCode 0, with no bundle. A server error
 * gives 1 with error_code and msg, a null body or -110/-111 gives 2, and any exception gives 5.
 */
package com.mirerio.requests;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mirerio.action.UploadPhotoAction;
import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.base.BaseWork;
import com.mirerio.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @description 501526 照片上传
 */
public class UploadPhotoRequest extends BaseWork implements Runnable {
    private String mUrl = null;
    private String mResult;
    private byte[] mBuff = null;
    private int errorCode;
    private String errorMessage;
    HashMap<String, Object> mapResult = new HashMap<String, Object>();

    public UploadPhotoRequest(Context context, Map args)
    {
        super(context, args);
    }

    public void run()
    {
        work();
    }

    public void work()
    {

        // Every ? is removed before ;jsessionid= and a trailing ? are added. A missing jsessionid
        // throws here, outside the try, so no action is sent.
        mUrl = MipcaActivityCapture.url.replace("?", "") + ";jsessionid=" + args.get("jsessionid").toString().trim() + "?";
        System.out.println(mUrl);
        // Every args entry, photo data included, is posted as a form field through HttpRequest's
        // map.
        args.put("funcNo", "501526");
        try
        {
            HttpRequest request = new HttpRequest();
            mBuff = request.post(mUrl, args);
            if (null != mBuff)
            {
                mResult = new String(mBuff, "UTF-8");
                Log.e("526返回结果~", mResult);
                JSONObject jsonObject = new JSONObject(mResult);
                try
                {
                    // If error_no/error_info are missing, the fallback reads errorNo/errorInfo,
                    // the keys in HttpRequest's error JSON.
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
                    mapResult.put("responseCode", 0);
                }
                else
                {
                    // -110 and -111 are HttpRequest's socket-reset and timeout documents, reported
                    // like a null body. -119 and server codes go out as 1.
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
            	mapResult.put("responseCode", 2);
            }
        }
        catch (Exception e)
        {
        	mapResult.put("responseCode", 5);
        }
        sendMessage(new UploadPhotoAction(mapResult));
    }
}
