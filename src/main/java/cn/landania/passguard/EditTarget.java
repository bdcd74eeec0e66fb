/*
 * Declares what the keyboard does to its bound input field: read, select, insert and delete text,
 * move the cursor, clear it and mask it.
 */
package cn.landania.passguard;

/**
 * 键盘对输入框的操作接口
 */
public interface EditTarget {
	String getText();

	void setSelection(int start, int stop);

	void insertText(String text);

	void deleteChar();

	void moveCursorLeft();

	void moveCursorRight();

	int getSelectionStart();

	int getSelectionEnd();

	void clearText();

	void maskText();
}
