package raldelin.kwt.event;

import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.dnd.DropTargetListener;

/**
 * Chains listeners in the manner of URLRequestorEventMulticaster: an immutable tree of pairs,
 * where adding to null returns the other listener itself. Each event goes to first, then second.
 */
public class EventMulticaster implements ActionListener, KeyListener, FocusListener, MouseListener, ModalMouseListener, InputMethodListener, ItemListener, TextListener, AdjustmentListener, DropTargetListener{
	protected final EventListener first;
	protected final EventListener second;

	protected EventMulticaster(EventListener a, EventListener b){
		first=a;
		second=b;
	}

	public static ActionListener add(ActionListener a, ActionListener b){
		return (ActionListener)addInternal(a, b);
	}
	public static ActionListener remove(ActionListener l, ActionListener oldl){
		return (ActionListener)removeInternal(l, oldl);
	}

	public static KeyListener add(KeyListener a, KeyListener b){
		return (KeyListener)addInternal(a, b);
	}
	public static KeyListener remove(KeyListener l, KeyListener oldl){
		return (KeyListener)removeInternal(l, oldl);
	}

	public static FocusListener add(FocusListener a, FocusListener b){
		return (FocusListener)addInternal(a, b);
	}
	public static FocusListener remove(FocusListener l, FocusListener oldl){
		return (FocusListener)removeInternal(l, oldl);
	}

	public static MouseListener add(MouseListener a, MouseListener b){
		return (MouseListener)addInternal(a, b);
	}
	public static MouseListener remove(MouseListener l, MouseListener oldl){
		return (MouseListener)removeInternal(l, oldl);
	}

	public static ModalMouseListener add(ModalMouseListener a, ModalMouseListener b){
		return (ModalMouseListener)addInternal(a, b);
	}
	public static ModalMouseListener remove(ModalMouseListener l, ModalMouseListener oldl){
		return (ModalMouseListener)removeInternal(l, oldl);
	}

	public static InputMethodListener add(InputMethodListener a, InputMethodListener b){
		return (InputMethodListener)addInternal(a, b);
	}
	public static InputMethodListener remove(InputMethodListener l, InputMethodListener oldl){
		return (InputMethodListener)removeInternal(l, oldl);
	}

	public static ItemListener add(ItemListener a, ItemListener b){
		return (ItemListener)addInternal(a, b);
	}
	public static ItemListener remove(ItemListener l, ItemListener oldl){
		return (ItemListener)removeInternal(l, oldl);
	}

	public static TextListener add(TextListener a, TextListener b){
		return (TextListener)addInternal(a, b);
	}
	public static TextListener remove(TextListener l, TextListener oldl){
		return (TextListener)removeInternal(l, oldl);
	}

	public static AdjustmentListener add(AdjustmentListener a, AdjustmentListener b){
		return (AdjustmentListener)addInternal(a, b);
	}
	public static AdjustmentListener remove(AdjustmentListener l, AdjustmentListener oldl){
		return (AdjustmentListener)removeInternal(l, oldl);
	}

	public static DropTargetListener add(DropTargetListener a, DropTargetListener b){
		return (DropTargetListener)addInternal(a, b);
	}
	public static DropTargetListener remove(DropTargetListener l, DropTargetListener oldl){
		return (DropTargetListener)removeInternal(l, oldl);
	}

	public void actionPerformed(ActionEvent e){
		((ActionListener)first).actionPerformed(e);
		((ActionListener)second).actionPerformed(e);
	}

	public void keyTyped(KeyEvent e){
		((KeyListener)first).keyTyped(e);
		((KeyListener)second).keyTyped(e);
	}
	public void keyPressed(KeyEvent e){
		((KeyListener)first).keyPressed(e);
		((KeyListener)second).keyPressed(e);
	}
	public void keyReleased(KeyEvent e){
		((KeyListener)first).keyReleased(e);
		((KeyListener)second).keyReleased(e);
	}

	public void focusGained(FocusEvent e){
		((FocusListener)first).focusGained(e);
		((FocusListener)second).focusGained(e);
	}
	public void focusLost(FocusEvent e){
		((FocusListener)first).focusLost(e);
		((FocusListener)second).focusLost(e);
	}

