/*
 * Edits a TextStyle parameter: a font name, an optional glyph layout, and a text effect chosen
 * from a combo box with its extra value. setParam copies a style into the widgets, then
 * updateEnables enables the layout fields only when LAYOUT is selected and shows the
 * effect-specific controls. Every widget reports through actionPerformed or itemStateChanged to
 * the panel, which calls updateParam here; updateParam builds a fresh TextStyle from the widget
 * state and stores it on the selection. Dropping a font resource fills in the font name.
 */
package tool.builder.param;

import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.font.GLFontLayout;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;

import tool.ColorButton2;
import tool.DragField;
import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;
import tool.builder.ResourceSet;

class TextStyleParamBody extends ParamBody implements DropTarget{
	BasicTextField fontname;
	ToggleButton layout;
	DragField w, h;
	DragField ita;
	DragField adv;
	/**
	 * Index order matters: 0 NONE, 1 SHADOW, 2 BEVEL1, 3 BEVEL2, 4 BORDER; setParam, updateEnables
	 * and updateParam all rely on 1 and 4.
	 */
	BasicComboBox efx;
	DragField sx, sy;
	/**
	 * Occupies the same column as sx/sy; updateEnables never shows both at once, because index 1
	 * shows sx/sy and index 4 shows bc.
	 */
	ColorButton2 bc;

	TextStyleParamBody(ParamPanel.ParamC paramc, ParamDesc d){
		super(paramc, d);
		TextFigure t = new TextFigure("font:");
		t.setAlignment(3);
		t.setRect(4, 7, 32, 14);
		addFigure(t);
		fontname = new BasicTextField();
		fontname.setRect(38, 7, 80, 14);
		add(fontname);

		layout = new ToggleButton("LAYOUT");
		layout.setTextStyle(new TextStyle("C21small"));
		layout.setRect(124, 7, 50, 14);
		add(layout);

		t = new TextFigure("W:");
		t.setAlignment(3);
		t.setRect(180, 1, 16, 13);
		addFigure(t);
		w = new DragField();
		w.setFixParam(0.005f, 100, 0.01f, 100);
		w.setValue(1f);
		w.setRect(196, 1, 56, 13);
		w.dynamicChange(true);
		add(w);
		t = new TextFigure("H:");
		t.setAlignment(3);
		t.setRect(180, 14, 16, 13);
		addFigure(t);
		h = new DragField();
		h.setFixParam(0.005f, 100, 0.01f, 100);
		h.setValue(1f);
		h.setRect(196, 14, 56, 13);
		h.dynamicChange(true);
		add(h);

		t = new TextFigure("italic:");
		t.setAlignment(3);
		t.setRect(254, 1, 48, 13);
		addFigure(t);
		ita = new DragField();
		ita.setFixParam(0.05f, 10, -1, 1);
		ita.setValue(0);
		ita.setRect(294, 1, 56, 13);
		ita.dynamicChange(true);
		add(ita);

		t = new TextFigure("adv:");
		t.setAlignment(3);
		t.setRect(254, 14, 16, 13);
		addFigure(t);
		adv = new DragField();
		adv.setFixParam(0.1f, 2, -100, 100);
		adv.setValue(0);
		adv.setRect(294, 14, 56, 13);
		adv.dynamicChange(true);
		add(adv);

		efx = new BasicComboBox();
		efx.addItem("NONE");
		efx.addItem("SHADOW");
		efx.addItem("BEVEL1");
		efx.addItem("BEVEL2");
		efx.addItem("BORDER");
		efx.setRect(356, 7, 64, 14);
		add(efx);

		sx = new DragField(true);
		sx.setFixParam(0.2f, 1, -100, 100);
		sx.setValue(0);
		sx.setRect(432, 1, 48, 13);
		sx.dynamicChange(true);
		add(sx);
		sy = new DragField(true);
		sy.setFixParam(0.2f, 1, -100, 100);
		sy.setValue(0);
		sy.setRect(432, 14, 48, 13);
		sy.dynamicChange(true);
		add(sy);
		bc = new ColorButton2(true);
		bc.setRect(432, 12, 16, 16);
		bc.setColor(255);
		add(bc);
		bc.addActionListener(this);
		// Hidden until updateEnables picks the effect, since the combo starts at no shadow or
		// border.
		sx.setVisible(false);
		sy.setVisible(false);
		bc.setVisible(false);

		fontname.addActionListener(this);
		layout.addActionListener(this);
		efx.addActionListener(this);
		efx.addItemListener(this);
		w.addActionListener(this);
		h.addActionListener(this);
		ita.addActionListener(this);
		adv.addActionListener(this);
		sx.addActionListener(this);
		sy.addActionListener(this);

		setDropTarget(this);
	}

