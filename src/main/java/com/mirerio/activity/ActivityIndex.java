/*
 * Shows the outcome of a face and liveness capture done in MipcaActivityCapture, picking the
 * notice image, buttons and background from the "flag" and "pass_flag" intent extras. The retry
 * button, recheck button and back key all relaunch MipcaActivityCapture with the session extras
 * and the running failure count, then finish this screen. Confirm opens a dialog whose button
 * fills a parameter map, starts UploadVideoRequest on a new thread and shows a progress dialog.
 * uploadSuccess and uploadFaild close that progress dialog; success also broadcasts the result and
 * finishes. The static activity field holds the most recently created instance, which getInstance
 * returns.
 */
package com.mirerio.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirerio.base.BasicActivity;
import com.mirerio.requests.GetServiceRequest;
import com.mirerio.requests.SLBAuthenRequest;
import com.mirerio.requests.UploadVideoRequest;
import com.landavan.authenverifysimple.R;

import java.io.File;
import java.util.HashMap;

import org.apache.http.entity.mime.content.FileBody;

public class ActivityIndex extends BasicActivity {

	private ImageView iv_notice;
	private Button btn_re;
	private Button btn_confirm;
	private Button btn_recheck;  //重新检测按钮
	private TextView tv_success;
	/**
	 * Borrowed from the static MipcaActivityCapture.tempBitmap, so both refer to one bitmap;
	 * recycled here in onDestroy.
	 */
	private Bitmap tempBitmap = null;
	/**
	 * 0 shows the liveness-failure image, 1 means a face check ran (its result is in pass_flag), 2
	 * shows the no-check image.
	 */
	private int flag = 0;   //活体检测状态
	private String  pass_flag = ""; //标识符检测状态
	private String videoPath = "";
	private String time_str  = "";
	private String start_time = "";
	private boolean isFakeBody = false;
	private String user_id;
	private String id_no;
	private String jsessionid;
	private String url;
	private static ActivityIndex activity; //单例
	private LinearLayout layout_confirm;
	/**
	 * Arrives through the intent and is passed back out on every retry path, so it accumulates
	 * across capture attempts.
	 */
	private int failFlag;   //识别失败的次数
	/**
	 * Created in the confirm dialog handler and nulled by uploadSuccess or uploadFaild.
	 */
	private ProgressDialog progressDialog = null;
	
	@Override
	@TargetApi(16)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;//单例
		setContentView(R.layout.activity_index_page);
		iv_notice = (ImageView) findViewById(R.id.iv_notice);
		btn_re = (Button) findViewById(R.id.btn_re);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_recheck=(Button) findViewById(R.id.btn_recheck);
		tv_success = (TextView) findViewById(R.id.success_tv);
		layout_confirm = (LinearLayout) findViewById(R.id.layout_confirm);
		layout_confirm.setVisibility(View.GONE);
		
