/*
 * Edits a Fill parameter through a row of controls: a type combo box, two colour buttons, a
 * texture name field and a MATRIX button that opens FillMatrixCanvas. setParam loads a Fill into
 * the controls and fillmat, and updateParam builds a new Fill from them and passes it to the
 * selection. Control events and image drops go back through paramc.updateParam. FillMatrixCanvas
 * writes fillmat directly before asking for that update.
 */
package tool.builder.param;

import raldelin.gfx.img.GLImage;
import raldelin.kwt.Container;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.TextEvent;

import tool.ColorButton2;
import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;
import tool.builder.ResourceSet;

class FillParamBody extends ParamBody implements DropTarget{
	int fillType;
	BasicComboBox types;
	ColorButton2 fill1, fill2;
	BasicTextField texture;
	FlatButton matedit;
	/**
	 * Fill matrix being edited; it is shared with FillMatrixCanvas and copied into each Fill built
	 * by updateParam.
	 */
	KWTMatrix fillmat = new KWTMatrix();
	FillParamBody(ParamPanel.ParamC paramc, ParamDesc desc){
		super(paramc, desc);

		types = new BasicComboBox();
		// Only the first four fill type names are offered; the combo index is used directly as the
		// fill type.
		for(int i = 0; i < 4; i++)
			types.addItem(Fill.type_string[i]);
		types.setRect(32, 2, 100, 16);
		add(types);
		fill1 = new ColorButton2(true);
		fill1.setRect(160, 2, 16, 16);
		add(fill1);
		fill2 = new ColorButton2(true);
		fill2.setRect(190, 2, 16, 16);
		add(fill2);
		texture = new BasicTextField();
		texture.setRect(230, 2, 150, 16);
		add(texture);
		matedit = new FlatButton("MATRIX");
		matedit.setRect(388, 3, 80, 14);
		add(matedit);

		types.addItemListener(this);
		matedit.addActionListener(this);
		fill1.addActionListener(this);
		fill2.addActionListener(this);
		texture.addTextListener(this);
		setDropTarget(this);
	}
	public void setParam(Updatable val){
		Fill fill = (Fill)(val.getParam(desc.getParamID()));
		if(fill == null){
			// No fill yet: type 0, grey buttons and an empty texture text.
			fillType = 0;
			fill1.setColor(0xd0d0d0ff);
			fill2.setColor(0xd0d0d0ff);
			texture.setText("");
		}else{
			fillType = fill.getType();
			KWTColor c = fill.getColor();
			// Packs the colour as 0xRRGGBBAA, e.g. r=255, g=128, b=0, a=255 gives 0xff8000ff.
			fill1.setColor((c.r&0xff)<<24 | (c.g&0xff)<<16|(c.b&0xff)<<8|(c.a&0xff));
			c = fill.getGraColor();
			fill2.setColor((c.r&0xff)<<24 | (c.g&0xff)<<16|(c.b&0xff)<<8|(c.a&0xff));
			texture.setText(fill.getBGName());
		}
		types.setSelectedIndex(fillType);
		// Without a stored matrix, fillmat is reset by init so an earlier object's matrix is not
		// carried over.
		if(fill != null && fill.mat != null)
		  fillmat.set(fill.mat);
		else
		  fillmat.init();
		this.updateEnables();
		repaint();
	}

	void updateEnables(){
		int type = types.getSelectedIndex();
		// Type 0 disables every control; type 2 is the only type that enables the second colour,
		// and any nonzero type enables the first colour and the texture field.
		if(type == 0){
			fill1.setEnabled(false);
			fill2.setEnabled(false);
			texture.setEnabled(false);
		}else{
			fill1.setEnabled(true);
			fill2.setEnabled(type == 2);
			texture.setEnabled(true);
		}
	}
	public boolean updateParam(LayoutingSheet.Selected selected){
		return updateParam(selected, true);
	}
	public boolean updateParam(LayoutingSheet.Selected selected, boolean update){
		KWTColor c1 = fill1.getColor();
		KWTColor c2 = fill2.getColor();
		fillType = types.getSelectedIndex();
		Fill fill;
		// For type 2 the Fill is built from the second button's colour and the first button's
		// colour is set on it; every other type is built from the first colour alone.
		if(fillType == 2){
			fill = new Fill(c2);
			fill.setColor(c1);
		}else
			fill = new Fill(c1);
		fill.setType(fillType);
		// The texture name is only stored for type 3 and is dropped for other types.
		if(fillType == 3)
			fill.setBGName(texture.getText());
		fill.mat.set(fillmat);
		selected.setParam(desc.getParamID(), fill, update, !desc.isStatic());
		return true;
	}
	public void actionPerformed(ActionEvent e){
	  if(e.getSource() == matedit){
	    matEdit();
	  }else{
	  	// Passes true for a "released" action or either colour button, and false for other actions
	  	// such as in-progress changes.
	  	paramc.updateParam("released".equals(e.getActionCommand()) || e.getSource() == fill1 || e.getSource() == fill2);
	  }
	  e.consume();
	}
	public void itemStateChanged(ItemEvent e){
		if(e.getSource() == types)
			updateEnables();
		paramc.updateParam(true);
		e.consume();
	}
	public void textValueChanged(TextEvent e){
		if(e.getSource() == texture)
			paramc.updateParam();
		e.consume();
	}
  public boolean acceptDrop(DropTargetEvent e){
    // Only image resources are accepted as drops.
    if(e.getData() instanceof ResourceSet && ((ResourceSet)e.getData()).val instanceof GLImage)
      return true;
    return false;
  }
  public KWTCursor getCursor(){
    return null;
  }
  void dropped(DropTargetEvent e){
  	synchronized(KWTManager.PAINT_LOCK){
      // A dropped image switches the fill to type 3 and names the texture after the resource key.
      types.setSelectedIndex(3);
      String name = ((ResourceSet)e.getData()).key;
      texture.setText(name);
      GLImage i = (GLImage)((ResourceSet)e.getData()).val;
      // The matrix becomes the inverse of the image-sized rectangle, the same form
      // FillMatrixCanvas writes, e.g. a 64×32 image gives the inverse of setRect(0,0,64,32).
      fillmat.setRect(0, 0, i.getWidth(), i.getHeight()).invert();
      paramc.updateParam();
  	}
  }
  
  void matEdit(){
    FillMatrixCanvas c = new FillMatrixCanvas(this);
    c.show((Container)getRootContainer(), null);
  }
}
