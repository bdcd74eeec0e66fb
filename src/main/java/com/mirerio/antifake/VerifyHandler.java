/*
 * Runs a face capture and liveness check over camera preview frames. handle() passes at most one
 * frame at a time to a background FaceTask. That task turns the NV21 luma plane into a rotated
 * grayscale image, then does one of two things: it scores the current action, or it finds the
 * face, checks it against the configured rectangle and rates its quality. Results come back as
 * messages to handler, which walks the order list (RANDOM_DURATION, BEFORE_ANTI, ANTI_FAKE,
 * AFTER_ANTI) and notifies listeners. A Timer armed by start() closes the session after actionTime
 * seconds if the orders have not finished. initFaceEngine must run before start, and again after
 * each stop.
 */
package com.mirerio.antifake;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.am.fras.FaceEngine;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 人脸捕获器，用于获取和验证符合条件的人脸图片
 */
@SuppressLint("HandlerLeak")
public class VerifyHandler extends FaceEngineObject implements FaceProduction {

	/**
	 * Set by start, cleared by stop or by a null frame; handle ignores frames while it is false.
	 */
	private boolean isStart = false;
	private Context context;
	private FaceEngine faceEngine;
	/**
	 * Reused for every frame: FaceTask fills it on a pool thread, and getLandMarkResult hands out
	 * this same object.
	 */
	private FaceEngine.LandMarkResult tempresult;
	private boolean initSuccess = false;
	private boolean startAnti = false;
	private boolean endAnti = false;
	/**
	 * Holds the outcome of the most recent check; AFTER_ANTI reports whatever value it has at that
	 * moment.
	 */
	private boolean fakeBody = false;
	private boolean verifyDone = false;
	/**
	 * Counts frames since start; only its value of 1 matters, launching the first FaceTask when
	 * none exists yet.
	 */
	private int threadStartController = 0;
	/**
	 * Zero while no failure is recorded, otherwise FACE_OUT_OF_BOUND, LOW_QUALITY or
	 * FACE_DETECT_FAIL; the deadline task passes it to listeners.
	 */
	private int errorEvent = 0;
	private FaceTask mFaceTask;
	private int width;
	private int height;
	private Bitmap tempBitmap = null;
	/**
	 * Number of face frames seen before bounds and quality are judged, and also the run of
	 * faceless frames that counts as detection failure.
	 */
	private int detectController = 10;
	private Timer timer;
	private Timer randomTimer;
	/**
	 * After initFaceEngine this holds the same timeController[1] value as detectController; stop
	 * resets the two to different defaults.
	 */
	private int actionTime = 5;
	/**
	 * Size of orderList taken at init; orderNum counts the RANDOM_DURATION messages handled
	 * against it.
	 */
	private int MAX_ORDER_NUM = 0;
	private int orderNum = 0;
	/**
	 * Code of the action under test, one of the private constants below; both FaceTask and the
	 * ANTI_FAKE case branch on it.
	 */
	private int CURRENT_EVENT = 0;
	private final int MOUTH = 21;
	private final int SHAKE = 22;
	private final int LEFT_SHAKE = 23;
	private final int RIGHT_SHAKE = 24;
	private final int FRONT_SHAKE = 25;
	private final int NOD_SHAKE = 26;
	private final int YAW = 27;
	private List<Integer> orderList = new ArrayList<Integer>();
	/**
	 * controller counts frames with a face and is never reset on a lost face;
	 * unDetectedFaceController counts consecutive faceless frames. Both are updated from
	 * FaceTask's pool thread and replaced by start.
	 */
	private AtomicInteger controller;
	private AtomicInteger unDetectedFaceController;

	/**
	 * Allowed face region from params.getFaceRect(); the detected box, scaled by four, must lie
	 * inside it.
	 */
	private float left = 0;
	private float top = 0;
	private float right = 0;
	private float bottom = 0;

