/*
 * Serializable result of one liveness action: the captured bitmap, the instruction code performed,
 * the face angles, quality and eye distance. Bitmap is not Serializable, so its field is
 * transient, and writeObject and readObject carry it as PNG bytes.
 */
package com.mirerio.antifake;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 活体验证的结果类
 */
public class FaceResult implements Serializable {

	/**
	 * Changing this value, or the order of writes in writeObject, makes previously serialized
	 * results unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 图片, serialized as PNG bytes by writeObject, since a Bitmap is not Serializable
	 */
	private transient Bitmap actionBitmap;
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

	public FaceResult(Bitmap actionBitmap, int action, float xAngle,
			float yAngle, float zAngle, float quality, float eyeDistance) {
		super();
		this.actionBitmap = actionBitmap;
		this.action = action;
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

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The non-transient fields go first, and readObject must read them back in the same order
		// before the PNG bytes.
		out.defaultWriteObject();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		if (actionBitmap != null) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			actionBitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		// A byte array is always written, empty when there is no bitmap, so readObject can read
		// exactly one object every time.
		out.writeObject(png.toByteArray());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		byte[] png = (byte[]) in.readObject();
		// An empty array means no bitmap was written; actionBitmap then stays null, the default
		// for a transient field after deserialization.
		if (png.length > 0) {
			actionBitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		}
	}

}