		//接受intent传值
		Intent intent = getIntent();
		// A missing extra gives 0, which selects the liveness-failure layout below.
		flag = intent.getIntExtra("flag", 0);
		user_id = intent.getStringExtra("user_id");
		id_no = intent.getStringExtra("id_no");
		jsessionid = intent.getStringExtra("jsessionid");
		url = intent.getStringExtra("url");
		pass_flag =  intent.getStringExtra("pass_flag");
		videoPath = intent.getStringExtra("videoPath");
		time_str = intent.getStringExtra("video_length");
		start_time = intent.getStringExtra("start_time");
		isFakeBody = intent.getBooleanExtra("isFakeBody", false);
		try {
			failFlag = intent.getIntExtra("failFlag", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("识别失败的次数", failFlag+"");
		// Only a bitmap that has not been recycled is used as the background.
		if(MipcaActivityCapture.tempBitmap != null && !MipcaActivityCapture.tempBitmap.isRecycled()){
			tempBitmap = MipcaActivityCapture.tempBitmap;
		}
		// A recycled bitmap, for example one recycled by an earlier onDestroy, is cleared from the
		// static field so it is not picked up again.
		if(MipcaActivityCapture.tempBitmap != null && MipcaActivityCapture.tempBitmap.isRecycled()){
			MipcaActivityCapture.tempBitmap = null;
		}
		if(tempBitmap !=  null){
		System.out.println("tempBitmap的是："+tempBitmap);	
			getWindow().getDecorView().setBackground(new BitmapDrawable(tempBitmap));
			// An alpha of 150 out of 255 leaves the captured image about 59% opaque behind the
			// result views.
			getWindow().getDecorView().getBackground().setAlpha(150);
		}
		
		// Only flag 1 with pass_flag "1" reveals the confirm layout; a null pass_flag falls to the
		// next branch because "1".equals(null) is false.
		if(flag == 1 && "1".equals(pass_flag))			
		{
			iv_notice.setBackgroundResource(R.drawable.notice_suc);
			iv_notice.setVisibility(View.GONE);
			tv_success.setVisibility(View.VISIBLE);
			layout_confirm.setVisibility(View.VISIBLE);
			btn_re.setVisibility(View.GONE);	
		} else if (flag == 1 &&  !"1".equals(pass_flag)){
			// An arrival with failFlag 0 leaves with 1, and that value is what the retry buttons
			// pass on.
			failFlag = failFlag + 1;
			iv_notice.setVisibility(View.VISIBLE);
			iv_notice.setBackgroundResource(R.drawable.face_fail);
		} else if(flag == 0){
			iv_notice.setVisibility(View.VISIBLE);
			iv_notice.setBackgroundResource(R.drawable.live_fail);
			layout_confirm.setVisibility(View.GONE);
			btn_re.setVisibility(View.VISIBLE);
		} else if(flag == 2){
			iv_notice.setVisibility(View.VISIBLE);
			iv_notice.setBackgroundResource(R.drawable.check_none);
			// Replaces any captured-bitmap background set above with a fixed drawable.
			getWindow().getDecorView().setBackgroundResource(R.drawable.photo_img);
			getWindow().getDecorView().getBackground().setAlpha(150);
			layout_confirm.setVisibility(View.GONE);
			btn_re.setVisibility(View.VISIBLE);
		}
		
		if(failFlag > 0){
		}
		btn_re.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityIndex.this,MipcaActivityCapture.class);
				intent.putExtra("user_id", user_id);
				intent.putExtra("id_no", id_no);
				intent.putExtra("jsessionid", jsessionid);
				intent.putExtra("url", url);
				intent.putExtra("failFlag", failFlag);//识别失败的次数
				startActivity(intent);
				ActivityIndex.this.finish();
			}
		});
		// Uses the no-argument UploadVideo, which attaches the file at the videoPath field.
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UploadVideo();
			}
		});
		btn_recheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ActivityIndex.this,MipcaActivityCapture.class);
				intent.putExtra("user_id", user_id);
				intent.putExtra("id_no", id_no);
				intent.putExtra("jsessionid", jsessionid);
				intent.putExtra("url", url);
				intent.putExtra("failFlag", failFlag);//识别失败的次数
				startActivity(intent);
				ActivityIndex.this.finish();
				
			}
		});
	
	}

	//返回当前实例
	public static ActivityIndex getInstance()
	{
	  // Returns null before any instance has been created.
	  if(activity==null)
	    return null;
	  return activity;
	}
	/**
	 * 上传视频失败
	 */
	public void uploadFaild()
	{
		// The null check lets this run when no progress dialog is showing.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		Toast.makeText(ActivityIndex.this, "上传失败！", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 上传视频成功
	 */
	public void uploadSuccess()
	{
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		Log.i("verifylog","ActivityIndex.java....uploadSuccess...");
		//发送成功广播
		sendTextBroadcast("1","1");
		this.finish();
	}
	
	
	/**
	 * 获取上传视频的服务器地址
	 */
	public void getService()
	{
		HashMap<String, Object> parameter = new HashMap<String, Object>();
		// Reads user_id from the intent again; it holds the same value as the user_id field.
		parameter.put("user_id", getIntent().getStringExtra("user_id"));
		parameter.put("file_type", "video");
		parameter.put("jsessionid", jsessionid);
		new Thread(new GetServiceRequest(ActivityIndex.this, parameter)).start();
	}
	
	
	/**
	 * 携带认证签名信息上传视频文件
	 */
	public void sLBAuthen(String serverUrl, String fileName, String filePath, String fileType, String authId,
		    String before, String sign, String urlSign) {
		// authId and before are each stored under two keys; the file part is built from the
		// videoPath field, while the filePath argument is sent only as a string entry.
		HashMap<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("serverUrl", serverUrl);
		parameter.put("authId", authId);
		parameter.put("before", before);
		parameter.put("authId2", authId);
		parameter.put("before2", before);
		parameter.put("sign", sign);
		parameter.put("urlSign", urlSign);
		parameter.put("fileName", fileName);
		parameter.put("filePath", filePath);
		parameter.put("fileType", fileType);
		parameter.put("jsessionid", jsessionid);
		parameter.put("file", new FileBody(new File(videoPath)));
		new Thread(new SLBAuthenRequest(ActivityIndex.this, parameter)).start();
	}
	
	
	/**
	 * 确认后上传视频信息，keyData、file_name和time一并作为参数上传
	 * @param videoPath
	 * @param keyData
	 * @param file_name
	 * @param time
	 */
	public void UploadVideo(final String videoPath, final String keyData, final String file_name, final String time)
	{
		// The parameters shadow the fields, so the dialog uses the videoPath argument; unlike the
		// no-argument version, no media_stream file part or suffix is added, and keyData,
		// file_name and time are sent instead.
		AlertDialog dialog = new AlertDialog.Builder(ActivityIndex.this)
		.setTitle("校验成功")
		.setMessage("如本次网上开户是您本人自愿申请，且您所提供的信息真实有效，则请点击确认进行后续流程。")
		.setNegativeButton("确认",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("verifylog","MipcaActivtiyCapture.java...UploadVideo()....enter");
				File fileVideo = new File(videoPath);
				Log.i("111", "MipcaActivtiyCapture.java...UploadVideo()....fileVideo.size = "+fileVideo.length());
				HashMap<String, Object> parameter = new HashMap<String, Object>();
				parameter.put("user_id", getIntent().getStringExtra("user_id"));
				parameter.put("fileType", "VIDEO");
				parameter.put("videoExist", "1");
				parameter.put("start_time", start_time);//开始时间
				parameter.put("video_length", time_str);//时长
				parameter.put("jsessionid", jsessionid);
				parameter.put("autentication_type", "2");
				parameter.put("open_confirm", "1");
				Log.i("verifylog", "isFakeBody = "+isFakeBody);
		        if(!isFakeBody){
		        	 // htsb_result is "1" when the capture was not judged a fake body and "0"
		        	 // otherwise.
		        	 parameter.put("htsb_result", "1");
		        }else{
		        	 parameter.put("htsb_result", "0");
		        }
				
				parameter.put("videoPath", videoPath);
				parameter.put("keyData", keyData);
				parameter.put("file_name", file_name);
				parameter.put("time", time);
				
				Log.i("verifylog","MipcaActivtiyCapture.java...UploadVideo()....parameter = "+parameter.toString());
				// The request runs off the UI thread; the progress dialog is shown right after it
				// starts.
				new Thread(new UploadVideoRequest(ActivityIndex.this, parameter)).start();
				progressDialog = new ProgressDialog(ActivityIndex.this);
				progressDialog.setTitle("提示");
				progressDialog.setMessage("正在上传...");
				progressDialog.show();
			}
		}).create();
		dialog.show();
	}
	/**
	 * 上传视频到服务器
	 */
	public void UploadVideo()
	{
		AlertDialog dialog = new AlertDialog.Builder(ActivityIndex.this)
		.setTitle("校验成功")
		.setMessage("如本次网上开户是您本人自愿申请，且您所提供的信息真实有效，则请点击确认进行后续流程。")
		.setNegativeButton("确认",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("verifylog","MipcaActivtiyCapture.java...UploadVideo()....enter");
				File fileVideo = new File(videoPath);
				Log.i("111", "MipcaActivtiyCapture.java...UploadVideo()....fileVideo.size = "+fileVideo.length());
				HashMap<String, Object> parameter = new HashMap<String, Object>();
				parameter.put("user_id", getIntent().getStringExtra("user_id"));
				parameter.put("fileType", "VIDEO");
				parameter.put("videoExist", "1");
				parameter.put("start_time", start_time);//开始时间
				parameter.put("suffix", ".mp4");
				parameter.put("video_length", time_str);//时长
				parameter.put("jsessionid", jsessionid);
				// The video itself travels as a multipart file body under media_stream.
				parameter.put("media_stream", new FileBody(fileVideo));
				
				parameter.put("autentication_type", "2");
				parameter.put("open_confirm", "1");
				Log.i("verifylog", "isFakeBody = "+isFakeBody);
		        if(!isFakeBody){
		        	 parameter.put("htsb_result", "1");
		        }else{
		        	 parameter.put("htsb_result", "0");
		        }
				
				parameter.put("videoPath", videoPath);
				Log.i("verifylog","MipcaActivtiyCapture.java...UploadVideo()....parameter = "+parameter.toString());
				new Thread(new UploadVideoRequest(ActivityIndex.this, parameter)).start();
				progressDialog = new ProgressDialog(ActivityIndex.this);
				progressDialog.setTitle("提示");
				progressDialog.setMessage("正在上传...");
				progressDialog.show();
			}
		}).create();
		dialog.show();
	}
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity; the capture screen is then started with the
		// same extras the retry buttons pass.
		super.onBackPressed();
		//返回到采集界面
		Intent intent = new Intent(ActivityIndex.this,MipcaActivityCapture.class);
		intent.putExtra("user_id", user_id);
		intent.putExtra("id_no", id_no);
		intent.putExtra("jsessionid", jsessionid);
		intent.putExtra("url", url);
		intent.putExtra("failFlag", failFlag);//识别失败的次数
		startActivity(intent);
		ActivityIndex.this.finish();
	}
	/**
	 * 销毁时回收tempBitmap
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(tempBitmap != null){
			// Because this bitmap is also the static MipcaActivityCapture.tempBitmap, recycling it
			// here is why onCreate checks isRecycled before reuse.
			tempBitmap.recycle();
			tempBitmap = null;
		}
	}
	
	/**
	 * 发送校验结果广播
	 * @param text
	 * @param pass_flag
	 */
	private void sendTextBroadcast(String text, String pass_flag) {
		Intent intent = new Intent("com.jalvirex.mobile.verify");
		intent.putExtra("data", text);
		// The pass_flag parameter shadows the field, so the caller's value is what gets sent.
		intent.putExtra("pass_flag", pass_flag);
		sendBroadcast(intent);
	}
}
