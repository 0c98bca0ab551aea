/*
 * Runs a paint editor for a texture image: ToolPanel wires named buttons, checkboxes, colour
 * fields and a palette found in one container, and ImageCanvas holds the image, selection, overlay
 * and undo buffers. Mouse events on the canvas go to whichever Tool object is current, and
 * keyboard shortcuts from ShortcutKeyListener drive the same canvas and panel calls as the buttons
 * do. The current tool lives in currenttool and toolidx, and the panel checkbox for it is kept in
 * step by calling selectTool together with setSelected. Every edit that should be undoable ends
 * with canvas.pushUndoBuffer(), and toolpanel.updateEnables() then refreshes the undo, redo, reset
 * and flip buttons. ToolChanger polls modifier keys each frame to swap tools for a moment.
 */
package ga2.client.ui;

import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedFileDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.NumberCounter;
import ga2.setting.ClientSetting;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import raldelin.geom.KMath;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.StaticModel;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.ExtResourceFilter;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.Library;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.KeyListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Vector2DPool;

public class ImageEditor{
	ToolPanel toolpanel;
	ImageCanvas canvas;
	PolygonEditor poleditor;
	SkinEditScene edit;
	SelTool seltool=new SelTool();
	PenTool pentool=new PenTool();
	LineTool linetool=new LineTool();
	RectTool recttool=new RectTool();
	CirTool cirtool=new CirTool();
	FillTool filltool=new FillTool();
	SpoitTool spotool=new SpoitTool();
	MoveTool movetool=new MoveTool();
	ZoomTool zoomtool=new ZoomTool();
	
	CrossCursor crosscursor=new CrossCursor();
	PenCursor pencursor=new PenCursor();
	
	/**
	 * The order here is the tool index used everywhere else: checkboxes t0..t8, the Q..F shortcuts
	 * and the constants in selectTool all assume select=0, pen=1 … zoom=8.
	 */
	Tool[] tools={seltool,pentool,linetool,recttool,cirtool,filltool,spotool,movetool,zoomtool};
	/**
	 * Starts on the pen tool, matching tool[1].setSelected(true) and listVisible(DRAW_MODE) in
	 * ToolPanel.setContainer.
	 */
	int toolidx=1;
	Tool currenttool=pentool;
	Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
	TextFigure info;
	ToolChanger tc;
	
	/**
	 * The canvas must be built before the tool panel, because ToolPanel.setContainer ends by
	 * calling setColor, which writes into canvas, and updateInfo reads canvas fields. The
	 * ToolChanger is added to the canvas container with mouse access turned off, so it never takes
	 * clicks and only uses its per-frame update to watch modifier keys.
	 */
	public void 	setContainer(Container t,Container c,TextFigure i,int bufnum){
		canvas=new ImageCanvas(this,bufnum);
		canvas.setContainer(c);
		canvas.addKeyListener(new ShortcutKeyListener());
		
		toolpanel=new ToolPanel();
		toolpanel.setContainer(t);
		
		tc=new ToolChanger();
		tc.setMouseAccessible(false);
		c.add(tc);
		
		info=i;
		updateInfo();
	}
	/**
	 * Same as the four-argument form with one undo buffer.
	 */
	public void 	setContainer(Container t,Container c,TextFigure i){
		setContainer(t, c, i, 1);
	}
	public void 	setSkinEditScene(SkinEditScene s){
		edit=s; 
	}
	public void 	setVisible(boolean b){
		canvas.setVisible(b);
		toolpanel.cnt.setVisible(b);
	}
	public void 	setUVModel(StaticModel[] m){
		canvas.setUVModel(m);
	}
	/**
	 * Loading a new image changes the undo and reset state, so the panel's enabled flags are
	 * refreshed straight after.
	 */
	public void 	setImage(Texture t,GLImage gi,GLImage ogi,boolean first){
		canvas.setImage(t,gi,ogi,first);
		toolpanel.updateEnables();
	}
	public void 	setImage(Texture t,GLImage gi,GLImage ogi){
		setImage(t, gi, ogi, true);
	}
	
	public boolean isOriginal(){ 
		return canvas.isOriginal();
	}
	
	public void setZoom(int i){
		canvas.setZoom(i);
	}
	
	/**
	 * Only switches which slot of canvas.undocurs and canvas.undobuf is used; the undo and redo
	 * buttons are not refreshed here.
	 */
	public void bufferSelect(int i){
		canvas.bufid=i;
	}
	
	/**
	 * Looks up a component by name under c and registers l for its action events. It returns null
	 * when the name is absent, and most callers dereference the result at once, so every name they
	 * ask for must exist in the layout.
	 */
	static Container _find(ActionListener l, Container c, String n){
		Container _c=(Container)Container.findNamedComponent(n, c);
		if(_c!=null){
			_c.addActionListener(l);
		}
		
		return _c;
	}
	
	
	/**
	 * Wraps the current canvas image as a GL image in the RGB, unsigned-byte format noted on the
	 * line.
	 */
	public GLImage getImage(){
		ArrayGLImage agi=ArrayGLImage.fromBufferedImage(canvas.img, 6407, 5121);//RGB, UNSIGNED_BYTE
		return agi;
	}
	
	/**
	 * Coordinates are shown only while the last pointer position lies inside the texture,
	 * otherwise dashes are shown; for example oldx=5, oldy=120, zoom=200 gives "X:  5 Y:120
	 * 200%".
	 */
	public void updateInfo(){
		if(info==null)
			return;
		
		String s;
		if(canvas.tex!=null && canvas.oldx>=0&&canvas.oldx<canvas.tex.getWidth() && canvas.oldy>=0&&canvas.oldy<canvas.tex.getHeight()){
			s=String.format("X:%3d Y:%3d  %4d%%",canvas.oldx, canvas.oldy, canvas.zoom);
		}else{
			s=String.format("X:--- Y:---  %4d%%", canvas.zoom);
		}
		info.setText(s);
	}
	
	/**
	 * True only when the popup returns exactly the string "yes"; any other answer, null included,
	 * counts as no.
	 */
	protected boolean confirm(String s){
		return "yes".equals(AmpedPopupWindow.confiemPopup(s, canvas.getKWTManager()));
	}
	
	/**
	 * Per-frame watcher that switches tools while a modifier is held: modifier bit 8 selects the
	 * spoit tool (6), bit 1 selects the move tool (7), and with neither held the tool chosen
	 * before is restored. Field tool is the forced tool index, or -1 when none is in force.
	 */
	class ToolChanger extends Component{
		int tool=-1;
		int savedtool;
		public void updateFrame(){
			KWTManager m=getKWTManager();if(m==null) return;
			
			int mod=m.getModifires();
			// Bit 8 is tested first, so when both bits are set the spoit tool wins.
			if((mod&8)!=0){
				changeTool(6);//spoit
			}else if((mod&1)!=0){
				changeTool(7);//move
			}else{
				changeTool(-1);//restore
			}
			
			super.updateFrame();
		}
		
		/**
		 * Saves toolidx only when moving from no forced tool to one, so going straight from spoit
		 * to move still restores the tool that was in use before either. Asking again for the
		 * forced tool already in force does nothing, so calling this every frame does not reselect
		 * it each time.
		 */
		void changeTool(int i){
			if(i==-1 && tool!=-1){
				toolpanel.selectTool(savedtool);
				toolpanel.tool[savedtool].setSelected(true);
				tool=-1;
			}else if(i!=-1 && i!=tool){
				if(tool==-1){
					savedtool=toolidx;
				}
				toolpanel.selectTool(i);
				toolpanel.tool[i].setSelected(true);
				tool=i;
			}
		}
	}
	/**
	 * Maps key codes, named in the trailing comments, to editor actions, with Ctrl taking priority
	 * over Shift and plain keys handled last.
	 */
	class ShortcutKeyListener implements KeyListener{

		@Override
		public void keyTyped(KeyEvent e) {	
		}

