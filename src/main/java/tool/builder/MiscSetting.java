/*
 * Shows cursor coordinates and edits zoom and grid settings for the layout sheet and container
 * canvas. Each edit is pushed right away to BuilderLayoutingSheet or ContainerCanvas and written
 * to the PropertyManager, which is saved at once. actionPerformed uses sheet, canvas and pm
 * without null checks, so setLayoutingSheet, setContainerCanvas and setPropertyManager have to be
 * called before the user edits anything; the first two also load the fields from the current
 * state.
 */
package tool.builder;

import raldelin.kwt.Checkbox;
import raldelin.kwt.Container;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.PropertyManager;

import tool.DragField;
import tool.ELabel;

/**
 * その他の設定を行うパネルです。
 */
public class MiscSetting extends Container
{
    /**
     * Receives zoom and snap changes, and supplies the cursor.
     */
    BuilderLayoutingSheet sheet;
    /**
     * Receives grid visibility and spacing changes.
     */
    ContainerCanvas canvas;
    /**
     * X座標
     */
    TextFigure xcoord;
    /**
     * Y座標
     */
    TextFigure ycoord;
    /**
     * 拡大率入力用のフィールドです。
     */
    DragField zoom;
    
    
    /**
     * Spacing of the grid drawn on the canvas, stored as whole units.
     */
    DragField showGridSpacingField;
    
    /**
     * Snap spacing on the sheet, stored as whole units.
     */
    DragField snapToGridSpacingField;
    
    Checkbox showGridCheckbox;
    Checkbox snapToGridCheckbox;
    
    /**
     * Each setting change is written here and saved at once.
     */
    PropertyManager pm;
    
