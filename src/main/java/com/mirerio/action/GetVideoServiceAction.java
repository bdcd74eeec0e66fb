/*
 * Handles a video-service lookup response for the singleton capture activity, using a map with an
 * integer responseCode and a Bundle. On 0 it reads uploadToken, gateway and loadBalaneFlag from
 * the bundle into locals. Codes 1 and 2 show an error toast and finish the activity.
 */
package com.mirerio.action;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.base.BaseUiWork;

import java.util.HashMap;

public class GetVideoServiceAction extends BaseUiWork
{
	public GetVideoServiceAction(Object data)
	{
		super(data);
	}
	
	@Override
	public void update(Context context)
	{
		MipcaActivityCapture activity = MipcaActivityCapture.getInstance();
		HashMap<String, Object> map = (HashMap<String, Object>)this.data;
		int responseCode = (Integer)map.get("responseCode");
		Bundle bundle = (Bundle)map.get("bundle");
		String uploadToken = "";
		String gateway = "";
		String loadBalaneFlag = "";
		// Only codes 0, 1 and 2 are handled; -14 or any other code leaves the activity as it is.
		switch (responseCode)
		{
		case 0 :
			Log.i("appdebug", "GetVideoServiceAction....update......ok");
			uploadToken = bundle.getString("uploadToken");
			gateway = bundle.getString("gateway");
			loadBalaneFlag = bundle.getString("loadBalaneFlag");
			break;
			
		case 1 :
			Log.i("appdebug", "GetVideoServiceAction....update......SERVER_ERROR");
			// The toast text is built from the bundle's error_code and msg entries.
			Toast.makeText(context, "调用接口异常：错误代码（"+bundle.get("error_code")+"），异常信息（"+bundle.get("msg")+"）", Toast.LENGTH_LONG).show();
			activity.finish();
			break;
			
		case 2 :
			Log.i("appdebug", "GetVideoServiceAction....update......network_error");
			Toast.makeText(context, "网络不给力，请重试！", Toast.LENGTH_LONG).show();
			activity.finish();
			break;
			
		}
	}
}
