package com.mirerio.antifake;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 活体验证的结果类
 */
public class FaceResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 图片
	 */
	private Bitmap actionBitmap;
	/**
	 * 完成的动作---数值为指令值
	 */
	private int action;
	/**
	 * 人脸数据
	 */
	private float XAngle;
	private float YAngle;
	private float ZAngle;
	private float quality;
	private float eyeDistance;

	public FaceResult() {
		super();
	}

	/**
	 * The bitmap is kept by reference, so recycling it elsewhere also affects this result. The
	 * action is an order value, for example ORDER_OPEN_MOUTH, which is 13.
	 */
	public FaceResult(Bitmap actionBitmap, int action, float xAngle,
			float yAngle, float zAngle, float quality, float eyeDistance) {
		super();
		this.actionBitmap = actionBitmap;
		this.action = action;
		// The angle fields start with capital letters, so they are assigned without "this".
		XAngle = xAngle;
		YAngle = yAngle;
		ZAngle = zAngle;
		this.quality = quality;
		this.eyeDistance = eyeDistance;
	}

	public Bitmap getActionBitmap() {
		return actionBitmap;
	}

	public void setActionBitmap(Bitmap actionBitmap) {
		this.actionBitmap = actionBitmap;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public float getXAngle() {
		return XAngle;
	}

	public void setXAngle(float xAngle) {
		XAngle = xAngle;
	}

	public float getYAngle() {
		return YAngle;
	}

	public void setYAngle(float yAngle) {
		YAngle = yAngle;
	}

	public float getZAngle() {
		return ZAngle;
	}

	public void setZAngle(float zAngle) {
		ZAngle = zAngle;
	}

	public float getQuality() {
		return quality;
	}

	public void setQuality(float quality) {
		this.quality = quality;
	}

	public float getEyeDistance() {
		return eyeDistance;
	}

	public void setEyeDistance(float eyeDistance) {
		this.eyeDistance = eyeDistance;
	}

}
