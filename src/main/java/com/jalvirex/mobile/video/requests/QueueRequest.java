/*
 * Asks the video server for the caller's place in the upload queue and hands the answer to an
 * activity callback. When the scheduler calls handler, funcNo 501990 is added to the stored
 * parameters and they are posted to the configured video server URL, with the session id in its
 * path. The reply arrives in an anonymous ResponseCallBack. A zero error code yields a Bundle with
 * info, upload_flag and queue_index for the callback. Every failure reaches the callback's
 * exception method; all but transport failures also reach the MessageAction as a numeric code
 * built on an UploadVideoAction.
 */
package com.jalvirex.mobile.video.requests;

import android.os.Bundle;
import android.util.Log;

import com.jalvirex.adf.core.CallBack;
import com.jalvirex.adf.core.MessageAction;
import com.jalvirex.adf.core.Parameter;
import com.jalvirex.adf.invocation.http.ResponseCallBack;
import com.jalvirex.adf.tools.ConfigStore;
import com.jalvirex.mobile.video.actions.UploadVideoAction;
import com.jalvirex.mobile.video.activities.OfflineVideoActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 排队查询请求类
 * 
 */
public class QueueRequest implements CallBack.SchedulerCallBack
{
    private String mUrl = null;

    private byte[] mBuff = null;

    private String mResult;

    private Parameter mParameter;
    
    /**
     * Gets the parsed queue result on success and a short message on every kind of failure,
     * transport errors included.
     */
    private OfflineVideoActivity.QueueCallBack callback;
    
    /**
     * Filled from each reply before it is tested, so a reused instance holds only the latest
     * reply's code and message.
     */
    private int errorCode;
    
    private String errorMessage;
    
    
    /**
     * The Parameter object is kept as is, not copied, so changes made in handler show up in the
     * caller's object.
     */
    public QueueRequest(Parameter parameter, OfflineVideoActivity.QueueCallBack callback)
    {
        mParameter = parameter;
        this.callback = callback;
    }

    @Override
    public void handler(MessageAction messageAction)
    {
        FaceHttpRequest request = new FaceHttpRequest();
        final UploadVideoAction action = new UploadVideoAction();
        // Written into the shared Parameter object, so it still carries this funcNo after the
        // request.
        mParameter.addParameter("funcNo", "501990");
        
        // Every "?" is removed from the configured URL before the session id is added to the path,
        // e.g. "base?" with session S becomes "base;jsessionid=S?".
        request.post(ConfigStore.getConfigValue("system", "VIDEO_SERVER_URL").replace("?", "") + ";jsessionid=" + mParameter.getString("jsessionid") + "?", mParameter, new ResponseCallBack()
        {
        	
            @Override
            public boolean exception(int code, Object[] result)
            {
                // Transport failures reach only the activity callback; no action code goes to the
                // MessageAction here.
                callback.exception("网络错误...");
                return false;
            }

            @Override
            public void handler(Object... param)
            {
                // The first response argument must be the raw reply bytes, which are decoded as
                // UTF-8.
                byte[] b = (byte[]) param[0];
                try
                {
                    String result = new String(b, "utf-8");
                    Log.i("VideoRequest", "result = "+ result);
                    final JSONObject jsonObject = new JSONObject(result);
                    
                    // The reply may use error_no/error_info or errorNo/errorInfo. If neither pair
                    // is present, the fallback throws and the JSON catch below reports it.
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
                        Log.i("VideoRequest", "result1 = "+ result);
                        bundle.putString("info", errorMessage);
                        // The reply text is parsed again and its results value is read as text,
                        // then parsed as an array below.
                        String arrayStr = new JSONObject(result).getString("results");
                        
                        // Only the first result is used. An empty array throws and is reported
                        // as an unreadable reply.
                        JSONArray array = new JSONArray(arrayStr);
                        JSONObject json = array.getJSONObject(0);
                        // A missing upload_flag or queue_index throws here, before the callback is
                        // told anything, and the reply is reported as code 4.
                        bundle.putString("upload_flag",json.getString("upload_flag"));
                        bundle.putString("queue_index",json.getString("queue_index"));
                        
                        // Success goes only to the activity callback; the MessageAction gets no
                        // action on this path.
                        callback.handleResult(bundle);
                    }
                    else
                    {
                        // 网络异常
                        if (-110 == errorCode || -111 == errorCode)
                        {
                            // Codes -110 and -111 count as loss of network: the callback gets a
                            // no-network message and code 2 is sent without a bundle. The return
                            // skips the generic error path below.
                            callback.exception("无网络");
                            messageAction.transferAction(2, null, action.update());
                            return;
                        }
                        // Any other nonzero code, e.g. 3, goes out as code 1 with error_code "3"
                        // and the server's message under msg.
                        Bundle bundle = new Bundle();
                        bundle.putString("error_code", String.valueOf(errorCode));
                        bundle.putString("msg", errorMessage);
                        callback.exception("接口异常");
                        messageAction.transferAction(1, bundle, action.update());
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    // An unreadable reply is reported like the upload's, as action code 4.
                    callback.exception("接口异常");
                    messageAction.transferAction(4, null, action.update());
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    // Malformed text and any missing key read above end here, so they take the
                    // same route as undecodable bytes.
                    callback.exception("接口异常");
                    messageAction.transferAction(4, null, action.update());
                    e.printStackTrace();
                }
            }
        });
    }
}
