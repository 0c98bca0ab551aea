/*
 * Window that carries a boolean state for callers to set and read.
 */
package raldelin.kwt;

public class ConfirmDialog extends Window
{

	boolean state;

	public ConfirmDialog(String message)
	{
		super();
	
	}
	
	public boolean getState()
	{
		return state;
	}
	public void setState(boolean b)
	{
		state=b;
	}

}
