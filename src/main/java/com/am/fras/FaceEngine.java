/*
 * Wraps a native face library behind Java methods that detect faces, return landmark points and
 * head angles, score image quality and derive a mouth-opening ratio. Loading the class loads the
 * JNI library and runs a one-time native class init, whose result sets the static sInitialized
 * flag shared by every instance. Each detection, landmark, check and quality method checks that
 * flag first and returns -1 when it is false. Bitmap overloads turn ARGB pixels into an 8-bit
 * luminance array and call the *_gray natives, while byte-array overloads pass the caller's buffer
 * unchanged. Results come back through a caller-supplied LandMarkResult that the native call fills
 * and the check methods then read.
 */
package com.am.fras;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Suppresses the Android lint warning about the hard-coded /data/data path passed to
 * nativeClassInit below.
 */
@SuppressLint("SdCardPath")
public class FaceEngine {

	
	/**
	 * Output holder filled by the native calls. As a non-static inner class it needs an enclosing
	 * engine, e.g. engine.new LandMarkResult(). checkMouthAction reads landmark index 133, so the
	 * array must hold at least 134 floats for that method.
	 */
	public class LandMarkResult {
		public float landmarks[];
		public float top;
		public float left;
		public float right;
		public float bottom;
		/**
		 * The check methods compare these head angles against HEAD_CONTROLLER; each method rejects
		 * the frame on two of the angles and returns the third.
		 */
		public float XAngle;
		public float YAngle;
		public float ZAngle;
	}
	
	/**
	 * Because the flag is static, one failure (class init, or a rejected key in initFaceEngine)
	 * disables every instance. Only the static block can set it true.
	 */
	private static boolean sInitialized;
	
	static 
	{
		sInitialized = false;
		try
		{
			System.loadLibrary("fras-jni");
			// A positive result enables the engine and zero is logged as expired. A negative
			// result leaves the flag false without any log.
			int result = nativeClassInit("/data/data/com.am.fras"); 
			
			if (result > 0)
				sInitialized = true;
			if (result==0){
				sInitialized=false;
				Log.d("fras-jni", "face recognition library is expired!");
			}
			
		}
		catch (UnsatisfiedLinkError e)
		{
			// A missing library leaves sInitialized false, so every guarded method returns -1
			// instead of calling an unlinked native.
			Log.d("fras-jni", "face recognition library not found!");
		}
	}
		
	private final float MOUTH_CONTROLLER = 0.3f;
	/**
	 * Absolute angle limit used by every check method. A value strictly above it makes the method
	 * return -2, e.g. |-0.4| = 0.4 > 0.3.
	 */
	private final float HEAD_CONTROLLER = 0.3f;

	public FaceEngine() {
		
	}
	
	/***
	 * 
	 * @param strKey 授权码
	 * @param strModelPath 识别模型数据路径
	 * @param strDetectPath 检测模型数据路径
	 * @param nWidth 宽度
	 * @param nHeight 高度
	 */
	public void initFaceEngine(String strKey, String strModelPath, String strDetectPath, int nWidth, int nHeight) throws IllegalAccessException
	{
		// A zero result clears the shared flag and throws. Any nonzero result leaves the flag as
		// the static block set it, so this call cannot re-enable an engine whose class init
		// failed.
		int result = fras_initialize(strKey, strModelPath, strDetectPath, nWidth, nHeight);
		if(result == 0){
			sInitialized = false;
			throw new IllegalAccessException("error key");
		}
	}
	
