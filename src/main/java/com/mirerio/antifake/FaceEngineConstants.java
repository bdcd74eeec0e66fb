/*
 * Integer codes used by the face engine package: error codes, action instructions the user is
 * asked to perform, repeated-instruction codes and a flag meaning no instruction is pending.
 */
package com.mirerio.antifake;

/**
 * 人脸引擎操作常量类
 */
public class FaceEngineConstants {
	/**
	 * 以下是错误码常量
	 */
	public static final int INIT_FACEENGINE_FAIL = 1;
	/**
	 * Error codes are not contiguous, and the values 14 and 15 also appear below as instruction
	 * codes, so a number must be read together with the callback that carries it.
	 */
	public static final int ILLEGAL_IMAGE_SIZE = 2;
	public static final int DATA_ERROR = 5;
	public static final int LOW_QUALITY = 14;
	public static final int FACE_OUT_OF_BOUND = 15;
	/**
	 * 指令常量
	 */
	public static final int ORDER_OPEN_MOUTH = 13;
	public static final int ORDER_HEAD_SHAKE = 14;
	public static final int ORDER_TYPE_NUM = 5;
	/**
	 * 认证需要完成的指令
	 */
	public static final int ORDER_HEAD_FRONTSHAKE = 15;
	public static final int ORDER_HEAD_RIGHTSHAKE = 16;
	public static final int ORDER_HEAD_LEFTSHAKE = 17;
	public static final int ORDER_HEAD_NODSHAKE = 18;
	public static final int ORDER_HEAD_YAW = 19;
	public static final int ORDER_HEAD_UPDOWNNOD = 20;
	/**
	 * 重复的指令
	 */
	public static final int ORDER_DOWN_AGAIN = 26;
	/**
	 * Repeated-instruction codes cover 21 to 28, just after the action codes that end at 20, but
	 * they are declared out of numeric order.
	 */
	public static final int ORDER_FRONT_AGAIN = 23;
	public static final int ORDER_LEFT_AGAIN = 25;
	public static final int ORDER_NOD_AGAIN = 28;
	public static final int ORDER_OPEN_AGAIN = 21;
	public static final int ORDER_RIGHT_AGAIN = 24;
	public static final int ORDER_SHAKE_AGAIN = 22;
	public static final int ORDER_YAW_AGAIN = 27;
	/**
	 * 没有指令的标志
	 */
	public static final int WAIT_NEXT_ORDER = 100;
}
