/*
 * Runs off the main thread and, every 100 ms while the keyboard's longPressing flag stays true,
 * posts a RepeatTask to the keyboard's handler, so each edit runs on that handler's thread.
 */
package cn.landania.passguard;

/**
 * 长按时启动的后台线程，定期进行删除操作
 */
final class LongPressPoller extends Thread {
	LongPressListener listener;

	LongPressPoller(LongPressListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		try {
			while (listener.keyboard.longPressing) {
				listener.keyboard.handler.post(new RepeatTask(this));
				sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
