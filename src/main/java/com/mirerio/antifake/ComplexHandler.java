/*
 * Runs a face liveness check over a stream of NV21 camera frames and reports the steps and the
 * final live or fake verdict to registered listeners. After initFaceEngine and start, each handle
 * call gives a frame to a background FaceTask, one at a time. The task first checks that a face
 * sits inside the configured rect with good quality and small head angles, then scores the current
 * action order on each frame. Its results go as messages to the handler, which drives the session
 * through a chain of messages and Timer callbacks: a prepare timeout, a pause before each order, a
 * countdown with one retry, and the verdict. The frame task, the timer threads and the handler all
 * read and write the same instance fields.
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
 * One instance holds one session at a time: start resets every flag and counter, and stop ends the
 * session and clears initSuccess, so initFaceEngine must run again before the next start.
 */
@SuppressLint("HandlerLeak")
public class ComplexHandler extends FaceEngineObject implements FaceProduction {
    /**
     * Engine taken from FaceEngineHandler in initFaceEngine; the frame task uses it for landmarks,
     * action checks and quality, and destroy releases it.
     */
    private FaceEngine faceEngine;
    /**
     * Frame size from the latest handle call; the task and sendActionImage read it to interpret
     * the NV21 bytes.
     */
    private int width,height;
    /**
     * The single frame task; handle starts a new one only after the last has finished, so frames
     * that arrive meanwhile are dropped.
     */
    private FaceTask mFaceTask;
    /**
     * timer counts down the current order, randomTimer holds the pause before each order, and
     * prepareTimer ends a session that never reaches the action phase; AFTER_ANTI cancels and
     * nulls all three, and start builds new ones.
     */
    private Timer timer,randomTimer,prepareTimer;
    /**
     * startAnti comes from the caller on each handle call and switches the task from prepare
     * checks to action checks; endAnti makes handle ignore frames once a verdict was sent.
     * isHighQuality, isRightPosition and isRightPosture latch true, possibly on different frames,
     * and together end the prepare phase. fakeBody and allActionDone decide the verdict in
     * AFTER_ANTI.
     */
    private boolean isStart = false, initSuccess = false, startAnti = false, endAnti = false,prepareDone = false,fakeBody = false,verifyDone = false,isHighQuality = false,isRightPosition = false,isRightPosture = false,allActionDone = false;
    /**
     * threadStartController counts frames accepted since start; errorEvent stays 0 until a prepare
     * check records FACE_OUT_OF_BOUND, LOW_QUALITY or FACE_DETECT_FAIL for the error image.
     */
    private int threadStartController = 0, errorEvent = 0;
    /**
     * Latest rotated snapshot of a prepare-phase frame; it is sent with the face verify, low
     * quality and error image notices.
     */
    private Bitmap tempBitmap = null;
    /**
     * Prepare-phase counters created by start: controller counts frames with a face and
     * unDetectedFaceController frames without one.
     */
    private AtomicInteger controller,unDetectedFaceController;
    /**
     * Filled in place by each engine call and read right after for the face box, the angles and
     * the landmarks.
     */
    private FaceEngine.LandMarkResult tempresult;
    /**
     * detectController is the face or no-face frame count before a prepare check reports, and the
     * base of the prepare timeout; actionTime is the seconds per order attempt. MAX_ORDER_NUM is
     * the order count taken at init, orderNum counts RANDOM_DURATION steps, and CURRENT_EVENT
     * holds one of the action codes 21 to 30, starting at 0, which matches none.
     */
    private int detectController = 10,actionTime = 5,MAX_ORDER_NUM = 0,orderNum = 0,CURRENT_EVENT = 0;
    private Context context;//环境变量

    /**
     * 静默验证事件定义
     */
    public static final int FACE_DETECT = 0,
            DETECT_SHUT_UP = 1,
            FACE_VERIFY = 2,
            RANDOM_DURATION = 3,
            OPEN_MOUTH_ORDER = 4,
            BEFORE_ANTI = 5,
            AFTER_ANTI = 6,
            EVENT_TIMER = 7,
            NOTIFY_LOW_QUALITY = 8,
            ANTI_FAKE = 9,
            WAIT_NEXT_ORDER = 10,
            FACE_DETECT_FAIL = 11,
            FAKE_BODY = 12,
            FACE_DETECT_MULTI = 13,
            LOW_QUALITY = 14,
            FACE_OUT_OF_BOUND = 15,
            PREPARE_DURATION = 16,
            SEND_IMAGE = 17,
            POSTURE_CORRECT = 18,
            ORDER_PUBLISH = 19;
    /**
     * Codes for CURRENT_EVENT, kept apart from the public codes 0 to 19 that serve as handler
     * message kinds and as error events; WAIT marks the pause between orders.
     */
    private final int MOUTH = 21,SHAKE = 22,LEFT_SHAKE = 23,RIGHT_SHAKE = 24,FRONT_SHAKE = 25,NOD_SHAKE = 26,YAW = 27,UP_DOWN = 28,WAIT = 30;
    /**
     * Set when an action passes, after which ANTI_FAKE ignores further scores for it. Only start
     * and stop clear them, so each action type can pass once per session.
     */
    private boolean MOUTH_DONE = false,SHAKE_DONE = false,LEFT_SHAKE_DONE = false,RIGHT_SHAKE_DONE = false,FRONT_SHAKE_DONE = false,NOD_SHAKE_DONE = false,YAW_DONE = false,UP_DOWN_DONE = false;
    /**
     * The 20th frame counted after an order is the one whose image is sent as the action image.
     */
    private int actionController = 0;//动作参数控制
    /**
     * Frames of the current order whose check returned -2.0; one such frame makes every later
     * score of that order fail until a retry or the next order resets it.
     */
    private int detectFailController = 0;
    /**
     * Frames of a mouth order whose check returned 0.0; more than 5 make the mouth score fail.
     */
    private int faceController = 0;
    /**
     * Retries used for the current order; EVENT_TIMER allows one before ending the session.
     */
    private int tryTimes = 0;
    private int dataController = 0;
    /**
     * Orders still to publish; BEFORE_ANTI takes and removes the first one each time.
     */
    private List<Integer> orderList = new ArrayList<>();
    /**
     * Allowed face box from params; the prepare check needs the doubled landmark box inside it.
     */
    private float left = 0, top = 0, right = 0, bottom = 0;

