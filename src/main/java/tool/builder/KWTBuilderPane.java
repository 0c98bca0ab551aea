/*
 * Edits the builder's grid settings in a modal dialog: whether the canvas shows its grid and at
 * what spacing, and whether the sheet snaps to a grid and at what spacing. showGridEditingDialog
 * stores the property store in a static field, then builds the dialog and shows it. The dialog
 * reads the current canvas and sheet settings into its controls. Apply and OK write the control
 * values to the store, save it and push them to the canvas and sheet. Cancel puts back the values
 * read at construction.
 */
package tool.builder;

import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.util.PropertyManager;

import tool.DragField;

public class KWTBuilderPane {
	
	static Fill backfill = new Fill( 160, 160, 160, 255 );
	
	/**
	 * Inner and outer frame strokes, drawn together by paint around every dialog instance, which
	 * also shares the static backfill.
	 */
	static Stroke dialogframei = new Stroke(2, new KWTColor(150, 150, 150),2.0f, 1.0f );
	static Stroke dialogframeo = new Stroke(1, new KWTColor(0, 0, 0),1.0f, 1.0f );
	
	/**
	 * Static and shared, so apply always writes to the store given by the most recent
	 * showGridEditingDialog call; apply needs it set before any button is pressed.
	 */
	static PropertyManager promanager;
	
	static public void showGridEditingDialog( KWTBuilder builder,PropertyManager p){
		// Assigned before the dialog exists because the dialog's apply reads this field rather
		// than taking the store itself.
		promanager = p;
		GridEditingDialog dialog = new GridEditingDialog( builder );
		dialog.show( builder.kwtmanager );
	}

	
	static class GridEditingDialog extends Window implements ActionListener {
		
		KWTBuilder 	builder;
		
		TextFigure titleFigure;
		
		BasicCheckbox showGridCheckBox;
		BasicCheckbox snapToGridCheckBox;
		
		DragField showGridSpacingField;
		DragField snapToGridSpacingField;
		
		FlatButton ok;
		FlatButton cancel;
		FlatButton apply;
		
		/**
		 * Snapshot of the live settings taken in the constructor; it seeds the controls and is
		 * what cancel restores.
		 */
		boolean oldShowGrid;
		int oldShowGridSpacing;
		
		boolean oldSnapToGrid;
		int oldSnapToGridSpacing;
		
		public GridEditingDialog( KWTBuilder builder ){
			
			this.builder = builder;
			
			this.oldShowGrid = builder.root.canvas.isShowGrid();
			this.oldShowGridSpacing = builder.root.canvas.getGridSpacing();
			
			this.oldSnapToGrid = builder.root.sheet.isSnapToGrid();
			this.oldSnapToGridSpacing = builder.root.sheet.getSnapToGridSpacing();
			
			float x = 0,y = 0, w = 240,h = 80;
			
			float parentW = ((KWTBuilder.RootPanel)builder.root).bnd.w;
			float parentH = ((KWTBuilder.RootPanel)builder.root).bnd.h;
			
			// Centers the dialog in the root panel's bounds using the 80-unit height; with a
			// parent 800 by 600, x = (800-240)/2 = 280 and y = (600-80)/2 = 260.
			x = ( parentW-w )/2;
			y = ( parentH-h )/2;
			
			String titleMessage = "EDIT GRID";
			
			setRect( x, y, w, h );
			
			if(titleMessage!= null && titleMessage.length()>0){
				this.titleFigure = new TextFigure( titleMessage );
				titleFigure.setRect( 8 ,8, 200, 20 );
				titleFigure.setColor( CosmicStyle.black );
				titleFigure.setFont( KWTManager.getLibrary().getFont( "C21wide" ) );
				addFigure( titleFigure );
			
				// The title always takes this branch, so the dialog grows to 100 high while
				// keeping the y that was centered for 80.
				setRect( x, y, 240,100 );
			}
			
			TextFigure f = new TextFigure( "DISPLAY" );
			f.setRect( 8,24,200,16 );
			f.setAlignment( 3 );
			f.setFont( KWTManager.getLibrary().getFont( "C21wide" ) );
			this.addFigure( f );
			
			this.showGridSpacingField = new DragField( true );
			this.showGridSpacingField.setFixParam( 0.1f,1,1f,200f);
			// The spacing fields start at the captured integer spacing; the checkboxes below start
			// at the captured on/off flags.
			this.showGridSpacingField.setValue( oldShowGridSpacing );
			this.showGridSpacingField.setRect( 80,24,50,16 );
			this.showGridSpacingField.dynamicChange( true );
			
			this.showGridCheckBox = new BasicCheckbox();
			this.showGridCheckBox.setSelected(oldShowGrid);
			this.showGridCheckBox.setRect( 138,24,50,16 );
			
			f = new TextFigure("SNAP");
			f.setRect( 8,48,200,16 );
			f.setAlignment( 3 );
			f.setFont( KWTManager.getLibrary().getFont( "C21wide" ) );
			this.addFigure(f);
			
			this.snapToGridSpacingField = new DragField( true );
			this.snapToGridSpacingField.setFixParam( 0.1f,1,1f,200f);
			this.snapToGridSpacingField.setValue( oldSnapToGridSpacing );
			this.snapToGridSpacingField.setRect( 80,48,50,16 );
			this.snapToGridSpacingField.dynamicChange( true );
			
			this.snapToGridCheckBox = new BasicCheckbox();
			this.snapToGridCheckBox.setSelected(oldSnapToGrid);
			this.snapToGridCheckBox.setRect( 138,48,50,16 );
			
			String okMsg = "OK";
			String cancelMsg = "CANCEL";
			String applyMsg = "APPLY";
			
			this.ok = new FlatButton( okMsg );
			// Buttons are placed from the bounds set above: 24 units up from the bottom edge, so
			// OK and CANCEL sit at the left and APPLY sits 72 in from the right edge.
			ok.setRect( 8,bnd.h - 24,64,16 );
			this.cancel = new FlatButton( cancelMsg );
			cancel.setRect( 80,bnd.h - 24, 64, 16 );
			this.apply = new FlatButton( applyMsg );
			apply.setRect( bnd.w - 72,bnd.h - 24, 64, 16 );
			
			this.add( showGridSpacingField );
			this.add(snapToGridSpacingField );
			this.add(this.showGridCheckBox );
			this.add(this.snapToGridCheckBox );
			
			this.add( ok );
			this.add( cancel );
			this.add( apply );
			
			this.ok.addActionListener( this );
			this.cancel.addActionListener( this );
			this.apply.addActionListener( this );
			
			// Modal, so the builder behind it takes no input until end() is called from OK or
			// CANCEL.
			this.setModal( true );
		}
		
