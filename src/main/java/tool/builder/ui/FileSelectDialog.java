/*
 * A modal dialog that asks for a file name to load or save and returns it from choice(). The mode
 * sets the default caption and OK label, and it decides whether the format and file-type boxes are
 * shown. Both boxes are built in every mode, so getFormat always has a box to read. Enter in the
 * text field, OK and Cancel all end the dialog through actionPerformed, which leaves filename set
 * to the checked name or to null.
 */
package tool.builder.ui;

import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.Window;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.util.RaldelinUtil;

import tool.builder.FileInfo;

public class FileSelectDialog extends Window implements ActionListener{

	static final int MODE_LOAD = 0;
	static final int MODE_SAVE = 1;
	Fill backfill = new Fill(80,80,80,255);
	BasicTextField textField;
	FileFormatComboBox formatBox;
	BasicComboBox fileBox;
	FlatButton ok;
	FlatButton cancel;
	String filename;
	Stroke dialogframei = new Stroke(2,new KWTColor(150,150,150),2.0f, 1f);
	Stroke dialogframeo = new Stroke(1,new KWTColor(  0,  0,  0),1.0f, 1f);

	public FileSelectDialog(int mode, FileInfo info){
		this(mode, null, null, null, info);
	}

	public FileSelectDialog(int mode,String caption,String okMsg,String cancelMsg, FileInfo info){
		this.setRect(300, 300, 320, 100);
		if(caption == null){
			if(mode == MODE_LOAD)
				caption = "Enter file name to load";
			else if(mode == MODE_SAVE)
				caption = "Enter file name to save";
			else
				caption = "Enter file name";
		}
		TextFigure captionFigure = new TextFigure(caption);
		TextStyle textStyle = new TextStyle("gothic");
		captionFigure.setTextStyle(textStyle, KWTManager.getLibrary());
		captionFigure.setRect(10, 6, 200f, 20f);
		this.addFigure(captionFigure);

		this.textField = new BasicTextField();
		this.textField.setRect(10.0f, 30f, 170f, 20f);
		// A known name is filled in and selected so that typing replaces it.
		if(info != null && RaldelinUtil.isNotEmpty(info.filename)){
			this.textField.setText(info.filename);
			this.textField.selectAll();
		}
		if(okMsg != null)
			this.ok = new FlatButton(okMsg);
		else
			this.ok = new FlatButton((mode == MODE_LOAD)?"Open":"Save");
		this.ok.setRect(110.0f, 60f, 50f, 20f);
		if(cancelMsg != null)
			this.cancel = new FlatButton(cancelMsg);
		else
			this.cancel = new FlatButton("Cancel");
		this.cancel.setRect(170.0f, 60f, 50f, 20f);
		this.formatBox = new FileFormatComboBox();
		this.formatBox.setRect(230f, 30f, 80f, 20f);
		// Without info, the format starts at code 2.
		this.formatBox.setSelectedFormat(info != null? info.format : 2);
		this.fileBox = new BasicComboBox();
		this.fileBox.setRect(180f, 30f, 50f, 20f);
		this.fileBox.addItem("KWT");
		this.fileBox.addItem("CNT");

		this.add(this.textField);
		this.add(this.ok);
		this.add(this.cancel);
		// In load mode the two boxes are not added, yet checkFileName still reads fileBox.
		if(mode == MODE_SAVE){
			this.add(this.formatBox);
			this.add(this.fileBox);
		}

		this.textField.addActionListener(this);
		this.ok.addActionListener(this);
		this.cancel.addActionListener(this);
		this.setModal(true);
	}

	private String checkFileName(String name){
		// Names already ending in ".kwt" or ".cnt" pass unchanged; others get the extension chosen
		// in fileBox, so "map" with KWT becomes "map.kwt". The test is case-sensitive, so
		// "map.KWT" becomes "map.KWT.kwt", and empty text becomes just the extension.
		if(name.endsWith(".kwt") || name.endsWith(".cnt"))
			return name;
		String type;
		if(this.fileBox.getSelectedItem().toString().equals("KWT"))
			type = ".kwt";
		else
			type = ".cnt";
		return name + type;

	}

	public void actionPerformed(ActionEvent e){
		// Enter in the text field acts like OK.
		if(e.getSource() == this.textField || e.getSource() == this.ok){
			this.filename = this.checkFileName(this.textField.getText());
			this.end();
		}else if(e.getSource() == this.cancel){ 
			this.filename = null;
			this.end();
		}
	}

	public void paint(KWTGraphics g){
		g.setFill(this.backfill);
		g.fillRect(0f, 0f, this.bnd.w, this.bnd.h,0f);

		g.setStroke(this.dialogframei, this.dialogframeo);
		g.drawRect(0f, 0f, this.bnd.w, this.bnd.h, 4f);
		super.paint(g);
	}

	public String choice(){
		// Focus goes to the text field before start() so that the user can type right away.
		this.textField.requestFocus();
		super.start();
		return this.filename;
	}

	public int getFormat(){ return this.formatBox.getSelectedFormat(); }

}
