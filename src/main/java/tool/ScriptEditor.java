/*
 * Provides a script-editing window: a text area with a line and column readout, file open and save
 * through FileDialog, compilation through CodeBuilder into a KClass, undo and redo through an
 * UndoManager, search and replace dialogs, and a method-signature list dialog filled by
 * reflection. Every menu item routes through actionPerformed, which dispatches on the item's label
 * string. The text area is the shared state: compile, save, export, search and replace read
 * text.getText(), and setText, openScript, loadSSC and the replace methods write into it.
 * setScriptList fills methodlist, which ScriptDialog copies into its JList when it is built and
 * rereads while filtering.
 */
package tool;

import ga2.stage.AmpedScript;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import raldelin.geom.Rect2D;
import raldelin.io.Resource;
import raldelin.scp.KClass;
import raldelin.scp.KGLScript;
import raldelin.scp.KMethod;
import raldelin.tool.scp.CodeBuilder;

/**
 * Editor frame that also serves as the ActionListener for every menu item made by createMenuItem.
 */
public class ScriptEditor extends JFrame implements ActionListener{
	/**
	 * File last opened or saved; while null, Save falls back to the Save As dialog with a default
	 * name.
	 */
	File currentdoc;
	MenuBar menubar;
	Menu openrecent;
	MenuItem undomenu;
	MenuItem redomenu;
	Menu methodlistmenu;
	JScrollPane scroll;
	JTextArea text;
	JLabel label;
	JButton button;
	JPanel panel;

	/**
	 * Replaced on every non-blank compile with CodeBuilder's result, which may be null.
	 */
	KClass klass;
	/**
	 * Copy of the method array of the KClass last passed to createMethodList.
	 */
	KMethod[] method;
	UndoManager undomanager = new UndoManager();
	UndoableEditListener undoHandler = new UndoHandler();
	UndoAction undoAction = new UndoAction();
	RedoAction redoAction = new RedoAction();
	/**
	 * Sorted signature strings such as "name(int,String);" built by setScriptList; entries
	 * accumulate across calls because nothing here clears the list.
	 */
	ArrayList methodlist = new ArrayList();
	/**
	 * Scratch list of filter matches, rebuilt by ScriptDialog.updatelist on each keystroke.
	 */
	ArrayList work = new ArrayList();
	/**
	 * Created on first use and then reused.
	 */
	ScriptDialog dlg;
	/**
	 * Needed by exportSSC and loadSSC to derive a file path; both print a message and return while
	 * it is null.
	 */
	Resource scriptresource;

