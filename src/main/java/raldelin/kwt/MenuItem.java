/*
 * Is a menu entry holding a label, an enabled flag, an optional key shortcut and action listeners.
 * The bar matches keys through getShortcutMenu and delivers actions through processActionEvent,
 * whose consumed result tells menuSelected to stop bubbling.
 */
package raldelin.kwt;

import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.EventMulticaster;
import raldelin.kwt.event.KeyEvent;

public class MenuItem {

	/**
	 * A shared sentinel compared by identity; menuSelected never fires it.
	 */
	public static final MenuItem SEPARATOR = new MenuItem("separator");
	
	String label;
	ActionListener actionlistener;
	boolean enabled = true;
	KWTStyle style;
	KeyStroke shortcut;
	
	MenuItem() {}
	
	public MenuItem(String label) {
		this(label, null);
	}
	
	public MenuItem(String label, int keyCode, int modifiers) {
		this(label, KeyStroke.getCommandKeyStroke(keyCode, modifiers));
	}
	
	public MenuItem(String label, KeyStroke shortcut) {
		this.label = label;
		this.shortcut = shortcut;
	}
	
	public String getLabel() { return label; }
	
	public void setEnabled(boolean b) { enabled = b; }
	
	public boolean isEnabled() { return enabled; }
	
	public MenuItem getShortcutMenu(KeyEvent e) {
		// Matches only on an exact key code and an exact modifier set.
		return shortcut != null && shortcut.getKeyCode() == e.getKeyCode() && shortcut.getModifiers() == e.getModifiers() ? this : null;
	}

	public Menu getContainsMenu(MenuItem mi) { return null; }
	
	public KeyStroke getShortcut() { return shortcut; }
	
	/**
	 * Only id 33024 reaches the listeners; returns whether one of them consumed the event.
	 */
	protected boolean processActionEvent(ActionEvent e) {
		switch (e.getID()) {
		case 33024:
			if (actionlistener != null) {
				actionlistener.actionPerformed(e);
			}
			break;
		}
		return e.isConsumed();
	}
	
	public synchronized void addActionListener(ActionListener l) {
		actionlistener = EventMulticaster.add(actionlistener, l);
	}
	
	public synchronized void removeActionListener(ActionListener l) {
		actionlistener = EventMulticaster.remove(actionlistener, l);
	}

}
