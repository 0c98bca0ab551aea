package raldelin.kwt.event;

public interface ModalMouseListener extends EventListener{
	/**
	 * Mouse events from outside a modal component; there are no entered/exited variants.
	 */
	void mouseClickedModal(MouseEvent e);
	void mousePressedModal(MouseEvent e);
	void mouseReleasedModal(MouseEvent e);
	void mouseMovedModal(MouseEvent e);
	void mouseDraggedModal(MouseEvent e);
	void mouseWheelMovedModal(MouseEvent e);
}
