// Stand-in for the maker's app framework (not served by any registry): hands a job's result to a
// callback on the main thread.
package com.jalvirex.adf.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class MessageAction {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public MessageAction(Context context) {
		this.context = context;
	}

	public void transferAction(final int code, final Bundle bundle, final CallBack.MessageCallBack callBack) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.handler(context, code, bundle);
			}
		});
	}
}