	/**
	 * Converts the bitmap to luminance and runs native detection on it. Returns the native result,
	 * or -1 without calling native code when the engine is not initialized.
	 */
	public int detectFace(Bitmap bufferBitmap, LandMarkResult landMarkResult) {
		if(sInitialized) {
			int w = bufferBitmap.getWidth();
			int h = bufferBitmap.getHeight();
			int[] pix = new int[w * h];
			// Reads packed ARGB ints row by row with stride w; the conversion below ignores alpha.
			bufferBitmap.getPixels(pix, 0, w, 0, 0, w, h);
			byte[] y = new byte[w * h];

			for (int i = 0; i < w * h; i++) {
				int r, g, b;
				r = (pix[i] >> 16 & 0xff);
				g = (pix[i] >> 8 & 0xff);
				b = (pix[i] & 0xff);

				// Fixed-point luminance with weights 306, 601 and 117, which sum to 1024, so >>10
				// divides by 1024 and keeps the result in 0..255. For example, pure red gives
				// 255*306 = 78030, and >>10 gives 76. White gives 255, which is stored as byte -1
				// but reads as 0xFF when treated as unsigned.
				y[i] = (byte) ((r * 306 + g * 601 + b * 117) >> 10);
			}
			return fras_detect_gray(y, w, h, landMarkResult);
		}
		else
		{
			System.out.println("initialized failed");
			return -1;
		}
	}
	
	/**
	 * Passes the caller's frame bytes straight to native detection without conversion, so their
	 * layout must match what fras_detect expects.
	 */
	public int detectFace(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult) {
		if (sInitialized) {
			return fras_detect(frameBuffer, frameWidth, frameHeight, landMarkResult);
		} else {
			System.out.println("initialized failed");
			return -1;
		}
	}
	
	/**
	 * Applies the same luminance conversion as detectFace, then fills landMarkResult with points
	 * and angles through the gray native.
	 */
	public int getLandMarks(Bitmap bufferBitmap, LandMarkResult landMarkResult) {
		if(sInitialized) {
			int w = bufferBitmap.getWidth();
			int h = bufferBitmap.getHeight();
			int[] pix = new int[w * h];
			bufferBitmap.getPixels(pix, 0, w, 0, 0, w, h);
			byte[] y = new byte[w * h];

			for (int i = 0; i < w * h; i++) {
				int r, g, b;
				r = (pix[i] >> 16 & 0xff);
				g = (pix[i] >> 8 & 0xff);
				b = (pix[i] & 0xff);

				y[i] = (byte) ((r * 306 + g * 601 + b * 117) >> 10);
			}
			return fras_landmarks_gray(y, w, h, landMarkResult);
		} else {
			System.out.println("initialized failed");
			return -1;
		}
	}
	
