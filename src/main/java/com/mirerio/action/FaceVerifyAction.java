/*
 * Handles a face-verification result for the singleton capture activity. The data is a map holding
 * an integer responseCode and a Bundle payload, and update switches on that code. On 0 it stores
 * pass_flag on the activity and continues it, on 1 or 2 it shows an error toast and finishes the
 * activity, and on -14 it asks the activity to verify again, up to a limit.
 */
package com.mirerio.action;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.base.BaseUiWork;

import java.util.HashMap;

public class FaceVerifyAction extends BaseUiWork
{
	/**
	 * Static, so the -14 tally is shared by every instance and survives between responses; codes
	 * 0, 1 and 2 reset it.
	 */
	private static int count = 0;

	public FaceVerifyAction(Object data)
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
		switch (responseCode)
		{
		case 0 :
			count = 0;
			String pass_flag = bundle.getString("pass_flag");
			Log.i("appdebug", "pass_flag = "+pass_flag);
			MipcaActivityCapture.pass_flag = pass_flag;
			activity.doActivity();
			break;
			
		case 1 :
			count = 0;
			Log.i("appdebug", "FaceVerifyAction....update.....SERVER_ERROR");
			Toast.makeText(context, "调用接口异常：错误代码（"+bundle.get("error_code")+"），异常信息（"+bundle.get("msg")+"）", Toast.LENGTH_LONG).show();
			activity.finish();
			break;
			
		case 2 :
			count = 0;
			Log.i("appdebug", "FaceVerifyAction....update......NETWORK_ERROR");
			Toast.makeText(context, "网络不给力，请重试！", Toast.LENGTH_LONG).show();
			count = 0;
			activity.finish();
			break;
			
		case -14 :
			Log.i("appdebug", "FaceVerifyAction....update.....SERVER_ERROR");
			// retry the verification up to three times before giving up
			count++;
			// Example: three -14 responses in a row give count 1, 2 and then 3, so two retries are
			// issued before the third gives up.
			if (count < 3)
			{
				activity.faceVerify();
			}
			else
			{
				Toast.makeText(context, "系统繁忙，请重试！", Toast.LENGTH_LONG).show();
				count = 0;
				activity.finish();
			}
			break;
			
		}
	}
}