    MiscSetting()
    {
	xcoord = new TextFigure();
	addFigure(xcoord);
	ycoord = new TextFigure();
	addFigure(ycoord);
	
	xcoord.setRect(20, 40, 80, 20);
	ycoord.setRect(20, 60, 80, 20);
	
	// Controls stack at 16 px steps from y = 80: ZOOM label 80, zoom 96, GRID 112, SHOW 128, show
	// field and checkbox 144, SNAP TO 160, snap field and checkbox 176.
	int x = 8, y = 80;
	
	ELabel label = new ELabel("ZOOM");
	label.setRect(x, y, 60, 20);
	add(label);
	
	zoom = new DragField(false);
	zoom.setFixParam(0.05f, 100, 0.02f, 50f);
	zoom.setValue(1.00f);
	
	y += 16;
	zoom.setRect(x, y, 50, 16);
	zoom.dynamicChange(true);
	add(zoom);

	label = new ELabel("GRID");
	y += 16;
	label.setRect(x, y, 60, 20);
	add(label);

	label = new ELabel("SHOW");
	y += 16;
	label.setRect(x, y, 60, 20);
	add(label);

	showGridSpacingField = new DragField(true);
	showGridSpacingField.setFixParam(0.1f, 1, 1.0f, 200f);
	showGridSpacingField.setValue(1.00f);
	
	y += 16;
	showGridSpacingField.setRect(x, y, 50, 16);
	showGridSpacingField.dynamicChange(true);
	add(showGridSpacingField);
	
	showGridCheckbox = new BasicCheckbox();
	// At x = 66, on the same row as its spacing field.
	showGridCheckbox.setRect(66, y, 50, 16);
	add(showGridCheckbox);

	label = new ELabel("SNAP TO");
	y += 16;
	label.setRect(x, y, 60, 20);
	add(label);

	snapToGridSpacingField = new DragField(true);
	snapToGridSpacingField.setFixParam(0.1f, 1, 1.0f, 200f);
	snapToGridSpacingField.setValue(1.00f);
	
	y += 16;
	snapToGridSpacingField.setRect(x, y, 50, 16);
	snapToGridSpacingField.dynamicChange(true);
	add(snapToGridSpacingField);
	
	snapToGridCheckbox = new BasicCheckbox();
	snapToGridCheckbox.setRect(66, y, 50, 16);
	add(snapToGridCheckbox);
		
	
	zoom.addActionListener(this);
	snapToGridSpacingField.addActionListener(this);
	showGridSpacingField.addActionListener(this);
	snapToGridCheckbox.addActionListener(this);
	showGridCheckbox.addActionListener(this);
    }
    public void actionPerformed(ActionEvent e)
    {
	if(e.getSource() == zoom) {
	    // Zoom is stored as the float's string, for example "1.5" under ZOOM.
	    sheet.changeMagnification_Rcv(zoom.getValue());
	    String str = "";
	    str += zoom.getValue();
	    pm.put("ZOOM", str);
	    pm.save();
	} else
	if(e.getSource() == snapToGridSpacingField) {	    
	    // Spacing is cut to an int before use and storage, so 12.7 becomes 12.
	    sheet.setSnapToGridSpacing((int)snapToGridSpacingField.getValue());
	    pm.put("grid_snapspacing", Integer.toString((int)snapToGridSpacingField.getValue()));
	    pm.save();
	} else
	if(e.getSource() == snapToGridCheckbox) {	   
	    sheet.setSnapToGrid(snapToGridCheckbox.isSelected());
	    if(snapToGridCheckbox.isSelected()){
	    	// Flag is stored as 0 when the checkbox is on and 1 when it is off.
	    	pm.put("isgrid_snapspacing", Integer.toString(0));

	    }else{
	    	pm.put("isgrid_snapspacing", Integer.toString(1));

	    }
	    pm.save();
	} else
	if(e.getSource() == showGridSpacingField) {	    
	    canvas.setGridSpacing((int)showGridSpacingField.getValue());
	    pm.put("grid_spacing", Integer.toString((int)showGridSpacingField.getValue()));
		pm.save();
	} else
	if(e.getSource() == showGridCheckbox) {	
	    canvas.setShowGrid(showGridCheckbox.isSelected());
	    if(showGridCheckbox.isSelected()){
	    	// Same 0-on, 1-off coding as the snap flag.
	    	pm.put("isgrid_spacing", Integer.toString(0));
	    }else{
	    	pm.put("isgrid_spacing", Integer.toString(1));

	    }
	    pm.save();
	}
    }
    public void updateLayout()
    {
    }
    public void setPropertyManager(PropertyManager pm){
    	this.pm  = pm;
    }
    public void setLayoutingSheet(BuilderLayoutingSheet sheet)
    {
	this.sheet = sheet;
	// Fields are filled from the sheet so the panel starts in sync with it.
	zoom.setValue(sheet.getMagnification());
	snapToGridSpacingField.setValue(sheet.getSnapToGridSpacing());
	snapToGridCheckbox.setSelected(sheet.isSnapToGrid());
    }
    public void setZoom(float value)
    {
	zoom.setValue(value);
    }
    public void setContainerCanvas(ContainerCanvas canvas)
    {
	this.canvas = canvas;
	showGridSpacingField.setValue(canvas.getGridSpacing());
	showGridCheckbox.setSelected(canvas.isShowGrid());
    }
    public void paint(KWTGraphics g)
    {
	g.setFill(KWTBuilder.pbackfill);
	g.fillRect(4, 4, bnd.w - 8, bnd.h - 8, 4);
	super.paint(g);
    }
    public void varyMagnification(float mag)
    {
	// Shows a magnification set elsewhere, such as from the sheet, in the zoom field.
	zoom.setValue(mag);
	repaint();
    }
    public void locUpdated(float x, float y)
    {
	// Casting truncates toward zero: 12.9 shows "X : 12" and -0.5 shows "X : 0".
	this.xcoord.setText("X : " + (int)x);
	this.ycoord.setText("Y : " + (int)y);
	this.repaint();
    }
    public KWTCursor getCursor()
    {
	// Uses the sheet's cursor over this panel, or null before a sheet is set.
	if(sheet != null)
	    return sheet.getCursor();
	return null;
    }
}
