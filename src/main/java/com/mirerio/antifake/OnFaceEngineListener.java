package com.mirerio.antifake;

import android.graphics.Bitmap;

/**
 * Each callback runs on the thread that calls the matching FaceEngineObject notify method, so slow
 * work here delays the listeners after it.
 */
public interface OnFaceEngineListener {
	/**
	 * 發佈動作指令
	 * 
	 * @param order
	 */
	void onOrderPublish(int order);

	/**
	 * 沒有指令發佈
	 * 
	 * @param ifFaceArea
	 */
	void onNoOrderPublished(int ifFaceArea);

	/**
	 * 用戶動作完成
	 * 
	 * @param faceResult
	 */
	void onDoingAction(FaceResult faceResult);

	/**
	 * 人臉比對
	 * 
	 * @param faceBitmap
	 */
	void onFaceVerify(Bitmap faceBitmap);

	/**
	 * 是否是假臉
	 * 
	 * @param isFakeBody
	 */
	void isFakeBody(boolean isFakeBody);

	/**
	 * 系統錯誤,終止引擎
	 * 
	 * @param errorCode
	 */
	void onTerminate(int errorCode);

	/**
	 * 數據問題
	 * 
	 * @param errorImage
	 * @param errorCode
	 */
	void onErrorImage(Bitmap errorImage, int errorCode);

	/**
	 * 低質量圖片
	 * 
	 * @param lowQualityPic
	 * @param lowQualityValue
	 */
	void onLowQuality(Bitmap lowQualityPic, float lowQualityValue);

	/**
	 * 姿勢糾正
	 * 
	 * @param isRight
	 */
	void onPostureCorrect(boolean isRight);
}
