package raldelin.kwt.event;

public interface MouseListener extends EventListener{
	/**
	 * One method for each MouseEvent ID, MOUSE_CLICKED through MOUSE_EXITED.
	 */
	void mouseClicked(MouseEvent e);
	void mousePressed(MouseEvent e);
	void mouseReleased(MouseEvent e);
	void mouseMoved(MouseEvent e);
	void mouseDragged(MouseEvent e);
	void mouseWheelMoved(MouseEvent e);
	void mouseEntered(MouseEvent e);
	void mouseExited(MouseEvent e);
}
