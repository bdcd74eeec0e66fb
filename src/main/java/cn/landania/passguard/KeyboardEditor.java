/*
 * Carries out edits on the keyboard's input field for callers outside it: reading, inserting,
 * deleting, moving the cursor and masking. The field can report its selection bounds in either
 * order, so each method takes the smaller as start and the larger as stop. Edits rebuild the whole
 * text by clearing the field and appending the pieces, then set the cursor explicitly.
 */
package cn.landania.passguard;

/**
 * 实现外部输入对键盘输入框操作的入口
 */
final class KeyboardEditor implements EditTarget {
	private Keyboard keyboard;

	KeyboardEditor(Keyboard keyboard) {
		this.keyboard = keyboard;
	}

	/**
	 * 获取当前输入框内内容
	 */
	@Override
	public final String getText() {
		return keyboard.editText.getText().toString();
	}

	/**
	 * 设置输入框选择范围
	 */
	@Override
	public final void setSelection(final int start, final int stop) {
		keyboard.editText.setSelection(start, stop);
	}

	/**
	 * 在当前选择处插入文本，替换选中内容
	 */
	@Override
	public final void insertText(final String text) {
		if (text == null) {
			return;
		}
		final CharSequence sourceText = keyboard.editText.getText();
		if (sourceText != null) {
			if (sourceText.length() > 0) {
				// With text "abcd" and a selection from 1 to 3, inserting "X" gives "a" + "X" +
				// "d" = "aXd", and the cursor lands at 2.
				int start = 0, stop = 0;
				if (keyboard.editText.getSelectionStart() < keyboard.editText
						.getSelectionEnd()) {
					start = keyboard.editText.getSelectionStart();
				} else {
					start = keyboard.editText.getSelectionEnd();
				}
				if (keyboard.editText.getSelectionStart() < keyboard.editText
						.getSelectionEnd()) {
					stop = keyboard.editText.getSelectionEnd();
				} else {
					stop = keyboard.editText.getSelectionStart();
				}
				keyboard.editText.setText("");
				keyboard.editText.append(sourceText.subSequence(0, start) + text
						+ sourceText.subSequence(stop, sourceText.length()));
				// The cursor goes right after the inserted text.
				keyboard.editText.setSelection(start + text.length());
			} else {
				// An empty field just takes the text as is.
				keyboard.editText.append(text);
			}
		}
	}

	/**
	 * 删除输入框选择内容，无选择时删除光标前一个字符
	 */
	@Override
	public final void deleteChar() {
		int start = 0, stop = 0;
		if (keyboard.editText.getSelectionStart() < keyboard.editText
				.getSelectionEnd()) {
			start = keyboard.editText.getSelectionStart();
		} else {
			start = keyboard.editText.getSelectionEnd();
		}
		if (keyboard.editText.getSelectionStart() < keyboard.editText
				.getSelectionEnd()) {
			stop = keyboard.editText.getSelectionEnd();
		} else {
			stop = keyboard.editText.getSelectionStart();
		}
		// A bare cursor at the very start has nothing before it to delete, so the field is left
		// untouched.
		if (start == 0 && start == stop) {
			return;
		}
		final CharSequence sourceText = keyboard.editText.getText();
		if (sourceText != null) {
			if (sourceText.length() > 0) {
				keyboard.editText.setText("");
				if (start != stop) {
					keyboard.editText.append(sourceText.subSequence(0, start));
					keyboard.editText.append(sourceText.subSequence(stop,
							sourceText.length()));
					keyboard.editText.setSelection(start);
				} else {
					// With no selection, the one character before the cursor is dropped: "abc"
					// with the cursor at 2 becomes "ac" with the cursor at 1.
					keyboard.editText
							.append(sourceText.subSequence(0, start - 1));
					keyboard.editText.append(sourceText.subSequence(stop,
							sourceText.length()));
					keyboard.editText.setSelection(start - 1);
				}
			}
		}
	}

	@Override
	public final void moveCursorLeft() {
		// This collapses any selection to one position left of the field's reported selection
		// start; at 0 nothing changes.
		final int stop = keyboard.editText.getSelectionStart();
		if (stop > 0) {
			keyboard.editText.setSelection(stop - 1);
		}
	}

	@Override
	public final void moveCursorRight() {
		// This collapses any selection to one position right of the reported selection end, and
		// stops at the text's length.
		final int stop = keyboard.editText.getSelectionEnd();
		if (stop < keyboard.editText.length()) {
			keyboard.editText.setSelection(stop + 1);
		}
	}

	@Override
	public final int getSelectionStart() {
		if (keyboard.editText.getSelectionStart() < keyboard.editText
				.getSelectionEnd()) {
			return keyboard.editText.getSelectionStart();
		} else {
			return keyboard.editText.getSelectionEnd();
		}
	}

	@Override
	public final int getSelectionEnd() {
		if (keyboard.editText.getSelectionStart() < keyboard.editText
				.getSelectionEnd()) {
			return keyboard.editText.getSelectionEnd();
		} else {
			return keyboard.editText.getSelectionStart();
		}
	}

	@Override
	public final void clearText() {
		keyboard.editText.setText("");
	}

	/**
	 * 用*显示用户输入
	 */
	@Override
	public final void maskText() {
		// Length and selection are read before clearing, so the field gets one * per character
		// ("abcd" becomes "****") and keeps the same selection, while the real characters are gone
		// from the field.
		final int length = keyboard.editText.length();
		final int selectionStart = keyboard.editText.getSelectionStart();
		final int selectionEnd = keyboard.editText.getSelectionEnd();
		keyboard.editText.setText("");
		for (int i = 0; i != length; i++) {
			keyboard.editText.append("*");
		}
		keyboard.editText.setSelection(selectionStart, selectionEnd);
	}
}
