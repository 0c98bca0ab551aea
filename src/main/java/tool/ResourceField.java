/*
 * Combines a text field with a 24-pixel button on its right edge for picking a resource name
 * relative to the base resource ref. The button, or an action whose argument starts with "open",
 * shows a ToolArchiveDialog. A chosen directory and file are written into the field as "dir/file",
 * and the directory is remembered for the next dialog on the same root. Listeners get an action
 * event after a choice or when the field fires, and getResource resolves the field text against
 * ref.
 */
package tool;

import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Rectangle;
import raldelin.kwt.ResourceFilter;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextInput;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;

public class ResourceField extends Container implements ActionListener {
	TextInput field;
	BasicButton button;
	Resource ref;
	int type;
	String branch;
	Resource prevdir;

	public ResourceField(Resource r, int t) {
		ref = r;
		type = t;
		field = new BasicTextField();
		button = new BasicButton(new String(new char[1]));
		add(field);
		add(button);

		button.addActionListener(this);
		field.addActionListener(this);

		backgroundFigure = new DrawingFigure(new Rectangle(0,0,0,0,2));
		backgroundFigure.setFill(new Fill(51, 51, 51, 255));
		borderFigure = new DrawingFigure(new Rectangle(0,0,0,0,2));
		borderFigure.setInnerStroke(new Stroke(2, new KWTColor(51, 51, 51, 153), 1, 3.9250002f));
		// The background goes under the field and button, the border over them.
		insertFigure(backgroundFigure, 0);
		addFigure(borderFigure);
	}

	public void setRef(Resource r) {
		ref = r;
	}

	public void setText(String s) {
		field.setText(s);
	}
	public String getText() {
		return field.getText();
	}

	public void setButtonEnabled(boolean b) {
		button.setEnabled(b);
	}

	public void setRect(float x, float y, float w, float h, float pivx, float pivy) {
		super.setRect(x,y,w,h,pivx,pivy);

		// The button takes the rightmost 24 px, and the field takes the rest of the width.
		button.setRect(w-24,0, 24,h);
		field.setRect(0,0, w-24,h);

		if(backgroundFigure != null) backgroundFigure.setRect(0,0, w,h);
		if(borderFigure != null) borderFigure.setRect(0,0, w,h);
	}

	DrawingFigure backgroundFigure;
	DrawingFigure borderFigure;


	public void paint(KWTGraphics g) {
		super.paint(g);
	}


	public void setBranch(String s) {
		this.branch = s;
	}

	ResourceFilter filter = null;
	public void setResourceFilter(ResourceFilter filter) {
		this.filter = filter;
	}

	public String getResourceNameToLoad() {
		ToolArchiveDialog dialog = new ToolArchiveDialog("AA"+"A", ref, type);
		dialog.setBranch(branch);
		dialog.setResourceFilter(filter);
		// The remembered directory is reused only when it has the same root as ref.
		if(prevdir != null && prevdir.getRoot() == ref.getRoot()) {
			dialog.setDir(prevdir);
		}
		dialog.show((Container)getRootContainer(), null, 400, 500);

		// Unless both a directory and a file were chosen, the field keeps its text and null is
		// returned.
		if(dialog.getSelectedDir() != null && dialog.getSelectedFile() != null) {
			String rname = dialog.getSelectedDir().getPath()+"/"+dialog.getSelectedFile();
			field.setText(rname);

			prevdir = dialog.getSelectedDir();

			return rname;
		} else {
			return null;
		}
	}


	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == button) {
			// The button posts only when the dialog produced a name, while the field posts at
			// once.
			if(getResourceNameToLoad() != null) {
				postActionEvent(e.getModifiers());
			}
		} else if(e.getSource() == field) {
			postActionEvent(e.getModifiers());
		}

		// This argument check runs for every source, after the branches above.
		Object arg = e.getArgument();
		if(arg != null && arg.toString().startsWith("open")) {
			if(getResourceNameToLoad() != null) {
				postActionEvent(e.getModifiers());
			}
		}
		e.consume();
	}

	public Resource getResource() {
		return ref.getResource(field.getText());
	}
}
