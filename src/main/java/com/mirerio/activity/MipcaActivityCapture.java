/*
 * Runs a liveness check on front-camera preview frames while recording the same camera to an MP4.
 * onCreate reads the caller's ids, starts a video-service request and sets up the face engine.
 * surfaceCreated opens the camera, starts recording and starts the engine. Engine callbacks show
 * and speak each instruction and keep copies of face images. On the engine's verdict, capture
 * stops: a live subject's photo is uploaded and UploadPhotoAction then calls faceVerify, while a
 * fake one opens ActivityIndex with a flag. The static instance and static fields let request and
 * action classes reach this screen.
 */
package com.mirerio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirerio.antifake.ComplexHandler;
import com.mirerio.antifake.FaceEngineConstants;
import com.mirerio.antifake.FaceEngineIntiParams;
import com.mirerio.antifake.FaceProduction;
import com.mirerio.antifake.FaceProductionIndustory;
import com.mirerio.antifake.FaceResult;
import com.mirerio.antifake.OnFaceEngineListener;
import com.mirerio.antifake.OrderHelper;
import com.mirerio.base.BasicActivity;
import com.mirerio.config.HttpConfig;
import com.mirerio.requests.FaceVerifyRequest;
import com.mirerio.requests.GetVideoServiceRequest;
import com.mirerio.requests.UploadPhotoRequest;
import com.mirerio.utils.Base64Util;
import com.mirerio.utils.Utils;
import com.landavan.authenverifysimple.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 活体检测采集界面: 摄像头预览帧交给活体检测, 显示并播报指令, 同时录像;
 * 检测通过后上传照片并进行人脸比对, 结果交给ActivityIndex显示.
 */
public class MipcaActivityCapture extends BasicActivity implements SurfaceHolder.Callback, Camera.PreviewCallback, OnFaceEngineListener {

