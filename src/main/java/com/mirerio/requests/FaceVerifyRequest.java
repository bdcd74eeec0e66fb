/*
 * Runs face-verification call 501932 on a worker thread: run delegates to work, which posts args
 * through HttpRequest and turns the reply into mapResult. responseCode is 0 with similarity,
 * pass_similarity and pass_flag from results[0]; 1 with error_code and msg; 2 for no body or a
 * -110/-111 error; 5 for any exception. Once the URL is built, every path ends by sending
 * mapResult in a FaceVerifyAction.
 */
package com.mirerio.requests;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mirerio.action.FaceVerifyAction;
import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.base.BaseWork;
import com.mirerio.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @description 501932 人脸验证
 */
public class FaceVerifyRequest extends BaseWork implements Runnable {
    private String mUrl = null;
    private String mResult;
    private byte[] mBuff = null;
    private int errorCode;
    private String errorMessage;
    HashMap<String, Object> mapResult = new HashMap<String, Object>();

    public FaceVerifyRequest(Context context, Map args)
    {
        super(context, args);
    }

    public void run()
    {
        work();
    }

    public void work()
    {

        // Every ? is removed from the base URL before the suffix is added, so base? becomes
        // base;jsessionid=ABC? with the id trimmed. This runs before the try, so a missing
        // jsessionid key throws out of run and no action is sent.
        mUrl = MipcaActivityCapture.url.replace("?", "") + ";jsessionid=" + args.get("jsessionid").toString().trim() + "?";
        Log.e("请求地址", mUrl);
        // Every entry of args, jsessionid and funcNo included, becomes a form field in the post.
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
                    // Server replies use error_no/error_info; if either key is missing, the
                    // fallback reads errorNo/errorInfo. Those are the keys in HttpRequest's own
                    // error documents, whose quoted numbers getInt still parses.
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
                	// A missing or empty results array throws before the bundle is stored, so the
                	// reply ends as responseCode 5.
                	bundle.putString("similarity", jsonObject.getJSONArray("results").getJSONObject(0).getString("similarity"));
                	bundle.putString("pass_similarity", jsonObject.getJSONArray("results").getJSONObject(0).getString("pass_similarity"));
                	bundle.putString("pass_flag", jsonObject.getJSONArray("results").getJSONObject(0).getString("pass_flag"));
                	mapResult.put("bundle", bundle);
                	mapResult.put("responseCode", 0);
                }
                else
                {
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
        sendMessage(new FaceVerifyAction(mapResult));
    }
}
