/*
 * Panel with a file-name field, a format combo box and a save button that loads and saves the
 * document held by a BuilderLayoutingSheet. Actions from the field, including those posted after a
 * pick in its browse dialog, reach actionPerformed, which calls loadFile with the typed name. The
 * save button calls saveFile instead. Before a load, a modified sheet is asked to query saving,
 * and the queried flag keeps that question from being asked twice when the browse button has
 * already asked it. Every load and save path uses sheet, so setLayoutingSheet must be called
 * before any action.
 */
package tool.builder;

import raldelin.io.Resource;
import raldelin.kwt.ArchiveDialog;
import raldelin.kwt.Button;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Rectangle;
import raldelin.kwt.ResourceFilter;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextInput;
import raldelin.kwt.basic.BasicArchiveDialog;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.util.PropertyManager;

import tool.ELabel;
import tool.builder.ui.FileFormatComboBox;

public class FileChooser extends Container {

    DrawingFigure fileBackground;
    ResourceField file;
    FileFormatComboBox formatBox;
    Button save;
    BuilderLayoutingSheet sheet;
    /**
     * This is the name last set by updateFileInfo; loadFile(String) puts it back into the field
     * when it rejects a name.
     */
    String oldfname = "";
	PropertyManager propertymanager;
	/**
	 * Set once the browse button or loadFile() has already called querySave, so that
	 * loadFile(String) skips asking again; loadFile(String) clears it on every call.
	 */
	boolean queried = false;
    
    public FileChooser() {

		ELabel label = new ELabel("FILE");
		label.setRect(8, 8, 60, 16);
		add(label);

    	try {
    		Resource root = Resource.open(".");
        	file = new ResourceField(root, 1);
        	file.setResourceFilter(new StructFilter());
    	}catch(Exception e) {
    	}
    	file.setRect(8, 32, 100, 16);
    	add(file);
    	
    	formatBox = new FileFormatComboBox();
    	formatBox.setRect(48, 8, 80, 16);
    	add(formatBox);
		
    	save = new FlatButton("SAVE");
    	save.setRect(100, 8, 88, 16);
    	add(save);
    	
    	// Both sources report back to actionPerformed below, which tells them apart by comparing
    	// the event source.
    	file.addActionListener(this);
    	save.addActionListener(this);
    }

	    
	public void setPropertyManager(PropertyManager pm) {
		this.propertymanager = pm;
	}
	
	public void setLayoutingSheet(BuilderLayoutingSheet sheet) {
    	this.sheet = sheet;
    }
    
