/*
 * Receives the value changes that TCComponent controls report, with the sending control.
 */
package raldelin.ksg.tracker;

public interface TCListener {
	public void valueChanged(TCComponent c, int v);
}
