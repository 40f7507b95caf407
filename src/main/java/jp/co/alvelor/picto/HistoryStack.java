/*
 * Keeps a drawing history as two ArrayLists used as stacks. add pushes onto the drawn list and
 * empties the undone list, undo moves the newest drawn entry across, and redo moves the newest
 * undone entry back.
 */
package jp.co.alvelor.picto;

import java.util.ArrayList;

/**
 * 描画履歴を保持するスタックです．描いた項目と取り消した項目を別々に持ちます．
 */
public class HistoryStack<T> {

	private final ArrayList<T> undoList = new ArrayList<T>();
	private final ArrayList<T> redoList = new ArrayList<T>();

	/**
	 * 項目を追加します．取り消した項目は破棄されます．
	 * @param entry 追加する項目
	 */
	public void add(T entry) {
		undoList.add(entry);
		// Clearing here means a new entry ends any chance of redo: add A, undo, add B leaves only
		// B, and redo returns false.
		redoList.clear();
	}

	/**
	 * 最後に描いた項目を取り消します．
	 */
	public void undo() {
		if (undoList.size() > 0) {
			redoList.add(undoList.remove(undoList.size() - 1));
		}
	}

	/**
	 * 最後に取り消した項目を元に戻します．
	 * @return 戻した項目があればtrue
	 */
	public boolean redo() {
		if (redoList.size() > 0) {
			undoList.add(redoList.remove(redoList.size() - 1));
			return true;
		}
		return false;
	}

	/**
	 * すべての項目を破棄します．
	 */
	public void reset() {
		undoList.clear();
		redoList.clear();
	}

	/**
	 * 描いた項目を古い順に返します．
	 * @return 描いた項目
	 */
	public Iterable<T> iterateUndo() {
		// Returns the live list, not a copy, so calling add or undo while iterating over it throws
		// ConcurrentModificationException.
		return undoList;
	}
}