		public void actionPerformed( ActionEvent e ){
			// OK and CANCEL close the dialog after acting; APPLY only applies, so the user can try
			// values and still cancel back to the snapshot.
			if(e.getSource() == ok ){
				apply();
				this.end();
			}else if(e.getSource() == cancel ){
				cancel();
				this.end();
			}else if(e.getSource() == apply ){
				apply();
			}
		}
		private void apply(){
			// The field values are cast to int, which truncates toward zero, so a value of 12.7
			// becomes spacing 12 in both the store and the canvas.
			int spacing = (int)showGridSpacingField.getValue();
			int snap = (int)snapToGridSpacingField.getValue();
			
			promanager.put("grid_spacing",Integer.toString(spacing));
			promanager.put("grid_snapspacing",Integer.toString(snap));
			
			// The flag keys store "0" when the box is checked and "1" when it is not; code reading
			// these keys must use that mapping.
			if( showGridCheckBox.isSelected() ) promanager.put("isgrid_spacing",Integer.toString(0));
			else  promanager.put("isgrid_spacing",Integer.toString(1));
			
			if( snapToGridCheckBox.isSelected() ) promanager.put("isgrid_snapspacing",Integer.toString(0));
			else  promanager.put("isgrid_snapspacing",Integer.toString(1));
			
			// The store is saved before the canvas and sheet change, so the saved file holds the
			// same values the editor then shows.
			promanager.save();
			
			builder.root.canvas.setShowGrid( showGridCheckBox.isSelected() );
			builder.root.canvas.setGridSpacing( spacing );
			
			builder.root.sheet.setSnapToGrid( snapToGridCheckBox.isSelected() );
			builder.root.sheet.setSnapToGridSpacing( snap );
			
		}
		private void cancel(){
			// Only the canvas and sheet go back to the snapshot; values that an earlier APPLY
			// wrote and saved to the store stay there.
			builder.root.canvas.setShowGrid(	oldShowGrid );
			builder.root.canvas.setGridSpacing( oldShowGridSpacing );
			
			builder.root.sheet.setSnapToGrid( oldSnapToGrid );
			builder.root.sheet.setSnapToGridSpacing(oldSnapToGridSpacing);
		}
		
		
		public void paint( KWTGraphics g )
		{
			// Background and frame are drawn before super.paint so the child controls render on
			// top of them.
			g.setFill( backfill );
			g.fillRect( 0,0,bnd.w,bnd.h,4 );
			g.setStroke(dialogframei,dialogframeo);
			g.drawRect(0,0,bnd.w,bnd.h, 4);
			
			super.paint( g );
		}
		
	}
}
