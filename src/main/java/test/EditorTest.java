/*
 * Shows a Swing text area with an AWT Edit menu for undo and redo backed by one UndoManager. Each
 * document edit reaches UndoHandler, which records it and sets the menu items' enabled state. Menu
 * commands come to actionPerformed, which runs the matching action and sets those states again.
 * The static block sets the system look and feel before any window is built.
 */
package test;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class EditorTest extends JFrame implements ActionListener{
	MenuBar menubar;
	MenuItem undomenu, redomenu;
	JScrollPane scroll;
	JTextArea text;
	
	UndoManager undomanager = new UndoManager();
	UndoableEditListener undoHandler = new UndoHandler();
	UndoAction undoAction = new UndoAction();
	RedoAction redoAction = new RedoAction();

	public EditorTest(){
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		
		text = new JTextArea("");
		text.setTabSize(4);
		text.setDragEnabled(true);
		text.setFont(new Font("monospaced", Font.PLAIN, 12));
		// The listener is attached before any typing, so every edit after construction goes into
		// undomanager.
		text.getDocument().addUndoableEditListener(undoHandler);
		
		scroll = new JScrollPane(text);
		c.add("Center", scroll);
		
		menubar = new MenuBar();
		Menu editmenu = new Menu("Edit");
		editmenu.add(undomenu = createMenuItem("Undo", new MenuShortcut(KeyEvent.VK_Z)));
		// The second argument makes Shift+Z the redo shortcut, while plain Z undoes.
		editmenu.add(redomenu = createMenuItem("Redo", new MenuShortcut(KeyEvent.VK_Z, true)));
		menubar.add(editmenu);
		setMenuBar(menubar);
		
		// Has to run after both menu items exist because it disables them. It also empties any
		// recorded edits.
		resetUndoRedo();
		
		setSize(320, 320);
		addWindowListener(new WindowHandler());
	}
	MenuItem createMenuItem(String name, MenuShortcut sc){
		MenuItem i = new MenuItem(name, sc);
		i.addActionListener(this);
		return i;
	}
	void resetUndoRedo(){
		undomanager.discardAllEdits();
		undoAction.update();
		redoAction.update();
		undomenu.setEnabled(false);
		redomenu.setEnabled(false);
	}
	public void actionPerformed(ActionEvent e){
		String cmd = e.getActionCommand();
		// The command string is the item's label, so it must match the names given to
		// createMenuItem.
		if("Undo".equals(cmd)){
			undoAction.actionPerformed(e);
			undomenu.setEnabled(undomanager.canUndo());
			redomenu.setEnabled(undomanager.canRedo());
		}
		else if("Redo".equals(cmd)){
			redoAction.actionPerformed(e);
			undomenu.setEnabled(undomanager.canUndo());
			redomenu.setEnabled(undomanager.canRedo());
		}
	}
	
	static{
		try{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception exc){
			System.err.println("Error loading L&F: " + exc);
		}
	}

	class WindowHandler extends WindowAdapter{
		public void windowClosing(WindowEvent e){
			System.exit(0);
		}
	}
	class UndoHandler implements UndoableEditListener{
		public void undoableEditHappened(UndoableEditEvent e){
			undomanager.addEdit(e.getEdit());
			undoAction.update();
			redoAction.update();
			undomenu.setEnabled(undomanager.canUndo());
			redomenu.setEnabled(undomanager.canRedo());
		}
	}
	class UndoAction extends AbstractAction{
		public UndoAction(){
			super("Undo");
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent e){
			try{
				undomanager.undo();
			}catch(CannotUndoException e1){
			}
			update();
			redoAction.update();
		}

		protected void update(){
		}
	}
	class RedoAction extends AbstractAction{
		public RedoAction(){
			super("Redo");
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent e){
			try{
				undomanager.redo();
			}catch(CannotRedoException e1){
			}
			update();
			undoAction.update();
		}

		protected void update(){
		}
	}
	
	public static void main(String[] args){
		EditorTest t = new EditorTest();
		t.show();
	}
}
