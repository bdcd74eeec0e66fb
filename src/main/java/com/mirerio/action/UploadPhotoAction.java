package com.mirerio.action;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.base.BaseUiWork;

import java.util.HashMap;

/**
 * Handles the photo upload result on the capture screen and goes on to the face verification.
 * data is a map with an Integer "responseCode" and, for code 1, a Bundle "bundle".
 */
public class UploadPhotoAction extends BaseUiWork
{
	public UploadPhotoAction(Object data)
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
			Log.i("appdebug", "UploadPhotoAction....update......ok");
			activity.faceVerify();
			break;

		case 1 :
			Log.i("appdebug", "UploadPhotoAction....update.....SERVER_ERROR");
			Toast.makeText(context, "调用接口异常：错误代码（"+bundle.get("error_code")+"），异常信息（"+bundle.get("msg")+"）", Toast.LENGTH_LONG).show();
			activity.finish();
			break;

		case 2 :
			Log.i("appdebug", "UploadPhotoAction....update......NETWORK_ERROR");
			Toast.makeText(context, "网络不给力，请重试！", Toast.LENGTH_LONG).show();
			activity.finish();
			break;

		case 5 :
			Toast.makeText(context, "服务器异常", Toast.LENGTH_LONG).show();
			activity.finish();
			break;
		}
	}
}
