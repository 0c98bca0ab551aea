/*
 * Lists the script methods of a target container, runs a chosen one on a copy of that container
 * shown in a preview canvas, and opens a script editor for the target's source. Selecting a list
 * item or pressing the play button removes any earlier preview, then builds a new PreviewCanvas in
 * this panel's parent. It copies the target into it and calls the method by name. A click on the
 * preview or the panel removes it and restores the panel bounds. Editor text is compiled back into
 * the target whenever the editor window deactivates or closes. The editor's window bounds are
 * saved to and read from the property manager under the rect_x, rect_y, rect_w and rect_h keys.
 */
package tool.builder;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import raldelin.geom.Rect2D;
import raldelin.io.Resource;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.Place;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.UpdatableUtil;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.scp.KClass;
import raldelin.scp.KWTScript;
import raldelin.tool.scp.CodeBuilder;
import raldelin.util.PropertyManager;

import tool.ELabel;
import tool.ScriptEditor;

public class KWTScriptPanel extends Container{
	
	KWTMethod km;
	Container target;
	
	final Rect2D pos = new Rect2D();
	BasicScrollPane methodpane;
	
	BasicListPanel methodlist;
	
	BasicTextField selectMethodName;
	
	ArrayList methodNamelist = new ArrayList();
	
	BasicButton btn_play;
	BasicButton btn_edit;
	BasicButton btn_comeback;
	
	BasicCheckbox fullscreen;
	
	String currName = null;
	
	Stroke dialogframei = new Stroke(2, new KWTColor(150, 150, 150),2.0f, 1.0f );
	Stroke dialogframeo = new Stroke(1, new KWTColor(0, 0, 0),1.0f, 1.0f );
	
	boolean visibleparam = false;
	
	boolean hasMethod;
	
	/**
	 * Bounds saved by doIcon and put back by mousePressed when a preview is dismissed.
	 */
	Rect2D oldRect = new Rect2D( );
	
	Container parent;
	Container base;
	
	/**
	 * Bounds for the preview canvas; the fullscreen checkbox chooses which one is used. The
	 * setters keep the passed object itself, so later changes to it by the caller are seen here.
	 */
	Rect2D canvaspreviewRect = new Rect2D();
	Rect2D fullpreviewRect = new Rect2D();
	
	private ScriptEditor editor;
	private PropertyManager pr;
	/**
	 * Bounds the script editor opens with, loaded from the properties at construction and
	 * refreshed from the editor window when it closes or the target changes.
	 */
	private Rect2D scriptwindow = new Rect2D();
	private KClass kclass;
	final static String spaces = "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000";
	
	private Resource resource;
	
	public KWTScriptPanel(Container target,PropertyManager pr){
		this.target = target;
		this.pr = pr;
		
		visibleparam = true;
		
		ELabel label = new ELabel( "スクリプトメソッド" );
		add( label );
		
		fullscreen = new BasicCheckbox("FULL SCREEN" );
		// The panel listens to every button, the checkbox and the method list, and actionPerformed
		// tells them apart by source.
		fullscreen.addActionListener( this );
		add( fullscreen );
		
		btn_play = new BasicButton( "実行" );
		btn_play.addActionListener( this );
		add( btn_play );
		
		btn_edit = new BasicButton( "編集" );
		btn_edit.addActionListener( this );
		add( btn_edit );
		
		btn_comeback= new BasicButton( "戻る" );
		btn_comeback.addActionListener( this );
		add( btn_comeback );
		
		methodpane = new BasicScrollPane( true,false);
		methodlist = new BasicListPanel();
		methodpane.setContent(methodlist);
		
		methodlist.addActionListener(this);
		
		this.add( methodpane);
				
// for layout
		label.setRect( 0,0,30,20 );
		// These rects are placeholders; updateLayout sets the real positions.
		btn_play.setRect( 0,0,30,20 );
		methodlist.setRect( 0,0,30,20 );
		
		// pr is read here without a null check, so the constructor needs a non-null property
		// manager.
		updateScriptWindow();
	}
	
	private void updateScriptWindow(){
		String[] rect = { "rect_x","rect_y","rect_w","rect_h" };
		int[] setrect = {100,100,400,400};
		// Each stored key overrides its default; with only rect_w stored as "600" the editor opens
		// at 100,100 with size 600 by 400.
		for(int i = 0;i< 4;i++){
			String value = pr.getString(rect[i]);
			if(value != null){
				// A stored value that is not an integer makes parseInt throw NumberFormatException
				// out of the constructor.
				setrect[i] = Integer.parseInt(value );
			}
		}
		scriptwindow.x = setrect[0];
		scriptwindow.y = setrect[1];
		scriptwindow.w = setrect[2];
		scriptwindow.h = setrect[3];
	}
	
