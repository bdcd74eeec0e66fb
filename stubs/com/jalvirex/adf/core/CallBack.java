// Stand-in for the maker's app framework (not served by any registry): the callback types that the
// video-witness requests and actions use, and nothing more.
package com.jalvirex.adf.core;

import android.content.Context;
import android.os.Bundle;

public interface CallBack {
	/** A job run by the framework's scheduler. */
	interface SchedulerCallBack {
		void handler(MessageAction messageAction);
	}

	/** Shows a result code and its bundle on the main thread. */
	interface MessageCallBack {
		void handler(Context context, int code, Bundle bundle);
	}
}
