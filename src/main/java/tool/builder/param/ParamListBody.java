/*
 * Edits a ParamList value: a combo box of ParamList.typenames chooses the type and a text field
 * holds its text. setParam loads the stored list into both widgets. Widget changes notify the
 * ParamC, and updateParam writes a fresh ParamList built from both widgets to the selection.
 * Dropping an image or container-data resource appends its key to the text.
 */
package tool.builder.param;

import raldelin.gfx.img.GLImage;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.ParamList;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.TextEvent;

import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;
import tool.builder.ResourceSet;

class ParamListBody extends ParamBody implements DropTarget {

	/**
	 * Combo index of the current type, refreshed from the combo in updateParam; the index itself
	 * is used as the ParamList type value.
	 */
	int type;
	BasicComboBox types;
	BasicTextField names;

	ParamListBody(ParamPanel.ParamC paramc, ParamDesc d){
		super(paramc, d);
		TextFigure t;
		t=new TextFigure("TYPE:");
		t.setAlignment(3);
		t.setRect(8, 2, 50, 14);
		addFigure(t);
		types = new BasicComboBox();
		for(int i=0;i<ParamList.typenames.length;i++)
			types.addItem(ParamList.typenames[i]);
		types.setRect(40, 2, 80, 16);
		add(types);
		names = new BasicTextField();
		names.setRect(130, 2, 360, 16);
		add(names);
		types.addItemListener(this);
		names.addTextListener(this);
		setDropTarget(this);
	}

	public
	int getHeight(){
		return 18;
	}


	public
	void setParam(Updatable val){
		ParamList pl=(ParamList)val.getParam(desc.getParamID());
		// With no stored list the type falls back to 0 and the text field is cleared.
		if(pl==null){
			type=0;
			names.setText("");
		}
		else{
			type=pl.getType();
			names.setText(pl.getText());
		}
		types.setSelectedIndex(type);
		repaint();
	}

	public
	boolean updateParam(LayoutingSheet.Selected sel){
		return updateParam(sel, true);
	}
	/**
	 * The motion argument is fixed at true here, whatever updatemotion holds. The last argument is
	 * the negation of the descriptor's static flag.
	 */
	public
	boolean updateParam(LayoutingSheet.Selected sel, boolean updatemotion){
		type = types.getSelectedIndex();
		ParamList pl = new ParamList();
		pl.setType(type);
		pl.setText(names.getText());
		sel.setParam(desc.getParamID(), pl, true, !desc.isStatic());
		return true;
	}

	public
	void actionPerformed(ActionEvent e){
		paramc.updateParam("released".equals(e.getActionCommand()));
		e.consume();
	}

	public
	void itemStateChanged(ItemEvent e){
		paramc.updateParam(true);
		e.consume();
	}

	public
	void textValueChanged(TextEvent e){
		// Only edits in the names field trigger an update, and they use the no-argument form.
		if(e.getSource() == names)
			paramc.updateParam();
		e.consume();
	}

	public
	boolean acceptDrop(DropTargetEvent e){
		// Accepts only ResourceSet payloads whose value is a GLImage or ContainerData.
		if(e.getData() instanceof ResourceSet && (
			((ResourceSet)e.getData()).val instanceof GLImage ||
			((ResourceSet)e.getData()).val instanceof ContainerData)){
			return true;
		}
		return false;
	}
	public
	KWTCursor getCursor(){
		return null;
	}

	void dropped(DropTargetEvent e){
		// The text change and the update both run under the paint lock. The key is appended after
		// a space, so text "a" plus key "b" gives "a b", and an empty field gives " b".
		synchronized(KWTManager.PAINT_LOCK){
			String name = ((ResourceSet)e.getData()).key;
			names.setText(names.getText()+" "+name);
			paramc.updateParam(true);
		}
	}

/** end of ParamListBody */
}