	public int getLandMarks(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult) {
		if (sInitialized) {
			return fras_landmarks(frameBuffer, frameWidth, frameHeight, landMarkResult);
		} else {
			System.out.println("initialized failed");
			return -1;
		}
	}
	
	
	/**
	 * Returns the distance between landmark points 62 and 66 divided by the distance between the
	 * centroids of points 0-7 and points 8-15. Returns -1 when not initialized, -2 when any head
	 * angle exceeds HEAD_CONTROLLER, and 0 when no shape is found.
	 */
	public float checkMouthAction(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult) {
		float distance = 0.0f;
		if(sInitialized) {
			int pshape = fras_landmarks(frameBuffer, frameWidth, frameHeight, landMarkResult);
			
			// A zero result skips every read of landMarkResult, so distance stays 0.
			if(pshape == 0){
				System.out.println("pshape = 0");
			}else{
				float XAngle = landMarkResult.XAngle;
				float YAngle = landMarkResult.YAngle;
				float ZAngle = landMarkResult.ZAngle;
				// All three angles must be within the limit here, unlike the head checks, which
				// test only two.
				if(Math.abs(XAngle) > HEAD_CONTROLLER){
					System.out.println("X:" + Math.abs(XAngle));
					return -2.0f;
				}
				if(Math.abs(YAngle) > HEAD_CONTROLLER){
					System.out.println("Y:" + Math.abs(YAngle));
					return -2.0f;
				}
				if(Math.abs(ZAngle) > HEAD_CONTROLLER){
					System.out.println("Z:" + Math.abs(ZAngle));
					return -2.0f;
				}
				
				// Points are stored as x,y pairs, so even indices 0..14 hold the x values of
				// points 0..7 and odd indices 1..15 hold their y values.
				float xl= (landMarkResult.landmarks[0] + landMarkResult.landmarks[2] + landMarkResult.landmarks[4] +
						landMarkResult.landmarks[6] + landMarkResult.landmarks[8] + landMarkResult.landmarks[10] +
						landMarkResult.landmarks[12] + landMarkResult.landmarks[14]) / 8.0f;
				float yl= (landMarkResult.landmarks[1] + landMarkResult.landmarks[3] + landMarkResult.landmarks[5] +
						landMarkResult.landmarks[7] + landMarkResult.landmarks[9] + landMarkResult.landmarks[11] +
						landMarkResult.landmarks[13] + landMarkResult.landmarks[15]) / 8.0f;
				float xr= (landMarkResult.landmarks[16] + landMarkResult.landmarks[18] + landMarkResult.landmarks[20] +
						landMarkResult.landmarks[22] + landMarkResult.landmarks[24] + landMarkResult.landmarks[26] +
						landMarkResult.landmarks[28] + landMarkResult.landmarks[30]) / 8.0f;
				float yr= (landMarkResult.landmarks[17] + landMarkResult.landmarks[19] + landMarkResult.landmarks[21] +
						landMarkResult.landmarks[23] + landMarkResult.landmarks[25] + landMarkResult.landmarks[27] +
						landMarkResult.landmarks[29] + landMarkResult.landmarks[31]) / 8.0f;
				//mouth
				float mouthDistanceSquare = ((landMarkResult.landmarks[132] - landMarkResult.landmarks[124])*(landMarkResult.landmarks[132] - landMarkResult.landmarks[124]) +
						(landMarkResult.landmarks[133] - landMarkResult.landmarks[125])*(landMarkResult.landmarks[133] - landMarkResult.landmarks[125]));
				//eyes
				float eyeDistanceSquare = (float) ((xr-xl)*(xr-xl) + (yr-yl)*(yr-yl));
			
				// The guard avoids dividing by zero when both centroids coincide, leaving the
				// result at 0. For example, centroids 40 apart and mouth points 12 apart give
				// 12/40 = 0.3.
				if(eyeDistanceSquare != 0) distance = (float) (Math.sqrt(mouthDistanceSquare)/Math.sqrt(eyeDistanceSquare));
			}
		} else {
			System.out.println("initialized failed");
			return -1f;
		}
		
		return distance;
	}
	
	/**
	 * Returns YAngle only when X and Z are within HEAD_CONTROLLER, -2 when either exceeds it, 0 when
	 * no shape is found, and -1 if not initialized. checkHeadLeft and checkHeadRight follow the same rule.
	 */
	public float checkHeadShake(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult) {
		if(sInitialized) {
			int pshape = fras_landmarks(frameBuffer, frameWidth, frameHeight, landMarkResult);
			
			// As in checkMouthAction, no shape (pshape 0) returns 0, so stale angles are not read.
			if(pshape == 0){
				System.out.println("pshape = 0");
				return 0.0f;
			}
			//shake
			float XAngle = landMarkResult.XAngle;
			float ZAngle = landMarkResult.ZAngle;
			if(Math.abs(XAngle) > HEAD_CONTROLLER){
				System.out.println("X:" + Math.abs(XAngle));
				return -2.0f;
			}
			if(Math.abs(ZAngle) > HEAD_CONTROLLER){
				System.out.println("Z:" + Math.abs(ZAngle));
				return -2.0f;
			}
			return landMarkResult.YAngle;
		} else {
			System.out.println("initialized failed");
			return -1.0f;
		}		
	}
	
	/**
	 * Same as checkHeadShake: rejects on X or Z and otherwise returns YAngle.
	 */
	public float checkHeadLeft(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult) {
		if(sInitialized) {
			int pshape = fras_landmarks(frameBuffer, frameWidth, frameHeight, landMarkResult);
			
			if(pshape == 0){
				System.out.println("pshape = 0");
				return 0.0f;
			}
			//turn left
			float XAngle = landMarkResult.XAngle;
			float ZAngle = landMarkResult.ZAngle;
			if(Math.abs(XAngle) > HEAD_CONTROLLER){
				System.out.println("X:" + Math.abs(XAngle));
				return -2.0f;
			}
			if(Math.abs(ZAngle) > HEAD_CONTROLLER){
				System.out.println("Z:" + Math.abs(ZAngle));
				return -2.0f;
			}
			return landMarkResult.YAngle;
		} else {
			System.out.println("initialized failed");
			return -1.0f;
		}		
	}
	
