/*
 * Singleton that writes two model files from caller-supplied streams into app-private directories,
 * builds a FaceEngine from them and converts camera frames to bitmaps. getInstance must run before
 * the other instance methods, because they read the static context, key and preview size it sets.
 * getFreeEngine and getViceEngine each copy the models and initialize a new engine at half the
 * preview size. convertYUV420_NV21toARGB8888 compresses an NV21 frame to JPEG, decodes it, rotates
 * it 270 degrees and returns a mutable ARGB_8888 copy.
 */
package com.mirerio.antifake;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.am.fras.FaceEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 人脸引擎处理类.-----单例模式
 */
public class FaceEngineHandler {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static FaceEngineHandler instance;
	/**
	 * key值
	 */
	private static String key;
	/**
	 * two FaceEngine which is used to verify.
	 */
	private FaceEngine fe, feVice;
	/**
	 * activity 的上下文
	 */
	private static Context cx;
	/**
	 * 预览的图像宽高---用于初始化引擎的参数
	 */
	private static int width, height;

	private FaceEngineHandler() {
	}

	/**
	 * Every call replaces the static context, key and preview size, even when the instance already
	 * exists, so the latest values are used by later engine setup and by rotateYUV.
	 */
	public static FaceEngineHandler getInstance(Context ctx, String keyCode,
			int previewWidth, int previewHeight) {
		cx = ctx;
		key = keyCode;
		width = previewWidth;
		height = previewHeight;
		if (instance == null) {
			instance = new FaceEngineHandler();
		}
		return instance;
	}

	/**
	 * Streams both models into fixed files under the private "aam" and "detect" directories,
	 * replacing earlier copies, then initializes a new engine with their absolute paths. The
	 * streams are closed only when the copy succeeds. An I/O error is printed and engine setup
	 * still goes ahead with whatever files exist.
	 */
	public FaceEngine getFreeEngine(InputStream aamIs, InputStream detectorIs) {
		File aamDir = cx.getDir("aam", Context.MODE_PRIVATE);
		File aamFile = new File(aamDir, "faceaam.dll");
		File aamDir1 = cx.getDir("detect", Context.MODE_PRIVATE);
		File aamFile1 = new File(aamDir1, "authen_detect100.bmd");
		try {
			System.out.println("aam size is:" + aamIs.available());
			FileOutputStream os = new FileOutputStream(aamFile);
			// available() may be 0 before the first read, so the buffer has a floor.
			byte[] buffer = new byte[Math.max(aamIs.available(), 4096)];
			int length = 0;
			// read returns -1 only at end of stream; only the bytes read in each pass are written,
			// because the last chunk is usually shorter than the buffer.
			while ((length = aamIs.read(buffer)) != -1) {
				System.out.println("read aam:" + length);
				os.write(buffer, 0, length);
			}
			aamIs.close();
			os.close();
			System.out.println("detector size is:" + detectorIs.available());
			FileOutputStream os1 = new FileOutputStream(aamFile1);
			byte[] buffer1 = new byte[Math.max(detectorIs.available(), 4096)];
			int length1 = 0;
			while ((length1 = detectorIs.read(buffer1)) != -1) {
				System.out.println("read detect:" + length1);
				os1.write(buffer1, 0, length1);
			}
			detectorIs.close();
			os1.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		fe = new FaceEngine();
		try {
			// The engine gets half the preview size, so a 640x480 preview gives 320x240;
			// initialization errors are printed and the engine is still returned.
			fe.initFaceEngine(key, aamFile.getAbsolutePath(),
					aamFile1.getAbsolutePath(), width / 2, height / 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fe;
	}

	/**
	 * Same copy and setup as getFreeEngine, writing to the same two files, but the engine is kept
	 * in feVice so that two engines can exist at once.
	 */
	public FaceEngine getViceEngine(InputStream aamIs, InputStream detectorIs) {
		File aamDir = cx.getDir("aam", Context.MODE_PRIVATE);
		File aamFile = new File(aamDir, "faceaam.dll");
		File aamDir1 = cx.getDir("detect", Context.MODE_PRIVATE);
		File aamFile1 = new File(aamDir1, "authen_detect100.bmd");
		try {
			System.out.println("aam size is:" + aamIs.available());
			FileOutputStream os = new FileOutputStream(aamFile);
			// available() may be 0 before the first read, so the buffer has a floor.
			byte[] buffer = new byte[Math.max(aamIs.available(), 4096)];
			int length = 0;
			while ((length = aamIs.read(buffer)) != -1) {
				System.out.println("read aam:" + length);
				os.write(buffer, 0, length);
			}
			aamIs.close();
			os.close();
			System.out.println("detector size is:" + detectorIs.available());
			FileOutputStream os1 = new FileOutputStream(aamFile1);
			byte[] buffer1 = new byte[Math.max(detectorIs.available(), 4096)];
			int length1 = 0;
			while ((length1 = detectorIs.read(buffer1)) != -1) {
				System.out.println("read detect:" + length1);
				os1.write(buffer1, 0, length1);
			}
			detectorIs.close();
			os1.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		feVice = new FaceEngine();
		try {
			feVice.initFaceEngine(key, aamFile.getAbsolutePath(),
					aamFile1.getAbsolutePath(), width / 2, height / 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return feVice;
	}

	/**
	 * nv21 compress to jpeg, decode, rotate and return an ARGB_8888 bitmap;
	 */
	public Bitmap convertYUV420_NV21toARGB8888(byte[] data,
			android.hardware.Camera camera) {
		if (data == null) {
			throw new NullPointerException();
		}
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPreviewSize();
		int width = size.width;
		int height = size.height;
		YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height,
				null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// This crops and does not scale: the rectangle keeps the top-left region, so a 1280x720
		// preview gives a JPEG of its top-left 640x480.
		if (width > 640) {
			width = 640;
		}
		if (height > 480) {
			height = 480;
		}
		/**
		 * only the part of at most 640x480 is compressed.
		 */
		yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
		byte[] jdata = baos.toByteArray();
		Bitmap b = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
		// Rotating by 270 degrees turns a 640x480 landscape frame into a 480x640 portrait bitmap.
		Bitmap rotaBitmap = getRotateBitmap(b, 270.0f);
		// copy with mutable set to true gives a drawable ARGB_8888 bitmap, and the rotated
		// intermediate can then be recycled.
		Bitmap faceBitmap = rotaBitmap
				.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
		rotaBitmap.recycle();
		return faceBitmap;
	}

	public static Bitmap getRotateBitmap(Bitmap b, float rotateDegree) {
		if (b == null) {
			throw new NullPointerException();
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotateDegree);
		// When a matrix is passed, createBitmap sizes the result to the rotated bounds, so width
		// and height swap for quarter turns.
		Bitmap rotaBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
				b.getHeight(), matrix, false);
		return rotaBitmap;
	}

	/**
	 * 旋转Y平面 90 度
	 */
	public byte[] rotateYUV(byte[] data) {
		// Uses the static preview size from getInstance, not the length of data, and reads only
		// the first width*height bytes, the Y plane of NV21. Columns are read right to left, each
		// one top to bottom. Example with width 4 and height 2: the output starts data[3],
		// data[7], data[2], data[6].
		byte[] rotateYuv = new byte[width * height];
		int n = 0;
		for (int j = width - 1; j >= 0; j--) {
			for (int i = 0; i < height; i++) {
				rotateYuv[n++] = data[width * i + j];
			}
		}
		return rotateYuv;
	}
}