	public void updateLayout(){
		
		btn_play.setRect( 400,24,50,20 );
		btn_edit.setRect( 400,48,50,20 );
		btn_comeback.setRect( 400,72,50,20);
		fullscreen.setRect(400,96,120,20);
		
		methodpane.setRect( 0,20,395,130 );
	}
	
	
	public void setScriptTarget( Container target){
		
		// The open editor's text is compiled into the old target and its window bounds saved
		// before the target field changes; reversing the order would write the script to the new
		// target.
		if(editor!=null){
			scriptUpdated();
			updatedScriptWindowRect();
			editor.close();
			editor = null;
		}
		this.target = target;
		
		KClass kc = target.getKClass();
		this.kclass = kc;
		updateMethodList();
	}
	
	public Container getScriptTarget(){
		return target;
	}
	
	public void setResource(Resource _resource){
		resource = _resource;
	}
	
	public void setPropertyManager(PropertyManager pr){
		this.pr = pr;
	}
	
	public void updateMethodList(){
		
		methodlist.removeAllItems();
		
		// kclass is refreshed from the target here too, so the list and playAllMethod use the same
		// class; a null class leaves the list empty.
		KClass kclass = target.getKClass();
		this.kclass = kclass;
		if( kclass != null){
			for( int i = 0;i< kclass.methods.length;i++){
				methodlist.addItem(kclass.methods[i].name);
			}
		}
		
		methodlist.revalidate();
	}
	
	
	void doIcon( float x,float y){
		this.addMouseListener( this);
		// Records the current bounds so mousePressed can restore them, and registers the panel as
		// its own mouse listener.
		oldRect.set( p.x+bnd.x,p.y+bnd.y,bnd.w,bnd.h );
		repaint();
	}
	
	public void setCanvasPreViewRect( Rect2D rect){
		this.canvaspreviewRect = rect;
	}
	
	public void setFullPreViewRect( Rect2D rect){
		this.fullpreviewRect = rect;
	}
	
	
	private void playAllMethod(){
		
		// Nothing runs without a target, a compiled class and a selected list item.
		if(target == null ||  kclass== null ) return;
		
		String nm = ( String)methodlist.getSelectedItem();
		
		if(nm == null ) return;
		
		boolean hasMethod = false;
		// The selected name must still exist in the current class's methods; otherwise no preview
		// is built.
		for( int i = 0 ; i < kclass.methods.length ; i++ ){
			if(kclass.methods[i].name.equals(nm)){
				hasMethod = true;
				break;
			}
		}
		if( hasMethod ){
			doIcon( 800,10 );
			
			parent = (Container)this.getParent();
		
			base= new PreviewCanvas();
		
			// The canvas is placed in this panel's parent, sized by the full-screen rect when the
			// checkbox is set, else by the canvas rect.
			if( fullscreen.isSelected()){
				base.setRect( fullpreviewRect.x,fullpreviewRect.y,fullpreviewRect.w,fullpreviewRect.h);
			}else{
				base.setRect( canvaspreviewRect.x,canvaspreviewRect.y,canvaspreviewRect.w,canvaspreviewRect.h);
			}
			parent.add(base);
			
			// The target is copied through its container data, so the script runs on a fresh
			// container and not on the target being edited.
			ContainerData cd = target.extractContainerData();
			Container c = cd.createContainer(KWTManager.getLibrary(	));
			c.setKClass(kclass);
		
			Container.Entry e = base.add(c);
		
			Container.Entry te = target.getEntry();
			if(te!=null){

				// The copy shares the target's motion object, gets the target's static params, and
				// is set to motion frame 0 when a motion exists.
				e.motion = target.getEntry().motion;
			
				UpdatableUtil.copyStaticParams(target,c);
				if(e.motion != null){
					e.motion.updateFrame(c,0);
				}
			}
			// Param 0 gets the target's position and param 3 a rect at 0,0 with the data's width
			// and height, before the matrix and layout are updated.
			c.setParam(0,new Place(((Container)target).bnd.x,((Container)target).bnd.y));
			c.setParam(3,new Rect2D(0,0,cd.bnd.w,cd.bnd.h));
			c.updateMatrix();
			c.updateLayout();
			c.repaint();
			base.repaint();
		
			// Listening on the preview lets a click there reach mousePressed and dismiss it.
			base.addMouseListener( this);
		
			// The method runs only after the copy is laid out and added to the preview.
			c.performMethod(nm);
		}
	}
	
	public void paint( KWTGraphics g ){
		super.paint(g);
	}
	
	public void actionPerformed( ActionEvent e )
	{
		Object o = e.getSource();
		// Play and list selection remove the current preview first, so building a new one does not
		// leave the old canvas in the parent.
		if ( o.equals( btn_play ) ){
			removePreview();
			playAllMethod();
		}else if (o.equals(btn_edit)){
			editScript();
		}else if (o.equals(btn_comeback)){
			removePreview();
		}else if (o.equals(methodlist) ){
			removePreview();
			playAllMethod();
		}
	}
	private void removePreview(){
		if(parent != null && base!= null ) parent.remove(base.getEntry() );
	}
	
