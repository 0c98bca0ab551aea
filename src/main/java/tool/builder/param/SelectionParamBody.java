/*
 * Edits a choice among the strings given as the descriptor's argument, shown in a combo box. When
 * typeText is set, the value is stored as the selected string; otherwise it is stored as a
 * one-element int array holding the selected index. setParam and updateParam both branch on that
 * flag.
 */
package tool.builder.param;

import raldelin.kwt.ParamDesc;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;

import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;

class SelectionParamBody extends ParamBody {

	private BasicComboBox sel;
	private boolean typeText;

	SelectionParamBody(ParamPanel.ParamC paramc, ParamDesc d, boolean typeText){
		super(paramc, d);
		this.typeText = typeText;
		String[] s = (String[])d.getArgument();
		sel=new BasicComboBox();
		// Items and looked-up values are both interned, so equal texts are the same String
		// instance.
		for(int i=0;i<s.length;i++)sel.addItem(s[i].intern());
		sel.setRect(8, 3, 150, 16);
		add(sel);
		sel.addActionListener(this);
		sel.addItemListener(this);
	}

	public
	void setParam(Updatable val){
		if(typeText){
			String s = (((String)val.getParam(desc.getParamID()))).intern();
			sel.setSelectedItem(s);
		}
		else{
			int idx = ((int[])val.getParam(desc.getParamID()))[0];
			sel.setSelectedIndex(idx);
		}
		repaint();
	}

	public
	boolean updateParam(LayoutingSheet.Selected sel){
		return updateParam(sel, true);
	}
	public
	boolean updateParam(LayoutingSheet.Selected sel, boolean updatemotion){
		if(typeText){
			// The parameter sel shadows the combo field, so the combo is reached through this.sel.
			String s = (String)this.sel.getSelectedItem();
			sel.setParam(desc.getParamID(), s, updatemotion, !desc.isStatic());
		}
		else{
			int idx = this.sel.getSelectedIndex();
			sel.setParam(desc.getParamID(), new int[]{idx}, updatemotion, !desc.isStatic());
		}
		return true;
	}

	public
	void actionPerformed(ActionEvent e){
		// Passes true only when the combo itself fired the event.
		paramc.updateParam(e.getSource() == sel);
		e.consume();
	}

	public
	void itemStateChanged(ItemEvent e){
		paramc.updateParam(e.getSource() == sel);
		e.consume();
	}

/** end of SelectionParamBody */
}