	public void mouseClicked(MouseEvent e){
		((MouseListener)first).mouseClicked(e);
		((MouseListener)second).mouseClicked(e);
	}
	public void mousePressed(MouseEvent e){
		((MouseListener)first).mousePressed(e);
		((MouseListener)second).mousePressed(e);
	}
	public void mouseReleased(MouseEvent e){
		((MouseListener)first).mouseReleased(e);
		((MouseListener)second).mouseReleased(e);
	}
	public void mouseMoved(MouseEvent e){
		((MouseListener)first).mouseMoved(e);
		((MouseListener)second).mouseMoved(e);
	}
	public void mouseDragged(MouseEvent e){
		((MouseListener)first).mouseDragged(e);
		((MouseListener)second).mouseDragged(e);
	}
	public void mouseWheelMoved(MouseEvent e){
		((MouseListener)first).mouseWheelMoved(e);
		((MouseListener)second).mouseWheelMoved(e);
	}
	public void mouseEntered(MouseEvent e){
		((MouseListener)first).mouseEntered(e);
		((MouseListener)second).mouseEntered(e);
	}
	public void mouseExited(MouseEvent e){
		((MouseListener)first).mouseExited(e);
		((MouseListener)second).mouseExited(e);
	}

	public void mouseClickedModal(MouseEvent e){
		((ModalMouseListener)first).mouseClickedModal(e);
		((ModalMouseListener)second).mouseClickedModal(e);
	}
	public void mousePressedModal(MouseEvent e){
		((ModalMouseListener)first).mousePressedModal(e);
		((ModalMouseListener)second).mousePressedModal(e);
	}
	public void mouseReleasedModal(MouseEvent e){
		((ModalMouseListener)first).mouseReleasedModal(e);
		((ModalMouseListener)second).mouseReleasedModal(e);
	}
	public void mouseMovedModal(MouseEvent e){
		((ModalMouseListener)first).mouseMovedModal(e);
		((ModalMouseListener)second).mouseMovedModal(e);
	}
	public void mouseDraggedModal(MouseEvent e){
		((ModalMouseListener)first).mouseDraggedModal(e);
		((ModalMouseListener)second).mouseDraggedModal(e);
	}
	public void mouseWheelMovedModal(MouseEvent e){
		((ModalMouseListener)first).mouseWheelMovedModal(e);
		((ModalMouseListener)second).mouseWheelMovedModal(e);
	}

	public void textChanged(InputMethodEvent e){
		((InputMethodListener)first).textChanged(e);
		((InputMethodListener)second).textChanged(e);
	}

	public void itemStateChanged(ItemEvent e){
		((ItemListener)first).itemStateChanged(e);
		((ItemListener)second).itemStateChanged(e);
	}

	public void textValueChanged(TextEvent e){
		((TextListener)first).textValueChanged(e);
		((TextListener)second).textValueChanged(e);
	}

	public void adjustmentValueChanged(AdjustmentEvent e){
		((AdjustmentListener)first).adjustmentValueChanged(e);
		((AdjustmentListener)second).adjustmentValueChanged(e);
	}

	public void dragEnter(DropTargetEvent e){
		((DropTargetListener)first).dragEnter(e);
		((DropTargetListener)second).dragEnter(e);
	}
	public void dragOver(DropTargetEvent e){
		((DropTargetListener)first).dragOver(e);
		((DropTargetListener)second).dragOver(e);
	}
	public void dragExit(DropTargetEvent e){
		((DropTargetListener)first).dragExit(e);
		((DropTargetListener)second).dragExit(e);
	}
	public void drop(DropTargetEvent e){
		((DropTargetListener)first).drop(e);
		((DropTargetListener)second).drop(e);
	}
	public void dropActionChanged(DropTargetEvent e){
		((DropTargetListener)first).dropActionChanged(e);
		((DropTargetListener)second).dropActionChanged(e);
	}

	/**
	 * Matching is by identity. The tree is rebuilt only when a subtree changed. If oldl is absent,
	 * this same node is returned.
	 */
	protected EventListener remove(EventListener oldl){
		if(oldl==first)return second;
		if(oldl==second)return first;
		EventListener u1=removeInternal(first, oldl);
		EventListener u2=removeInternal(second, oldl);
		if(u1==first && u2==second){
			return this;
		}
		return addInternal(u1, u2);
	}

	protected static EventListener addInternal(EventListener a, EventListener b){
		if(a==null)return b;
		if(b==null)return a;
		return new EventMulticaster(a, b);
	}

	protected static EventListener removeInternal(EventListener l, EventListener oldl){
		if(l==oldl || l==null){
			return null;
		}else if(l instanceof EventMulticaster){
			return ((EventMulticaster)l).remove(oldl);
		}else{
			return l;
		}
	}
}