	static{
		// Runs once at class load, so every window uses the platform look and feel; a failure is
		// only printed and the default look stays.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exc) {
		  System.err.println("Error loading L&F: " + exc);
		}
	}
	/**
	 * Counts the newlines before the caret: each one found bumps row and drops the prefix up to
	 * it, so the remainder is the text after the last newline and its length is the column.
	 * Example: text "ab\ncd" with caret 4 gives prefix "ab\nc", one newline, remainder "c", shown
	 * as Line:2 Column:2. The outer "%30s" left-pads to 30 characters.
	 */
	void showPosition(){
		int row = 0;
		int col = 0;
		String s = text.getText().substring(0, text.getCaretPosition());
		for(;;){
			int work = s.indexOf('\n');
			if(work < 0)break;
			s = s.substring(work+1);
			row++;
		}
		col = s.length();
		label.setText(String.format("%30s", String.format("Line:%d Column:%d", row+1, col+1)));
	}
	/**
	 * Builds the bottom panel, text area, scroll pane and menus; rect's position and size are
	 * truncated to int.
	 */
	public ScriptEditor(Rect2D rect){

		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		panel = new JPanel();
		label = new JLabel();
		label.setFont(new Font("monospaced", Font.PLAIN, 12));
		button = new JButton();
		button.setText("Compile");
		// The Compile button and the Compile menu item both compile the whole current text.
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				compile(text.getText());
			}
		});
		panel.add(button, "West");
		panel.add(label, "Center");
		c.add(panel, "South");
		// showPosition below reads this field, so the area must exist before that call.
		text = new JTextArea("");
		text.setTabSize(4);
		text.setDragEnabled(true);
		text.setFont(new Font("monospaced", Font.PLAIN, 12));
		// Every document edit is reported to UndoHandler, which feeds undomanager.
		text.getDocument().addUndoableEditListener(undoHandler);
		text.addCaretListener(new CaretListener(){
			public void caretUpdate(CaretEvent e){
				showPosition();
			}
		});
		// Sets the label to Line:1 Column:1 for the empty text before any caret event fires.
		showPosition();
		scroll = new JScrollPane(text){
			// ignore the scroll pane's key bindings so keys such as TAB reach the text area
			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed){
				return false;
			}
		};
		c.add("Center", scroll);
		menubar = new MenuBar();
		Menu filemenu = new Menu("File");
		filemenu.add(createMenuItem("Open", new MenuShortcut(KeyEvent.VK_O)));
		filemenu.add(openrecent = new Menu("Open Recent"));
		filemenu.addSeparator();
		filemenu.add(createMenuItem("Save", new MenuShortcut(KeyEvent.VK_S)));
		// The true argument makes the shortcut need Shift, so Save As is the Shift variant of the
		// Save key.
		filemenu.add(createMenuItem("Save As", new MenuShortcut(KeyEvent.VK_S, true)));
		filemenu.addSeparator();
		filemenu.add(createMenuItem("Close", new MenuShortcut(KeyEvent.VK_W)));
		Menu editmenu = new Menu("Edit");
		// actionPerformed compares against these same escaped labels, so a label change must be
		// made there too.
		editmenu.add(createMenuItem("\u691c\u7d22", new MenuShortcut(KeyEvent.VK_F)));
		editmenu.add(createMenuItem("\u7f6e\u63db", new MenuShortcut(KeyEvent.VK_F, true)));
		editmenu.addSeparator();
		editmenu.add(undomenu = createMenuItem("Undo", new MenuShortcut(KeyEvent.VK_Z)));
		editmenu.add(redomenu = createMenuItem("Redo", new MenuShortcut(KeyEvent.VK_Z, true)));
		editmenu.addSeparator();
		editmenu.add(createMenuItem("Compile", new MenuShortcut(KeyEvent.VK_M)));
		Menu scriptmenu = new Menu("Script");
		scriptmenu.add(createMenuItem("SSC EXPORT(text)", new MenuShortcut(KeyEvent.VK_E)));
		scriptmenu.add(createMenuItem("SSC LOAD(text)", new MenuShortcut(KeyEvent.VK_L)));
		Menu helpmenu = new Menu("Help");
		helpmenu.add(createMenuItem("\u30d8\u30eb\u30d7", new MenuShortcut(KeyEvent.VK_Q)));
		helpmenu.add(createMenuItem("ScriptList", new MenuShortcut(KeyEvent.VK_SPACE)));
		menubar.add(filemenu);
		menubar.add(editmenu);
		menubar.add(scriptmenu);
		menubar.add(helpmenu);
		setMenuBar(menubar);

		// Must follow the Edit menu construction because it disables undomenu and redomenu.
		resetUndoRedo();

		setSize((int)rect.w, (int)rect.h);
		setLocation((int)rect.x, (int)rect.y);
	}
	/**
	 * The label doubles as the action command, which is what actionPerformed matches on.
	 */
	MenuItem createMenuItem(String name, MenuShortcut sc){
		MenuItem i = new MenuItem(name, sc);
		i.addActionListener(this);
		return i;
	}

	/**
	 * Drops all recorded edits and disables both Undo and Redo items.
	 */
	void resetUndoRedo(){
		undomanager.discardAllEdits();
		undoAction.update();
		redoAction.update();
		undomenu.setEnabled(false);
		redomenu.setEnabled(false);
	}

	public String getText(){
		return text.getText();
	}
	/**
	 * Null becomes empty, and CRLF pairs become LF so showPosition's newline count matches the
	 * lines shown.
	 */
	public void setText(String s){
		if(s==null)s = "";
		s = s.replaceAll("\r\n", "\n");
		text.setText(s);
	}
	public KClass getKClass(){
		return klass;
	}
	public void setResource(Resource r){
		scriptresource = r;
	}
	public void toFrontScriptEditor(){
		toFront();
	}
	/**
	 * Pushes WINDOW_CLOSING through processEvent, so the frame's close handling runs as if the
	 * user had closed the window.
	 */
	public void close(){
		processEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	public void actionPerformed(ActionEvent e){
		String cmd = e.getActionCommand();
		// After each undo or redo the menu items are re-enabled from undomanager's own state.
		if("Undo".equals(cmd)){
			undoAction.actionPerformed(e);
			undomenu.setEnabled(undomanager.canUndo());
			redomenu.setEnabled(undomanager.canRedo());
		}else if("Redo".equals(cmd)){
			redoAction.actionPerformed(e);
			undomenu.setEnabled(undomanager.canUndo());
			redomenu.setEnabled(undomanager.canRedo());
		}else if("Compile".equals(cmd)){
			compile(text.getText());
		}else if("Open".equals(cmd)){
			openScript();
		}else if("Save".equals(cmd)){
			// Without a current file this opens the save dialog; otherwise the file is overwritten
			// with the platform default encoding and an IOException is only printed.
			if(currentdoc == null){
					saveScriptAs(null, "newscript.ssc");
			}else{
				try{
					FileWriter fr = new FileWriter(currentdoc);
					fr.write(text.getText());
					fr.flush();
					fr.close();
				}catch(IOException ioe){
					ioe.printStackTrace();
				}
			}
		}else if("Save As".equals(cmd)){
			if(currentdoc != null){
				saveScriptAs(currentdoc, currentdoc.getName());
			} else {
				saveScriptAs(null, "newscript.ssc");
			}
		}else if("Close".equals(cmd)){
			processEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		}else if("\u691c\u7d22".equals(cmd)){
			openSearchDialog();
		}else if("\u7f6e\u63db".equals(cmd)){
			openReplaceDialog();
		}else if("\u30d8\u30eb\u30d7".equals(cmd)){
		}else if("ScriptList".equals(cmd)){
			openScriptListDialog();
		}else if("SSC EXPORT(text)".equals(cmd)){
			exportSSC();
		}else if("SSC LOAD(text)".equals(cmd)){
			loadSSC();
		}
	}
	/**
	 * Whitespace-only source returns false without touching klass; otherwise klass takes
	 * CodeBuilder's result and success means it is non-null.
	 */
	boolean compile(String s){	// return is compile success
		if(s.trim().length() == 0){
			System.out.println("no source...");
			return false;
		}
		klass = CodeBuilder.compile(s);
		if(klass != null){
			System.out.println("compile done.. " + klass);
			return true;
		}
		return false;
	}
	/**
	 * An empty text aborts before any dialog. f only seeds the dialog's directory; currentdoc
	 * changes only after a write succeeds.
	 */
	void saveScriptAs(File f, String defname){
		if(text.getText().length() == 0){
			System.out.println("no source...");
			return;
		}
		FileDialog fd = new FileDialog(this, "Save Script", FileDialog.SAVE);
		if(f != null){
			fd.setDirectory(f.getParent());
		}
		fd.setFile(defname);
		// The dialog blocks until closed; cancelling leaves getFile null, so nothing is written.
		fd.show();
		if(fd.getDirectory() != null && fd.getFile() != null){
			try{
				String text = this.text.getText();
				File file = new File(fd.getDirectory() + fd.getFile());
				FileWriter fr = new FileWriter(file);
				fr.write(text);
				fr.flush();
				fr.close();
				currentdoc = file;
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
	}
	/**
	 * Reads the chosen file in 1024-char chunks until read returns -1, then replaces the text and
	 * remembers the file; a cancelled dialog changes nothing.
	 */
	void openScript() {
		FileDialog fd = new FileDialog(this, "Open Script", FileDialog.LOAD);
		fd.show();
		if(fd.getDirectory() != null && fd.getFile() != null){
			try{
				File file = new File(fd.getDirectory() + fd.getFile());
				FileReader fr = new FileReader(file);
				char[] buf = new char[1024];
				StringBuffer sb = new StringBuffer(1024);
				for(;;){
					int readSize = fr.read(buf);
					if(readSize == -1)break;
					sb.append(buf, 0, readSize);
				}
				// Goes straight to the text area rather than through setText, so CR characters in
				// the file are kept.
				text.setText(sb.toString());
				fr.close();
				currentdoc = file;
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
	}
	/**
	 * Derives the file from the resource path by dropping its first character and its extension:
	 * "/stage/a.kgl" becomes "stage/a" and then "scripts/stage/a.ssc". The path must contain a
	 * dot, or substring throws.
	 */
	private void exportSSC(){
		File f = null;
		if(scriptresource == null){
			System.out.println("export error: noset resource");
			return;
		}
		String path = scriptresource.getPath();
		path = path.substring(1, path.lastIndexOf("."));
		path = path + ".ssc";
		String parent = scriptresource.getParent().getPath();
		// If the parent path is "/stage", this yields the folder "scripts/stage", created with any
		// missing parents before the file is opened.
		File folder = new File("scripts" + parent);
		if(!folder.isDirectory()){
			folder.mkdirs();
		}

		try{
			f = new File("scripts/" +  path);
			if(!f.exists()){
				f.createNewFile();
			}
			// Opening the stream truncates any existing content, so the file ends up holding
			// exactly the current text.
			FileOutputStream fos = new FileOutputStream(f);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			BufferedWriter out = new BufferedWriter(osw);
			out.write(this.text.getText());
			out.flush();

			fos.close();
			osw.close();
			out.close();
		}catch(IOException ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Uses the same path derivation as exportSSC. Reading by readLine drops CR characters and ends
	 * every line, including the last, with "\n"; a missing file only prints a message.
	 */
	private void loadSSC(){
		if(scriptresource == null){
			System.out.println("export error: noset resource");
			return;
		}
		String path = scriptresource.getPath();
		path = path.substring(1, path.lastIndexOf("."));
		path = path + ".ssc";

		try{
			File f = new File("scripts/" + path);
			if(f.exists()){
				FileReader in = new FileReader("scripts/" +  path);
				BufferedReader br = new BufferedReader(in);
				String readtext = "";
				String line;
				while((line = br.readLine())!= null){
					readtext += line + "\n";
				}
				br.close();
				in.close();
				text.setText(readtext);
				// Puts the caret at the start of the loaded text.
				text.select(0,0);
				System.out.println("scripts/" + path + " 読み込み成功");
			}
			else{
				System.out.println("scripts/" + path + " ファイルがないので読み込めません");
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	/**
	 * Walks the source one line at a time, with setlength holding the characters already passed;
	 * the first line on which analysis finds the method name followed by parentheses gets scrolled
	 * to, and the caret goes to its start. Example: source "a\nfoo()\n" and method foo: "a\n"
	 * fails and setlength becomes 2, then "foo()\n" matches at row 2 and the caret goes to offset
	 * 2. Arguments that are not KMethod do nothing.
	 */
	public void searchMethod(Object selectlist){
		String source = text.getText();
		int row = 0;
		int setlength = 0;
		if(selectlist instanceof KMethod){
			KMethod method = (KMethod)selectlist;

			for(;;){
				int work = source.indexOf("\n");
				row ++;
				if(work == -1){
					break;
				}
				String worktext = source.substring(0, source.indexOf("\n")+1);
				if(analysis(method.name, worktext)){
					moveScroll(row);
					text.setCaretPosition(setlength);
					break;
				}
				source = source.substring(source.indexOf("\n")+1, source.length());
				setlength += worktext.length();
			}
			System.out.println(row);
		}
	}
	/**
	 * Estimates the target y as font point size times row, so row 10 at size 12 asks for y 120;
	 * the rectangle keeps the viewport's current width and height.
	 */
	public void moveScroll(int row){
		int fontsize = text.getFont().getSize();
		int vw = 0;
		Rectangle vr = scroll.getViewport().getViewRect();
		Rectangle rect = new Rectangle();
		rect.setBounds(vw, fontsize*row, vr.width, vr.height);
		text.scrollRectToVisible(rect);
	}
	/**
	 * True when a "(" and a later ")" follow the first occurrence of the name. The scan stops
	 * before the last character, which for a line ending in "\n" is the newline. Example:
	 * "foo(a);\n" with "foo" starts at index 3, sees "(" there and ")" at 5, and returns true;
	 * "foo;\n" returns false.
	 */
	private boolean analysis(String method, String s){
		int start = s.indexOf(method);
		String openParen = "(";
		String closeParen = ")";
		boolean openSeen = false;
		if(start == -1){
			return false;
		}
		for(int i= start + method.length(); i<s.length()-1; i++){
			String token = s.substring(i, i+1);
			if(token.equals(openParen)){
				openSeen = true;
			} else if (token.equals(closeParen)&& openSeen){
				return true;
			}
		}
		return false;
	}
	/**
	 * A null class is ignored. Any earlier MethodList menu is removed first, so only one is ever
	 * on the bar.
	 */
	public void createMethodList(KClass kclass){

		if(kclass == null)return;
		if(methodlistmenu != null){
			menubar.remove(methodlistmenu);
			methodlistmenu = null;
			method = null;
		}
		methodlistmenu = new Menu("MethodList");
		method = new KMethod[kclass.methods.length];
		for(int i=0; i<kclass.methods.length; i++){
			method[i] = kclass.methods[i];
			MenuItem m = new MenuItem(kclass.methods[i].name);
			// Each item's listener captures its own KMethod through this final local.
			final KMethod km = kclass.methods[i];
			m.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					searchMethod(km);
				}
			});
			methodlistmenu.add(m);
		}
		menubar.add(methodlistmenu);
		// Reapplies the bar so the added menu is shown.
		setMenuBar(menubar);
	}

	// Sourcecode Search & Replace
	private void openSearchDialog(){
		// Two options: the first button's index 0 equals YES_OPTION; cancel or closing the window
		// gives other values, which do nothing.
		String[] option = {"\u691c\u7d22", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		panel.add(new JLabel("\u691c\u7d22\u3059\u308b\u6587\u5b57\u5217"));
		JTextField searchField = new JTextField(20);
		panel.add(searchField);
		int answer = JOptionPane.showOptionDialog(this,
				panel,
				"\u7f6e\u63db",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE,
				null,
				option,
				null);
		if(answer == JOptionPane.YES_OPTION){
			searchString(text.getText(), searchField.getText());
		}
	}
	private void openReplaceDialog(){
		// With three options the returned index picks the action: 0 equals YES_OPTION for the
		// first button, 1 equals NO_OPTION for the second, and 2 or a closed window does nothing.
		String[] option = {"\uff11\u5b57\u305a\u3064\u7f6e\u63db", "\u5168\u7f6e\u63db", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		panel.add(new JLabel("\u691c\u7d22\u3059\u308b\u6587\u5b57\u5217"));
		JTextField searchField = new JTextField(20);
		panel.add(searchField);
		panel.add(new JLabel("\u7f6e\u63db\u3059\u308b\u6587\u5b57"));
		JTextField replaceField = new JTextField(20);
		panel.add(replaceField);
		int answer = JOptionPane.showOptionDialog(this,
				panel,
				"\u7f6e\u63db",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE,
				null,
				option,
				null);
		if(answer == JOptionPane.YES_OPTION){
			// Both fields must be non-empty, so replacing with an empty string is not offered.
			if(searchField.getText().length()>0 && replaceField.getText().length()>0){
				replaceString(text.getText(), searchField.getText(), replaceField.getText());
			}
		}else if(answer == JOptionPane.NO_OPTION){
			if(searchField.getText().length()>0 && replaceField.getText().length()>0){
				replaceAllString(text.getText(), searchField.getText(), replaceField.getText());
			}
		}
	}
	private void searchString(String textarea, String search){
		searchString(textarea , search, 0);
	}
	/**
	 * textarea is the unsearched suffix and start its offset in the full text, so start plus num
	 * is the absolute match position. On yes the search resumes one character past the match, so
	 * overlaps are found: in "abab" for "ab", the first hit selects 0 to 2, then the suffix "bab"
	 * at start 1 yields num 1 and selects 2 to 4.
	 */
	private void searchString(String textarea, String search, int start){
		int num = 0;
		num = textarea.indexOf(search);
		if(num == -1){
			JOptionPane.showMessageDialog(this,
					"\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f",
					"\u691c\u7d22\u7d42\u4e86",
					JOptionPane.INFORMATION_MESSAGE);
		}else{
			text.setSelectionStart(start + num);
			text.setSelectionEnd(start + num + search.length());
			int answer = JOptionPane.showConfirmDialog(this,
					"\u6b21\u3092\u691c\u7d22\u3057\u307e\u3059\u304b?",
					"\u691c\u7d22",
					JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION){
				String s = textarea.substring(num + 1, textarea.length());
				searchString(s, search, start + num + 1);
			}
		}
	}
	private void replaceString(String textarea, String search, String replace){
		replaceString(textarea, search, replace, 0);
	}
	/**
	 * length is search length minus replace length, so num plus replace length plus length equals
	 * num plus search length: the suffix starts right after the matched text in the old string.
	 * start advances by the replacement's length because the text area now holds the replacement.
	 * Example: "xaxa", "a" to "bb": num 1, area "xbbxa", suffix "xa", start 3; next num 1 selects
	 * 4 to 5, the remaining "a".
	 */
	private void replaceString(String textarea, String search, String replace, int start){
		int num = 0;
		num = textarea.indexOf(search);
		if(num == -1){
			JOptionPane.showMessageDialog(this,
					"\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f",
					"\u7f6e\u63db\u7d42\u4e86",
					JOptionPane.INFORMATION_MESSAGE);
		}
		else{
			text.setSelectionStart(start + num);
			text.setSelectionEnd(start + num + search.length());
			int answer = JOptionPane.showConfirmDialog(this,
					"\u6b21\u306e\u6587\u5b57\u3092\u7f6e\u63db\u3057\u307e\u3059\u304b?",
					"\u7f6e\u63db\uff1f",
					JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION){

				text.replaceSelection(replace);
				int length = search.length() - replace.length();
				String s = textarea.substring(num + replace.length() + length, textarea.length());
				replaceString(s, search, replace, start+ num + replace.length());
			}
		}
	}
	private void replaceAllString(String textarea, String search, String replace){
		replaceAllString(textarea, search, replace, 0);
	}
	/**
	 * Same offset bookkeeping as replaceString but with no confirmation; each match adds one
	 * recursion level, and a message shows once no match is left.
	 */
	private void replaceAllString(String textarea, String search, String replace, int start){
		int num = 0;
		num = textarea.indexOf(search);
		if(num == -1){
			JOptionPane.showMessageDialog(this,
					"\u7d42\u4e86",
					"\u7f6e\u63db\u7d42\u4e86",
					JOptionPane.INFORMATION_MESSAGE);
		}
		else{
			text.setSelectionStart(start + num);
			text.setSelectionEnd(start + num + search.length());
			text.replaceSelection(replace);
			int length = search.length() - replace.length();
			String s = textarea.substring(num + replace.length() + length, textarea.length());
			replaceAllString(s, search, replace, start+ num + replace.length());
		}
	}
	// Create ScriptList
	public void setScriptList(int id){
		final int KGLSCRIPT_LIST = 0;
		final int AMPEDSCRIPT_LIST = 1;
		Class c = null;
		switch(id){
		case KGLSCRIPT_LIST:
			KGLScript kglscript = new KGLScript();
			c = kglscript.getClass();
			break;
		case AMPEDSCRIPT_LIST:
			AmpedScript ampedscript = new AmpedScript();
			c = ampedscript.getClass();
			break;
		}

		if(c == null)return;
		Method[] method = c.getMethods();
		for(int i=0; i<method.length; i++){
			String str = "";
			str = method[i].getName() + "(";
			java.lang.reflect.Type[] type = method[i].getGenericParameterTypes();
			for(int j=0; j<type.length; j++){
				String typestr = type[j].toString();
				if(typestr.lastIndexOf(".") != -1){
					typestr = typestr.substring(typestr.lastIndexOf(".") + 1, typestr.length());
				}
				str += typestr + ",";
			}
			// The trailing character is always cut next: a comma after parameters, or this added
			// space when there are none, giving "name();".
			if(type.length == 0)str += " ";
			str = str.substring(0, str.length() - 1);
			str += ");";
			methodlist.add(str);
		}
		// Sorts by natural string order, so overloads of one name sit together.
		Collections.sort(methodlist);
	}
	private void openScriptListDialog(){
		// Only one dialog is ever built; later calls show it again and raise it.
		if(dlg == null){
			dlg = new ScriptDialog(this);
			dlg.show();
		}else{
			dlg.show();
			dlg.toFront();
		}
	}
	/**
	 * Separate frame listing methodlist entries; typing in the field filters by prefix, and
	 * double-click, Enter or INSERT inserts the chosen call into the editor.
	 */
	class ScriptDialog extends JFrame implements ActionListener, DocumentListener{
		private JTextField searchField;
		private JList list;
		private JButton ok;
		private JButton insert;
		/**
		 * Index last set by a single click, compared so the selection is reset only when it
		 * changes.
		 */
		private int selection = -1;

		ScriptDialog(Frame owner){

			JPanel panel = new JPanel();
			// With a null layout, each component's place comes only from its setBounds call.
			panel.setLayout(null);
			this.setBounds(10, 70, 300, 270);

//			Begin Label and JTextField
			JLabel label = new JLabel("\u691c\u7d22\u3059\u308b\u30b9\u30af\u30ea\u30d7\u30c8\u547d\u4ee4");
			label.setBounds(8, 8, 150, 20);
			add(label);
			searchField = new JTextField(20);
			searchField.getDocument().addDocumentListener(this);
			searchField.setBounds(8, 35, 275, 20);
			add(searchField);
//			End Label and JTextField

//			Begin Label
			label = new JLabel("\u30b9\u30af\u30ea\u30d7\u30c8\u4e00\u89a7");
			label.setBounds(8, 68, 100, 20);
			add(label);
//			End Label

//			Begin JButton
			ok = new JButton("INSERT");
			ok.addActionListener(this);
			ok.setBounds(4, 275, 140, 20);
			add(ok);

			final JButton btn = new JButton("CANCEL");
			btn.addActionListener(this);
			btn.setBounds(148, 275, 140, 20);
			add(btn);
//			End Jbutton

			list = new JList(methodlist.toArray());

//			 ドラッグを有効にする (デフォルトではfalseになっている)
			list.setDragEnabled(true);
			list.setFont(new Font("monospaced", Font.PLAIN, 12));

			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent event) {
					//ダブルクリックの場合 → 選択した命令を挿入
					if (event.getClickCount() == 2) {
						insert();
						hide();
					} else {
						//単一選択
						int presentSelection = list.getSelectedIndex();
						if(presentSelection != selection){
							//現状と異なった場合に変更
							selection = presentSelection;
							list.setSelectedIndex(selection);
						}
					}
				}
			});
			list.addKeyListener(new KeyAdapter(){
				public void keyPressed(KeyEvent event){
					// Enter only inserts when a row is selected.
					if (event.getKeyCode() == KeyEvent.VK_ENTER && list.getSelectedIndex() != -1) {
						insert();
						hide();
					}
				}
			});
			JScrollPane scpscroll = new JScrollPane();
			scpscroll.getViewport().setView(list);
			scpscroll.setPreferredSize(new Dimension(150, 230));
			scpscroll.setBounds(8, 90, 275, 170);

			panel.add(scpscroll);
			add(panel);
			setSize(300, 360);
			setTitle("ScriptMethodList");
			setVisible(true);
		}
		/**
		 * Keeps the entry up to and including "(" and appends ");", so "foo(int,String);" inserts
		 * "foo();" at the editor's selection start.
		 */
		private void insert(){
			String s = list.getSelectedValue().toString();
			s = s.substring(0, s.indexOf("(")+1);
			s += ");";
			text.insert(s, text.getSelectionStart());
			text.setSelectionStart(text.getSelectionStart()-2);
			text.setSelectionEnd(text.getSelectionStart()-2);
		}
		/**
		 * INSERT with no selection returns and leaves the dialog open; CANCEL falls through and
		 * hides it.
		 */
		public void actionPerformed(ActionEvent e){
			if(e.getSource() == ok){
				if(list.getSelectedValue() == null)return;
				insert();
			}else if(e.getSource() == insert){
				if(list.getSelectedValue() == null)return;
				insert();
				toFrontScriptEditor();
				return;
			}
			hide();
		}
		public void changedUpdate(DocumentEvent e){
			updatelist(e);
		}
		public void removeUpdate(DocumentEvent e){
			updatelist(e);
		}
		public void insertUpdate(DocumentEvent e){
			updatelist(e);
		}
		/**
		 * Keeps entries that start with the field text, so an empty field shows them all. A single
		 * match is selected at once so Enter inserts it.
		 */
		private void updatelist(DocumentEvent e){

			work.clear();
			if(e.getDocument() == searchField.getDocument()){
				for(int i=0; i<methodlist.size(); i++){
					String s = methodlist.get(i).toString();
					String s2 = searchField.getText();
					if(s.indexOf(s2) == 0){
						work.add(methodlist.get(i));
					}
				}
				list.setListData(work.toArray());
				if(work.size() == 1){
					list.setSelectedIndex(0);
				}
			}
		}
	}
	/**
	 * The first edit event only sets isUndo and is not recorded; every later edit goes into
	 * undomanager and refreshes the menu items.
	 */
	class UndoHandler implements UndoableEditListener {
		private boolean isUndo = false;
		public void undoableEditHappened(UndoableEditEvent e){
			if(!isUndo){
				isUndo = true;
			}else{
				undomanager.addEdit(e.getEdit());
				undoAction.update();
				redoAction.update();
				undomenu.setEnabled(undomanager.canUndo());
				redomenu.setEnabled(undomanager.canRedo());
			}
		}
	}
	class UndoAction extends AbstractAction{
		public UndoAction(){
			super("Undo");
			setEnabled(false);
		}
		/**
		 * CannotUndoException is swallowed, so undo with an empty history changes nothing.
		 */
		public void actionPerformed(ActionEvent e){
			try{
				undomanager.undo();
			}catch(CannotUndoException e1){}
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
		/**
		 * CannotRedoException is swallowed, so redo with nothing to redo changes nothing.
		 */
		public void actionPerformed(ActionEvent e){
			try{
				undomanager.redo();
			}catch(CannotRedoException e1){}
			update();
			undoAction.update();
		}
		protected void update(){
		}
	}
	public static void main(String[] args){
	}
	/**
	 * Gathers the "//" comment lines above method headers and caches them in commentMap by method
	 * name.
	 */
	class Comment{
		private HashMap commentMap = new HashMap();
		private ArrayList rowtextlist = new ArrayList();

		/**
		 * Recompiles the current text and only on success rebuilds rowtextlist, each stored line
		 * keeping its "\n"; returns the compile result.
		 */
		public boolean updateText(){
			String source;
			int row = 0;
			if(compile(text.getText())){
				rowtextlist.clear();
				source = text.getText().trim();
				for(;;){
					int enter = source.indexOf("\n");
					row++;
					if(enter == -1){
						break;
					}else{
						String worktext = source.substring(0, source.indexOf("\n")+1);
						rowtextlist.add(worktext);
						source = source.substring(source.indexOf("\n")+1, source.length());
					}
				}
				return true;
			}
			return false;
		}
		/**
		 * Finds the first line that analysis matches for scriptname, then walks upward from the
		 * line above, prepending the text after "//" with leading blanks removed, and stops at the
		 * first line without "//". Example: "// a\n", "// b\n", "foo()\n" gives "a\nb\n". With no
		 * matching line row stays 0, the loop does not run and "" comes back.
		 */
		public String getScriptComment(String scriptname){
			int row = 0;
			String comment = "";
			String worktext = "";
			String searchWord = "//";
			String rowtext;
			String s;
			if(updateText()){
				if(rowtextlist.size() == 0){
					return null;
				}
			}else{
				return null;
			}
			for(int i=0; i<rowtextlist.size(); i++){
				worktext = rowtextlist.get(i).toString().trim();
				if(analysis(scriptname, worktext)){
					s = rowtextlist.get(i).toString();
					rowtextlist.remove(i);
					s = s.substring(0, s.length());
					rowtextlist.add(i, s);
					row = i + 1;
					break;
				}
			}

			for(int i=row-2; i>=0; i--){
				rowtext = rowtextlist.get(i).toString();
				if(rowtext.indexOf(searchWord) != -1){
					int search = rowtext.indexOf(searchWord);
					rowtext = rowtext.substring(search + searchWord.length(), rowtext.length());
					rowtext = getReWord(rowtext);	// 行頭のTAB・全角・半角空白を取り除く
					comment = rowtext + comment;
				}else{
					commentMap.put(scriptname, comment);
					return comment;
				}
			}
			return comment;
		}
		/**
		 * Needs klass non-null. For each method it recompiles and then prepends every "//" line
		 * above its header, not only an unbroken run, storing the result under the method name.
		 */
		public void updateScriptAllComment(){
			int row = 0;
			String comment = "";
			String worktext = "";
			String searchWord = "//";
			String rowtext;
			String s;
			commentMap.clear();
			for(int i=0; i<klass.methods.length; i++){
				if(updateText()){
					if(rowtextlist.size() == 0){
						return;
					}
				}else{
					return;
				}
				for(int j=0; j<rowtextlist.size(); j++){
					worktext = rowtextlist.get(j).toString().trim();
					if(analysis(klass.methods[i].name, worktext)){
						s = rowtextlist.get(j).toString();
						rowtextlist.remove(j);
						s = s.substring(0, s.length());
						rowtextlist.add(j, s);
						row = j + 1;
						break;
					}
				}
				for(int j=row-2; j>=0; j--){
					rowtext = rowtextlist.get(j).toString();
					if(rowtext.indexOf(searchWord) != -1){
						int search = rowtext.indexOf(searchWord);
						rowtext = rowtext.substring(search + searchWord.length(), rowtext.length());
						rowtext = getReWord(rowtext);	// 行頭のTAB・全角・半角空白を取り除く
						comment = rowtext + comment;
					}
				}
				commentMap.put(klass.methods[i].name, comment);
			}
		}
		/**
		 * Counts leading tabs, spaces and the character held in s, then returns the word without
		 * them; an all-blank word becomes "".
		 */
		private String getReWord(String word){
			int search = 0;
			char[] c = word.toCharArray();
			String s = "\u3000";
			char[] ideoSpace = s.toCharArray();
			for(int i=0; i<c.length; i++){
				if(c[i] == '\t' || c[i] == ' ' || c[i] == ideoSpace[0]){
					search++;
				}else{
					break;
				}
			}
			String newWord = word.substring(search, word.length());
			return newWord;
		}
	}
}