	public void mousePressed( MouseEvent e ){
			// Restores the bounds from doIcon, drops the preview, and consumes the click so it
			// goes no further.
			setRect( oldRect.x,oldRect.y,oldRect.w,oldRect.h);
			repaint();
			if(parent != null && base!= null ) parent.remove(base.getEntry() );
			e.consume();
	}
	
	public void editScript(){
		
		
		if(editor!=null ){
			editor.toFront();
		}else{
			
			// The default script class is set before the editor opens, so code the editor compiles
			// uses KWTScript.
			raldelin.tool.scp.CodeBuilder.setDefaultClass(KWTScript.class);
			editor = new	ScriptEditor(scriptwindow);
			editor.setScriptList(1);
			editor.setResource( resource );
		
			String targetscript = target.getMethodScript();
			// A target with no script starts from a header that extends KWTScript, followed by two
			// blank lines.
			if(targetscript == null || targetscript.length()==0) targetscript ="extends raldelin.scp.KWTScript;\n\n";
			editor.setText(targetscript);
			// Deactivation only compiles and stores the text; closing also saves the window bounds
			// and clears editor, so the next edit opens a new window.
			editor.addWindowListener(  new WindowAdapter() {
			    public void windowClosing( WindowEvent e) {
					KWTScriptPanel.this.scriptUpdated();
			        KWTScriptPanel.this.updatedScriptWindowRect();
			        editor = null;
			    }
			    public void windowDeactivated( WindowEvent e) {
					KWTScriptPanel.this.scriptUpdated();
			    }
			});
		
			editor.show();
		}
	}
	private synchronized void updatedScriptWindowRect(){
		// Uses editor without a null check, so callers call it only while the editor exists.
		scriptwindow.x = editor.getLocation().x;
		scriptwindow.y = editor.getLocation().y;
		scriptwindow.h = editor.getHeight();
		scriptwindow.w = editor.getWidth();
		if(pr != null ){
			// Bounds are stored as truncated ints under the same keys updateScriptWindow reads
			// back.
			pr.put("rect_x",Integer.toString((int)scriptwindow.x));
			pr.put("rect_y",Integer.toString((int)scriptwindow.y));
			pr.put("rect_w",Integer.toString((int)scriptwindow.w));
			pr.put("rect_h",Integer.toString((int)scriptwindow.h));
			pr.save();
		}
	}
	
	private void scriptUpdated(){
		if(editor==null)return;
		// A successful compile replaces the target's class and refreshes the list; on failure the
		// old class and list stay.
		KClass kc = compile(editor.getText().trim());
		if(kc!=null){
			target.setKClass( kc );
			kclass = kc;
			updateMethodList();
		}
		// The text is stored even when compilation fails, so the target keeps source that may
		// differ from its class.
		target.setMethodScript(editor.getText().trim());
	}
	
	private KClass compile(String s){
		// Blank source returns null without calling the compiler, as does a failed compile.
		if(s.trim().length()==0){
			System.out.println("no source...");
			return null;
		}
		KClass kclass = raldelin.tool.scp.CodeBuilder.compile(s);
		if(kclass != null){
			System.out.println("compile OK!! "+kclass);
			return kclass;
		}else{
			return null;
		}
	}
	
	class PreviewCanvas extends Container{
		
		TextFigure upfig;
		TextFigure lowfig;
		
		Fill backfill = new Fill( 208, 208, 208, 255 );
		
		public PreviewCanvas(){
			
			upfig = new TextFigure("PREVIEW");
			TextStyle textStyle = new TextStyle("C21wide");
			upfig.setTextStyle(textStyle,KWTManager.getLibrary());
			upfig.setColor( new KWTColor(0,0,0) );
			upfig.setRect(220,10,100,20);
			
			try{
				// The bottom label copies the top one and sits 60 above the chosen preview rect's
				// bottom; with y 0 and h 400 it lands at y 340.
				lowfig = (TextFigure)upfig.clone();
				if(fullscreen.isSelected() ){
					lowfig.setRect(220,fullpreviewRect.y+fullpreviewRect.h -60 ,100,20);
				}else{
					lowfig.setRect(220,canvaspreviewRect.y+canvaspreviewRect.h -60 ,100,20);
				}
			}catch(Exception e){}
		}
		
		/**
		 * Always reports a repaint is needed, so the preview is redrawn on every pass.
		 */
		public boolean needsRepaint( Component[] buf, int[] bc ){
			super.needsRepaint( buf,bc );
			return true;
		}
		
		public void paint(KWTGraphics g){
			// Background and both labels are painted before super.paint, so the previewed
			// container appears above them.
			g.setFill( backfill );
			g.fillRect( 0,0,bnd.w,bnd.h,0);
			upfig.paint(g);
			lowfig.paint(g);
			
			super.paint(g);
		}
	}
}