	public static final int FACE_DETECT = 0;// 指令0: 检测人脸
	public static final int DETECT_SHUT_UP = 1;//指令1：停止人脸处理引擎，目前不使用该指令
	public static final int FACE_VERIFY = 2;// 指令2:发现人脸
	public static final int RANDOM_DURATION = 3;//指令3：进入下一个随机指令
	public static final int OPEN_MOUTH_ORDER = 4;//指令4：检测开口是否完成，目前不使用该指令
	public static final int BEFORE_ANTI = 5;//指令5：发出一个随机指令前
	public static final int AFTER_ANTI = 6;//指令6：发出最后一个指令后
	public static final int EVENT_TIMER = 7; //指令7：开启计时器
	public static final int NOTIFY_LOW_QUALITY = 8;// 指令8：发出低质量人脸错误状态
	public static final int ANTI_FAKE = 9;// 指令9：检测当前人脸分值并做出检测
	public static final int FACE_DETECT_FAIL = 11;// 指令11：检测不到人脸
	public static final int FAKE_BODY = 12;// 指令12：人脸非活体
	public static final int FACE_DETECT_MULTI = 13;// 指令13：检测到多张人脸
	public static final int LOW_QUALITY = 14;// 指令14：低质量人脸
	public static final int FACE_OUT_OF_BOUND = 15;// 指令15：人脸超出既定框范围

	/**
	 * 处理各指令并向外层通知信息
	 */