    ComplexHandler() {
    }

    /**
     * Handles one frame off the main thread and reports through handler messages; the branch it
     * takes depends on startAnti, CURRENT_EVENT and prepareDone as they are when it runs.
     */
    private class FaceTask extends AsyncTask<Void, Void, Void> {
        private FaceEngine engine;
        private byte[] mData;

        FaceTask(FaceEngine engine, byte[] data) {
            this.engine = engine;
            this.mData = data;
        }

        /**
         * A null frame does nothing. In the action phase the frame is scored for CURRENT_EVENT;
         * otherwise, until prepareDone, the position, quality and posture checks run.
         */
        protected Void doInBackground(Void... params) {
            if (null == engine) {
                throw new NullPointerException("Need a free faceengine!");
            }
            if (null != mData) {
                // The action branch follows the caller's flag alone, so it runs even if
                // prepareDone is still false.
                if (startAnti) {
                    // During the pause between orders the landmarks are still computed and
                    // printed, but no message is sent.
                    if(CURRENT_EVENT == WAIT){
                        float rec = faceEngine.getLandMarks(mData,width,height,tempresult);
                        System.out.println("wait:"+rec);
                    }
                    // actionController counts every frame once the action phase is on, including
                    // WAIT frames and frames the check skips. It is reset by RANDOM_DURATION, by
                    // each order and by a retry.
                    actionController++;
                    // A 0.0 result skips the frame and counts it in faceController, -2.0 is
                    // counted in detectFailController, and every non-zero value goes to ANTI_FAKE
                    // for the threshold test on the handler thread.
                    if(CURRENT_EVENT == MOUTH){
                        float rec = faceEngine.checkMouthAction(mData,width,height,tempresult);
                        if(0.0f == rec){
                            faceController++;
                            return null;
                        }
                        if(-2.0f == rec){
                            detectFailController++;
                        }
                        System.out.println("mouth anti face:"+rec);
                        // On the 20th frame since the order a FaceResult is built from this frame,
                        // and the same byte array object goes to SEND_IMAGE for the action image.
                        if(20 == actionController){
                            getFaceResult(mData,width,height,tempresult,FaceEngineConstants.ORDER_OPEN_MOUTH);
                            Message msg = new Message();
                            msg.what = SEND_IMAGE;
                            msg.obj = mData;
                            handler.sendMessage(msg);
                        }
                        // The score is sent on every non-zero frame, the 20th included.
                        Message msg = new Message();
                        msg.what = ANTI_FAKE;
                        msg.obj = rec;
                        handler.sendMessage(msg);
                    }
                    // The head actions below follow the mouth flow, except that a 0.0 result is
                    // not counted anywhere.
                    if(CURRENT_EVENT == SHAKE){
                        float rec = faceEngine.checkHeadShake(mData,width,height,tempresult);
                        if(0.0f == rec){
                            return null;
                        }
                        if(-2.0f == rec){
                            detectFailController++;
                        }
                        System.out.println("mouth anti face:"+rec);
                        if(20 == actionController){
                            getFaceResult(mData,width,height,tempresult,FaceEngineConstants.ORDER_HEAD_SHAKE);
                            Message msg = new Message();
                            msg.what = SEND_IMAGE;
                            msg.obj = mData;
                            handler.sendMessage(msg);
                        }
                        Message msg = new Message();
                        msg.what = ANTI_FAKE;
                        msg.obj = rec;
                        handler.sendMessage(msg);

                    }
                    if(CURRENT_EVENT == LEFT_SHAKE){
                        float rec = faceEngine.checkHeadLeft(mData,width,height,tempresult);
                        if(0.0f == rec){
                            return null;
                        }
                        if(-2.0f == rec){
                            detectFailController++;
                        }
                        System.out.println("mouth anti face:"+rec);
                        if(20 == actionController){
                            getFaceResult(mData,width,height,tempresult,FaceEngineConstants.ORDER_HEAD_LEFTSHAKE);
                            Message msg = new Message();
                            msg.what = SEND_IMAGE;
                            msg.obj = mData;
                            handler.sendMessage(msg);
                        }
                        Message msg = new Message();
                        msg.what = ANTI_FAKE;
                        msg.obj = rec;
                        handler.sendMessage(msg);

                    }
                    if(CURRENT_EVENT == RIGHT_SHAKE){
                        float rec = faceEngine.checkHeadRight(mData,width,height,tempresult);
                        if(0.0f == rec){
                            return null;
                        }
                        if(-2.0f == rec){
                            detectFailController++;
                        }
                        System.out.println("mouth anti face:"+rec);
                        if(20 == actionController){
                            getFaceResult(mData,width,height,tempresult,FaceEngineConstants.ORDER_HEAD_RIGHTSHAKE);
                            Message msg = new Message();
                            msg.what = SEND_IMAGE;
                            msg.obj = mData;
                            handler.sendMessage(msg);
                        }
                        Message msg = new Message();
                        msg.what = ANTI_FAKE;
                        msg.obj = rec;
                        handler.sendMessage(msg);

                    }
                    if(CURRENT_EVENT == NOD_SHAKE){
                        float rec = faceEngine.checkHeadNod(mData,width,height,tempresult);
                        if(0.0f == rec){
                            return null;
                        }
                        if(-2.0f == rec){
                            detectFailController++;
                        }
                        System.out.println("mouth anti face:"+rec);
                        if(20 == actionController){
                            getFaceResult(mData,width,height,tempresult,FaceEngineConstants.ORDER_HEAD_NODSHAKE);
                            Message msg = new Message();
                            msg.what = SEND_IMAGE;
                            msg.obj = mData;
                            handler.sendMessage(msg);
                        }
                        Message msg = new Message();
                        msg.what = ANTI_FAKE;
                        msg.obj = rec;
                        handler.sendMessage(msg);

                    }
                    if(CURRENT_EVENT == FRONT_SHAKE){
                        float rec = faceEngine.checkHeadFront(mData,width,height,tempresult);
                        if(0.0f == rec){
                            return null;
                        }
                        if(-2.0f == rec){
                            detectFailController++;
                        }
                        System.out.println("mouth anti face:"+rec);
                        if(20 == actionController){
                            getFaceResult(mData,width,height,tempresult,FaceEngineConstants.ORDER_HEAD_FRONTSHAKE);
                            Message msg = new Message();
                            msg.what = SEND_IMAGE;
                            msg.obj = mData;
                            handler.sendMessage(msg);
                        }
                        Message msg = new Message();
                        msg.what = ANTI_FAKE;
                        msg.obj = rec;
                        handler.sendMessage(msg);

                    }
                    if(CURRENT_EVENT == YAW){
                        float rec = faceEngine.checkHeadYaw(mData,width,height,tempresult);
                        if(0.0f == rec){
                            return null;
                        }
                        if(-2.0f == rec){
                            detectFailController++;
                        }
                        System.out.println("mouth anti face:"+rec);
                        if(20 == actionController){
                            getFaceResult(mData,width,height,tempresult,FaceEngineConstants.ORDER_HEAD_YAW);
                            Message msg = new Message();
                            msg.what = SEND_IMAGE;
                            msg.obj = mData;
                            handler.sendMessage(msg);
                        }
                        Message msg = new Message();
                        msg.what = ANTI_FAKE;
                        msg.obj = rec;
                        handler.sendMessage(msg);

                    }
                    // Same flow written as a nested if: a 0.0 result sends nothing and skips the
                    // count.
                    if(CURRENT_EVENT == UP_DOWN){
                        float rec = faceEngine.checkHeadUpDown(mData,width,height,tempresult);
                        if(0.0f != rec){
                            if(-2.0f == rec){
                                detectFailController++;
                            }
                            System.out.println("mouth anti face:"+rec);
                            if(20 == actionController){
                                getFaceResult(mData,width,height,tempresult,FaceEngineConstants.ORDER_HEAD_UPDOWNNOD);
                                Message msg = new Message();
                                msg.what = SEND_IMAGE;
                                msg.obj = mData;
                                handler.sendMessage(msg);
                            }
                            Message msg = new Message();
                            msg.what = ANTI_FAKE;
                            msg.obj = rec;
                            handler.sendMessage(msg);
                        }

                    }

                }else{
                    // Once prepareDone is set, frames outside the action phase are ignored.
                    if(!prepareDone){
                        // The frame after the last flag latches runs no detection; it only ends
                        // the prepare phase.
                        if(isHighQuality && isRightPosition && isRightPosture){
                            prepareDone = true;
                            // Errors recorded while the user was getting into place are cleared,
                            // so a completed prepare phase starts the actions with no fake mark.
                            errorEvent = 0;
                            fakeBody = false;
                            // FACE_VERIFY is queued before RANDOM_DURATION, so the verify image is
                            // sent before the first pause starts.
                            Message msg = new Message();
                            msg.what = FACE_VERIFY;
                            handler.sendMessage(msg);
                            Message msg1 = new Message();
                            msg1.what = RANDOM_DURATION;
                            handler.sendMessage(msg1);
                        }else{
                            // getLandMarks returns the face count and fills tempresult; its box is
                            // doubled before the checks, so a left of 40 becomes 80.
                            int facecount = faceEngine.getLandMarks(mData, width, height, tempresult);
                            float rectLeft = tempresult.left * 2;
                            float rectTop = tempresult.top * 2;
                            float rectRight = tempresult.right * 2;
                            float rectBottom = tempresult.bottom * 2;
                            if (0 != facecount) {
                                // Checks start only at the detectController-th face frame; with
                                // detectController 10, the first 9 face frames are only counted.
                                controller.incrementAndGet();
                                if (controller.get() >= detectController) {
                                    // Out of bounds when any doubled edge falls outside the
                                    // configured rect: with a rect left of 100, a doubled left of
                                    // 80 fails.
                                    if (rectLeft < left || rectTop < top || rectBottom > bottom || rectRight > right) {
                                        // Only the frame where the count equals detectController
                                        // records a snapshot and an error; later failing frames
                                        // only send the notice.
                                        if (controller.get() == detectController) {
                                            YuvImage yuvimage = new YuvImage(
                                                    mData,
                                                    ImageFormat.NV21,
                                                    width,
                                                    height,
                                                    null);
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            // The Rect passed to compressToJpeg is clamped to 640x480
                                            // for this image only, and crops from the top-left corner
                                            // rather than scaling.
                                            yuvimage.compressToJpeg(new Rect(0, 0, Math.min(width, 640), Math.min(height, 480)), 100, baos);
                                            byte[] jdata = baos.toByteArray();
                                            Bitmap rotaBitmap = FaceEngineHandler.getRotateBitmap(
                                                    BitmapFactory.decodeByteArray(jdata, 0, jdata.length),
                                                    270.0f);
                                            tempBitmap = rotaBitmap.copy(Bitmap.Config.ARGB_8888,true);
                                            rotaBitmap.recycle();
                                            errorEvent = FACE_OUT_OF_BOUND;
                                            fakeBody = true;
                                        }
                                        // The out-of-bounds notice uses -2.0 in place of a quality
                                        // score and carries the current tempBitmap.
                                        Message msg = new Message();
                                        msg.what = NOTIFY_LOW_QUALITY;
                                        msg.obj = -2.0f;
                                        handler.sendMessage(msg);
                                    } else {
                                        // Latched: a later out-of-bounds frame does not clear it.
                                        isRightPosition = true;
                                    }

                                    // Quality is measured on the doubled box even when the
                                    // position check failed on this frame.
                                    float qualityResult = faceEngine.detectQuality(mData, width, height, rectLeft, rectTop, rectRight, rectBottom);
                                    System.out.println("qualityResult:" + qualityResult);
                                    // A passing frame replaces tempBitmap with its own snapshot,
                                    // which FACE_VERIFY later sends.
                                    if (OrderHelper.getInstance().isHighQuality(qualityResult)) {
                                        isHighQuality = true;
                                        YuvImage yuvimage = new YuvImage(
                                                mData,
                                                ImageFormat.NV21,
                                                width,
                                                height,
                                                null);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        yuvimage.compressToJpeg(new Rect(0, 0, Math.min(width, 640), Math.min(height, 480)), 100, baos);
                                        byte[] jdata = baos.toByteArray();
                                        Bitmap rotaBitmap = FaceEngineHandler.getRotateBitmap(
                                                BitmapFactory.decodeByteArray(jdata, 0, jdata.length),
                                                270.0f);
                                        tempBitmap = rotaBitmap.copy(Bitmap.Config.ARGB_8888,true);
                                        rotaBitmap.recycle();
                                    } else {
                                        // At the detectController-th face frame, LOW_QUALITY and
                                        // its snapshot replace an out-of-bounds error recorded
                                        // above on the same frame.
                                        if (controller.get() == detectController) {
                                            YuvImage yuvimage = new YuvImage(
                                                    mData,
                                                    ImageFormat.NV21,
                                                    width,
                                                    height,
                                                    null);
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            yuvimage.compressToJpeg(new Rect(0, 0, Math.min(width, 640), Math.min(height, 480)), 100, baos);
                                            byte[] jdata = baos.toByteArray();
                                            Bitmap rotaBitmap = FaceEngineHandler.getRotateBitmap(
                                                    BitmapFactory.decodeByteArray(jdata, 0, jdata.length),
                                                    270.0f);
                                            tempBitmap = rotaBitmap.copy(Bitmap.Config.ARGB_8888,true);
                                            rotaBitmap.recycle();
                                            errorEvent = LOW_QUALITY;
                                            fakeBody = true;
                                        }
                                        Message msg = new Message();
                                        msg.what = NOTIFY_LOW_QUALITY;
                                        msg.obj = qualityResult;
                                        handler.sendMessage(msg);
                                    }
                                    // Posture passes only when every angle is within 0.2 either
                                    // way; the notice carries isRightPosture, which is still false
                                    // unless an earlier frame passed.
                                    float XAngle = tempresult.XAngle;
                                    float YAngle = tempresult.YAngle;
                                    float ZAngle = tempresult.ZAngle;
                                    if (Math.abs(XAngle) > 0.2 || Math.abs(YAngle) > 0.2 || Math.abs(ZAngle) > 0.2) {
                                        Message msg = new Message();
                                        msg.what = POSTURE_CORRECT;
                                        msg.obj = isRightPosture;
                                        handler.sendMessage(msg);
                                    } else {
                                        isRightPosture = true;
                                    }
                                }
                            } else {
                                // The no-face count is a total, not a run, since face frames do
                                // not reset it; only the frame that reaches detectController
                                // records FACE_DETECT_FAIL and a snapshot, and no notice is sent.
                                unDetectedFaceController.incrementAndGet();
                                if(unDetectedFaceController.get() == detectController){
                                    errorEvent = FACE_DETECT_FAIL;
                                    fakeBody = true;
                                    YuvImage yuvimage = new YuvImage(
                                            mData,
                                            ImageFormat.NV21,
                                            width,
                                            height,
                                            null);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    yuvimage.compressToJpeg(new Rect(0, 0, Math.min(width, 640), Math.min(height, 480)), 100, baos);
                                    byte[] jdata = baos.toByteArray();
                                    Bitmap rotaBitmap = FaceEngineHandler.getRotateBitmap(
                                            BitmapFactory.decodeByteArray(jdata, 0, jdata.length),
                                            270.0f);
                                    tempBitmap = rotaBitmap.copy(Bitmap.Config.ARGB_8888,true);
                                    rotaBitmap.recycle();
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void registListener(OnFaceEngineListener faceEngineListener) {
        registFaceEngineListener(faceEngineListener);
    }

    /**
     * Checks the params and sets up the engine, the OrderHelper limits and the session limits;
     * start fails until this succeeds. Wrong array lengths are reported as NullPointerException.
     * The first four thresholds and the four sensitivity values go to OrderHelper in order, and
     * threshold index 4 is the quality threshold.
     */
    @Override
    public void initFaceEngine(Context context, FaceEngineIntiParams params) {
        if (null == context) {
            throw new NullPointerException("context or camera is null");
        }
        if (null == params) {
            throw new NullPointerException("init params is null");
        }
        if (4 != params.getFaceRect().length) {
            throw new NullPointerException("face rect wrong");
        }
        if (4 != params.getSensitivity().length) {
            throw new NullPointerException("sensitivity wrong");
        }
        if (5 != params.getThreshold().length) {
            throw new NullPointerException("threshold wrong");
        }
        if (2 != params.getTimeController().length) {
            throw new NullPointerException("time controller wrong");
        }
        if (2 != params.getModelInput().length) {
            throw new NullPointerException("model input wrong");
        }
        this.context = context;
        OrderHelper.getInstance().setLivingController(params.getDifficultyDegree());
        // The two modelInput values go to getFreeEngine; the key and frame size go to
        // FaceEngineHandler.getInstance.
        faceEngine = FaceEngineHandler.getInstance(this.context,params.getKey(),params.getWidth(),params.getHeight()).getFreeEngine(params.getModelInput()[0],params.getModelInput()[1]);
        // LandMarkResult is an inner class of FaceEngine, so it is created through this engine
        // instance.
        tempresult = faceEngine.new LandMarkResult();
        tempresult.landmarks = new float[178];
        // timeController[1] is the seconds per order attempt; timeController[0] is the frame count
        // for prepare checks and the base of the prepare timeout.
        actionTime = params.getTimeController()[1];
        System.out.println("action time:"+actionTime);
        left = params.getFaceRect()[0];
        top = params.getFaceRect()[1];
        right = params.getFaceRect()[2];
        bottom = params.getFaceRect()[3];
        detectController = params.getTimeController()[0];
        // BEFORE_ANTI removes from orderList as orders are published, so RANDOM_DURATION relies on
        // the count fixed here.
        orderList = params.getOrderList();
        MAX_ORDER_NUM = orderList.size();
        OrderHelper.getInstance().setThreshold(params.getThreshold()[0],params.getThreshold()[1],params.getThreshold()[2],params.getThreshold()[3]);
        OrderHelper.getInstance().setRange(params.getSensitivity()[0],params.getSensitivity()[1],params.getSensitivity()[2],params.getSensitivity()[3]);
        OrderHelper.getInstance().setQualityDetectThreshold(params.getThreshold()[4]);
        initSuccess = true;
    }

    /**
     * Resets every flag and counter for a new session and starts the prepare timeout; throws
     * IllegalAccessError unless initFaceEngine succeeded since the last stop.
     */
    @Override
    public void start() {
        if(!initSuccess){
            throw new IllegalAccessError("init fail");
        }
        isStart = true;
        startAnti = false;
        endAnti = false;
        prepareDone = false;
        isHighQuality = false;
        isRightPosition = false;
        isRightPosture = false;
        allActionDone = false;
        MOUTH_DONE = false;
        SHAKE_DONE = false;
        LEFT_SHAKE_DONE = false;
        RIGHT_SHAKE_DONE = false;
        NOD_SHAKE_DONE = false;
        FRONT_SHAKE_DONE = false;
        YAW_DONE = false;
        UP_DOWN_DONE = false;
        controller = new AtomicInteger(0);
        threadStartController = 0;
        fakeBody = false;
        verifyDone = false;
        errorEvent = 0;
        actionController = 0;
        detectFailController = 0;
        faceController = 0;
        tryTimes = 0;
        orderNum = 0;
        unDetectedFaceController = new AtomicInteger(0);

        // New Timers are needed because AFTER_ANTI and stop() cancel the previous ones. Those of a
        // session still running are cancelled first.
        if(null != timer) timer.cancel();
        if(null != randomTimer) randomTimer.cancel();
        if(null != prepareTimer) prepareTimer.cancel();
        timer = new Timer();
        randomTimer = new Timer();
        prepareTimer = new Timer();

        dataController = 0;
        // Sent after the new timers exist, so the prepare timeout is scheduled on the new
        // prepareTimer.
        handler.sendEmptyMessage(PREPARE_DURATION);
    }
    /**
     * Called once per camera frame. A FaceTask starts for the frame only when none is running, so
     * the analysis rate follows the task time. A null frame ends the session with terminate code
     * 5.
     */
    @Override
    public void handle(byte[] data, int width,int height,boolean isStartAnti){
        dataController++;
        // Stored before the guard, so the phase follows the caller even on ignored frames.
        this.startAnti = isStartAnti;

        if(!isStart||endAnti){
            return;
        }
        if(null == data){
            // The timers keep running here; a pending prepare or order countdown can still fire.
            notifyListenersOnTerminate(5);
            isStart = false;
            return;
        }
        this.width = width;
        this.height = height;
        if(null != data){
            threadStartController++;
            // RUNNING drops this frame; PENDING cancels the task that has not started and starts
            // no other; FINISHED starts a task for this frame on the shared pool.
            if (null != mFaceTask) {
                switch (mFaceTask.getStatus()) {
                    case RUNNING:
                        break;
                    case PENDING:
                        mFaceTask.cancel(false);
                        break;
                    case FINISHED:
                        mFaceTask = new FaceTask(faceEngine, data);
                        mFaceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
            }else if(threadStartController == 1){
                mFaceTask = new FaceTask(faceEngine, data);
                mFaceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Ends the session with no verdict: cancels the timers without nulling them, clears every flag
     * and counter, restores actionTime 5 and detectController 10, and clears initSuccess so
     * initFaceEngine must run again before start.
     */
    @Override
    public void stop() {
        isStart = false;
        initSuccess = false;
        if(null != timer){
            timer.cancel();
        }
        if(null != prepareTimer){
            prepareTimer.cancel();
        }
        if(null != randomTimer){
            randomTimer.cancel();
        }
        startAnti = false;
        isHighQuality = false;
        isRightPosition = false;
        isRightPosture = false;
        endAnti = false;
        prepareDone = false;
        fakeBody = false;
        verifyDone = false;
        allActionDone = false;
        MOUTH_DONE = false;
        SHAKE_DONE = false;
        LEFT_SHAKE_DONE = false;
        RIGHT_SHAKE_DONE = false;
        NOD_SHAKE_DONE = false;
        FRONT_SHAKE_DONE = false;
        YAW_DONE = false;
        UP_DOWN_DONE = false;
        threadStartController = 0;
        errorEvent = 0;
        actionTime = 5;
        detectController = 10;
        orderNum = 0;
        actionController = 0;
        detectFailController = 0;
        faceController = 0;
        tryTimes = 0;
        dataController = 0;
    }

    /**
     * Frees the OrderHelper state, the engine and the last snapshot; faceEngine is used without a
     * null check, so initFaceEngine must have run.
     */
    @Override
    public void destroy() {
        OrderHelper.getInstance().clearOrderHelper();
        faceEngine.destroyEngine();
        if(null != tempBitmap){
            tempBitmap.recycle();
        }

    }

    @Override
    public void unRegistListener(OnFaceEngineListener listener) {
        unregistBusListener(listener);
    }

    /**
     * Built with no Looper argument, so it runs on the Looper of the thread that constructs this
     * object; the frame task and timer callbacks post here, so every case below runs on that one
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Schedules the prepare timeout; once AFTER_ANTI has nulled prepareTimer, nothing
                // is scheduled.
                case PREPARE_DURATION:
                    if(prepareTimer != null){
                        prepareTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // After (detectController + 5) seconds, the session is ended
                                // unless the action phase has started. For example,
                                // detectController 10 gives 15000 ms. The error image is reported
                                // once, when an error event was recorded or FACE_VERIFY has not
                                // run yet.
                                if(!startAnti){
                                    if(errorEvent != 0){
                                        notifyListenersOnErrorImage(tempBitmap,errorEvent);
                                    }else if(!verifyDone){
                                        notifyListenersOnErrorImage(tempBitmap,errorEvent);
                                    }
                                    // endAnti keeps the timeout from sending a second verdict when
                                    // AFTER_ANTI already ran.
                                    if(!endAnti){
                                        if(!startAnti){
                                            notifyListenersOnNoOrderPublished(0);
                                        }
                                        handler.sendEmptyMessage(AFTER_ANTI);
                                    }
                                }
                            }
                        },(detectController+5)*1000);
                    }
                    break;
                // Publishes the next order. A code matching none of the eight leaves CURRENT_EVENT
                // at WAIT, and the countdown still starts.
                case BEFORE_ANTI:
                    int order = 0;
                    if(orderList.size()>0){
                        order = orderList.get(0);
                        orderList.remove(0);
                    }
                    if(FaceEngineConstants.ORDER_OPEN_MOUTH == order){
                        tryTimes = 0;
                        CURRENT_EVENT = MOUTH;
                        notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_OPEN_MOUTH);
                    }
                    if(FaceEngineConstants.ORDER_HEAD_SHAKE == order){
                        tryTimes = 0;
                        CURRENT_EVENT = SHAKE;
                        notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_SHAKE);
                    }
                    if(FaceEngineConstants.ORDER_HEAD_LEFTSHAKE == order){
                        tryTimes = 0;
                        CURRENT_EVENT = LEFT_SHAKE;
                        notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_LEFTSHAKE);
                    }
                    if(FaceEngineConstants.ORDER_HEAD_RIGHTSHAKE == order){
                        tryTimes = 0;
                        CURRENT_EVENT = RIGHT_SHAKE;
                        notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_RIGHTSHAKE);
                    }
                    if(FaceEngineConstants.ORDER_HEAD_FRONTSHAKE == order){
                        tryTimes = 0;
                        CURRENT_EVENT = FRONT_SHAKE;
                        notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_FRONTSHAKE);
                    }
                    if(FaceEngineConstants.ORDER_HEAD_NODSHAKE == order){
                        tryTimes = 0;
                        CURRENT_EVENT = NOD_SHAKE;
                        notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_NODSHAKE);
                    }
                    if(FaceEngineConstants.ORDER_HEAD_YAW == order){
                        tryTimes = 0;
                        CURRENT_EVENT = YAW;
                        notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_YAW);
                    }
                    if(FaceEngineConstants.ORDER_HEAD_UPDOWNNOD == order){
                        tryTimes = 0;
                        CURRENT_EVENT = UP_DOWN;
                        notifyListenersOnOrderPublish(FaceEngineConstants.ORDER_HEAD_UPDOWNNOD);
                    }
                    // The action's frames are counted from its order, not from the wait before it.
                    actionController = 0;
                    Message eventMsg = new Message();
                    eventMsg.what = EVENT_TIMER;
                    // The retry republishes arg1, the order plus 8: the repeat code of
                    // FaceEngineConstants. For example, order 13 comes back as ORDER_OPEN_AGAIN 21.
                    // With an empty order list, order is 0 and arg1 is 8.
                    eventMsg.arg1 = order+8;
                    // The countdown keeps the action code so a retry can restore it.
                    eventMsg.arg2 = CURRENT_EVENT;
                    handler.sendMessage(eventMsg);
                    break;
                // Sends the verdict: fake when any fake mark is set or not every order passed,
                // otherwise live. Nulling the timers stops later EVENT_TIMER, WAIT_NEXT_ORDER and
                // PREPARE_DURATION messages from scheduling tasks.
                case AFTER_ANTI:
                    startAnti = false;
                    endAnti = true;
                    if(fakeBody || !allActionDone){
                        notifyListenersIsFakeBody(true);
                    }else{
                        System.out.println("活体检测结果为通过");
                        notifyListenersIsFakeBody(false);
                    }
                    if(timer != null){
                        timer.cancel();
                        timer = null;
                    }
                    if(randomTimer != null){
                        randomTimer.cancel();
                        randomTimer = null;
                    }
                    if(prepareTimer != null){
                        prepareTimer.cancel();
                        prepareTimer = null;
                    }
                    break;
                // Arms the countdown for the current order. A pass replaces timer with a new
                // Timer, which drops this task; otherwise, after actionTime seconds, the order is
                // retried once and then the session ends. With actionTime 5 an order gets 5 s,
                // then 5 s more, ending at 10 s.
                case EVENT_TIMER:
                    System.out.println("倒计时");
                    final int EVENT = msg.arg2;
                    final int order_again = msg.arg1;
                    if(timer != null){
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                System.out.println("end ............................"+tryTimes);
                                // tryTimes is 0 at the first expiry and 1 at the second.
                                if(tryTimes < 1){
                                    System.out.println("try");
                                    tryTimes++;
                                    CURRENT_EVENT = EVENT;
                                    // The retry starts from clean counters so failures from the
                                    // first attempt do not block a pass.
                                    OrderHelper.getInstance().clearParamList();
                                    detectFailController = 0;
                                    faceController = 0;
                                    actionController = 0;
                                    Message msg = new Message();
                                    msg.what = ORDER_PUBLISH;
                                    msg.arg1 = order_again;
                                    handler.sendMessage(msg);
                                    Message msg1 = new Message();
                                    msg1.what = EVENT_TIMER;
                                    msg1.arg1 = order_again;
                                    msg1.arg2 = CURRENT_EVENT;
                                    handler.sendMessage(msg1);
                                }else{
                                    handler.sendEmptyMessage(AFTER_ANTI);
                                }
                            }
                        }, actionTime*1000);
                    }
                    break;
                case ORDER_PUBLISH:
                    int orderAgain = msg.arg1;
                    // Also republishes the repeat code for a retried order.
                    notifyListenersOnOrderPublish(orderAgain);
                    break;
                // Frames are scored as WAIT, which sends nothing, for 2000 ms before BEFORE_ANTI
                // publishes the order.
                case WAIT_NEXT_ORDER:
                    CURRENT_EVENT = WAIT;
                    notifyListenersOnOrderPublish(FaceEngineConstants.WAIT_NEXT_ORDER);
                    if(randomTimer != null){
                        randomTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                System.out.println("wait");
                                handler.sendEmptyMessage(BEFORE_ANTI);
                            }
                        },2000);
                    }
                    break;
                // Once verifyDone is set, the prepare timeout sends an error image only if an
                // error event is recorded.
                case FACE_VERIFY:
                    notifyListenersOnFaceVerify(tempBitmap);
                    verifyDone = true;
                    break;
                // Runs after prepare and after each pass: clears the action counters, then pauses
                // before the next order or, once every order was given, ends with allActionDone.
                // With 2 orders the third call finds orderNum 2 and ends the session; with none,
                // the first call ends it.
                case RANDOM_DURATION:
                    OrderHelper.getInstance().clearParamList();
                    detectFailController = 0;
                    faceController = 0;
                    actionController = 0;
                    if(orderNum < MAX_ORDER_NUM){
                        handler.sendEmptyMessage(WAIT_NEXT_ORDER);
                    }else{
                        allActionDone =true;
                        handler.sendEmptyMessage(AFTER_ANTI);
                    }
                    orderNum++;
                    break;
                // Tests one frame score against the OrderHelper threshold for CURRENT_EVENT. A
                // failing score only sets fakeBody, and a later passing one clears it, so one good
                // frame within the countdown is enough. A pass replaces timer to drop the
                // countdown and moves to RANDOM_DURATION; the done flag makes queued scores for
                // that action break out.
                case ANTI_FAKE:
                    if(startAnti){
                        if(CURRENT_EVENT == MOUTH){
                            if(MOUTH_DONE){
                                break;
                            }
                            float rec = (float)msg.obj;
                            // A mouth pass also needs no -2.0 frame and at most 5 frames of this
                            // order with a 0.0 result.
                            if(OrderHelper.getInstance().isMouthOpen(rec) && detectFailController == 0 && faceController<=5){
                                fakeBody = false;
                                if(!MOUTH_DONE){
                                    if(timer != null){
                                        timer.cancel();
                                        timer = new Timer();
                                    }
                                    handler.sendEmptyMessage(RANDOM_DURATION);
                                }
                                MOUTH_DONE = true;
                            }else{
                                fakeBody = true;
                            }
                        }
                        if(CURRENT_EVENT == SHAKE){
                            if(SHAKE_DONE){
                                break;
                            }
                            float rec = (float)msg.obj;
                            if(OrderHelper.getInstance().isHeadShake(rec) && detectFailController == 0){
                                fakeBody = false;
                                if(!SHAKE_DONE){
                                    if(timer != null){
                                        timer.cancel();
                                        timer = new Timer();
                                    }
                                    handler.sendEmptyMessage(RANDOM_DURATION);
                                }
                                SHAKE_DONE = true;
                            }else{
                                fakeBody = true;
                            }
                        }
                        if(CURRENT_EVENT == LEFT_SHAKE){
                            if(LEFT_SHAKE_DONE){
                                break;
                            }
                            float rec = (float)msg.obj;
                            if(OrderHelper.getInstance().isHeadLeft(rec) && detectFailController == 0){
                                fakeBody = false;
                                if(!LEFT_SHAKE_DONE){
                                    if(timer != null){
                                        timer.cancel();
                                        timer = new Timer();
                                    }
                                    handler.sendEmptyMessage(RANDOM_DURATION);
                                }
                                LEFT_SHAKE_DONE = true;
                            }else{
                                fakeBody = true;
                            }
                        }
                        if(CURRENT_EVENT == RIGHT_SHAKE){
                            if(RIGHT_SHAKE_DONE){
                                break;
                            }
                            float rec = (float)msg.obj;
                            if(OrderHelper.getInstance().isHeadRight(rec) && detectFailController == 0){
                                fakeBody = false;
                                if(!RIGHT_SHAKE_DONE){
                                    if(timer != null){
                                        timer.cancel();
                                        timer = new Timer();
                                    }
                                    handler.sendEmptyMessage(RANDOM_DURATION);
                                }
                                RIGHT_SHAKE_DONE = true;
                            }else{
                                fakeBody = true;
                            }
                        }
                        if(CURRENT_EVENT == FRONT_SHAKE){
                            if(FRONT_SHAKE_DONE){
                                break;
                            }
                            float rec = (float)msg.obj;
                            if(OrderHelper.getInstance().isHeadFront(rec) && detectFailController == 0){
                                fakeBody = false;
                                if(!FRONT_SHAKE_DONE){
                                    if(timer != null){
                                        timer.cancel();
                                        timer = new Timer();
                                    }
                                    handler.sendEmptyMessage(RANDOM_DURATION);
                                }
                                FRONT_SHAKE_DONE = true;
                            }else{
                                fakeBody = true;
                            }
                        }
                        if(CURRENT_EVENT == NOD_SHAKE){
                            if(NOD_SHAKE_DONE){
                                break;
                            }
                            float rec = (float)msg.obj;
                            if(OrderHelper.getInstance().isHeadNod(rec) && detectFailController == 0){
                                fakeBody = false;
                                if(!NOD_SHAKE_DONE){
                                    if(timer != null){
                                        timer.cancel();
                                        timer = new Timer();
                                    }
                                    handler.sendEmptyMessage(RANDOM_DURATION);
                                }
                                NOD_SHAKE_DONE = true;
                            }else{
                                fakeBody = true;
                            }
                        }
                        if(CURRENT_EVENT == YAW){
                            if(YAW_DONE){
                                break;
                            }
                            float rec = (float)msg.obj;
                            if(OrderHelper.getInstance().isHeadYaw(rec) && detectFailController == 0){
                                fakeBody = false;
                                if(!YAW_DONE){
                                    if(timer != null){
                                        timer.cancel();
                                        timer = new Timer();
                                    }
                                    handler.sendEmptyMessage(RANDOM_DURATION);
                                }
                                YAW_DONE = true;
                            }else{
                                fakeBody = true;
                            }
                        }
                        if(CURRENT_EVENT == UP_DOWN){
                            if(UP_DOWN_DONE){
                                break;
                            }
                            float rec = (float)msg.obj;
                            if(OrderHelper.getInstance().isHeadUpDownNod(rec) && detectFailController == 0){
                                fakeBody = false;
                                if(!UP_DOWN_DONE){
                                    if(timer != null){
                                        timer.cancel();
                                        timer = new Timer();
                                    }
                                    handler.sendEmptyMessage(RANDOM_DURATION);
                                }
                                UP_DOWN_DONE = true;
                            }else{
                                fakeBody = true;
                            }
                        }
                    }
                    break;

                // Builds the action image on this thread from the frame bytes and attaches it to
                // the FaceResult the task built just before sending.
                case SEND_IMAGE:
                    byte[] data = (byte[])msg.obj;
                    sendActionImage(data,faceResult);
                    break;
                // Carries the latest prepare snapshot with the quality score, or -2.0 for a face
                // out of bounds.
                case NOTIFY_LOW_QUALITY:
                    float quality = (float)msg.obj;
                    notifyListenersOnLowQuality(tempBitmap,quality);
                    break;
                case POSTURE_CORRECT:
                    boolean posture = (boolean)msg.obj;
                    notifyListenersOnPostureCorrect(posture);
                    break;
            }
        }
    };

    /**
     * Turns the NV21 frame into a JPEG at quality 100, cropped as in the prepare snapshots,
     * decodes it, rotates it 270 degrees and keeps a mutable ARGB_8888 copy, recycling the rotated
     * bitmap. The copy goes into faceResult and to the doing-action listeners.
     */
    private void sendActionImage(byte[] mData,FaceResult faceResult){
        YuvImage yuvimage = new YuvImage(
                mData,
                ImageFormat.NV21,
                width,
                height,
                null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, Math.min(width, 640), Math.min(height, 480)), 100, baos);
        byte[] jdata = baos.toByteArray();
        Bitmap rotaBitmap = FaceEngineHandler.getRotateBitmap(
                BitmapFactory.decodeByteArray(jdata, 0, jdata.length),
                270.0f);
        Bitmap actionBitmap = rotaBitmap.copy(Bitmap.Config.ARGB_8888,true);
        rotaBitmap.recycle();


        faceResult.setActionBitmap(actionBitmap);
        notifyListenersOnDoingAction(faceResult);
    }
    /**
     * Replaced by getFaceResult on the frame task and read by SEND_IMAGE on the handler thread.
     */
    private FaceResult faceResult = new FaceResult();
    /**
     * Builds a FaceResult for one action frame. The landmark box is multiplied by 4 here, against
     * 2 in the prepare check, before the quality call. distEyes is the distance between the points
     * at landmark indices 0,1 and 16,17: for (10,20) and (40,60) the squares sum to 900 + 1600 =
     * 2500, and the root is 50.
     */
    private void getFaceResult(byte[] yuv, int width, int height, FaceEngine.LandMarkResult landMarkResult,int action) {
        float rectLeft = landMarkResult.left * 4;
        float rectTop = landMarkResult.top * 4;
        float rectRight = landMarkResult.right * 4;
        float rectBottom = landMarkResult.bottom * 4;
        float quality = faceEngine.detectQuality(yuv,width,height, rectLeft, rectTop, rectRight, rectBottom);
        float distEyes = (landMarkResult.landmarks[16]-landMarkResult.landmarks[0])*(landMarkResult.landmarks[16]-landMarkResult.landmarks[0]) + (landMarkResult.landmarks[17]-landMarkResult.landmarks[1])*(landMarkResult.landmarks[17]-landMarkResult.landmarks[1]);
        // A zero sum stays 0 without the square root.
        if(0.0f != distEyes){
            distEyes = (float)Math.sqrt(distEyes);
        }
        faceResult = new FaceResult();
        faceResult.setAction(action);
        faceResult.setXAngle(landMarkResult.XAngle);
        faceResult.setYAngle(landMarkResult.YAngle);
        faceResult.setZAngle(landMarkResult.ZAngle);
        faceResult.setQuality(quality);
        faceResult.setEyeDistance(distEyes);
    }
    /**
     * Returns the shared instance that each frame task overwrites in place.
     */
    public FaceEngine.LandMarkResult getLandMarkResult(){
        return tempresult;
    }
}
