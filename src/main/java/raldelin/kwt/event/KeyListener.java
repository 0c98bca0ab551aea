package raldelin.kwt.event;

public interface KeyListener extends EventListener{
	/**
	 * One method for each KeyEvent ID.
	 */
	void keyTyped(KeyEvent e);
	void keyPressed(KeyEvent e);
	void keyReleased(KeyEvent e);
}
