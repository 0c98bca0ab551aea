/*
 * Edits a text alignment as a combo box of the numbers 0 to 8, stored as a one-element int array
 * whose value is the combo index.
 */
package tool.builder.param;

import raldelin.kwt.ParamDesc;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.event.ItemEvent;

import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class TextAlignmentParamBody extends ParamBody {

	int alignment;
	BasicComboBox alignments;

	public
	TextAlignmentParamBody(ParamPanel.ParamC paramc, ParamDesc d){
		super(paramc, d);
		alignments=new BasicComboBox();
		// Nine items whose labels equal their indices, so index 3 is shown as "3" and stored as
		// {3}.
		for(int i=0;i<=8;i++)
			alignments.addItem(i+"");
		alignments.setRect(32, 2, 100, 16);
		add(alignments);
		alignments.addItemListener(this);
	}

	public
	void setParam(Updatable val){
		int[] b = (int[])val.getParam(desc.getParamID());
		alignments.setSelectedIndex(b[0]);
	}

	public
	boolean updateParam(LayoutingSheet.Selected sel){
		return updateParam(sel, true);
	}
	public
	boolean updateParam(LayoutingSheet.Selected sel, boolean updatemotion){
		sel.setParam(desc.getParamID(), new int[]{alignments.getSelectedIndex()}, updatemotion, !desc.isStatic());
		return true;
	}

	public
	void itemStateChanged(ItemEvent e){
		// Every combo change is reported as released.
		paramc.updateParam(true);
		e.consume();
	}

/** end of TextAlignmentParamBody */
}
