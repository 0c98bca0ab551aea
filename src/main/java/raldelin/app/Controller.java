/*
 * Java side of one game controller behind a native handle, nativeref; every query hands that
 * handle to a static native method. poll() refreshes the native state that the button, axis and
 * hat getters then read. Axis values run from -1.0f to 1.0f. dispose() frees the handle and zeroes
 * it, so the object must not be used afterwards.
 */
package raldelin.app;

/**
 *  ゲームパッドの状態を取得する。
 *  ボタン・軸・Hat・フォースフィードバック対応。
 *
 *  各軸の値は -1.0f ～ 1.0f
 */
public class Controller
{
	String deviceid;
	long nativeref;

	Controller(String devid, long ref)
	{
		// Surrounding whitespace is trimmed from the device id; a null devid throws
		// NullPointerException here.
		deviceid = devid.trim();
		this.nativeref= ref;
	}
	
	public String getDeviceID(){ return deviceid; }
	
	//
	//最新の情報に更新。
	//
	public void poll() { n_poll(nativeref); }
	//ボタンがいくつあるか
	public int getNumButtons() { return n_getNumButtons(nativeref); }
	//ボタンの押し下げ状態を取得する。
	public boolean isButtonPressed(int id) { return n_isButtonPressed(nativeref, id); }
	//軸がいくつあるか
	public int getNumAxes() { return n_getNumAxes(nativeref); }
	//軸の状態を戻す。
	public float getAxesValue(int id) { return n_getAxesValue(nativeref, id); }
	//HatSwitchの数
	public int getNumHatSwitches() { return n_getNumHatSwitches(nativeref); }
	//HatSwitchの値
	public float getHatSwitchValue(int id){ return n_getHatSwitchValue(nativeref, id); }

	//ForceFeedback。（振動など）に対応しているならtrue
	public boolean hasForceFeedback() { return n_hasForceFeedback(nativeref); }
	//ForceFeedbackをかける。
	public boolean setForceFeedback(float power, float limit, int millisec)
	{
		// The arguments go unchanged to the native call, and its boolean is returned as is.
		return n_setForceFeedback(nativeref, power, limit, millisec);
	}
  public void dispose() { n_dispose(nativeref); nativeref = 0; }
  
  /**
   * Builds the text from three native queries, so it needs a live handle.
   */
  public String toString()
  { return "Controller[" + deviceid +"] btn:" + getNumButtons() + " axes:" + getNumAxes()
  	+ " ff:" + hasForceFeedback(); }

private native static void n_poll(long ref);
private native static int n_getNumButtons(long ref);
private native static boolean n_isButtonPressed(long ref, int id);
private native static int n_getNumAxes(long ref);
private native static float n_getAxesValue(long ref, int id);
private native static int n_getNumHatSwitches(long ref);
private native static float n_getHatSwitchValue(long ref, int id);
private native static void n_dispose(long ref);

private native static boolean n_hasForceFeedback(long ref);
private native static boolean n_setForceFeedback(long ref, float power, float limit, int millisec);

}