		@Override
		public void keyPressed(KeyEvent e) {
			if(e.isControlDown()){
				// Ctrl+Shift+Z is tested before plain Ctrl+Z; with the order swapped, Shift+Z
				// would undo instead of redo.
				if((e.getKeyCode()==90 && e.isShiftDown()) || e.getKeyCode()==89){//Shift+Z / Y
					canvas.processRedo();
				}else if(e.getKeyCode()==90){//Z
					canvas.processUndo();
				}else if(e.getKeyCode()==67){//C
					// The same ImageSelection object goes in as both the transferable and the
					// clipboard owner, as Clipboard.setContents takes both.
					if(canvas.clip!=null){
						ImageSelection is=new ImageSelection(canvas.clip);
						clipboard.setContents(is, is);
					}	
					toolpanel.updateEnables();
				}
				else if(e.getKeyCode()==86){//V
					// A pasted image is placed by the canvas and then recorded as its own undo
					// step; any failure while reading the clipboard is only printed.
					if(clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)){			//貼り付け
						try{
							BufferedImage i=(BufferedImage)clipboard.getData(DataFlavor.imageFlavor);
							canvas.pasteClip(i);
							canvas.pushUndoBuffer();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
				// Ctrl+N steps the UV overlay colour backwards, wrapping from index 0 to the last
				// entry; index 0 means the overlay is off. With 5 entries, from 0 it goes to 4
				// (on), and from 1 to 0 (off). The counter shows frame 0 while the key is down;
				// keyReleased shows the chosen state.
				if(e.getKeyCode()==78) {//N
					if(toolpanel.Uv.pressuvcnt<=0) {
						toolpanel.Uv.pressuvcnt=toolpanel.Uv.uvColor.length-1;
						toolpanel.Uv.presseduv=true;
					}else{
						toolpanel.Uv.pressuvcnt--;
						if(toolpanel.Uv.pressuvcnt==0) {
							toolpanel.Uv.presseduv=false;
						}else {
							toolpanel.Uv.presseduv=true;
						}
					}
					canvas.setUVColor(toolpanel.Uv.uvColor[toolpanel.Uv.pressuvcnt]);
					canvas.setDrawUV(toolpanel.Uv.presseduv);
					toolpanel.Uv.cnt.skipFrameTo(0);
				}
				
				// Ctrl+M does the same backward step for the grid colour.
				if(e.getKeyCode()==77) {//M
					if(toolpanel.Grid.pressgridcnt<=0) {
						toolpanel.Grid.pressgridcnt=toolpanel.Grid.gridColor.length-1;
						toolpanel.Grid.pressedgrid=true;
					}else{
						toolpanel.Grid.pressgridcnt--;
						if(toolpanel.Grid.pressgridcnt==0) {
							toolpanel.Grid.pressedgrid=false;
						}else {
							toolpanel.Grid.pressedgrid=true;
						}
					}
					canvas.setGridColor(toolpanel.Grid.gridColor[toolpanel.Grid.pressgridcnt]);
					canvas.setDrawGrid(toolpanel.Grid.pressedgrid);
					toolpanel.Grid.cnt.skipFrameTo(0);
				}
			}else if(e.isShiftDown()){
				if(e.getKeyCode()==83){//S
					// Shift+S and Shift+O are shortcuts for the export and import buttons.
					exportImage(canvas.img);
				}else if(e.getKeyCode()==79){//O
					importImage();
				}
			}else{
				if(e.getKeyCode()==81){//Q
					// Each plain letter selects one tool and then sets the canvas cursor from
					// currenttool, which selectTool has just replaced.
					toolpanel.selectTool(0);
					toolpanel.tool[0].setSelected(true);
					canvas.setCursor(currenttool.getCursor());
				}
				else if(e.getKeyCode()==87){//W
					toolpanel.selectTool(1);
					toolpanel.tool[1].setSelected(true);
					canvas.setCursor(currenttool.getCursor());
				}
				else if(e.getKeyCode()==69){//E
					toolpanel.selectTool(2);
					toolpanel.tool[2].setSelected(true);
					canvas.setCursor(currenttool.getCursor());
				}
				else if(e.getKeyCode()==82){//R
					toolpanel.selectTool(3);
					toolpanel.tool[3].setSelected(true);
					canvas.setCursor(currenttool.getCursor());
				}
				else if(e.getKeyCode()==84){//T
					toolpanel.selectTool(4);
					toolpanel.tool[4].setSelected(true);
					canvas.setCursor(currenttool.getCursor());
				}
				else if(e.getKeyCode()==65){//A
					toolpanel.selectTool(5);
					toolpanel.tool[5].setSelected(true);
					canvas.setCursor(currenttool.getCursor());
				}
				else if(e.getKeyCode()==83){//S
					toolpanel.selectTool(6);
					toolpanel.tool[6].setSelected(true);
					canvas.setCursor(currenttool.getCursor());
				}
				else if(e.getKeyCode()==68){//D
					toolpanel.selectTool(7);
					toolpanel.tool[7].setSelected(true);
					canvas.setCursor(currenttool.getCursor());
				}
				else if(e.getKeyCode()==70){//F
					toolpanel.selectTool(8);
					toolpanel.tool[8].setSelected(true);
					canvas.setCursor(currenttool.getCursor());
				}else if(e.getKeyCode()==44//,
						&& (toolpanel.tool[1].isSelected() || toolpanel.tool[2].isSelected() || toolpanel.tool[3].isSelected() || toolpanel.tool[4].isSelected()) ){
					// Comma steps the pen size down with wraparound; it and the options below act
					// only while one of the pen, line, rect or circle tools is selected. If no
					// size checkbox is selected, the loop ends with i equal to the length (5), so
					// comma selects the largest size (4).
					int i=0;
					for(;i<toolpanel.pensize.length;i++){
						if(toolpanel.pensize[i].isSelected())
							break;
					}
					if(i>0){
						toolpanel.pensize[i-1].setSelected(true);
						canvas.setPenSize(i-1);
					}else{
						toolpanel.pensize[toolpanel.pensize.length-1].setSelected(true);	
						canvas.setPenSize(toolpanel.pensize.length-1);
					}
				}
				else if(e.getKeyCode()==46//.
						&& (toolpanel.tool[1].isSelected() || toolpanel.tool[2].isSelected() || toolpanel.tool[3].isSelected() || toolpanel.tool[4].isSelected()) ){						
					int i=0;
					for(;i<toolpanel.pensize.length;i++){
						if(toolpanel.pensize[i].isSelected())
							break;
					}
					// Period steps the size up, wrapping from the largest to 0; if no size was
					// selected, i is 5, the test fails and size 0 is chosen.
					if(i<toolpanel.pensize.length-1){
						toolpanel.pensize[i+1].setSelected(true);
						canvas.setPenSize(i+1);
					}else{
						toolpanel.pensize[0].setSelected(true);
						canvas.setPenSize(0);
					}			
				}
				else if(e.getKeyCode()==72//H
					&& (toolpanel.tool[1].isSelected() || toolpanel.tool[2].isSelected() || toolpanel.tool[3].isSelected() || toolpanel.tool[4].isSelected())){
						// Only the checkbox is toggled here; fill mode is read straight from the
						// checkbox by the rect and circle tools when they draw.
						toolpanel.fillmode.setSelected(!toolpanel.fillmode.isSelected());
				}
				else if(e.getKeyCode()==74//J
					&& (toolpanel.tool[1].isSelected() || toolpanel.tool[2].isSelected() || toolpanel.tool[3].isSelected() || toolpanel.tool[4].isSelected())){
						toolpanel.aamode.setSelected(!toolpanel.aamode.isSelected());
						canvas.setSmooth(toolpanel.aamode.isSelected());
				}
				else if(e.getKeyCode()==75//K
					&& (toolpanel.tool[1].isSelected() || toolpanel.tool[2].isSelected() || toolpanel.tool[3].isSelected() || toolpanel.tool[4].isSelected())){
						
						// Colour-paint mode and mirror mode are kept mutually exclusive: turning
						// either one on clears the other first, both in the checkboxes and in the
						// canvas.
						if(toolpanel.mirrormode.isSelected()){
							toolpanel.mirrormode.setSelected(false);
							canvas.setMirror(toolpanel.mirrormode.isSelected());
						}
						toolpanel.colormode.setSelected(!toolpanel.colormode.isSelected());
						canvas.setColorPaint(toolpanel.colormode.isSelected());
				}
				else if(e.getKeyCode()==76//L
					&& (toolpanel.tool[1].isSelected() || toolpanel.tool[2].isSelected() || toolpanel.tool[3].isSelected() || toolpanel.tool[4].isSelected())){	
						if(toolpanel.colormode.isSelected()){
							toolpanel.colormode.setSelected(false);
							canvas.setColorPaint(toolpanel.colormode.isSelected());
						}
						toolpanel.mirrormode.setSelected(!toolpanel.mirrormode.isSelected());
						canvas.setMirror(toolpanel.mirrormode.isSelected());
				}
				
				else if(e.getKeyCode()==85 && toolpanel.tool[0].isSelected()){//U
					// U flips the clip sideways, only while the select tool is active and a clip
					// exists. The flipped image is built from the system clipboard contents, and
					// the selection's x is mirrored across the texture: width 256, selx 10, selw
					// 30 gives a new selx of 216.
					if(canvas.clip!=null){
						try{
							BufferedImage i=(BufferedImage)clipboard.getData(DataFlavor.imageFlavor);
							canvas.pasteClipReverse(i,true);
							
							canvas.selx=canvas.tex.getWidth()-(canvas.selx+canvas.selw);
							
							canvas.drawImage();
							canvas.pushUndoBuffer();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					toolpanel.updateEnables();
					toolpanel.wchange.skipFrameTo(1);
				}else if(e.getKeyCode()==73 && toolpanel.tool[0].isSelected()){//I
					if(canvas.clip!=null){
						try{
							BufferedImage i=(BufferedImage)clipboard.getData(DataFlavor.imageFlavor);
							canvas.pasteClipReverse(i,false);
							
							canvas.sely=canvas.tex.getHeight()-(canvas.sely+canvas.selh);
							
							canvas.drawImage();
							canvas.pushUndoBuffer();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					toolpanel.updateEnables();
					toolpanel.hchange.skipFrameTo(1);
				}
				
				else if(e.getKeyCode()==78){//N
					if(toolpanel.Uv.pressuvcnt>=toolpanel.Uv.uvColor.length-1) {
						toolpanel.Uv.pressuvcnt=0;
						toolpanel.Uv.presseduv=false;
					}else{
						toolpanel.Uv.pressuvcnt++;
						toolpanel.Uv.presseduv=true;
					}
					canvas.setUVColor(toolpanel.Uv.uvColor[toolpanel.Uv.pressuvcnt]);
					canvas.setDrawUV(toolpanel.Uv.presseduv);
					toolpanel.Uv.cnt.skipFrameTo(0);
				}else if(e.getKeyCode()==77){//M
					if(toolpanel.Grid.pressgridcnt>=toolpanel.Grid.gridColor.length-1) {
						toolpanel.Grid.pressgridcnt=0;
						toolpanel.Grid.pressedgrid=false;
					}else{
						toolpanel.Grid.pressgridcnt++;
						toolpanel.Grid.pressedgrid=true;
					}
					canvas.setGridColor(toolpanel.Grid.gridColor[toolpanel.Grid.pressgridcnt]);
					canvas.setDrawGrid(toolpanel.Grid.pressedgrid);
					toolpanel.Grid.cnt.skipFrameTo(0);
				}
			
				// Delete resets the image only when the reset button is enabled, which
				// updateEnables ties to the canvas not being original, and only after the user
				// confirms.
				if(e.getKeyCode()==127){//Delete
					if(toolpanel.reset.isEnabled() && confirm("$skin.confirm.reset")){
						toolpanel.conreset=true;
						canvas.reset();
					}
				}
				
			}
		}

		/**
		 * Puts the button states back on key release: the flip buttons go to frame 0, and the UV
		 * and grid counters show frame index+1 when on, or frame 0 when off.
		 */
		@Override
		public void keyReleased(KeyEvent e) {	
			if(e.getKeyCode()==85 && toolpanel.tool[0].isSelected()){//U
				toolpanel.wchange.skipFrameTo(0);
			}else if(e.getKeyCode()==73 && toolpanel.tool[0].isSelected()){//I
				toolpanel.hchange.skipFrameTo(0);
			}else if(e.getKeyCode()==78){//N
				if(toolpanel.Uv.presseduv) {
					toolpanel.Uv.cnt.skipFrameTo(toolpanel.Uv.pressuvcnt+1);
				}else {
					toolpanel.Uv.cnt.skipFrameTo(0);
				}
			}else if(e.getKeyCode()==77){//M
				if(toolpanel.Grid.pressedgrid) {
					toolpanel.Grid.cnt.skipFrameTo(toolpanel.Grid.pressgridcnt+1);
				}else {
					toolpanel.Grid.cnt.skipFrameTo(0);
				}
			}
		}
		
	}
	/**
	 * Asks for a .png path, writes a vertically flipped copy of the image there, and reports any
	 * IOException in an error dialog. Closing the dialog without a folder or file returns without
	 * writing.
	 */
	void exportImage(BufferedImage i){
		try {
			AmpedFileDialog a=new AmpedFileDialog("EXPORT SKIN FILE",Resource.open("/"),0,26);
			a.setResourceFilter(new ExtResourceFilter(new String[]{".png"}));
			a.setBranch(".png");

			a.show(toolpanel.cnt.getKWTManager());
			if(a.getSelectedDir()==null || a.getSelectedFile()==null) return;
			
			String path=a.getSelectedDir().getPath()+"/"+a.getSelectedFile();
			File f=new File(path);
			
			
			//上下反転する
			{
				// The copy keeps the source image type and swaps the source rows top for bottom
				// while drawing, so the file is written the other way up from the canvas buffer;
				// importImage applies the same flip, so an export then import keeps the
				// orientation.
				BufferedImage bi=new BufferedImage(i.getWidth(),i.getHeight(),i.getType());
				Graphics2D g=(Graphics2D)bi.getGraphics();
				g.drawImage(i,
					0,0,i.getWidth(),i.getHeight(),
					0,i.getHeight(),i.getWidth(),0,null);
				g.dispose();
				
				i=bi;
			}
			
			ImageIO.write(i, "png", f);
		} catch (IOException e) {
			e.printStackTrace();
			if(e instanceof FileNotFoundException == false){
			}
			AmpedDialog.showErrorDialog("$skin.error.imageload", e, canvas.getKWTManager());
		}
	}
	/**
	 * Loads a png, gif, jpg or bmp file and draws it onto the canvas with the same vertical flip
	 * used on export, then records an undo step. Every path ends by returning null, and I/O or
	 * runtime failures are printed and shown in an error dialog.
	 */
	BufferedImage importImage(){
		try {
			Resource.open("/");
			AmpedFileDialog a=new AmpedFileDialog("IMPORT SKIN FILE",Resource.open("/"),1,26);
			a.setResourceFilter(new ExtResourceFilter(new String[]{".png",".gif",".jpg",".bmp"}));
			
			a.show(toolpanel.cnt.getKWTManager());
			if(a.getSelectedDir()==null || a.getSelectedFile()==null) return null;
			
			String path=a.getSelectedDir().getPath()+"/"+a.getSelectedFile();
			File f=new File(path);
			BufferedImage i=ImageIO.read(f);
			
			// The Src composite makes drawing through overlayg replace pixels, alpha included,
			// instead of blending them. The two dirty points span (0,0) to the imported image's
			// size, so the whole pasted area is marked as changed.
			canvas.preparePaint();
			canvas.overlayg.setComposite(AlphaComposite.Src);
			canvas.addDirty(0, 0);
			canvas.addDirty(i.getWidth(), i.getHeight());
			canvas.getGraphics().drawImage(i,
					0,0,i.getWidth(),i.getHeight(),
					0,i.getHeight(),i.getWidth(),0,null);
			canvas.drawImage();
			canvas.pushUndoBuffer();
			canvas.repaint();
			
		} catch (IOException e) {
			e.printStackTrace();
			if(e instanceof FileNotFoundException == false){
			}
			AmpedDialog.showErrorDialog("$skin.error.imageload", e, canvas.getKWTManager());
		} catch (RuntimeException e) {
			e.printStackTrace();
			
				AmpedDialog.showErrorDialog("$skin.error.imageload", e, canvas.getKWTManager());
			
		}
		return null;
	}

	/**
	 * Owns the editor's controls, found by name in one container: action buttons, the flip
	 * buttons, the tool and pen-size checkbox groups, mode checkboxes, R/G/B/A value fields, the
	 * palette, and the UV and grid colour cyclers. Its actionPerformed handles button and checkbox
	 * actions, and its mouse handlers deal with the flip buttons and with closing the text entry
	 * on the colour fields.
	 */
	public class ToolPanel extends MouseAdaptor implements ActionListener{
		Container cnt;
		
		Container undo;
		Container redo;
		Container importimg;
		Container exportimg;
		Container reset;
		
		Container wchange;
		Container hchange;
		
		/**
		 * Sized for the nine tools and five pen sizes; the names looked up are t0..t8 and p0..p4.
		 */
		Checkbox[] tool=new Checkbox[9];
		Checkbox[] pensize=new Checkbox[5];
		
		Checkbox fillmode;
		Checkbox aamode;
		Checkbox colormode;
		Checkbox mirrormode;
		
		DrawingFigure color;
		
		Palette palette;
		ColorValue R,G,B,A;
		TransactionUVGrid Uv;
		TransactionUVGrid Grid;
		
		Container sellist;
		Container uglist;
		Container modelist;
		Container penlist;
		
		static final int SELECT_MODE=0;
		static final int DRAW_MODE=1;
		static final int STATE_MODE=2;
		
		/**
		 * Largest value passed to each colour field's NumberCounter.
		 */
		int num=255;
		
		/**
		 * A click anywhere in the panel closes the text entry of every colour field except the one
		 * clicked, so at most that one stays open.
		 */
		public void mouseClicked(raldelin.kwt.event.MouseEvent e){
			Object src=e.getSource();
			if(src!=R)R.hideInput();
			if(src!=G)G.hideInput();
			if(src!=B)B.hideInput();
			if(src!=A)A.hideInput();
		}
	
		
		public void mousePressed(raldelin.kwt.event.MouseEvent e){
			Object src=e.getSource();
			
			if(src==wchange){//クリップを左右反転
				if(canvas.clip!=null){
					try{
						BufferedImage i=(BufferedImage)clipboard.getData(DataFlavor.imageFlavor);
						canvas.pasteClipReverse(i,true);
						
						canvas.selx=canvas.tex.getWidth()-(canvas.selx+canvas.selw);

						canvas.drawImage();
						canvas.pushUndoBuffer();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				updateEnables();
				wchange.skipFrameTo(1);
			}else if(src==hchange){//クリップを上下反転
				if(canvas.clip!=null){
					try{
						BufferedImage i=(BufferedImage)clipboard.getData(DataFlavor.imageFlavor);
						canvas.pasteClipReverse(i,false);
						
						canvas.sely=canvas.tex.getHeight()-(canvas.sely+canvas.selh);
						
						canvas.drawImage();
						canvas.pushUndoBuffer();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				updateEnables();
				hchange.skipFrameTo(1);
			}
		}
		public void mouseReleased(raldelin.kwt.event.MouseEvent e){
			Object src=e.getSource();
			if(src==wchange){
				wchange.skipFrameTo(0);
			}else if(src==hchange){	
				hchange.skipFrameTo(0);
			}
		}
		
		
		/**
		 * Set whenever a reset is confirmed; it is never cleared in this class.
		 */
		boolean conreset=false;
		/**
		 * Looks up every named control, attaches this object as listener and sets help texts. It
		 * must run after the canvas exists, because setColor at the end pushes the palette's saved
		 * colour into the canvas.
		 */
		void setContainer(Container c){
			cnt=c;
			undo=_find(this, c, "undo");
			undo.setHelpValue("$skin.ex.operate.undo");
			redo=_find(this, c, "redo");
			redo.setHelpValue("$skin.ex.operate.redo");
			importimg=_find(this, c, "import");
			importimg.setHelpValue("$skin.ex.operate.import");
			exportimg=_find(this, c, "export");
			exportimg.setHelpValue("$skin.ex.operate.export");
			reset=_find(this, c, "reset");
			reset.setHelpValue("$skin.ex.operate.reset");
			
			wchange=_find(this, c, "wchange");
			wchange.setCursor(KWTManager.getLibrary().getCursor("finger"));
			wchange.setHelpValue("$skin.ex.operate.wchange");
			
			hchange=_find(this, c, "hchange");
			hchange.setCursor(KWTManager.getLibrary().getCursor("finger"));
			hchange.setHelpValue("$skin.ex.operate.hchange");
			
			Uv=new TransactionUVGrid();
			Uv.setContainer((Container)Container.findNamedComponent("uvCol", c),Uv.BUTTON_UV);
			Uv.cnt.setHelpValue("$skin.ex.uvcol");
			
			Grid=new TransactionUVGrid();
			Grid.setContainer((Container)Container.findNamedComponent("gridCol", c),Grid.BUTTON_GRID);
			Grid.cnt.setHelpValue("$skin.ex.gridcol");
			
			// All nine tool checkboxes share one group, so selecting one clears the others; the
			// five size checkboxes below get a group of their own.
			CheckboxGroup gg=new CheckboxGroup();
			for(int l=0;l<9;l++){
				tool[l]=(Checkbox)_find(this, c, "t"+l);
				tool[l].setCheckboxGroup(gg);
			}
			tool[1].setSelected(true);
			tool[0].setHelpValue("$skin.ex.paint.select");
			tool[1].setHelpValue("$skin.ex.paint.pen");
			tool[2].setHelpValue("$skin.ex.paint.line");
			tool[3].setHelpValue("$skin.ex.paint.rect");
			tool[4].setHelpValue("$skin.ex.paint.cir");
			tool[5].setHelpValue("$skin.ex.paint.fill");
			tool[6].setHelpValue("$skin.ex.paint.spoit");
			tool[7].setHelpValue("$skin.ex.paint.move");
			tool[8].setHelpValue("$skin.ex.paint.zoom");
			
			
			CheckboxGroup pg=new CheckboxGroup();
			for(int l=0;l<5;l++){
				pensize[l]=(Checkbox)_find(this, c, "p"+l);
				pensize[l].setCheckboxGroup(pg);
			}
			pensize[0].setHelpValue("$skin.ex.paint.pensize1x1");
			pensize[1].setHelpValue("$skin.ex.paint.pensize2x2");
			pensize[2].setHelpValue("$skin.ex.paint.pensize3x3");
			pensize[3].setHelpValue("$skin.ex.paint.pensize4x4");
			pensize[4].setHelpValue("$skin.ex.paint.pensize6x6");
			pensize[0].setSelected(true);
			
			fillmode=(Checkbox)_find(this, c, "fillmode");
			fillmode.setHelpValue("$skin.ex.paint.fillmode");
			
			aamode=(Checkbox)_find(this, c, "aamode");
			aamode.setHelpValue("$skin.ex.paint.aamode");
			
			colormode=(Checkbox)_find(this, c, "colormode");
			colormode.setHelpValue("$skin.ex.paint.colormode");
			mirrormode=(Checkbox)_find(this, c, "mirrormode");
			mirrormode.setHelpValue("$skin.ex.paint.mirrormode");

			color=(DrawingFigure)Container.findNamedFigure("color", c);
			
			R=new ColorValue();
			R.setContainer((Container)Container.findNamedComponent("R", c),num);
			R.cnt.setHelpValue("$skin.ex.paint.color");
			G=new ColorValue();
			G.setContainer((Container)Container.findNamedComponent("G", c),num);
			G.cnt.setHelpValue("$skin.ex.paint.color");
			B=new ColorValue();
			B.setContainer((Container)Container.findNamedComponent("B", c),num);
			B.cnt.setHelpValue("$skin.ex.paint.color");
			A=new ColorValue();
			A.setContainer((Container)Container.findNamedComponent("A", c),num);
			A.cnt.setHelpValue("$skin.ex.paint.color");
			palette=new Palette();
			palette.setContainer((Container)Container.findNamedComponent("palette", c));
			palette.setHelpValue("$skin.ex.operate.palette");
			// Starts the canvas, the colour fields and the swatch on the colour saved in the
			// palette data.
			setColor(palette.getCurrentColor());
			
			sellist=_find(this, c, "sellist");
			uglist=_find(this, c, "uglist");
			modelist=_find(this, c, "modelist");
			penlist=_find(this, c, "penlist");
			
			listVisible(DRAW_MODE);
			
			
			c.addMouseListener(this);
		}
		/**
		 * Shows the option lists for the tool mode: the selection list only for select, the pen
		 * and mode lists only for drawing tools, and the list named uglist in every mode.
		 */
		void listVisible(int m){
			if(m==SELECT_MODE){
				sellist.setVisible(true);
				uglist.setVisible(true);
				
				modelist.setVisible(false);
				penlist.setVisible(false);
			}else if(m==DRAW_MODE){
				sellist.setVisible(false);
				uglist.setVisible(true);
				modelist.setVisible(true);
				penlist.setVisible(true);
			}else if(m==STATE_MODE){
				sellist.setVisible(false);
				uglist.setVisible(true);
				modelist.setVisible(false);
				penlist.setVisible(false);
			}
		}
		
		/**
		 * Undo is possible while the cursor of the current buffer is above 0, and redo while a
		 * later entry exists: with 3 entries and cursor 2, redo is off. The flip buttons need a
		 * clip.
		 */
		void updateEnables(){
			undo.setEnabled(canvas.undocurs[canvas.bufid]>0);
			redo.setEnabled(canvas.undocurs[canvas.bufid]+1<canvas.undobuf[canvas.bufid].size());
			
			reset.setEnabled(!canvas.isOriginal());
			
			wchange.setEnabled(canvas.clip!=null);
			hchange.setEnabled(canvas.clip!=null);
			
		}
		
		/**
		 * Fixed buttons are tested first; anything else is looked up among the pen-size, then the
		 * tool checkboxes, and an unknown source does nothing.
		 */
		public void actionPerformed(ActionEvent e) {
			Object src=e.getSource();
			if(src==undo){
				canvas.processUndo();
			}else if(src==redo){
				canvas.processRedo();
			}else if(src==reset){
				if(confirm("$skin.confirm.reset")){
					conreset=true;
					canvas.reset();
				}
			}else if(src==aamode){
				canvas.setSmooth(aamode.isSelected());
			}else if(src==colormode){
				if(mirrormode.isSelected()){
					mirrormode.setSelected(false);
					canvas.setMirror(mirrormode.isSelected());
				}
				canvas.setColorPaint(colormode.isSelected());
			}else if(src==mirrormode){
				if(colormode.isSelected()){
					colormode.setSelected(false);
					canvas.setColorPaint(colormode.isSelected());
				}
				canvas.setMirror(mirrormode.isSelected());			
			}else if(src==importimg){
				importImage();
			}else if(src==exportimg){
				exportImage(canvas.img);
			}else{

				for(int l=0;l<pensize.length;l++){
					if(src==pensize[l]){
						canvas.setPenSize(l);
						return;
					}
				}
				for(int l=0;l<tools.length;l++){
					if(src==tool[l]){
						selectTool(l);
						return;
					}
				}
			}
		}
	
		/**
		 * Cycles either the UV overlay colour or the grid colour, as chosen by the flag passed to
		 * setContainer. Index 0 in the colour table means off and any other index means drawn in
		 * that colour; the shortcut keys write the same counters.
		 */
		class TransactionUVGrid extends MouseAdaptor{
		Container cnt;
		boolean presseduv,pressedgrid;
		boolean uvorgrid;
		static final boolean BUTTON_UV=true;
		static final boolean BUTTON_GRID=false;
		int pressuvcnt=0;
		int pressgridcnt=0;
		
		/**
		 * Entry 0 is the off slot and is never drawn, because reaching index 0 always sets the
		 * pressed flag to false.
		 */
		int uvColor[]={0x000000FF,
				0x000000FF,0xFFFFFFFF,0x45FF43FF,0xF35533FF};
		int gridColor[]={0x000000FF,
				0x000000FF,0xFFFFFFFF,0x45FF43FF,0xF35533FF};
				
		
		void setContainer(Container c,boolean f){
			cnt=c;
			c.addMouseListener(this);
			c.setCursor(KWTManager.getLibrary().getCursor("finger"));
			uvorgrid=f;
		
		}
			public void mousePressed(raldelin.kwt.event.MouseEvent e){
				// Button 1 steps forward and wraps from the last entry to 0 (off); button 2 steps
				// back and wraps from 0 to the last entry (on). If both bits are set, both steps
				// run and cancel out.
				if((e.getModifiers() & 0x40)!=0){//ボタン1:次の色
					if(uvorgrid) {
						if(pressuvcnt>=uvColor.length-1) {
							pressuvcnt=0;
							presseduv=false;
						}else {
							pressuvcnt++;
							presseduv=true;
						}
						canvas.setUVColor(uvColor[pressuvcnt]);
						canvas.setDrawUV(presseduv);
					}
					else{
						if(pressgridcnt>=gridColor.length-1) {
							pressgridcnt=0;
							pressedgrid=false;
						}else {
							pressgridcnt++;
							pressedgrid=true;
						}
						canvas.setGridColor(gridColor[pressgridcnt]);
						canvas.setDrawGrid(pressedgrid);
					}
				}
				if((e.getModifiers() & 0x80)!=0){//ボタン2:前の色
					if(uvorgrid ) {
						if(pressuvcnt<=0) {
							pressuvcnt=uvColor.length-1;
							presseduv=true;
						}else{
							pressuvcnt--;
							if(pressuvcnt==0) {
								presseduv=false;
							}else {
								presseduv=true;
							}
						}
						canvas.setUVColor(uvColor[pressuvcnt]);
						canvas.setDrawUV(presseduv);
					}else {
						if(pressgridcnt<=0) {
							pressgridcnt=gridColor.length-1;
							pressedgrid=true;
						}else{
							pressgridcnt--;
							if(pressgridcnt==0) {
								pressedgrid=false;
							}else {
								pressedgrid=true;
							}
						}
						canvas.setGridColor(gridColor[pressgridcnt]);
						canvas.setDrawGrid(pressedgrid);
					}
				}
				// The button shows frame 0 while pressed; mouseReleased then shows frame index+1
				// when on, or frame 0 when off, so frames 1 to 5 match colour indices 0 to 4.
				cnt.skipFrameTo(0);
			}
			public void mouseReleased(raldelin.kwt.event.MouseEvent e){
				if(uvorgrid){
					if(presseduv) {
						cnt.skipFrameTo(pressuvcnt+1);
					}else{
						cnt.skipFrameTo(0);
					}
				}else{
					if(pressedgrid) {
						cnt.skipFrameTo(pressgridcnt+1);
					}else{
						cnt.skipFrameTo(0);
					}
				}
			}
		
		
		}

		// 0:選択	1:ペン	2:線		3:矩形	4:円		5:塗りつぶし	6:スポイト	7:移動		8:倍率
		public void selectTool(int i){
			final int SELECT_TOOL=0;
			final int PEN_TOOL=1;
			final int LINE_TOOL=2;
			final int RECT_TOOL=3;
			final int CIR_TOOL=4;
			final int FILL_TOOL=5;
			final int SPOIT_TOOL=6;
			final int MOVE_TOOL=7;
			final int ZOOM_TOOL=8;
			
			// The swap runs inside a synchronized block on KWTManager.PAINT_LOCK. The old tool is
			// told it was deselected before the new one is told it was selected, so the select
			// tool drops its clip before the other tool starts.
			synchronized(KWTManager.PAINT_LOCK){
				if(currenttool!=null)
					currenttool.selected(false);
				currenttool=tools[i];
				currenttool.selected(true);
				toolidx=i;
				
				if(i==SELECT_TOOL){
					listVisible(SELECT_MODE);
				}else if(i==PEN_TOOL||i==LINE_TOOL||i==RECT_TOOL||i==CIR_TOOL){
					listVisible(DRAW_MODE);
				}else if(i==FILL_TOOL||i==SPOIT_TOOL||i==MOVE_TOOL||i==ZOOM_TOOL){
					listVisible(STATE_MODE);
				}
				// Any selection range is cleared on every tool change, even when the same tool is
				// chosen again.
				canvas.setRange(0, 0, 0, 0);
			}
		}
		/**
		 * Sets a full ARGB colour, alpha included.
		 */
		public void setColor(int c){
			setColor(c,false);
		}
		public void setColor(int c,boolean keepalpha){
			if(keepalpha){
				// With keepalpha the current swatch alpha replaces the incoming alpha, so the
				// eyedropper changes only the hue: alpha 0x80 with a picked 0xFF112233 gives
				// 0x80112233. The byte's sign extension is shifted out by the 24-bit shift.
				byte a=(byte)color.getFill().getColor().a;
				c&=0x00FFFFFF;
				c|=a<<24;
			}
			// The swatch takes RGBA while the editor keeps ARGB, so alpha is rotated to the low
			// byte: 0xFF102030 becomes 0x102030FF.
			color.getFill().setColor(new KWTColor((c>>>24)|(c<<(0+8))));
			color.getFill().setType(1);
			
			canvas.setColor(c);
			R.setVal((c >>> 16) & 0xFF);
			G.setVal((c >>> 8) & 0xFF);
			B.setVal((c >>> 0) & 0xFF);
			A.setVal((c >>> 24) & 0xFF);
			
			// This also overwrites the palette cell under the selection frame, so picking or
			// editing a colour stores it in that cell.
			palette.setColor(c);
			palette.data.currentcolor=c;
		}

		/**
		 * Rebuilds ARGB from the four fields, for example A=255, R=16, G=32, B=48 gives
		 * 0xFF102030, and pushes it to the swatch, the canvas and the selected palette cell
		 * without touching the fields themselves.
		 */
		void colorValueChanged(){
			int c=(A.val << 24)|(R.val <<16)|(G.val <<8)|(B.val <<0);									
			color.getFill().setColor(new KWTColor((c>>>24)|(c<<(0+8))));
			color.getFill().setType(1);
			
			canvas.setColor(c);
			
			palette.setColor(c);
			palette.data.currentcolor=c;
		}
		}
	
	/**
	 * One channel field of 0..255. Dragging sideways changes the value by the distance moved, and
	 * a press and release with no drag opens a text entry. Flag pressed is true during a drag and
	 * clicked is true while the text entry is open; each change calls colorValueChanged.
	 */
	public class ColorValue extends MouseAdaptor implements KeyListener{
		Container cnt;
		TextFigure v;
		NumberCounter num;
		boolean pressed,clicked;
		boolean drgged=false;
		int val,oldx;
		
		int keypress=-1;
		int key=-1;
		void setContainer(Container c,int max){
			cnt=c;
			num=new NumberCounter();
			num.setContainer(c, max);
			
			v=(TextFigure)Container.findNamedFigure("v", c);
			c.addMouseListener(this);
			c.addKeyListener(this);
			c.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		/**
		 * Pads to three characters so the digits line up: 5 shows as "  5" and 42 as " 42".
		 */
		void setVal(int i){
			v.setText(((i>=100)?"":(i>=10)?" ":"  ")+i);
			val=i;
		}
		public void mouseEntered(raldelin.kwt.event.MouseEvent e){
			if(!clicked)
				cnt.skipFrameTo(1);
		}
		public void mouseExited(raldelin.kwt.event.MouseEvent e){
			if(!pressed && !clicked)
				cnt.skipFrameTo(0);
		}
		/**
		 * Does nothing when the entry is already open. It seeds the counter with the current
		 * value, focuses its text area with a default of "0", allows at most 3 digits and shows
		 * frame 5.
		 */
		public void showInput(){
			if(clicked)
				return;
			num.setValue(val);
			if(num.getTextArea() == null){
				System.out.println("ImageEditor getTextArea()==null ....");
			}
			num.getTextArea().requestFocus();
			num.getTextArea().setDefStr("0");
			num.getTextArea().setCursorIndex(1);		//律義にカーソル 0->1
			num.getTextArea().setMaxLen(3);
			num.cnt.skipFrameTo(5);
			clicked=true;
			pressed=false;
		}
		/**
		 * Does nothing unless the entry is open; it puts the display back to frame 0 with the
		 * finger cursor, reads the counter into val, updates the colour and gives focus back to
		 * the canvas.
		 */
		public void hideInput(){
			if(!clicked)
				return;
			num.setValue(val);
			v.setText(((val>=100)?"":(val>=10)?" ":"  ")+val);
			cnt.skipFrameTo(0);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			
			val=num.val;
			toolpanel.colorValueChanged();
			canvas.requestFocus();
			
			clicked=false;
		}
		/**
		 * A press outside text entry starts a drag: it plays the pressed animation, remembers the
		 * x position and hides the pointer. The following hideInput does something only when the
		 * entry was already open.
		 */
		public void mousePressed(raldelin.kwt.event.MouseEvent e){
			if(!clicked){
				pressed=true;
				cnt.play(2,4,10,0);
				oldx=e.getX();
				cnt.setCursor(KWTManager.getLibrary().getCursor("none"));
			}
			
			hideInput();
		}
		public void mouseDragged(raldelin.kwt.event.MouseEvent e){
			// The pointer is moved back to oldx after each drag event, so every event adds only
			// its own step; value 100 moved 3 pixels right becomes 103, clamped to 0..255.
			val=KMath.clamp(val+e.getX()-oldx,0,255);
			v.setText(((val>=100)?"":(val>=10)?" ":"  ")+val);
			cnt.setCursorPos(oldx, cnt.bnd.h/2);
			toolpanel.colorValueChanged();
			drgged=true;
		}
		/**
		 * A release that followed no drag opens the text entry, so a plain click types a value and
		 * a drag scrubs it.
		 */
		public void mouseReleased(raldelin.kwt.event.MouseEvent e){
			pressed=false;
			cnt.skipFrameTo(0);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
			
			if(!drgged){
				showInput();
			}
			drgged=false;
		}
		public void keyPressed(KeyEvent e){
		}
		  /**
		   * Each key release copies the counter's value into val and updates the colour at once,
		   * so the colour follows typing; Enter also closes the entry first.
		   */
		  public void keyReleased(KeyEvent e){
			  switch( e.getKeyCode() ){
			    case 10://Enter
			      hideInput();
			      break;
			    default:
			  }
			 
			  val=num.val;
			  toolpanel.colorValueChanged();
		  }
		  
		  public void keyTyped(KeyEvent e){
		  }
		
	}
	
	/**
	 * Saved palette state: the current ARGB colour, the selection frame's top-left pixel position
	 * and 120 ARGB cells. readExternal must read the fields in the same order writeExternal writes
	 * them.
	 */
	public static class PaletteData implements Externalizable{
		public int currentcolor=0xFFFFFFFF;
		public int color[]=new int[40*3];
		public int palettex;
		public int palettey;
		
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(currentcolor);
			out.writeInt(palettex);
			out.writeInt(palettey);
			out.writeObject(color);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			currentcolor=in.readInt();
			palettex=in.readInt();
			palettey=in.readInt();
			color=(int[])in.readObject();
		}
	}
	/**
	 * Draws the palette cells as an 8-pixel grid, frames the selected cell, and maps presses and
	 * drags to picking or resetting a cell. Its data object is taken from the client setting map,
	 * or created from defaults and stored there.
	 */
	public class Palette extends Component{
		Container cnt;
		/**
		 * Cells per row; setContainer sets it to the container width divided by 8.
		 */
		int col=8;
		PaletteData data;
		ToolPanel tool;
		KWTGraphics kwtg;
		int dcolor[];
		
		/**
		 * Builds the 120 default colours from the cell index: red steps by l%6, green by (l/12)%5
		 * and blue by a 0..3 value from l/60 and (l%12)/6, each going down from 0xFF and clamped
		 * at 0. Cell 7 gives red 0xBF, green 0xFF and blue 0xAA, so 0xFFBFFFAA.
		 */
		void defaltcolor(){
			dcolor=new int[40*3];
			for(int l=0;l<40*3;l++){
				int _R=l%6;
				int _G=(l/12)%5;
				int _B=(l/60)*2+(l%12)/6;
				
				_R=Math.max(0xFF-0x40*_R,0x00);
				_G=Math.max(0xFF-0x33*_G,0x00);
				_B=Math.max(0xFF-0x55*_B,0x00);
				
				dcolor[l]=0xFF000000 |(_R << 16) | (_G<<8) | (_B<<0);
			}
		}
		
		/**
		 * Default colours are always built, because right-button presses reset cells to them.
		 * Saved data is used as is when present; otherwise a new PaletteData filled with the
		 * defaults is stored under the key 0x28.
		 */
		Palette(){
			defaltcolor();
			ClientSetting setting=ClientSetting.getSetting();
			
			data=(PaletteData)setting.map.get(0x28);
			if(data==null){
				data=new PaletteData();
				for(int l=0;l<data.color.length;l++){
					data.color[l]=dcolor[l];
				}
				setting.map.put(0x28, data);
				return;
			}
		}
		
		int getCurrentColor(){
			return data.currentcolor;
		}
		
		void setContainer(Container c){
			cnt=c;
			setRect(0,0,c.bnd.w,c.bnd.h);
			col=(int)(c.bnd.w)/8;
			c.add(this);
		}
		/**
		 * Clears the background, then draws each cell as a 7-pixel square at an 8-pixel pitch,
		 * leaving a 1-pixel gap. The line list afterwards outlines the 8-pixel cell at palettex
		 * and palettey.
		 */
		public void paint(KWTGraphics g){
			g.setFill(0xFF);
			g.fillRect(-1,-1,bnd.w+1,bnd.h+1,0);
			
			for(int l=0;l<data.color.length;l++){
				g.setFill((data.color[l]>>>24)|(data.color[l]<<(0+8)));
				int x=l%col,y=l/col;
				g.fillRect(x*8,y*8,7,7,0);
			}

			//選択中の枠を線で描く
			g.kglFillMode(6913);
			g.kglBindTexture(0);
			g.kglBegin(1);
			g.kglColor1ui(0xFFFFFFFF);
			g.kglVertex2f(data.palettex-1, data.palettey-1);
			g.kglVertex2f(data.palettex+8, data.palettey);
			g.kglVertex2f(data.palettex-1, data.palettey-1);
			g.kglVertex2f(data.palettex, data.palettey+8);
			
			g.kglVertex2f(data.palettex, data.palettey+8);
			g.kglVertex2f(data.palettex+8, data.palettey+8);
			g.kglVertex2f(data.palettex+8, data.palettey);
			g.kglVertex2f(data.palettex+8, data.palettey+8);
			g.kglEnd();
			g.kglFillMode(6914);
			g.kglSetEnable(3042, false);
		
			super.paint(g);
		}
		
		/**
		 * Button 1 moves the selection frame and picks the cell's colour; button 2 also resets the
		 * cell to its default first. Drags do the same, so sweeping across cells picks or resets
		 * each one passed.
		 */
		protected boolean processMouseEvent(raldelin.kwt.event.MouseEvent e){
			
			switch(e.getID()){
				case 501://プレス
					if((e.getModifiers() & 0x40)!=0){
						setXY(e.getX(),e.getY());
						choose(e.getX(),e.getY());
					}
					if((e.getModifiers() & 0x80)!=0){
						setXY(e.getX(),e.getY());
						resetColor(e.getX(),e.getY());
						choose(e.getX(),e.getY());
					}
					break;
					
				case 504://ドラッグ
					if((e.getModifiers() & 0x40)!=0){
						setXY(e.getX(),e.getY());
						choose(e.getX(),e.getY());
					}
					if((e.getModifiers() & 0x80)!=0){
						resetColor(e.getX(),e.getY());
						setXY(e.getX(),e.getY());
						choose(e.getX(),e.getY());
					}
					break;
			}
			
			return super.processMouseEvent(e);
		}
		
		/**
		 * Snaps the frame to the cell's top-left pixel, for example x=21 gives 16; points outside
		 * the bounds are ignored.
		 */
		void setXY(int x,int y){
			if(x<0 || x>=bnd.w || y<0 || y>=bnd.h)
				return;
			data.palettex=x-x%8;
			data.palettey=y-y%8;
		}
		/**
		 * Cell index is x/8 plus (y/8) times the columns: with col 8, (20,17) is cell 2+2*8=18.
		 * Indices past the 120 cells are ignored.
		 */
		void choose(int x,int y){
			if(x<0 || x>=bnd.w || y<0 || y>=bnd.h)
				return;
			
			int i=(x/8)+(y/8)*col;
			if(i<data.color.length)
				toolpanel.setColor(data.color[i]);
		}
		/**
		 * Writes c into the framed cell, using the stored frame position rather than a pointer
		 * position.
		 */
		void setColor(int c){
			if(data.palettex<0 || data.palettex>=bnd.w || data.palettey<0 || data.palettey>=bnd.h)
				return;
			
			int i=(data.palettex/8)+(data.palettey/8)*col;
			if(i<data.color.length)
				data.color[i]=c;
		}
	
		void resetColor(int x,int y){
			if(x<0 || x>=bnd.w || y<0 || y>=bnd.h)
				return;
			
			int i=(x/8)+(y/8)*col;
			if(i<data.color.length)
				data.color[i]=dcolor[i];
		}
	
		/**
		 * Adds the global position of each cell's top-left corner to result, taking each vector
		 * from Vector2DPool.
		 */
		protected void getControlComponents(ArrayList<Vector2D> result, Rect2D cclip, KWTMatrix tmpm){
			for(int i=0;i<data.color.length;i++){
				Vector2D v=Vector2DPool.get();
				v.set( (i%col)*8, (i/col)*8);
				v.transform(cnt.getGlobalMatrix(tmpm.init()));
				System.err.println("target!!! : "+v+", Palette");
				result.add(v);
			}
		}

	}
	
	/**
	 * Each tool gets every canvas mouse event through processMouseEvent and may paint extra
	 * graphics, react to selection changes and give the cursor to show when it is chosen.
	 */
	abstract class Tool{
		abstract void processMouseEvent(ImageCanvas c,raldelin.kwt.event.MouseEvent e);

		void paint(KWTGraphics g){
		}
		
		void selected(boolean b){
		}
		
		//ツールに戻った時のカーソルを返す。無い時はnullを返すこと
		KWTCursor getCursor(){
			return null;
		}
	}
	/**
	 * Rectangle selection: dragging outside the range marks a new range, and releasing cuts it
	 * into the clip and copies it to the system clipboard. Pressing inside the range and dragging
	 * moves the clip, which is pasted from the clipboard on release. A click switches to the pen
	 * tool and clears the selection.
	 */
	class SelTool extends Tool{
		protected void processMouseEvent(ImageCanvas c,raldelin.kwt.event.MouseEvent e){
			int x=e.getX();
			int y=e.getY();
			switch(e.getID()){
			case 500://クリック
				toolpanel.selectTool(1);
				toolpanel.tool[1].setSelected(true);
				c.setRange(0, 0, 0, 0);//解除
				c.removeClip();
				break;
			// Firstmove is set on every press and cleared by the first drag, so release can tell a
			// real move from a press with no drag.
			case 501://プレス
				if(c.insideRange(x, y)){
					selmoving=true;
					c.preparePaint();
					c.drawImage();
				}else{
					selmoving=false;
					c.setRange(0, 0, 0, 0);
					c.removeClip();
				}
				firstmove=true;
				break;
			case 502://リリース
				// A new selection is only cut when it has a positive width and height, so a bare
				// press makes no empty clip or undo step.
				if(!selmoving && c.selw>0 && c.selh>0){
					c.clipRange();
					
					if(c.clip!=null){
						ImageSelection is=new ImageSelection(c.clip);
						clipboard.setContents(is, is);
					}
					toolpanel.updateEnables();
					c.pushUndoBuffer();
				}

				if(selmoving && !firstmove){//移動の場合のみ、mouseDragged()が一度も呼ばれない状況が考えられる
					try{
						BufferedImage i=(BufferedImage)clipboard.getData(DataFlavor.imageFlavor);
						c.pasteClip(i);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					c.pushUndoBuffer();
				}
				break;
				
			case 504://ドラッグ
				if(selmoving){
					if(firstmove){
						firstmove=false;
					}
					// The clip is moved by the pointer's change since the previous event, with the
					// canvas's oldx and oldy as that previous position.
					c.selx+=x-c.oldx;
					c.sely+=y-c.oldy;
					c.drawImage();
				}else{
					c.setRange(c.pressx,c.pressy, x, y);
					c.repaint();
				}
				break;
			}
		}
		
		/**
		 * Kept between events: selmoving says the press began inside the range, and firstmove says
		 * no drag has happened since the press.
		 */
		boolean selmoving, firstmove;
		
		void selected(boolean b){
			if(!b){
				canvas.removeClip();
			}
		}
		
		//ツールに戻った時のカーソルを返す。無い時はnullを返すこと
		KWTCursor getCursor(){
			return crosscursor;
		}

	}
	/**
	 * Freehand drawing with button 1, joining the previous and current pointer positions with a
	 * line, while button 2 picks the colour under the pointer and keeps the current alpha. One
	 * undo step is recorded per stroke, on release.
	 */
	class PenTool extends Tool{
		Line2D.Float po=new Line2D.Float();
		protected void processMouseEvent(ImageCanvas c,raldelin.kwt.event.MouseEvent e){
			int x=e.getX();
			int y=e.getY();
			
			switch(e.getID()){
			// With no break, a press falls through into the drag code, so a bare press already
			// draws a segment.
			case 501://プレス
				if((e.getModifiers() & 0x40)!=0){
					c.preparePaint();
				}
			case 504://ドラッグ
				if((e.getModifiers() & 0x40)!=0){
					c.addDirty(x, y);
					
					po.setLine(c.oldx, c.oldy, x, y);
					c.getGraphics().draw(po);
					
					c.drawImage();
					c.repaint();
				}
				if((e.getModifiers() & 0x80)!=0){
					if(x>=0 && x<c.tex.getWidth() && y>=0 && y<c.tex.getHeight())
						toolpanel.setColor(canvas.colorAt(x,y),true);
				}
				break;
			case 502://リリース
				if((e.getModifiers() & 0x40)!=0){
					c.pushUndoBuffer();
				}
				break;
			}
		}
		//ツールに戻った時のカーソルを返す。無い時はnullを返すこと
		KWTCursor getCursor(){
			return pencursor;
		}
	}
	/**
	 * Draws a straight line from the press point to the pointer; the overlay is cleared on each
	 * event so only the latest line shows during the drag.
	 */
	class LineTool extends Tool{	
		Line2D.Float po=new Line2D.Float();
		
		protected void processMouseEvent(ImageCanvas c,raldelin.kwt.event.MouseEvent e){
			int x=e.getX();
			int y=e.getY();
			
			switch(e.getID()){
			case 501://プレス
				if((e.getModifiers() & 0x40)!=0){
					c.preparePaint();
				}
			case 504://ドラッグ
				if((e.getModifiers() & 0x40)!=0){
					c.clearOverlay();
					
					c.addDirty(c.pressx, c.pressy);
					c.addDirty(x, y);
					
					po.setLine(c.pressx,c.pressy, x,y);
					c.getGraphics().draw(po);

					c.drawImage();
				}
				if((e.getModifiers() & 0x80)!=0){
					if(x>=0 && x<c.tex.getWidth() && y>=0 && y<c.tex.getHeight())
					toolpanel.setColor(canvas.colorAt(x,y),true);
				}
				
				break;
			case 502://リリース
				if((e.getModifiers() & 0x40)!=0){
					c.pushUndoBuffer();
				}
				break;
			}
		}
		//ツールに戻った時のカーソルを返す。無い時はnullを返すこと
		KWTCursor getCursor(){
			return pencursor;
		}

		
	}
	/**
	 * Draws an outline or filled rectangle between the press point and the pointer, filled when
	 * the fill-mode checkbox is on.
	 */
	class RectTool extends Tool{
		Rectangle2D.Float r=new Rectangle2D.Float();
		protected void processMouseEvent(ImageCanvas c,raldelin.kwt.event.MouseEvent e){
			int x=e.getX();
			int y=e.getY();
			
			switch(e.getID()){
			case 501://プレス
				if((e.getModifiers() & 0x40)!=0){
					c.preparePaint();
				}
			case 504://ドラッグ
				if((e.getModifiers() & 0x40)!=0){
					c.clearOverlay();//ALPHA の合成 ペイントを一度オーバーレイに移さなければ線が重なる部分の透明度が高くなる
					
					c.addDirty(c.pressx, c.pressy);
					c.addDirty(x, y);
					
					// Normalised so any drag direction works: press (10,20) dragged to (4,25)
					// gives x=4, y=20, w=6, h=5.
					r.setRect(Math.min(x, c.pressx),Math.min(y,c.pressy),Math.abs(x-c.pressx),Math.abs(y-c.pressy));
					if(toolpanel.fillmode.isSelected()){
						c.getGraphics().fill(r);
					}else{
						c.getGraphics().draw(r);
					}
					
					c.drawImage();

				}
				if((e.getModifiers() & 0x80)!=0){
					if(x>=0 && x<c.tex.getWidth() && y>=0 && y<c.tex.getHeight())
						toolpanel.setColor(canvas.colorAt(x,y),true);
				}
				break;
			case 502://リリース
				if((e.getModifiers() & 0x40)!=0){
					c.pushUndoBuffer();
				}
				break;
			}
		}		
		//ツールに戻った時のカーソルを返す。無い時はnullを返すこと
		KWTCursor getCursor(){
			return pencursor;
		}
	}
	/**
	 * Draws an ellipse within the press-pointer rectangle, as a round rectangle whose corner arcs
	 * are as wide and tall as the shape itself.
	 */
	class CirTool extends Tool{
		RoundRectangle2D.Float r=new RoundRectangle2D.Float();
		protected void processMouseEvent(ImageCanvas c,raldelin.kwt.event.MouseEvent e){
			int x=e.getX();
			int y=e.getY();
			
			switch(e.getID()){
			case 501://プレス
				if((e.getModifiers() & 0x40)!=0){
					c.preparePaint();
				}
			case 504://ドラッグ
				if((e.getModifiers() & 0x40)!=0){
					float w=(Math.abs(x-c.pressx));
					float h=(Math.abs(y-c.pressy));
					
					c.clearOverlay();
					
					//清算の対象範囲はRectangleの枠内
					c.addDirty(c.pressx, c.pressy);
					c.addDirty(x, y);
					
					r.setRoundRect(Math.min(x, c.pressx),Math.min(y,c.pressy),w,h,w,h);
					if(toolpanel.fillmode.isSelected()){
						c.getGraphics().fill(r);
					}else{
						c.getGraphics().draw(r);
					}
					
					c.drawImage();
				}
				if((e.getModifiers() & 0x80)!=0){
					if(x>=0 && x<c.tex.getWidth() && y>=0 && y<c.tex.getHeight())
						toolpanel.setColor(canvas.colorAt(x,y),true);
				}
				break;
			case 502://リリース
				if((e.getModifiers() & 0x40)!=0){
					c.pushUndoBuffer();
				}
				break;
			}
		}
		//ツールに戻った時のカーソルを返す。無い時はnullを返すこと
		KWTCursor getCursor(){
			return pencursor;
		}		
	}
	/**
	 * A button 1 press flood-fills at the pointer and records undo only when fill reports a
	 * change; button 2 picks a colour on press or drag.
	 */
	class FillTool extends Tool{
		RoundRectangle2D.Float r=new RoundRectangle2D.Float();
		
		

		protected void processMouseEvent(ImageCanvas c,raldelin.kwt.event.MouseEvent e){
			int x=e.getX();
			int y=e.getY();
			switch(e.getID()){
			case 501://プレス
				if((e.getModifiers() & 0x40)!=0){
					if(c.fill(x,y))
						c.pushUndoBuffer();
				}
				
				if((e.getModifiers() & 0x80)!=0){
					if(x>=0 && x<c.tex.getWidth() && y>=0 && y<c.tex.getHeight())
						toolpanel.setColor(canvas.colorAt(x,y),true);
				}
				break;
				
			case 504://ドラッグ
				if((e.getModifiers() & 0x80)!=0){
					if(x>=0 && x<c.tex.getWidth() && y>=0 && y<c.tex.getHeight())
						toolpanel.setColor(canvas.colorAt(x,y),true);
				}

				break;
			}
		}
		//ツールに戻った時のカーソルを返す。無い時はnullを返すこと
		KWTCursor getCursor(){
			return pencursor;
		}

	}

	/**
	 * Eyedropper for any button: each press or drag inside the texture sets the colour from the
	 * pixel under it and keeps the current alpha.
	 */
	class SpoitTool extends Tool{
		protected void processMouseEvent(ImageCanvas c,raldelin.kwt.event.MouseEvent e){
			int x=e.getX();
			int y=e.getY();
			
			switch(e.getID()){
			case 501://プレス
			case 504://ドラッグ
				if(x>=0 && x<c.tex.getWidth() && y>=0 && y<c.tex.getHeight())
					toolpanel.setColor(canvas.colorAt(x,y),true);
				break;
			}
		}
		//ツールに戻った時のカーソルを返す。無い時はnullを返すこと
		KWTCursor getCursor(){
			return pencursor;
		}
	}
	/**
	 * Pans the canvas: the press stores the canvas offset and the pointer position, and each drag
	 * moves the canvas to that stored offset plus the pointer's total movement since the press.
	 */
	class MoveTool extends Tool{
		int cx0,cy0;
		Vector2D m=new Vector2D(),p=new Vector2D();
		protected void processMouseEvent(ImageCanvas c,raldelin.kwt.event.MouseEvent e){
			switch(e.getID()){
				case 501: {//プレス
					cx0=canvas.cx;
					cy0=canvas.cy;
					// Pointer positions come from the manager relative to the canvas, not from the
					// event's x and y.
					canvas.getKWTManager().getMousePosition(canvas, m);
					break;}
				case 504: {//ドラッグ
					canvas.getKWTManager().getMousePosition(canvas, p);
					canvas.move(cx0, cy0, p.x-m.x,p.y-m.y);
					break;}

				default: break;
			}
		}
		KWTCursor hand=KWTManager.getLibrary().getCursor("hand");
		//ツールに戻った時のカーソルを返す。無い時はnullを返すこと
		KWTCursor getCursor(){
			return hand;
		}
	}
	/**
	 * Zooms one step in on a press, or one step out when button 2 is down, centred on the pointer
	 * position relative to the canvas.
	 */
	class ZoomTool extends Tool{
		Vector2D m=new Vector2D();
		protected void processMouseEvent(ImageCanvas c,raldelin.kwt.event.MouseEvent e){
			switch(e.getID()){
				case 501: {//プレス
					canvas.getKWTManager().getMousePosition(canvas, m);
					canvas.zoom((int)(m.x), (int)(m.y), ((e.getModifiers() & 0x80)!=0)?-1:+1);
					break;}
			
				default: break;
			}
		}
		//ツールに戻った時のカーソルを返す。無い時はnullを返すこと
		KWTCursor getCursor(){
			return crosscursor;
		}
	}
	
	/**
	 * Crosshair cursor of fixed size: a horizontal and a vertical bar 16 pixels long and 2 thick,
	 * drawn twice with two translucent fills.
	 */
	class CrossCursor extends KWTCursor{
		boolean dorepaint=false;
		public void setParam(Hashtable t, Library lib){
		}
		
		public void paint(float x,float y,KWTGraphics g){
			int zoom=canvas.zoom;
			int s=1;
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			
			g.setFill(0xFFFFFFA0);
			g.fillRect(x- 1*s, y-8*s,	s*2, s*16,0);
			g.fillRect(x-8*s, y-1*s,	s*16, s*2,0);
			
			g.setFill(0x000000A0);
			g.fillRect(x- 1*s, y-8*s,	s*2, s*16,0);
			g.fillRect(x-8*s, y-1*s,	s*16, s*2,0);
			
			g.kglSetEnable(3042, false);
		}
		

		/**
		 * Returns the pending repaint request and clears it, so each repaint() call is reported
		 * once.
		 */
		public boolean needsRepaint(){
			boolean b=dorepaint;
			dorepaint=false;
			return b;
		}
		public void repaint(){
			dorepaint=true;
		}
		
	}
	
	/**
	 * Outline of the pen footprint, drawn with a light stroke and then a dark one.
	 */
	class PenCursor extends KWTCursor{
		boolean dorepaint=false;
		Stroke os1=new Stroke(new KWTColor(0xFFFFFFBB),2);
		Stroke os2=new Stroke(new KWTColor(0x00000050),2);
		
		public void setParam(Hashtable t, Library lib){
			
		}
		
		public void paint(float x,float y,KWTGraphics g){
			int zoom=canvas.zoom;
			// Footprint size in screen pixels is the pen's pixel size scaled by zoom percent: a
			// size of 4 at 200% gives 8.
			int s=ImageCanvas.ps[canvas.pensize]*zoom/100;
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			
			g.setStroke(null, os1);
			// The square is offset by a quarter of its size left and down: with s=8 its corner
			// sits at x-6, y-2.
			g.drawRect(x-s/2-(int)(s*0.25f),y-s/2+(int)(s*0.25f),	s,s,0);
			g.setStroke(null, os2);
			g.drawRect(x-s/2-(int)(s*0.25f),y-s/2+(int)(s*0.25f),	s,s,0);
			
			g.kglSetEnable(3042, false);
		}

		public boolean needsRepaint(){
			boolean b=dorepaint;
			dorepaint=false;
			return b;
		}
		public void repaint(){
			dorepaint=true;
		}
	}
}
