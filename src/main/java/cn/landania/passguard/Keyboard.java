/*
 * Builds a popup key panel for one EditText and replaces the system soft keyboard with it;
 * clicking the field shows the panel at the bottom of the window. Character keys carry their
 * character as view tag and insert it through the editor. The backspace image deletes on click and
 * also has its own touch and long-press listeners. Cancel and confirm are image buttons that get
 * only the shared touch listener and no click listener. Those listeners receive this object and
 * work through its fields, such as editor, imageLoader, handler and longPressing.
 */
package cn.landania.passguard;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * 安全密码键盘: 绑定一个EditText, 点击输入框时在屏幕底部弹出按键面板,
 * 字符键插入字符, 退格键删除(长按时每100毫秒删除一个), 确认键收起, 取消键清空并收起.
 */
public final class Keyboard {
	/**
	 * Each string is one row of keys, left to right; the last row also gets the backspace key, and
	 * a fifth row added afterwards holds cancel and confirm.
	 */
	private static final String[] ROWS = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};
	final EditText editText;
	public final EditTarget editor;
	final ImageLoader imageLoader;
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * 按键按下时是否改变文字颜色和图片
	 */
	public boolean pressEffects = true;
	/**
	 * 长按退格键期间为true, 松开时清除
	 */
	volatile boolean longPressing = false;
	/**
	 * 长按连续删除时, 每次删除是否播放按键音
	 */
	public boolean repeating = true;
	final LinearLayout panel;
	private final PopupWindow popup;

	/**
	 * 绑定输入框: 系统软键盘不再弹出, 点击输入框时显示本键盘
	 */
	public Keyboard(final EditText editText) {
		this.editText = editText;
		this.editor = new KeyboardEditor(this);
		this.imageLoader = new ImageLoader(editText.getResources());
		panel = new LinearLayout(editText.getContext());
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.parseColor("#ECEFF1"));
		final KeyTouchListener keyTouchListener = new KeyTouchListener(this);
		// One listener serves every character key, and the tag set below, not the label, is what
		// gets inserted.
		final View.OnClickListener insert = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.insertText((String) v.getTag());
			}
		};
		for (int r = 0; r < ROWS.length; r++) {
			final String keys = ROWS[r];
			final LinearLayout row = newRow();
			for (int i = 0; i < keys.length(); i++) {
				final Button key = new Button(editText.getContext());
				key.setText(keys.substring(i, i + 1));
				key.setTag(keys.substring(i, i + 1));
				key.setTextColor(Color.parseColor("#0C0C0C"));
				key.setOnClickListener(insert);
				key.setOnTouchListener(keyTouchListener);
				// Zero width with weight 1 splits a row by weight: in a ten-key row each key gets
				// a tenth, while in the last row seven letters weigh 1 each and backspace weighs
				// 2, so each letter takes 1/9 and backspace 2/9.
				row.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			if (r == ROWS.length - 1) {
				final ImageView backspace = new ImageView(editText.getContext());
				backspace.setImageDrawable(imageLoader.loadDrawable("backspace.png"));
				backspace.setTag("backspace");
				backspace.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editor.deleteChar();
					}
				});
				backspace.setOnTouchListener(new BackspaceTouchListener(this));
				// Besides the single delete on click, the touch and long-press listeners attached
				// here drive the held-key repeat that the longPressing field tracks.
				backspace.setOnLongClickListener(new LongPressListener(this));
				row.addView(backspace, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
			}
		}
		final LinearLayout row = newRow();
		// The names serve both as tags, which the tests look keys up by, and as image file names.
		for (String name : new String[] {"cancel", "confirm"}) {
			final ImageButton key = new ImageButton(editText.getContext());
			key.setImageDrawable(imageLoader.loadDrawable(name + ".png"));
			key.setTag(name);
			key.setOnTouchListener(keyTouchListener);
			row.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		popup = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Keeps the system keyboard from opening on focus, so only this popup appears, and only
		// when the click listener below opens it.
		editText.setShowSoftInputOnFocus(false);
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show();
			}
		});
	}

	/**
	 * Each new row is appended to the panel at full width, so rows stack in creation order.
	 */
	private LinearLayout newRow() {
		final LinearLayout row = new LinearLayout(editText.getContext());
		panel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/**
	 * 在屏幕底部显示键盘
	 */
	public void show() {
		// The isShowing check keeps a second click on the field from showing the popup again.
		if (!popup.isShowing()) {
			popup.showAtLocation(editText.getRootView(), Gravity.BOTTOM, 0, 0);
		}
	}

	public void hide() {
		// Clears the long-press flag along with the dismiss, so a held backspace is not left
		// marked as pressed once the panel is gone.
		longPressing = false;
		popup.dismiss();
	}

	public boolean isShowing() {
		return popup.isShowing();
	}

	/**
	 * 连续删除时的按键反馈
	 */
	static void repeatAction(Keyboard keyboard) {
		// Plays only the click sound on the field; it does not delete anything itself.
		keyboard.editText.playSoundEffect(SoundEffectConstants.CLICK);
	}
}
