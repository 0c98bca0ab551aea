package raldelin.kwt.event;

public class MouseAdaptor implements MouseListener, ModalMouseListener{
	public void mouseClicked(MouseEvent e){
	}
	public void mousePressed(MouseEvent e){
	}
	public void mouseReleased(MouseEvent e){
	}
	public void mouseMoved(MouseEvent e){
	}
	public void mouseDragged(MouseEvent e){
	}
	public void mouseWheelMoved(MouseEvent e){
	}
	public void mouseEntered(MouseEvent e){
	}
	public void mouseExited(MouseEvent e){
	}
	public void mouseClickedModal(MouseEvent e){
	}
	public void mousePressedModal(MouseEvent e){
	}
	public void mouseReleasedModal(MouseEvent e){
	}
	public void mouseMovedModal(MouseEvent e){
	}
	public void mouseDraggedModal(MouseEvent e){
	}
	public void mouseWheelMovedModal(MouseEvent e){
	}
}
