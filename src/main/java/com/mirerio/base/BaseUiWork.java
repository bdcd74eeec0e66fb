/*
 * Base for result handlers: it holds a request's result data, and update() applies that data to
 * the screen when run on the main thread.
 */
package com.mirerio.base;

import android.content.Context;

/**
 * 界面动作基类: 在主线程中根据请求结果data更新界面.
 */
public abstract class BaseUiWork {
	protected Object data;

	public BaseUiWork(Object data) {
		this.data = data;
	}

	public abstract void update(Context context);
}
