/*
 * Interprets the raw byte response of a video upload and reports the outcome to the singleton
 * index activity. update decodes the bytes as UTF-8 and maps the result to an internal code: the
 * literal "5" means a timeout, error number 0 means success, -110 or -111 count as a network
 * error, and any other number is a server error. displayResult then turns that code into a toast
 * and a call to uploadSuccess or uploadFaild.
 */
package com.mirerio.action;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mirerio.activity.ActivityIndex;
import com.mirerio.base.BaseUiWork;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadVideoAction extends BaseUiWork
{
	int errorCode;
	String errorMessage;
	/**
	 * Kept as a field because displayResult needs it for its toasts, so update must store it
	 * before calling displayResult.
	 */
	Context context;
	
	public UploadVideoAction(Object data)
	{
		super(data);
	}
	
	@Override
	public void update(Context context)
	{
		this.context = context;
		byte[] b = (byte[])this.data;
		try
		{
			String result = new String(b, "utf-8");
			// The bare body "5" is checked before any JSON parsing and becomes the timeout code 5.
			if ("5".equals(result))
			{
				displayResult(5, null);
			}
			else
			{
				Log.i("appdebug", "UploadVideoRequest.java...update()..result = "+result);
				JSONObject temp = new JSONObject(result);
				// the server answers with either of two key spellings
				try
				{
					errorCode = temp.getInt("error_no");
					errorMessage = temp.getString("error_info");
				}catch (Exception e)
				{
					errorCode = temp.getInt("errorNo");
					errorMessage = temp.getString("errorInfo");
				}
				
				if (errorCode == 0)
				{
					Bundle bundle = new Bundle();
					bundle.putString("info", errorMessage);
					displayResult(0, bundle);
				}
				else if (-110 == errorCode || -111 == errorCode)
				{
					displayResult(2, null);
				}
				else
				{
					Bundle bundle = new Bundle();
					bundle.putString("error_code", String.valueOf(errorCode));
					bundle.putString("msg", errorMessage);
					displayResult(1, bundle);
				}
				
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// Code 4 has no case of its own in displayResult and is handled by the default branch.
			displayResult(4, null);
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			displayResult(4, null);
			e.printStackTrace();
		}
	}
	
	private void displayResult(int responseCode, Bundle b)
	{
		ActivityIndex activity = ActivityIndex.getInstance();
		switch (responseCode)
		{
		case 0 :
			Log.i("appdebug", "uploadVideoAction....update......ok");
			activity.uploadSuccess();
			break;
			
		case 1 :
			Log.i("appdebug", "uploadPhotoAction....update......SERVER_ERROR");
			Toast.makeText(context, "调用接口异常", Toast.LENGTH_LONG).show();;
			activity.uploadFaild();
			break;
			
		case 2 :
			Log.i("appdebug", "uploadPhotoAction....update......network_error");
			Toast.makeText(context, "网络不给力，请重试！", Toast.LENGTH_LONG).show();
			activity.uploadFaild();
			break;
			
		case 5 :
			Toast.makeText(context, "连接超时", Toast.LENGTH_LONG).show();
			activity.uploadFaild();
			break;
			
		// Reached by code 4, raised for decoding or JSON failures, and by any other unlisted code;
		// it shows a server-error toast and reports the upload as failed.
		default :
			Toast.makeText(context, "服务器异常", Toast.LENGTH_LONG).show();
			activity.uploadFaild();
			break;
			
		}
	}
}
