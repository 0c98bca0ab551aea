/*
 * Edits a resource path string with a ResourceField rooted at the resource manager's root.
 * setParam shows the stored string, any action on the field makes the ParamC update, and
 * updateParam writes the field's current text to the selection.
 */
package tool.builder.param;

import raldelin.kwt.ParamDesc;
import raldelin.kwt.Updatable;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.ResourceManager;

import tool.ResourceField;
import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

public
class ResourceParamBody extends ParamBody {

	ResourceField path;

	ResourceParamBody(ParamPanel.ParamC paramc, ParamDesc d){
		super(paramc, d);
		path = new ResourceField(ResourceManager.getRoot(), 1);
		path.setRect(8, 3, 160, 14);
		add(path);
		path.addActionListener(this);
	}

	public
	void setParam(Updatable val){
		String s = (String)val.getParam(desc.getParamID());
		path.setText(s);
		repaint();
	}

	public
	boolean updateParam(LayoutingSheet.Selected sel){
		// Always writes with the motion flag true.
		sel.setParam(desc.getParamID(), path.getText(), true, !desc.isStatic());
		return true;
	}

	public
	void actionPerformed(ActionEvent e){
		paramc.updateParam();
		e.consume();
	}


/** end of ResourceParamBody */
}
