/*
 * Base for background requests: work() runs off the main thread, and sendMessage hands a
 * BaseUiWork to the main looper so its update runs there with this request's context.
 */
package com.mirerio.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * 请求基类: 子类在自己的线程中执行work(), 结果通过sendMessage交给主线程上的BaseUiWork.
 */
public abstract class BaseWork {
	protected Context context;
	protected Map args;

	public BaseWork(Context context, Map args) {
		this.context = context;
		this.args = args;
	}

	public abstract void work();

	/**
	 * 在主线程中执行action的update
	 */
	protected void sendMessage(final BaseUiWork action) {
		// A new Handler on the main looper is made per call; posts run in the order they were
		// sent.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				action.update(context);
			}
		});
	}
}