    @Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == file) {
    		String fname = file.getText().trim();
    		System.out.println("File Name : " + fname);
    		loadFile(fname);
    	}else if(e.getSource() == save) {
    		saveFile();
    	}else{
    		// Events from any other source return here without being consumed.
    		return;
    	}
		e.consume();
	}
	
    public String getFileName() {
		return file.getText().trim();
	}

	/** ファイルを保存する
	 */
	public boolean saveFile() {
		String fname = getFileName();
		// An empty name saves through the sheet's no-argument saveDocument, and the format box is
		// not read.
		if(fname.length() == 0) {
			return sheet.saveDocument();
		}
		int format = formatBox.getSelectedFormat();
		// A leading slash is stripped, e.g. "/docs/a.kwt" becomes "docs/a.kwt".
		if(fname.charAt(0) == '/') fname = fname.substring(1);
		System.out.println("File Name : " + file.getText());
		if(fname.endsWith(".kwt") || fname.endsWith(".cnt")) {
			return sheet.saveDocument(fname, format);
		}
		else {
			// Names without .kwt or .cnt get .kwt appended and written back into the field, e.g.
			// "layout" is saved as "layout.kwt".
			fname = fname + ".kwt";
			file.setText(fname);
			return sheet.saveDocument(fname, format);
		}
	}
	
	public boolean loadFile(String fname) {
		// The save question is asked here only when no caller asked it for this load already.
		if(!queried && sheet.isDirty()) {//ドキュメントの内容が更新されていたら確認ダイアログ表示
			sheet.querySave();//セーブを尋ねる
			queried = false;//ノーセーブ以外の理由で戻ってきたらとりあえずフラグを降ろす
		}
		// The flag is cleared on every call, so a skipped question applies to a single load only.
		queried = false;
		if(fname.length() > 0 && fname.charAt(0) == '/') fname = fname.substring(1);
		// Only .kwt and .cnt names are loaded; any other name is rejected, returns false and
		// reverts the field to oldfname.
		if(fname.endsWith(".kwt") ||
		   fname.endsWith(".cnt")) {
			return sheet.loadDocument(fname);
		}else {
			System.out.println("Invalid file '" + fname + "'");
			file.setText(oldfname);
			return false;
		}

	}
	
	/**
	 * Asks the save question, then opens the browse dialog and loads the chosen resource. queried
	 * is set so the nested loadFile(String) does not ask again. A cancelled dialog clears the flag
	 * and returns false.
	 */
	public boolean loadFile() {
		if(sheet.isDirty()) {//ドキュメントの内容が更新されていたら確認ダイアログ表示
			sheet.querySave();//セーブを尋ねる
			queried = true;//セーブ選択して呼ばれた場合、ロードが失敗しても二度とquerySaveするな
		}
		String rname = file.getResourceNameToLoad();
		if(rname != null) {
			return loadFile(rname);
		}
		queried = false;
		return false;
	}

	@Override
	public void updateLayout() {
		// The save button sits 60 units in from the right edge, and the field spans the full width
		// minus an 8-unit margin on each side.
		save.setRect(bnd.w-60, 8, 45, 16);
		file.setRect(8, 30, bnd.w-16, 16);
		repaint();
	}
	
	public void updateFileInfo(FileInfo info) {
		String name;
		// A null info blanks both the field and oldfname and selects format 4.
		name = (info != null) ? info.filename : null;
		file.setText(name);
		oldfname = name;
		formatBox.setSelectedFormat((info != null) ? info.format : 4);
	}
	
    @Override
	public void clear() {
	}

	@Override
	public void paint(KWTGraphics g) {
		g.setFill(KWTBuilder.pbackfill);
		// The background is drawn before super.paint so that the child components are painted over
		// it.
		g.fillRect(4, 4, bnd.w-8, 46, 4);
		super.paint(g);
	}
	
	/**
	 * Text field with a browse button. The button opens a resource dialog rooted at ref; when a
	 * file is chosen, its path is written into the field and an action event is posted to this
	 * field's listeners.
	 */
	public class ResourceField extends Container implements ActionListener {

		TextInput field;
		BasicButton button;

		Resource ref;
		int type;
		String branch;
		
		Resource prevdir;

		public ResourceField(Resource root, int resourceType) {
			ref = root;
			type = resourceType;
			field = new BasicTextField();
			button = new BasicButton(new String(new char[1]));
			add(field);
			add(button);
			button.addActionListener(this);
			field.addActionListener(this);
	    	backgroundFigure = new DrawingFigure(new Rectangle(0,0,0,0, 2));
	    	backgroundFigure.setFill(new Fill(51, 51, 51, 255));
	    	borderFigure = new DrawingFigure(new Rectangle(0,0,0,0, 2));
	    	borderFigure.setInnerStroke(new Stroke(2, new KWTColor(51,51,51,153), 1, 3.9250002f));
	    	// The background goes under the field and button, the border over them.
	    	insertFigure(backgroundFigure, 0);
	    	addFigure(borderFigure);
		}
				
		public void setRef(Resource r) {
			ref = r;
		}

		public void setText(String text) {
			field.setText(text);
		}

		public String getText() {
			return field.getText();
		}

		@Override
		public void setRect(float x, float y, float w, float h, float pivx, float pivy) {
			super.setRect(x, y, w, h, pivx, pivy);
			// The button takes a 24-wide strip on the right and the field gets the rest, e.g. a
			// width of 100 gives a 76-wide field.
			button.setRect(w-24, 0, 24, h);
			field.setRect(0, 0, w-24, h);
			if(backgroundFigure != null) {
				backgroundFigure.setRect(0,0,w,h);
			}

			if(borderFigure != null) {
				borderFigure.setRect(0,0,w,h);
			}
		}
		
		DrawingFigure backgroundFigure;
		DrawingFigure borderFigure;

		@Override
		public void paint(KWTGraphics g) {
			
	    	super.paint(g);
		}
		
		public void setBranch(String text) {
			this.branch = text;
		}
		
		ResourceFilter filter = null;
		public void setResourceFilter(ResourceFilter filter) {
			this.filter = filter;
		}
		
		/**
		 * Reopens the dialog in the last chosen directory when that directory shares a root with
		 * ref. Returns the directory path plus "/" plus the file name and also writes it into the
		 * field. Returns null when either the directory or the file is missing.
		 */
		public String getResourceNameToLoad() {
			ArchiveDialog dialog = new BasicArchiveDialog("choose .kwt or .cnt", ref, type);
			dialog.setBranch(branch);
			dialog.setResourceFilter(filter);
			if(prevdir != null &&
					prevdir.getRoot() == ref.getRoot()) {
				dialog.setDir(prevdir);
			}
			dialog.show((Container)getRootContainer(), null);
			if(dialog.getSelectedDir() != null && dialog.getSelectedFile() != null) {
				String rname = dialog.getSelectedDir().getPath() + "/" + dialog.getSelectedFile();
				field.setText(rname);
				prevdir = dialog.getSelectedDir();
				// The chosen directory is stored under the "Dir" key and the properties are saved
				// immediately.
				if(propertymanager != null) {
					propertymanager.put("Dir", dialog.getSelectedDir().getPath());
					propertymanager.save();
					setPropertyManager(propertymanager);
				}
				return rname;
			}
			return null;
		}
		
	    public void actionPerformed(ActionEvent e) {
	    	if(e.getSource() == button) {
	    		// This is the same question as in FileChooser.loadFile(); setting queried tells
	    		// loadFile(String) it has already been asked.
	    		if(sheet.isDirty()) {//ドキュメントの内容が更新されていたら確認ダイアログ表示
	    			sheet.querySave();//セーブを尋ねる
	    			queried = true;//セーブ選択して呼ばれた場合、ロードが失敗しても二度とquerySaveするな
				}
	    		if(getResourceNameToLoad() != null) {
	    			// The posted event reaches FileChooser.actionPerformed, which loads the name
	    			// now in the field.
	    			postActionEvent(e.getModifiers());	    			
	    		}else{
	    			queried = false;
	    		}
	    	}else if(e.getSource() == field) {
	    		postActionEvent(e.getModifiers());
	    	}
	    }
	    
	    public Resource getResource() {
			// The field text is resolved against the root of ref, not against ref itself.
			return ref.getRoot().getResource(field.getText());
	    }
	}

	/**
	 * Accepts directories so the dialog can navigate into them, and among files accepts only names
	 * ending in .kwt or .cnt.
	 */
	public class StructFilter implements ResourceFilter {
		
		@Override
		public boolean accept(Resource dir, Resource res) {
			if(res.isDirectory()) {//ディレクトリはtrueを返す
				return true;
			}
			String name = res.getName();
			if(name.endsWith(".kwt") || name.endsWith(".cnt")) {//.kwt or .cnt
				return true;
			}
			return false;
		}
	}
}