	@SuppressWarnings("static-access")
	private Handler handler = new Handler() {
		// The no-argument Handler binds to the Looper of the thread that builds this object, so
		// these cases run one at a time there, while FaceTask and the Timer thread only post
		// messages.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// endAnti makes handle drop every further frame, and cancelling the timers discards a
			// deadline task that has not yet run.
			case AFTER_ANTI:
				startAnti = false;
				endAnti = true;
				
				if (!fakeBody) {
					System.out.println("活体检测结果为通过");
					notifyListenersIsFakeBody(false);
				} else {
					notifyListenersIsFakeBody(true);
				}
				if (timer != null) {
					timer.cancel();//关闭计时器
					
				}
				if (randomTimer != null) {
					randomTimer.cancel();//关闭随机指令的计时器
					
				}
				break;
			case ANTI_FAKE:
				// Each score is tested only against the current action. A pass clears fakeBody and
				// moves on via RANDOM_DURATION. A fail sets fakeBody and keeps the same action, so
				// the next frame's score is tried again until the deadline.
				if (startAnti) {
					if (CURRENT_EVENT == MOUTH) {
						float param = (Float) msg.obj;
						if (OrderHelper.getInstance().isMouthOpen(param)) {
							fakeBody = false;
							handler.sendEmptyMessage(RANDOM_DURATION);
						} else {
							fakeBody = true;
						}
					}
					if (CURRENT_EVENT == SHAKE) {
						float param = (Float) msg.obj;
						if (OrderHelper.getInstance().isHeadShake(param)) {
							fakeBody = false;
							handler.sendEmptyMessage(RANDOM_DURATION);
						} else {
							fakeBody = true;
						}
					}
					if (CURRENT_EVENT == LEFT_SHAKE) {
						float param = (Float) msg.obj;
						if (OrderHelper.getInstance().isHeadLeft(param)) {
							fakeBody = false;
							handler.sendEmptyMessage(RANDOM_DURATION);
						} else {
							fakeBody = true;
						}
					}
					if (CURRENT_EVENT == RIGHT_SHAKE) {
						float param = (Float) msg.obj;
						if (OrderHelper.getInstance().isHeadRight(param)) {
							fakeBody = false;
							handler.sendEmptyMessage(RANDOM_DURATION);
						} else {
							fakeBody = true;
						}
					}
					if (CURRENT_EVENT == FRONT_SHAKE) {
						float param = (Float) msg.obj;
						if (OrderHelper.getInstance().isHeadFront(param)) {
							fakeBody = false;
							handler.sendEmptyMessage(RANDOM_DURATION);
						} else {
							fakeBody = true;
						}
					}
					if (CURRENT_EVENT == NOD_SHAKE) {
						float param = (Float) msg.obj;
						if (OrderHelper.getInstance().isHeadNod(param)) {
							fakeBody = false;
							handler.sendEmptyMessage(RANDOM_DURATION);
						} else {
							fakeBody = true;
						}
					}
					if (CURRENT_EVENT == YAW) {
						float param = (Float) msg.obj;
						if (OrderHelper.getInstance().isHeadYaw(param)) {
							fakeBody = false;
							handler.sendEmptyMessage(RANDOM_DURATION);
						} else {
							fakeBody = true;
						}
					}
				}
				break;
			case BEFORE_ANTI:
				int current_event = 0;
				// Takes the next order off the front of the list. With an empty list current_event
				// stays 0; if no order constant equals 0, CURRENT_EVENT keeps its previous value
				// and nothing is published.
				if (orderList.size() > 0) {
					current_event = orderList.get(0);
					orderList.remove(0);
				}

				if (FaceEngineConstants.ORDER_OPEN_MOUTH == current_event) {
					CURRENT_EVENT = MOUTH;
					notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_OPEN_MOUTH);
				}
				if (FaceEngineConstants.ORDER_HEAD_SHAKE == current_event) {
					CURRENT_EVENT = SHAKE;
					notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_SHAKE);
				}
				if (FaceEngineConstants.ORDER_HEAD_LEFTSHAKE == current_event) {
					CURRENT_EVENT = LEFT_SHAKE;
					notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_LEFTSHAKE);
				}
				if (FaceEngineConstants.ORDER_HEAD_RIGHTSHAKE == current_event) {
					CURRENT_EVENT = RIGHT_SHAKE;
					notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_RIGHTSHAKE);
				}
				if (FaceEngineConstants.ORDER_HEAD_FRONTSHAKE == current_event) {
					CURRENT_EVENT = FRONT_SHAKE;
					notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_FRONTSHAKE);
				}
				if (FaceEngineConstants.ORDER_HEAD_NODSHAKE == current_event) {
					CURRENT_EVENT = NOD_SHAKE;
					notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_NODSHAKE);
				}
				if (FaceEngineConstants.ORDER_HEAD_YAW == current_event) {
					CURRENT_EVENT = YAW;
					notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_YAW);
				}
				break;
			case EVENT_TIMER:
				// The task runs once on the Timer's own thread after actionTime*1000 ms; an
				// actionTime of 5 gives 5000 ms.
				if (timer != null) {
					// 到达设定的动作时间后进行验证
					timer.schedule(new TimerTask() {
						public void run() {
							// Reports errorEvent when a failure was recorded, or 0 when no frame
							// ever passed the quality check. tempBitmap is the last stored
							// snapshot, or null if none was taken.
							if (errorEvent != 0) {
								notifyListenersOnErrorImage(tempBitmap,
										errorEvent);
							} else if (!verifyDone) {
								notifyListenersOnErrorImage(tempBitmap,
										errorEvent);
							}
							// Closes a session whose orders are unfinished;
							// notifyListenersOnNoOrderPublished is called only when startAnti is
							// still false, meaning the caller never switched to the action phase.
							if (!endAnti) {
								if (!startAnti) {
									notifyListenersOnNoOrderPublished(0);
								}
								handler.sendEmptyMessage(AFTER_ANTI);
							}
							
						}
					}, actionTime * 1000);
				}
				break;

			case NOTIFY_LOW_QUALITY:
				// The out-of-bounds case sends -2 here; other values are real quality scores that
				// missed the threshold.
				float qualityResult = (Float) msg.obj;
				notifyListenersOnLowQuality(tempBitmap, qualityResult);
				
				break;
			case FACE_VERIFY://指令2：发现人脸
				// 通知外层人脸验证通过
				notifyListenersOnFaceVerify(tempBitmap);
				verifyDone = true;
				
				break;
			case RANDOM_DURATION://指令3：进入下一个随机指令
				// 开启随机指令
				OrderHelper.getInstance().clearParamList();
				// With two orders, orderNum 0 and 1 each post BEFORE_ANTI, and the third message,
				// seen with orderNum 2, posts AFTER_ANTI. With an empty list the first message
				// ends the session at once.
				if (orderNum < MAX_ORDER_NUM) {
					handler.sendEmptyMessage(BEFORE_ANTI);
				} else {
					// 活体检测结束
					handler.sendEmptyMessage(AFTER_ANTI);
				}
				orderNum++;
				
				break;
			default:
				break;
			}
		}
	};

	VerifyHandler() {

	}

	@Override
	public void registListener(OnFaceEngineListener faceEngineListener) {
		registFaceEngineListener(faceEngineListener);
	}

	@Override
	public void initFaceEngine(Context context, FaceEngineIntiParams params) {
		// Only context is checked; every other value below is read from params.
		if (context == null) {
			throw new NullPointerException("context or camera is null");
		}
		this.context = context;

		OrderHelper.getInstance().setLivingController(
				params.getDifficultyDegree());
		// The engine comes from the FaceEngineHandler singleton for this context, key and frame
		// size, with modelInput[0] and [1] passed to getFreeEngine.
		faceEngine = FaceEngineHandler.getInstance(context,
				params.getKey(), params.getWidth(), params.getHeight())
				.getFreeEngine(params.getModelInput()[0],
						params.getModelInput()[1]);
		tempresult = faceEngine.new LandMarkResult();
		// Preallocated buffer of 178 floats that the engine fills on each call.
		tempresult.landmarks = new float[178];

		actionTime = params.getTimeController()[1];

		// 人脸框定量
		left = params.getFaceRect()[0];
		top = params.getFaceRect()[1];
		right = params.getFaceRect()[2];
		bottom = params.getFaceRect()[3];

		detectController = params.getTimeController()[1];// 设置人脸处理次数
		// Keeps the list object params returns; BEFORE_ANTI removes from it, while MAX_ORDER_NUM
		// stays the size read here.
		orderList = params.getOrderList();
		MAX_ORDER_NUM = orderList.size();
		// Index 4 of the threshold array becomes the quality threshold used by isHighQuality.
		OrderHelper.getInstance().setQualityDetectThreshold(params.getThreshold()[4]);

		initSuccess = true;

	}

	@Override
	public void start() {
		// stop clears initSuccess, so each start must follow a fresh initFaceEngine.
		if (!initSuccess) {
			throw new IllegalAccessError("init fail");
		}

		isStart = true;
		startAnti = false;
		endAnti = false;
		controller = new AtomicInteger(0);
		threadStartController = 0;
		fakeBody = false;
		verifyDone = false;
		errorEvent = 0;
		unDetectedFaceController = new AtomicInteger(0);
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so new ones are
		// made each start. orderNum is not reset here; stop sets it to 0.
		timer = new Timer();
		randomTimer = new Timer();
		handler.sendEmptyMessage(EVENT_TIMER);//启动计时器
	}

	/**
	 * isStartAnti is copied on every frame, so the caller decides when FaceTask switches from
	 * quality checking to action scoring.
	 */
	@Override
	public void handle(byte[] data ,int width, int height, boolean isStartAnti) {
		startAnti = isStartAnti;
		if (this.isStart && !endAnti) {
			// A null frame reports code 5 and stops the session; later frames are ignored until
			// start runs again.
			if (null == data) {
				notifyListenersOnTerminate(5);
				this.isStart = false;
			} else {
				this.width = width;
				this.height = height;
				if (data != null) {
					threadStartController++;
				
						// At most one FaceTask runs. While one is RUNNING the new frame is
						// dropped, a PENDING one is cancelled, and only after FINISHED does this
						// frame start a new task.
						if (mFaceTask != null) {
							switch (mFaceTask.getStatus()) {
							case RUNNING:
								break;
							case PENDING:
								mFaceTask.cancel(false);
								break;
							case FINISHED:
								mFaceTask = new FaceTask(data, faceEngine);
								mFaceTask.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR);
								break;
							}
						}else if(threadStartController == 1){//首帧启动处理任务
							mFaceTask = new FaceTask(data, faceEngine);
							mFaceTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
						}
						
						
					}
					
			}
		}
	}

	/**
	 * 处理人脸质量
	 */
	private class FaceTask extends AsyncTask<Void, Void, Void> {

		private FaceEngine engine;
		private byte[] mData;

		/**
		 * Keeps the caller's array itself, and reads width, height and the flags from the outer
		 * object while running.
		 */
		FaceTask(byte[] data, FaceEngine engine) {
			this.mData = data;
			this.engine = engine;
		}

		/**
		 * A null engine throws on the pool thread; an empty frame is skipped.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (engine == null) {
				throw new NullPointerException("Need a free faceengine!");
			}
			if (mData.length == 0) {
				return null;
			}
			// 数据旋转
			int size = width * height;
			byte[] rotateYuv = new byte[size];
			int n = 0;
			for (int i = width; i > 0; i--) {
				for (int j = 0; j < height; j++) {
					rotateYuv[n++] = mData[i - 1 + j * width];
				}
			}
			int rotateWidth = height;
			int rotateHeight = width;
			// In the action phase only the current action is scored, its float is posted as
			// ANTI_FAKE, and the quality path below is skipped.
			if (startAnti) {
				// 活体检测中
				if (CURRENT_EVENT == MOUTH) {
					float rec = faceEngine.checkMouthAction(rotateYuv, rotateWidth,
							rotateHeight, tempresult);
					System.out.println("mouth anti face:" + rec);
					Message msg = new Message();
					msg.what = ANTI_FAKE;
					msg.obj = rec;
					handler.sendMessage(msg);
				}
				if (CURRENT_EVENT == SHAKE) {
					float rec = faceEngine.checkHeadShake(rotateYuv, rotateWidth,
							rotateHeight, tempresult);
					System.out.println("mouth anti face:" + rec);
					Message msg = new Message();
					msg.what = ANTI_FAKE;
					msg.obj = rec;
					handler.sendMessage(msg);
				}
				if (CURRENT_EVENT == LEFT_SHAKE) {
					float rec = faceEngine.checkHeadLeft(rotateYuv, rotateWidth,
							rotateHeight, tempresult);
					System.out.println("mouth anti face:" + rec);
					Message msg = new Message();
					msg.what = ANTI_FAKE;
					msg.obj = rec;
					handler.sendMessage(msg);
				}
				if (CURRENT_EVENT == RIGHT_SHAKE) {
					float rec = faceEngine.checkHeadRight(rotateYuv, rotateWidth,
							rotateHeight, tempresult);
					System.out.println("mouth anti face:" + rec);
					Message msg = new Message();
					msg.what = ANTI_FAKE;
					msg.obj = rec;
					handler.sendMessage(msg);
				}
				if (CURRENT_EVENT == NOD_SHAKE) {
					float rec = faceEngine.checkHeadNod(rotateYuv, rotateWidth,
							rotateHeight, tempresult);
					System.out.println("mouth anti face:" + rec);
					Message msg = new Message();
					msg.what = ANTI_FAKE;
					msg.obj = rec;
					handler.sendMessage(msg);
				}
				if (CURRENT_EVENT == FRONT_SHAKE) {
					float rec = faceEngine.checkHeadFront(rotateYuv, rotateWidth,
							rotateHeight, tempresult);
					System.out.println("mouth anti face:" + rec);
					Message msg = new Message();
					msg.what = ANTI_FAKE;
					msg.obj = rec;
					handler.sendMessage(msg);
				}
				if (CURRENT_EVENT == YAW) {
					float rec = faceEngine.checkHeadYaw(rotateYuv, rotateWidth,
							rotateHeight, tempresult);
					System.out.println("mouth anti face:" + rec);
					Message msg = new Message();
					msg.what = ANTI_FAKE;
					msg.obj = rec;
					handler.sendMessage(msg);
				}
				return null;
			}
			float left = 0;
			float top = 0;
			float right = 0;
			float bottom = 0;
			// The engine's box is multiplied by four before comparison with the configured
			// rectangle; any zero edge counts as no face.
			faceEngine.getLandMarks(rotateYuv, rotateWidth, rotateHeight, tempresult);
			left = tempresult.left * 4;
			top = tempresult.top * 4;
			right = tempresult.right * 4;
			bottom = tempresult.bottom * 4;
			if (left != 0 && right != 0 && top != 0 && bottom != 0) {
				unDetectedFaceController.set(0);
				controller.incrementAndGet();
				// Judging starts at the detectController-th face frame. With 5, frames 1 to 4 only
				// count, and frame 5 is judged, storing the error snapshot if it fails. Later
				// failing frames only notify, since the snapshot needs the count to equal 5
				// exactly.
				if (controller.get() >= detectController) {
					System.out.println(left + ":" + VerifyHandler.this.left + "," + top + ":" + VerifyHandler.this.top
							+ "," + bottom + ":" + VerifyHandler.this.bottom + "," + right + ":" + VerifyHandler.this.right);
					// Any edge beyond the rectangle fails: left or top smaller, right or bottom
					// larger, in the scaled coordinates.
					if (left < VerifyHandler.this.left || top < VerifyHandler.this.top
							|| bottom > VerifyHandler.this.bottom || right > VerifyHandler.this.right) {
						if (controller.get() == detectController) {
							// The JPEG is cut from the top-left corner at no more than 640x480, and
							// the clamp rewrites the shared width and height, which the next handle
							// call sets again.
							YuvImage yuvimage = new YuvImage(mData, ImageFormat.NV21, width,
									height, null);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							if (width > 640) {
								width = 640;
							}
							if (height > 480) {
								height = 480;
							}
							yuvimage.compressToJpeg(new Rect(0, 0, width,
									height), 100, baos);
							byte[] jdata = baos.toByteArray();
							Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0,
									jdata.length);
							Bitmap rotaBitmap = FaceEngineHandler.getRotateBitmap(bmp,
									270.0f);
							tempBitmap = rotaBitmap.copy(Bitmap.Config.ARGB_8888, true);
							rotaBitmap.recycle();
							errorEvent = FACE_OUT_OF_BOUND;
							fakeBody = true;
						}
						// -2 goes to listeners in place of a quality score for an out-of-bounds
						// face.
						float qualityResult = -2;
						Message msg = new Message();
						msg.what = NOTIFY_LOW_QUALITY;
						msg.obj = qualityResult;
						handler.sendMessage(msg);
						return null;
					}

					float qualityResult = faceEngine.detectQuality(rotateYuv,
							rotateWidth, rotateHeight, left, top, right, bottom);
					System.out.println("qualityResult:" + qualityResult);
					if (OrderHelper.getInstance().isHighQuality(qualityResult)) {
						// 将高质量的人脸图保存
						// 图像回转
						// mData是字节数据，宽度width，高度height
						YuvImage yuvimage = new YuvImage(mData, ImageFormat.NV21, width,
								height, null);
						// 字节数组输出流
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						if (width > 640) {
							width = 640;
						}
						if (height > 480) {
							height = 480;
						}
						// 把压缩后的数据存放到baos中
						yuvimage.compressToJpeg(new Rect(0, 0, width, height),
								100, baos);
						byte[] jdata = baos.toByteArray();
						// 生成bitmap
						Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0,
								jdata.length);
						Bitmap rotaBitmap = FaceEngineHandler.getRotateBitmap(bmp,
								270.0f);
						// The snapshot is a mutable ARGB_8888 copy of the turned bitmap; the
						// intermediate is recycled, and tempBitmap is what listeners receive
						// later.
						tempBitmap = rotaBitmap.copy(Bitmap.Config.ARGB_8888, true);
						rotaBitmap.recycle();
						errorEvent = 0;
						fakeBody = false;

						// FACE_VERIFY is posted before RANDOM_DURATION, so verifyDone is set
						// before the first order is published. Each high-quality frame seen while
						// startAnti is false posts this pair again and advances orderNum; only the
						// caller's isStartAnti leaves this branch.
						Message msg = new Message();
						msg.what = FACE_VERIFY;
						handler.sendMessage(msg);
						Message msg1 = new Message();
						msg1.what = RANDOM_DURATION;
						handler.sendMessage(msg1);
					} else {
						// Only the frame whose count equals detectController stores the
						// LOW_QUALITY snapshot, but every low-quality frame still notifies with
						// its score.
						if (controller.get() == detectController) {
							YuvImage yuvimage = new YuvImage(mData, ImageFormat.NV21, width,
									height, null);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							if (width > 640) {
								width = 640;
							}
							if (height > 480) {
								height = 480;
							}
							yuvimage.compressToJpeg(new Rect(0, 0, width,
									height), 100, baos);
							byte[] jdata = baos.toByteArray();
							Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0,
									jdata.length);
							Bitmap rotaBitmap = FaceEngineHandler.getRotateBitmap(bmp,
									270.0f);
							tempBitmap = rotaBitmap.copy(Bitmap.Config.ARGB_8888, true);
							rotaBitmap.recycle();
							errorEvent = LOW_QUALITY;
							fakeBody = true;
						}
						Message msg = new Message();
						msg.what = NOTIFY_LOW_QUALITY;
						msg.obj = qualityResult;
						handler.sendMessage(msg);
					}
				}
			} else {
				unDetectedFaceController.incrementAndGet();
				// 连续检测不到人脸达到设定次数则判定为错误状态
				if (unDetectedFaceController.get() == detectController) {
					errorEvent = FACE_DETECT_FAIL;
					fakeBody = true;
					YuvImage yuvimage = new YuvImage(mData, ImageFormat.NV21, width, height,
							null);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					if (width > 640) {
						width = 640;
					}
					if (height > 480) {
						height = 480;
					}
					// 把压缩后的数据存放到baos中
					yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100,
							baos);
					byte[] jdata = baos.toByteArray();
					// 生成bitmap
					Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0,
							jdata.length);
					Bitmap rotaBitmap = FaceEngineHandler.getRotateBitmap(bmp, 270.0f);
					tempBitmap = rotaBitmap.copy(Bitmap.Config.ARGB_8888, true);
					rotaBitmap.recycle();
				}
			}
			return null;
		}
	}

	@Override
	public void stop() {
		// Clearing initSuccess forces initFaceEngine before the next start; actionTime,
		// detectController and orderNum return to 5, 10 and 0. A FaceTask already running is not
		// stopped here.
		this.isStart = false;
		this.initSuccess = false;
		if (timer != null) {
			timer.cancel();
		}
		if (randomTimer != null) {
			randomTimer.cancel();
		}

		startAnti = false;
		endAnti = false;
		fakeBody = false;
		verifyDone = false;
		threadStartController = 0;
		errorEvent = 0;
		actionTime = 5;
		detectController = 10;
		orderNum = 0;
	}

	@Override
	public void destroy() {
		// Releases OrderHelper's state and the pixels of the last snapshot; the tempBitmap field
		// itself still points at the recycled bitmap.
		OrderHelper.getInstance().clearOrderHelper();
		if (tempBitmap != null) {
			tempBitmap.recycle();
		}
	}

	@Override
	public void unRegistListener(OnFaceEngineListener onFaceEngineListener) {
		unregistBusListener(onFaceEngineListener);
	}

	@Override
	public FaceEngine.LandMarkResult getLandMarkResult() {
		return tempresult;
	}

}
