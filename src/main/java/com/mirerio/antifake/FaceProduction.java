package com.mirerio.antifake;

import android.content.Context;

import com.am.fras.FaceEngine;

/**
 * Instances come from FaceProductionIndustory by type. Each frame is passed to handle with its
 * width and height and a mirror flag.
 */
public interface FaceProduction {
	/**
	 * 处理摄像头输入的图片数据
	 * 
	 * @param data
	 * @param width
	 * @param height
	 * @param isMirror
	 */
	void handle(byte[] data, int width, int height, boolean isMirror);

	/**
	 * 设置人脸引擎的参数,并初始化引擎
	 * 
	 * @param context
	 * @param params
	 */
	void initFaceEngine(Context context, FaceEngineIntiParams params);

	/**
	 * 注册人脸引擎事件监听器
	 * 
	 * @param listener
	 */
	void registListener(OnFaceEngineListener listener);

	/**
	 * 注销人脸引擎事件监听器
	 * 
	 * @param listener
	 */
	void unRegistListener(OnFaceEngineListener listener);

	/**
	 * 获取人脸引擎返回的人脸结果
	 */
	FaceEngine.LandMarkResult getLandMarkResult();

	/**
	 * 開始活體操作
	 */
	void start();

	/**
	 * 結束活體操作
	 */
	void stop();

	/**
	 * 銷毀人臉引擎----釋放資源
	 */
	void destroy();
}
