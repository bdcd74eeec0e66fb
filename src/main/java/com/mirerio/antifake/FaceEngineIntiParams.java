/*
 * Serializable holder for the settings passed to engine initialization: key, instruction order,
 * difficulty, float and int tuning arrays, preview size and model streams. It only stores and
 * returns what it is given and checks nothing.
 */
package com.mirerio.antifake;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

/**
 * 初始化人脸引擎需要传递的参数.
 */
public class FaceEngineIntiParams implements Serializable {

	/**
	 * Fixed stream identifier; changing it stops previously serialized instances from
	 * deserializing.
	 */
	private static final long serialVersionUID = -5208710187651454260L;

	/**
	 * 活体验证需要用到的key值
	 */
	private String key;
	/**
	 * 指令的顺序
	 */
	private List<Integer> orderList;
	/**
	 * 难度等级
	 */
	private Integer difficultyDegree;

	/**
	 * No length or range is enforced for these arrays here; their meaning is set by whatever code
	 * reads them.
	 */
	private float[] threshold;
	private float[] sensitivity;
	private int[] timeController;
	private float[] faceRect;
	/**
	 * Boxed and possibly null, for example after the no-argument constructor; unboxing a null into
	 * int throws NullPointerException.
	 */
	private Integer width;
	private Integer height;
	/**
	 * 模型的輸入流
	 */
	private InputStream[] modelInput;

	public FaceEngineIntiParams() {
		super();
	}

	/**
	 * Keeps every argument as given, with the list and arrays stored by reference, so later
	 * changes by the caller show through the getters.
	 */
	public FaceEngineIntiParams(String key, List<Integer> orderList,
			Integer difficultyDegree, float[] threshold, float[] sensitivity,
			int[] timeController, float[] faceRect, Integer width,
			Integer height, InputStream[] modelInput) {
		super();
		this.key = key;
		this.orderList = orderList;
		this.difficultyDegree = difficultyDegree;
		this.threshold = threshold;
		this.sensitivity = sensitivity;
		this.timeController = timeController;
		this.faceRect = faceRect;
		this.width = width;
		this.height = height;
		this.modelInput = modelInput;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<Integer> getOrderList() {
		return orderList;
	}

	public void setOrderList(List<Integer> orderList) {
		this.orderList = orderList;
	}

	public Integer getDifficultyDegree() {
		return difficultyDegree;
	}

	public void setDifficultyDegree(Integer difficultyDegree) {
		this.difficultyDegree = difficultyDegree;
	}

	public float[] getThreshold() {
		return threshold;
	}

	public void setThreshold(float[] threshold) {
		this.threshold = threshold;
	}

	public float[] getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(float[] sensitivity) {
		this.sensitivity = sensitivity;
	}

	public int[] getTimeController() {
		return timeController;
	}

	public void setTimeController(int[] timeController) {
		this.timeController = timeController;
	}

	public float[] getFaceRect() {
		return faceRect;
	}

	public void setFaceRect(float[] faceRect) {
		this.faceRect = faceRect;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public InputStream[] getModelInput() {
		return modelInput;
	}

	/**
	 * An InputStream can be read through only once, so streams already read to the end, as
	 * FaceEngineHandler's engine methods do with theirs, cannot feed a second setup unless new
	 * ones are set.
	 */
	public void setModelInput(InputStream[] modelInput) {
		this.modelInput = modelInput;
	}

}