	/**
	 * Same as checkHeadShake: rejects on X or Z and otherwise returns YAngle.
	 */
	public float checkHeadRight(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult) {
		if(sInitialized) {
			int pshape = fras_landmarks(frameBuffer, frameWidth, frameHeight, landMarkResult);
			
			if(pshape == 0){
				System.out.println("pshape = 0");
				return 0.0f;
			}
			//turn right
			float XAngle = landMarkResult.XAngle;
			float ZAngle = landMarkResult.ZAngle;
			if(Math.abs(XAngle) > HEAD_CONTROLLER){
				System.out.println("X:" + Math.abs(XAngle));
				return -2.0f;
			}
			if(Math.abs(ZAngle) > HEAD_CONTROLLER){
				System.out.println("Z:" + Math.abs(ZAngle));
				return -2.0f;
			}			
			return landMarkResult.YAngle;
		} else {
			System.out.println("initialized failed");
			return -1.0f;
		}		
	}
	
	/**
	 * Mirrors the shake checks on the other axis: rejects when |YAngle| or |ZAngle| exceeds the
	 * limit and otherwise returns XAngle.
	 */
	public float checkHeadNod(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult) {
		if(sInitialized) {
			int pshape = fras_landmarks(frameBuffer, frameWidth, frameHeight, landMarkResult);
			
			if(pshape == 0){
				System.out.println("pshape = 0");
				return 0.0f;
			}
			//nod
			float YAngle = landMarkResult.YAngle;
			float ZAngle = landMarkResult.ZAngle;
			if(Math.abs(YAngle) > HEAD_CONTROLLER){
				System.out.println("Y:" + Math.abs(YAngle));
				return -2.0f;
			}
			if(Math.abs(ZAngle) > HEAD_CONTROLLER){
				System.out.println("Z:" + Math.abs(ZAngle));
				return -2.0f;				
			}
			return landMarkResult.XAngle;
		} else {
			System.out.println("initialized failed");
			return -1.0f;
		}		
	}
	
	/**
	 * Same checks and result as checkHeadNod.
	 */
	public float checkHeadFront(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult) {
		if(sInitialized) {
			int pshape = fras_landmarks(frameBuffer, frameWidth, frameHeight, landMarkResult);
			
			if(pshape == 0){
				System.out.println("pshape = 0");
				return 0.0f;
			}
			//front
			float YAngle = landMarkResult.YAngle;
			float ZAngle = landMarkResult.ZAngle;
			if(Math.abs(YAngle) > HEAD_CONTROLLER){
				System.out.println("Y:" + Math.abs(YAngle));
				return -2.0f;
			}
			if(Math.abs(ZAngle) > HEAD_CONTROLLER){
				System.out.println("Z:" + Math.abs(ZAngle));
				return -2.0f;				
			}
			return landMarkResult.XAngle;
		} else {
			System.out.println("initialized failed");
			return -1.0f;
		}		
	}	
	
	/**
	 * Same checks and result as checkHeadNod.
	 */
	public float checkHeadUpDown(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult) {
		if(sInitialized) {
			int pshape = fras_landmarks(frameBuffer, frameWidth, frameHeight, landMarkResult);
			
			if(pshape == 0){
				System.out.println("pshape = 0");
				return 0.0f;
			}
			//up / down
			float YAngle = landMarkResult.YAngle;
			float ZAngle = landMarkResult.ZAngle;
			if(Math.abs(YAngle) > HEAD_CONTROLLER){
				System.out.println("Y:" + Math.abs(YAngle));
				return -2.0f;
			}
			if(Math.abs(ZAngle) > HEAD_CONTROLLER){
				System.out.println("Z:" + Math.abs(ZAngle));
				return -2.0f;				
			}
			return landMarkResult.XAngle;
		} else {
			System.out.println("initialized failed");
			return -1.0f;
		}		
	}
	
