package tool.builder.tool;

import raldelin.kwt.event.Event;

/**
 * Every tool on the sheet is driven through doProc and finished through epilogue.
 */
public interface Tool {

	/**
	 * Toolを使った動作を終了させる
	 */
	void epilogue();

	/**
	 * Toolに処理をさせ、終了した場合trueを返す
	 * @param event イベント
	 * @return 終了した場合はtrue
	 */
	boolean doProc(Event event);

	/**
	 * シフトが押されているかのフラグを設定する
	 * @param io フラグ
	 */
	void setShiftPressed(boolean io);

	/**
	 * シフトが押されているかのフラグを返す
	 * @return シフトが押されているかを示すboolean
	 */
	boolean isShiftPressed();
}
