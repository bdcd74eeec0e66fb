/*
 * Factory that maps a type code to a FaceProduction: 1 gives a VerifyHandler, 2 gives a
 * ComplexHandler, and any other value returns null, which callers must check.
 */
package com.mirerio.antifake;

public class FaceProductionIndustory {
	/**
	 * 简单人脸比对,仅需要比对
	 */
	public static final int FACE_WITHOUT_ANTIFAKE = 1;
	/**
	 * 复杂人脸比对,此处的复杂指需要完成指定的动作
	 */
	public static final int FACE_COMPLEX_ANTIFAKE = 2;

	/**
	 * 人脸生产工厂类,用于生产不同类型的人脸比对
	 * 
	 * @param type
	 * @return 未知类型返回 null
	 */
	public static FaceProduction createFaceProduction(int type) {
		if (FACE_WITHOUT_ANTIFAKE == type) {
			return new VerifyHandler();
		} else if (FACE_COMPLEX_ANTIFAKE == type) {
			return new ComplexHandler();
		}
		return null;
	}
}