	/**
	 * url and jsessionid are reassigned on every onCreate. pass_flag is never assigned in this
	 * class; doActivity forwards whatever value it holds.
	 */
	public static String url;
	public static String jsessionid;
	public static String pass_flag;
	/**
	 * Holds a copy of the last face or error image from the engine; isFakeBody encodes it for
	 * upload.
	 */
	public static Bitmap tempBitmap;
	/**
	 * Set in onCreate and never cleared here, so getInstance returns the most recently created
	 * screen.
	 */
	private static MipcaActivityCapture activity; //单例
	/**
	 * 指令13至20的文字; 重做的指令为原指令加8(21至28)
	 */
	private static final String[] ORDER_WORDS = {"请张嘴", "请摇头", "请抬头", "请向右转头", "请向左转头", "请点头", "请左右歪头", "请上下点头"};
	/**
	 * The camera preview size, the frame size given to the engine and its region all use these two
	 * values, so they have to stay in step.
	 */
	private static final int PREVIEW_WIDTH = 640, PREVIEW_HEIGHT = 480;
	private TextView tv_tips;
	private SurfaceHolder holder;
	private Camera camera;
	private MediaRecorder recorder;
	private FaceProduction faceProduction;
	/**
	 * Stays false until the first instruction is published; every preview frame passes it to the
	 * engine.
	 */
	private boolean startAnti = false;
	private boolean isFakeBody = false;
	/**
	 * Updated by onErrorImage; isFakeBody compares it with FACE_DETECT_FAIL to choose result flag
	 * 2 instead of 0.
	 */
	private int errorCode = 0;
	/**
	 * Only carried from the incoming intent to the result intent; this class never changes it.
	 */
	private int failFlag;   //识别失败的次数
	private long startMillis;
	private String user_id;
	private String id_no;
	private String videoPath;
	private String start_time;
	private String video_length;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.activity_capture);
		tv_tips = (TextView) findViewById(R.id.top_tips);
		holder = ((SurfaceView) findViewById(R.id.camera_surfaceview)).getHolder();
		holder.addCallback(this);

		Intent intent = getIntent();
		user_id = intent.getStringExtra("user_id");
		id_no = intent.getStringExtra("id_no");
		// A missing jsessionid becomes an empty string, and a missing url falls back to the URL
		// entry of http.properties.
		jsessionid = intent.getStringExtra("jsessionid") == null ? "" : intent.getStringExtra("jsessionid");
		url = intent.getStringExtra("url") == null ? HttpConfig.getString("URL") : intent.getStringExtra("url");
		failFlag = intent.getIntExtra("failFlag", 0);
		HashMap<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("jsessionid", jsessionid);
		// Started on a plain thread so onCreate does not wait on the network.
		new Thread(new GetVideoServiceRequest(this, parameter)).start();

		faceProduction = FaceProductionIndustory.createFaceProduction(FaceProductionIndustory.FACE_COMPLEX_ANTIFAKE);
		// The engine gets the KEY entry from http.properties, a random list of two instructions,
		// the preview size as both region and frame size, and two model streams from raw
		// resources.
		faceProduction.initFaceEngine(this, new FaceEngineIntiParams(HttpConfig.getString("KEY"),
				OrderHelper.getInstance().getRandomOrderList(2), 2,
				new float[] {0.1f, 0.2f, 0.2f, 0.2f, 0.015f}, new float[] {0.1f, 0.02f, 0.02f, 0.02f},
				new int[] {10, 5}, new float[] {0, 0, PREVIEW_WIDTH, PREVIEW_HEIGHT}, PREVIEW_WIDTH, PREVIEW_HEIGHT,
				new InputStream[] {getResources().openRawResource(R.raw.faceaam), getResources().openRawResource(R.raw.authen_detect100)}));
		// Registering this activity routes the engine callbacks below to it.
		faceProduction.registListener(this);
	}

	public static MipcaActivityCapture getInstance() {
		return activity;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A failure anywhere from opening the camera to starting the engine lands in the
			// catch, which tells the user and closes the screen.
			camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
			camera.setParameters(parameters);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
			// Recording starts after the preview is running and before the engine starts, so the
			// video covers the whole check.
			startRecord();
			faceProduction.start();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopCapture();
	}

	/**
	 * 用同一个摄像头录像
	 */
	private void startRecord() throws IOException {
		// Each recording goes to a new file in app-private storage, named by the current time in
		// milliseconds.
		videoPath = new File(getFilesDir(), "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
		// The camera has to be unlocked before MediaRecorder can take it over, and MediaRecorder
		// needs the order that follows: sources, format, encoders, output, prepare, start.
		camera.unlock();
		recorder = new MediaRecorder();
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setOutputFile(videoPath);
		recorder.setPreviewDisplay(holder.getSurface());
		recorder.prepare();
		recorder.start();
		startMillis = System.currentTimeMillis();
		// start_time uses year-month-day hour:minute:second in the device's time zone.
		start_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(startMillis));
	}

	/**
	 * 结束录像并释放摄像头
	 */
	private void stopCapture() {
		// Both blocks check for null and then clear their field, so calls from surfaceDestroyed,
		// isFakeBody and onDestroy, in any order, release each resource once.
		if (recorder != null) {
			try {
				// stop throws a RuntimeException when nothing valid was recorded; catching it lets
				// release still run.
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
			// Whole seconds, truncated: 12,800 ms of recording gives "12".
			video_length = String.valueOf((System.currentTimeMillis() - startMillis) / 1000);
		}
		if (camera != null) {
			// The preview callback is removed first so that no frame reaches the engine after the
			// camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Every frame is handed over, and startAnti tells the engine whether an instruction has
		// been published yet.
		faceProduction.handle(data, PREVIEW_WIDTH, PREVIEW_HEIGHT, startAnti);
	}

	@Override
	public void onOrderPublish(int order) {
		// Any published instruction, including the wait message, turns anti-fake checking on for
		// all later frames.
		startAnti = true;
		String words;
		if (order == FaceEngineConstants.WAIT_NEXT_ORDER) {
			words = "请保持不动，准备下一个动作";
		} else if (order >= FaceEngineConstants.ORDER_OPEN_AGAIN) {
			words = "动作未完成，" + ORDER_WORDS[order - FaceEngineConstants.ORDER_OPEN_AGAIN];
		} else {
			words = ORDER_WORDS[order - FaceEngineConstants.ORDER_OPEN_MOUTH];
		}
		tv_tips.setText(words);
		// The same text is also spoken, but Utils.speak does nothing until initTTS has been
		// called.
		Utils.getInstance().speak(words);
	}

	@Override
	public void onNoOrderPublished(int ifFaceArea) {
	}

	@Override
	public void onDoingAction(FaceResult faceResult) {
	}

	@Override
	public void onFaceVerify(Bitmap faceBitmap) {
		// Keeps the latest verified face for the upload in isFakeBody.
		tempBitmap = copy(faceBitmap);
	}

	@Override
	public void isFakeBody(boolean isFakeBody) {
		this.isFakeBody = isFakeBody;
		// Capture stops before either branch, which also fixes video_length before any result
		// screen is opened.
		stopCapture();
		if (!isFakeBody) {
			HashMap<String, Object> parameter = new HashMap<String, Object>();
			parameter.put("user_id", user_id);
			parameter.put("id_no", id_no);
			parameter.put("jsessionid", jsessionid);
			try {
				// If encoding fails, the photo entry is left out and the upload still starts.
				parameter.put("photo", Base64Util.encodeBase64(tempBitmap));
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread(new UploadPhotoRequest(this, parameter)).start();
		} else {
			//未检测到人脸时显示flag 2
			startActivity(resultIntent(errorCode == ComplexHandler.FACE_DETECT_FAIL ? 2 : 0));
			// This path sends ActivityIndex flag 2 or 0 with no video data.
			finish();
		}
	}

	@Override
	public void onTerminate(int errorCode) {
		// Every terminating error just closes the screen; the code is not shown to the user.
		finish();
	}

	@Override
	public void onErrorImage(Bitmap errorImage, int errorCode) {
		tempBitmap = copy(errorImage);
		// The last error code wins; isFakeBody reads it to pick the result flag.
		this.errorCode = errorCode;
	}

	@Override
	public void onLowQuality(Bitmap lowQualityPic, float lowQualityValue) {
		// Exactly -2.0 gets the move-into-frame text, and any other value gets the lighting text.
		tv_tips.setText(lowQualityValue == -2.0f ? "请将人脸移入框内" : "图像质量偏低，请调整光线");
	}

	@Override
	public void onPostureCorrect(boolean isRight) {
		// The same text is shown whether isRight is true or false.
		tv_tips.setText("请正对屏幕");
	}

	/**
	 * 引擎会回收自己的图片, 这里保留一份副本给结果界面
	 */
	private static Bitmap copy(Bitmap bitmap) {
		// Makes an immutable ARGB_8888 copy; null in gives null out.
		return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	/**
	 * 人脸比对 501932
	 */
	public void faceVerify() {
		// UploadPhotoAction calls this when the photo upload returns code 0; it sends the same ids
		// as the upload, without the photo.
		HashMap<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("user_id", user_id);
		parameter.put("id_no", id_no);
		parameter.put("jsessionid", jsessionid);
		new Thread(new FaceVerifyRequest(this, parameter)).start();
	}

	/**
	 * 比对完成, 进入结果界面
	 */
	public void doActivity() {
		// Flag 1 marks a finished comparison, and only this path adds the video path, length,
		// start time, pass_flag and liveness verdict.
		Intent intent = resultIntent(1);
		intent.putExtra("pass_flag", pass_flag);
		intent.putExtra("videoPath", videoPath);
		intent.putExtra("video_length", video_length);
		intent.putExtra("start_time", start_time);
		intent.putExtra("isFakeBody", isFakeBody);
		startActivity(intent);
		finish();
	}

	private Intent resultIntent(int flag) {
		// Every result intent carries the ids, session, url and failure count, so the next screen
		// gets the same values this one received.
		Intent intent = new Intent(this, ActivityIndex.class);
		intent.putExtra("flag", flag);
		intent.putExtra("user_id", user_id);
		intent.putExtra("id_no", id_no);
		intent.putExtra("jsessionid", jsessionid);
		intent.putExtra("url", url);
		intent.putExtra("failFlag", failFlag);//识别失败的次数
		return intent;
	}

	@Override
	protected void onDestroy() {
		// stopCapture's null checks make it do nothing if capture already stopped; the engine is
		// stopped before it is destroyed.
		stopCapture();
		faceProduction.stop();
		faceProduction.destroy();
		super.onDestroy();
	}
}
