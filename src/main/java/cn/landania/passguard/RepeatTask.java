/*
 * Runs once per poll on the handler's thread: it calls Keyboard.repeatAction only when the
 * repeating flag is set, then always deletes one character or the selection.
 */
package cn.landania.passguard;

/**
 * 在主线程中执行一次删除操作
 */
final class RepeatTask implements Runnable {
	private LongPressPoller poller;

	RepeatTask(LongPressPoller poller) {
		this.poller = poller;
	}

	@Override
	public final void run() {
		if (poller.listener.keyboard.repeating) {
			Keyboard.repeatAction(poller.listener.keyboard);
		}
		poller.listener.keyboard.editor.deleteChar();
	}
}
