package raldelin.kwt.event;

public interface ActionListener extends EventListener{
	/**
	 * Receives ActionEvents; getActionCommand and getArgument carry the details.
	 */
	public void actionPerformed(ActionEvent e);
}