	/**
	 * Checks Y first and then X, and otherwise returns ZAngle. When both exceed the limit, only
	 * the Y message is printed.
	 */
	public float checkHeadYaw(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult) {
		if(sInitialized) {
			int pshape = fras_landmarks(frameBuffer, frameWidth, frameHeight, landMarkResult);
			
			if(pshape == 0){
				System.out.println("pshape = 0");
				return 0.0f;
			}
			//rotation around Z
			float YAngle = landMarkResult.YAngle;
			float XAngle = landMarkResult.XAngle;
			if(Math.abs(YAngle) > HEAD_CONTROLLER){
				System.out.println("Y:" + Math.abs(YAngle));
				return -2.0f;
			}
			if(Math.abs(XAngle) > HEAD_CONTROLLER){
				System.out.println("X:" + Math.abs(XAngle));
				return -2.0f;				
			}			
			return landMarkResult.ZAngle;
		} else {
			System.out.println("initialized failed");
			return -1.0f;
		}		
	}	
	
	
	/**
	 * Passes the face box coordinates through with the raw frame. The guard returns -1 before any
	 * native call.
	 */
	public float detectQuality(byte frameBuffer[], int frameWidth, int frameHeight, float left, float top, float right, float bottom) {
		if (!sInitialized) 
		{
			System.out.println("initialized failed");
			return -1.0f; 
		}
		
		return fras_detect_quality(frameBuffer, frameWidth, frameHeight, left, top, right, bottom);
	}
	
	/**
	 * Applies the same luminance conversion as detectFace and forwards the box coordinates
	 * unchanged to the gray native.
	 */
	public float detectQuality(Bitmap bufferBitmap, float left, float top, float right, float bottom) {
		if(sInitialized) {
			int w = bufferBitmap.getWidth();
			int h = bufferBitmap.getHeight();
			int[] pix = new int[w * h];
			bufferBitmap.getPixels(pix, 0, w, 0, 0, w, h);
			byte[] y = new byte[w * h];

			for (int i = 0; i < w * h; i++) {
				int r, g, b;
				r = (pix[i] >> 16 & 0xff);
				g = (pix[i] >> 8 & 0xff);
				b = (pix[i] & 0xff);

				y[i] = (byte) ((r * 306 + g * 601 + b * 117) >> 10);
			}
			return fras_detect_quality_gray(y, w, h, left, top, right, bottom);
		} else {
			System.out.println("initialized failed");
			return -1.0f;
		}		
	}
	
	/**
	 * Calls the native teardown without checking sInitialized. The finalize method below does
	 * nothing, so native teardown happens only through this call.
	 */
	public void destroyEngine() {
		fras_destroy();
	}
	
	@Override
	protected void finalize() throws Throwable {
	}
	
	/**
	 * Native entry points. The *_gray variants take one luminance byte per pixel, as built by the
	 * Bitmap overloads.
	 */
	private native int fras_initialize(String strKey, String strModelPath, String strDetectPath, int nWidth, int nHeight);
	
	private native int fras_detect(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult);
	private native int fras_detect_gray(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult);
	
	private native int fras_landmarks(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult);
	private native int fras_landmarks_gray(byte frameBuffer[], int frameWidth,int frameHeight, LandMarkResult landMarkResult);

	private native float fras_detect_quality(byte frameBuffer[], int frameWidth, int frameHeight, float left, float top, float right, float bottom);
	private native float fras_detect_quality_gray(byte frameBuffer[], int frameWidth, int frameHeight, float left, float top, float right, float bottom);
	
	private native void fras_destroy();
	
	/**
	 * Static, and called once from the class initializer with the app data directory before any
	 * instance exists.
	 */
	private static native int nativeClassInit(String strDataPath); 
}