	/**
	 * When the style has no layout the scale, italic and advance fields keep their previous values
	 * and are only disabled.
	 */
	public void setParam(Updatable val){
		TextStyle s = (TextStyle)val.getParam(desc.getParamID());
		fontname.setText(s.fontname);
		boolean b = (s.layout != null);
		layout.setSelected(b);
		if ( b ){
			w.setValue(s.layout.widthscale);
			h.setValue(s.layout.heightscale);
			ita.setValue(s.layout.italicangle);
			adv.setValue(s.layout.advance);
		}
		// Only SHADOW (a Vector2D offset) and BORDER (a KWTColor) carry an efxval; other effects
		// leave sx, sy and bc untouched.
		efx.setSelectedIndex(s.efx);
		switch ( s.efx ){
		case 1:
			Vector2D v2 = (Vector2D)s.efxval;
			sx.setValue(v2.x);
			sy.setValue(v2.y);
			break;
		case 4:
			KWTColor c2 = (KWTColor)s.efxval;
			bc.setColor(c2.getInt());
			break;
		}
		updateEnables();
		repaint();
	}

	/**
	 * Must run after any change to the LAYOUT toggle or effect selection so hidden and disabled
	 * controls match what updateParam will read.
	 */
	void updateEnables(){
		boolean b = layout.isSelected();
		w.setEnabled(b);
		h.setEnabled(b);
		ita.setEnabled(b);
		adv.setEnabled(b);
		int i = efx.getSelectedIndex();
		sx.setVisible(i==1);
		sy.setVisible(i==1);
		bc.setVisible(i==4);
	}

	public boolean updateParam(LayoutingSheet.Selected selected){ return updateParam(selected, true); }

	/**
	 * Builds a new style each time instead of editing the old one; the layout is set only when
	 * LAYOUT is on, so turning it off stores a null layout.
	 */
	public boolean updateParam(LayoutingSheet.Selected selected, boolean updatemotion){
		TextStyle s = new TextStyle(fontname.getText());
		if ( layout.isSelected() )
			s.layout = new GLFontLayout(w.getValue(), h.getValue(), ita.getValue(), adv.getValue(), 0);

		// The selected index is stored directly as the byte effect code, so combo order defines
		// the codes.
		s.efx = (byte)efx.getSelectedIndex();
		if ( efx.getSelectedIndex()==1 )
			s.efxval = new Vector2D(sx.getValue(), sy.getValue());
		if ( efx.getSelectedIndex()==4 )
			s.efxval = new KWTColor(bc.getColor());
		selected.setParam(desc.getParamID(), s, updatemotion, !desc.isStatic());
		return true;
	}

	public int getHeight(){ return 32; }

	/**
	 * Passes true to the panel when the layout or effect changed or a drag field was released, and
	 * false for intermediate drag values.
	 */
	public void actionPerformed(ActionEvent e){
		if ( e.getSource() == layout || e.getSource() == efx ){
			updateEnables();
		}
		paramc.updateParam(( e.getSource() == layout || e.getSource() == efx ) ||
		"released".equals(e.getActionCommand()));
		e.consume();
	}
	/**
	 * Item changes from the effect box also refresh visibility and pass true; any other source
	 * passes false.
	 */
	public void itemStateChanged(ItemEvent e){
		if ( e.getSource() == efx ){
			updateEnables();
		}
		paramc.updateParam(e.getSource() == efx);
		e.consume();
	}

	/**
	 * Only ResourceSet payloads holding a GLFont are accepted.
	 */
	public boolean acceptDrop(DropTargetEvent e){
		if ( (e.getData() instanceof ResourceSet) &&
		((ResourceSet)e.getData()).val instanceof GLFont ){
			return true;
		}
		return false;
	}
	public KWTCursor getCursor(){ return null; }
	/**
	 * Under the paint lock, the font's own name, not the resource key, goes into the field before
	 * the panel update.
	 */
	void dropped(DropTargetEvent e){
		synchronized( KWTManager.PAINT_LOCK ){
			GLFont f = (GLFont)((ResourceSet)e.getData()).val;
			fontname.setText(f.getName());
			paramc.updateParam(true);
		}
	}
}
