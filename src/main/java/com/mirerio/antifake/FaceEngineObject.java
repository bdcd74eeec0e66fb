package com.mirerio.antifake;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 人脸引擎的实现类,设计为被观察者
 */
public class FaceEngineObject {

	/**
	 * Register and unregister lock on this object; the notify methods iterate over a snapshot, so a
	 * listener may register or unregister during a callback.
	 */
	private List<OnFaceEngineListener> onFaceEngineListenerList;

	public FaceEngineObject() {
		onFaceEngineListenerList = new CopyOnWriteArrayList<OnFaceEngineListener>();
	}

	/**
	 * 注册监听事件(OnFaceEngineListener)
	 * 
	 * @param faceEngineListener
	 */
	public synchronized void registFaceEngineListener(
			OnFaceEngineListener faceEngineListener) {
		// Null is rejected here, so the notify loops never call a null listener.
		if (faceEngineListener == null)
			throw new NullPointerException();
		// A listener already present (by equals) is not added again, so it receives each event
		// once.
		if (!onFaceEngineListenerList.contains(faceEngineListener)) {
			onFaceEngineListenerList.add(faceEngineListener);
		}
	}

	/**
	 * 解除注册监听事件(OnFaceEngineListener)
	 * 
	 * @param faceEngineListener
	 */
	public synchronized void unregistBusListener(
			OnFaceEngineListener faceEngineListener) {
		// Removing a listener that is absent, or null, leaves the list unchanged.
		onFaceEngineListenerList.remove(faceEngineListener);
	}

	/**
	 * 通知指令发布
	 * 
	 * @param order
	 */
	public void notifyListenersOnOrderPublish(int order) {
		// Listeners are called in registration order on the caller's thread, and each one must
		// return before the next is called.
		for (OnFaceEngineListener listener : onFaceEngineListenerList) {
			listener.onOrderPublish(order);
		}
	}

	/**
	 * 通知没有指令发布
	 * 
	 * @param orderCode
	 */
	public void notifyListenersOnNoOrderPublished(int orderCode) {
		for (OnFaceEngineListener listener : onFaceEngineListenerList) {
			listener.onNoOrderPublished(orderCode);
		}
	}

	/**
	 * 通知验证完毕.
	 * 
	 * @param faceBitmap
	 */
	public void notifyListenersOnFaceVerify(Bitmap faceBitmap) {
		for (OnFaceEngineListener listener : onFaceEngineListenerList) {
			listener.onFaceVerify(faceBitmap);
		}
	}

	/**
	 * 通知执行动作完成
	 * 
	 * @param faceResult
	 */
	public void notifyListenersOnDoingAction(FaceResult faceResult) {
		for (OnFaceEngineListener listener : onFaceEngineListenerList) {
			listener.onDoingAction(faceResult);
		}
	}

	/**
	 * 通知是否是假身体
	 * 
	 * @param isFakeBody
	 */
	public void notifyListenersIsFakeBody(boolean isFakeBody) {
		for (OnFaceEngineListener listener : onFaceEngineListenerList) {
			listener.isFakeBody(isFakeBody);
		}
	}

	/**
	 * 通知人脸引擎执行终止
	 * 
	 * @param terminateCode
	 */
	public void notifyListenersOnTerminate(int terminateCode) {
		for (OnFaceEngineListener listener : onFaceEngineListenerList) {
			listener.onTerminate(terminateCode);
		}
	}

	/**
	 * 通知数据出错
	 * 
	 * @param errorImage
	 * @param errorCode
	 */
	public void notifyListenersOnErrorImage(Bitmap errorImage, int errorCode) {
		for (OnFaceEngineListener listener : onFaceEngineListenerList) {
			listener.onErrorImage(errorImage, errorCode);
		}
	}

	/**
	 * 通知图片质量偏低
	 * 
	 * @param lowQualityPic
	 * @param lowQualityValue
	 */
	public void notifyListenersOnLowQuality(Bitmap lowQualityPic,
			float lowQualityValue) {
		for (OnFaceEngineListener listener : onFaceEngineListenerList) {
			listener.onLowQuality(lowQualityPic, lowQualityValue);
		}
	}

	/**
	 * 通知姿势正确性
	 * 
	 * @param isPostureRight
	 */
	public void notifyListenersOnPostureCorrect(boolean isPostureRight) {
		for (OnFaceEngineListener listener : onFaceEngineListenerList) {
			listener.onPostureCorrect(isPostureRight);
		}
	}
}
