/*
 * Runs a modal editor for a table of named KWTMethod instruction sequences. edit copies the
 * caller's entries into its own Hashtable, fills the name combo box and starts the window. Picking
 * a name first saves the rows on screen under currName through keepMethod, then builds one ParamC
 * row per instruction of the chosen method. Each row owns one instance of every instruction class
 * and shows a ParamBody editor that moves values between its fields and the selected instance.
 * PLAY shrinks the editor, builds a fresh container from the target's data on a PreviewCanvas and
 * runs the method on it; a click restores the editor.
 */
package tool.builder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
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
import raldelin.kwt.Window;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.MouseEvent;

import tool.ComponentList;
import tool.DragField;
import tool.builder.ui.TextInputDialog;

/*
	The target : target Container for preview.
	*/
public class EditMethod extends Window
{
	/**
	 * Container that the PLAY preview copies; when null, PLAY is disabled and playMethod returns
	 * at once.
	 */
	Container target;
	
	/**
	 * Position given to the preview copy in playMethod; stays at the origin when the constructor
	 * gets null.
	 */
	final Vector2D pos = new Vector2D();
	
	TextFigure title;
	BasicComboBox methodList;
	FlatButton newButton;
	FlatButton editnameButton;
	FlatButton removeButton;
	FlatButton playButton;
	FlatButton doneButton;
	FlatButton cancelButton;
	BasicButton addButton;
	BasicScrollPane sp;
	ComponentList list;
	
	/**
	 * Name-to-KWTMethod table being edited, and what edit returns; cancel sets it to null.
	 */
	Hashtable methods = new Hashtable();
	/**
	 * Name under which keepMethod stores the rows on screen; null while the none entry is
	 * selected, so nothing is saved then.
	 */
	String currName = null;
	
	// order names.
	static final String[] instructionNames = { "SKIPTO", "MOVETO", "PLAY", "WAIT", "SOUND", "DISAPPEAR", "POST", "METHOD" };
	// instruction classes, in the same order as the names.
	static final Class[] instructionClass = {
		KWTMethod.Skip.class,
		KWTMethod.Move.class,
		KWTMethod.Play.class,
		KWTMethod.Wait.class,
		KWTMethod.PlaySound.class,
		KWTMethod.Disappear.class,
		KWTMethod.PostCommand.class,
		KWTMethod.PerformMethod.class
	};
	/**
	 * Combo entry at index 0 meaning no method; handlers check for it before looking a name up in
	 * methods.
	 */
	static final String nonelabel = "- non selected -";
	
	Stroke dialogframei = new Stroke( 2, new KWTColor( 150, 150, 150 ), 2, 1 );	
	Stroke dialogframeo = new Stroke( 1, new KWTColor( 0, 0, 0 ), 1, 1 );
	
	// copy shallowly.
	private void copyMethods( Hashtable dest, Hashtable src )
	{
		// Values stay shared with src, but row edits do not alter them: setInstruction copies each
		// instruction into a row's own instance, and keepMethod stores a new KWTMethod instead of
		// changing the old one. A null src leaves dest as it is.
		if ( src == null )
			return;
		
		Enumeration e = src.keys();
		while ( e.hasMoreElements() )
		{
			String nam = (String)e.nextElement();
			dest.put( nam, src.get( nam ) );
		}
	}
	private KWTMethod newMethod()
	{
		// Rejects an empty name or one already in methods by returning null with nothing changed.
		// The new method starts from skipTo(0), and selectMethod saves the rows of the previously
		// shown method before loading it.
		TextInputDialog tin = new TextInputDialog( 50, 50, "ENTER METHOD NAME:" );
		add( tin );
		
		String name = tin.getText();
		if ( name == null || name.length() == 0 )
			return null;
		if ( methods.containsKey( name ) )
			return null;
		
		methodList.addItem( name );
		methodList.setSelectedItem( name );
		
		KWTMethod km = new KWTMethod();
		km.skipTo( 0 );
		methods.put( name, km );
		
		selectMethod( name );
		return km;
	}
	private KWTMethod editNameMethod()
	{
		// Renames the selected method: the new name must be non-empty and unused and the selection
		// must be a real method, else null is returned with nothing changed. The same KWTMethod
		// moves to the new key and currName follows it while the rows stay, so the next keepMethod
		// writes them under the new name.
		TextInputDialog tin = new TextInputDialog( 50, 50, "ENTER METHOD EDIT NAME:" );
		add( tin );
		
		String name = tin.getText();
		if ( name == null || name.length() == 0 )
			return null;
		if ( methods.containsKey( name ) )
			return null;
		
		String setname = methodList.getSelectedItem().toString();
		if ( nonelabel.equals( setname ) || !methods.containsKey( setname ) )
			return null;
		methodList.removeItemAt( methodList.getSelectedIndex() );
		methodList.addItem( name );
		methodList.setSelectedItem( name );
		KWTMethod setkm = (KWTMethod)methods.get( setname );
		methods.remove( setname );
		km = setkm;
		methods.put( name, km );
		currName = name;
		return km;
	}
	
	private void removeMethod()
	{
		String nm = (String)methodList.getSelectedItem();
		if ( nonelabel.equals( nm ) )
			return;
		
		if ( methods.containsKey( nm ) )
			methods.remove( nm );
		// Cleared before the list is rebuilt; otherwise the selectMethod calls below would run
		// keepMethod and store the deleted method's rows again under its old name.
		currName = null;
		
		// Rebuilding selects the first remaining name, or the none entry when the table is empty.
		setupMethodList();
		nm = (String)methodList.getSelectedItem();
		selectMethod( nm );
	}
	
	private void addInstruction()
	{
		// Rows can only be added while a real method is shown.
		if ( currName == null )
			return;
		
		// A new row starts as SKIPTO and is appended; this window listens to its - and + buttons
		// so actionPerformed can remove it or insert a row at its place.
		ParamC pc = new ParamC();
		list.addList( pc, pc.body.getHeight() );
		pc.removeme.addActionListener( this );
		pc.addme.addActionListener( this );
		
		updateLayout();
	}
	private void insertInstruction( ParamC paramc )
	{
		ParamC pc = new ParamC();
		int index = list.indexOf( paramc.getEntry() );
		list.insertList( pc, pc.body.getHeight(), index );
		pc.removeme.addActionListener( this );
		pc.addme.addActionListener( this );
		
		updateLayout();
	}
	private void removeInstruction( ParamC pc )
	{
		// Only the row goes; the stored KWTMethod changes when keepMethod next rebuilds it from
		// the remaining rows.
		list.remove( pc.getEntry() );
		
		updateLayout();
	}
	
	private void setupMethodList()
	{
		// Names follow Hashtable enumeration order, which is unspecified, so index 1 is not
		// necessarily the oldest or alphabetically first name. E.g. with walk and jump stored, the
		// combo holds the none entry plus both, and whichever sits at index 1 is loaded.
		methodList.removeAllItems();
		methodList.addItem( nonelabel );
		int mnum = methods.size();
		
		Enumeration e = methods.keys();
		while ( e.hasMoreElements() )
		{
			String nam = (String)e.nextElement();
			methodList.addItem( nam );
		}
		
		if ( mnum > 0 )
		{
			methodList.setSelectedIndex( 1 );
			selectMethod( (String)methodList.getSelectedItem() );
		}
		else
		{
			currName = null;
			methodList.setSelectedIndex( 0 );
		}
	}
	
	public Hashtable edit( Hashtable _methods )
	{
		// Entries are added to whatever methods already holds, then the combo is rebuilt and the
		// first method loaded before the window starts.
		copyMethods( methods, _methods );
		setupMethodList();
		
		requestFocus();
		super.start();
		
		// Returns the field, not _methods, so the caller gets the edited entries, or null if
		// cancel ran.
		return methods;
	}
	public EditMethod()
	{
		this( null, null );
	}
	public EditMethod( Container target, Vector2D pos )
	{
		this.target = target;
		if ( pos != null )
			this.pos.set( pos );
		// The combo must exist before setupMethodList; with methods still empty that call takes
		// the none branch and never reaches selectMethod, which needs list, created further down.
		methodList = new BasicComboBox();
		setupMethodList();
		// Attached after the initial fill, so those selection changes reach no handler.
		methodList.addItemListener( this );
		
		title = new TextFigure( "EDIT  METHOD" );
		TextStyle textStyle = new TextStyle( "C21wide" );
		title.setTextStyle( textStyle, KWTManager.getLibrary() );
		title.setRect( 220, 10, 100, 20 );
		addFigure( title );
		
		methodList.setRect( 20, 40, 120, 20 );
		add( methodList );
		
		newButton = new FlatButton( "NEW" );
		newButton.setRect( 150, 40, 80, 20 );
		add( newButton );
		newButton.addActionListener( this );
		
		editnameButton = new FlatButton( "EDIT NAME" );
		editnameButton.setRect( 240, 40, 100, 20 );
		add( editnameButton );
		editnameButton.addActionListener( this );
		
		removeButton = new FlatButton( "REMOVE" );
		removeButton.setRect( 350, 40, 80, 20 );
		add( removeButton );
		removeButton.addActionListener( this );
		
		playButton = new FlatButton( "PLAY" );
		playButton.setRect( 440, 40, 80, 20 );
		add( playButton );
		playButton.addActionListener( this );
		
		if ( target == null )
			playButton.setEnabled( false ); // disable.
		
		// These positions are provisional; updateLayout moves DONE and CANCEL to the bottom edge.
		doneButton = new FlatButton( "DONE" );
		doneButton.setRect( 400, 40, 80, 20 );
		add( doneButton );
		doneButton.addActionListener( this );
		
		cancelButton = new FlatButton( "CANCEL" );
		cancelButton.setRect( 520, 40, 80, 20 );
		add( cancelButton );
		cancelButton.addActionListener( this );
		
		addButton = new BasicButton( "+" );
		addButton.setRect( 530, 40, 20, 20 );
		add( addButton );
		addButton.addActionListener( this );
		
		list = new ComponentList();
		list.setCellHeight( 28 );
		list.setCellMargin( 1 );
		
		sp = new BasicScrollPane( true, false );
		sp.setBackFill( CosmicStyle.gray2fill );
		sp.setContent( list );
		add( sp );
		
		setModal( true );
	}
	
	private void keepMethod()
	{
		// Does nothing without a current name or with no rows, so a method whose rows were all
		// removed keeps its last stored version.
		if ( currName == null || list.getComponentCount() <= 0 )
			return;
		
		int n = list.getComponentCount();
		// A new KWTMethod replaces the stored one, so the object shared with the caller's table is
		// not modified.
		KWTMethod newkm = new KWTMethod( n );
		for ( int i = 0; i < n; i ++ )
		{
			Component c = list.componentAt( i );
			if ( c instanceof ParamC )
			{
				((ParamC)c).body.updateParam();
				newkm.add( ((ParamC)c).getInstruction() );
			}
		}
		methods.put( currName, newkm );
	}
	
	/**
	 * The rows on screen are saved under the old currName by keepMethod first, which is why
	 * currName changes only afterwards. The none label clears the rows; a name missing from
	 * methods yields a null method, which also leaves the list empty.
	 */
	private void selectMethod( String nm )
	{
		// keep the previous method.
		keepMethod();
		
		// select the one.
		if ( nonelabel.equals( nm ) )
		{
			resetMethod();
			currName = null;
		}
		else
		{
			KWTMethod km = (KWTMethod)methods.get( nm );
			currName = nm;
			selectMethod( km );
		}
	}
	
	/**
	 * Editor bounds saved by doIcon and restored by mousePressed.
	 */
	Rect2D oldRect = new Rect2D();
	/**
	 * parent holds the preview; base is the PreviewCanvas, non-null only while a preview is shown.
	 */
	Container parent,base;
	/**
	 * Method whose instructions updateList turns into rows; null clears them.
	 */
	KWTMethod km;
	/**
	 * Listens on this window while shrunk and on the preview canvas. The first press during a
	 * preview restores the saved bounds, removes the canvas from the parent and consumes the
	 * event; presses without a preview are ignored.
	 */
	public void mousePressed( MouseEvent e )
	{
		if ( base == null )
			return;
		removeMouseListener( this );
		setRect( oldRect.x, oldRect.y, oldRect.w, oldRect.h );
		repaint();
		if ( parent != null && base != null )
		{
			parent.remove( base.getEntry() );
		}
		base = null;
		
		// consume and abort.
		e.consume();
	}
	/**
	 * Saves the current bounds as offset p plus bnd, then shrinks to a 100 by 100 box at (x, y),
	 * e.g. (800, 10) from playMethod, and listens for the click that undoes it.
	 */
	void doIcon( float x, float y )
	{
		addMouseListener( this );
		oldRect.set( p.x + bnd.x, p.y + bnd.y, bnd.w, bnd.h );
		setRect( x, y, 100, 100 );
		repaint();
	}
	
	/**
	 * Saves the rows with keepMethod so the preview runs what is on screen; for a real method it
	 * shrinks the editor, lays a PreviewCanvas over the parent's full size and adds a new
	 * container built from the target's extracted data.
	 */
	void playMethod()
	{
		if ( target == null )
			return;
		
		// keep the current method.
		keepMethod();
		
		String nm = (String)methodList.getSelectedItem();
		if ( nonelabel.equals( nm ) )
			return;
		
		if ( methods.containsKey( nm ) )
		{
			doIcon( 800, 10 );
			
			parent = getParent();
			base = new PreviewCanvas();
			base.setRect( 0, 0, ((Container)parent).bnd.w, ((Container)parent).bnd.h );
			parent.add( base );
			
			// create preview.
			ContainerData cd = target.extractContainerData();
			Container c = cd.createContainer( target.getLibrary() );
			c.setCreatorInfo( new Component.CreatorInfo( 1, null, null, target.getLibrary(), true ) );
			
			Container.Entry e = base.add( c );
			// The copy takes the target entry's motion and synced static updater values; without
			// an entry it keeps its own.
			Container.Entry te = target.getEntry();
			if ( te != null )
			{
				e.motion = target.getEntry().motion;
				// sync static updater with the original instance.
				UpdatableUtil.copyStaticParams( target, c );
				if ( e.motion != null )
					e.motion.updateFrame( c, 0 );
			}
			// Params 0 and 3 get the preview position and a rect the size of the extracted bounds;
			// matrix and layout are then recomputed before the first repaint.
			c.setParam( 0, new Place( pos.x, pos.y ) );
			c.setParam( 3, new Rect2D( 0, 0, cd.bnd.w, cd.bnd.h ) );
			
			c.updateMatrix();
			c.updateLayout();
			c.repaint();
			
			base.repaint();
			// A press on the canvas ends the preview through mousePressed.
			base.addMouseListener( this );
			
			// perform.
			c.performMethod( (KWTMethod)methods.get( nm ) );
		}
	}
	/**
	 * Saves the shown rows before closing so the last edits are in methods.
	 */
	void done()
	{
		keepMethod();
		end();
	}
	/**
	 * Drops the table by nulling the field that edit returns.
	 */
	void cancel()
	{
		methods = null;
		end();
	}
	
	public void itemStateChanged( ItemEvent e )
	{
		String nm = (String)methodList.getSelectedItem();
		selectMethod( nm );
	}
	/**
	 * Sources other than the window buttons are taken as row buttons: if the parent is a ParamC,
	 * its + button inserts a row and anything else removes it, which can only be the - button
	 * since just those two report here.
	 */
	public void actionPerformed( ActionEvent e )
	{
		Object o = e.getSource();
		if ( o.equals( newButton ) )
			newMethod();
		else if ( o.equals( editnameButton ) )
			editNameMethod();
		else if ( o.equals( removeButton ) )
			removeMethod();
		else if ( o.equals( playButton ) )
			playMethod();
		else if ( o.equals( doneButton ) )
			done();
		else if ( o.equals( cancelButton ) )
			cancel();
		else if ( o.equals( addButton ) )
			addInstruction();
		else if ( o instanceof Component )
		{
			Container c = ((Component)o).getParent();
			if ( c instanceof ParamC )
			{
				ParamC paramc = (ParamC)c;
				if ( o == paramc.addme )
					insertInstruction( paramc );
				else
					removeInstruction( paramc );
			}
		}
	}
	
	
	/**
	 * Background and two-stroke frame are drawn before super.paint so children appear on top.
	 */
	public void paint( KWTGraphics g )
	{
		g.setFill( KWTBuilder.pbackfill );
		g.fillRect( 0, 0, bnd.w, bnd.h, 4 );
		g.setStroke( dialogframei, dialogframeo );
		g.drawRect( 0, 0, bnd.w, bnd.h, 4 );

		super.paint( g );
	}
	
	// select the method.
	public void selectMethod( KWTMethod km )
	{
		this.km = km;
		// The rebuild holds KWTManager.PAINT_LOCK, so code painting under the same lock never
		// meets a half-cleared list.
		synchronized( KWTManager.PAINT_LOCK )
		{
			updateList();
		}
	}
	// reset the method.
	public void resetMethod()
	{
		// A null km makes updateList leave the list empty.
		km = null;
		synchronized( KWTManager.PAINT_LOCK )
		{
			updateList();
		}
	}
	
	final Vector2D preferred = new Vector2D();
	
	/**
	 * Each row gets a copy of its instruction through setInstruction, so editing rows never alters
	 * km until keepMethod builds a new method.
	 */
	void updateList()
	{
		list.clear();
		if ( km != null )
		{
			for ( int l = 0; l < km.getNum(); l ++ )
			{
				ParamC pc = new ParamC();
				pc.setInstruction( km.getInstruction( l ) );
				pc.removeme.addActionListener( this );
				pc.addme.addActionListener( this );
				list.addList( pc, pc.body.getHeight() );
			}
		}
		
		updateLayout();
	}
	
	/**
	 * Sizes follow the window bounds: a 600 by 500 window puts the scroll pane at (30, 80) at 560
	 * by 380 and DONE and CANCEL at y 470. The list is laid out at the pane's width, then resized
	 * to its preferred size as the pane's content.
	 */
	public void updateLayout()
	{
		list.setRect( 0, 0, bnd.w - 40, bnd.h - 100 );
		sp.setRect( 30, 80, bnd.w - 40, bnd.h - 120 );
		doneButton.setRect( 350, bnd.h - 30, 80, 20 );
		cancelButton.setRect( 470, bnd.h - 30, 80, 20 );
		
		list.updateLayout();
		list.revalidate();
		
		list.getPreferredSize( preferred );
		list.setRect( 0, 0, preferred.x, preferred.y );
	}
	
	/**
	 * One instruction row with a type combo, an editor body and - and + buttons. It holds one
	 * instance per instruction class, indexed like instructionNames, so switching type and back
	 * restores earlier values; getInstruction returns only the instance at current.
	 */
	class ParamC extends Container
	{
		KWTMethod.Instruction[] instruction;
		Fill dgray = new Fill( 20, 20, 20, 255 );
		BasicComboBox names;
		ParamBody body;
		BasicButton removeme, addme;
		int current = 0;
		
		ParamC()
		{
			body = null;
			
			names = new BasicComboBox();
			names.addItems( instructionNames );
			names.setRect( 8, 4, 80, 14 );
			add( names );
			names.addItemListener( this );
			
			removeme = new BasicButton( "-" );
			removeme.setRect( 480, 4, 20, 20 );
			add( removeme );
			addme = new BasicButton( "+" );
			addme.setRect( 505, 4, 20, 20 );
			add( addme );
			
			int num = instructionClass.length;
			instruction = new KWTMethod.Instruction[ num ];
			try
			{
				// newInstance needs a no-argument constructor in each class; on failure the trace
				// is printed and later entries stay null.
				for ( int i = 0; i < num; i ++ )
					instruction[ i ] = (KWTMethod.Instruction)instructionClass[ i ].newInstance();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			
			selectInstruction( 0 );
		}
		/**
		 * Matches the exact class, so a subclass finds no name and null is returned.
		 */
		private String getInstName( KWTMethod.Instruction inst )
		{
			for ( int i = 0; i < instructionClass.length; i ++ )
			{
				if ( inst.getClass().equals( instructionClass[ i ] ) )
					return instructionNames[ i ];
			}
			
			return null;
		}
		private int getInstIdx( KWTMethod.Instruction inst )
		{
			for ( int i = 0; i < instructionClass.length; i ++ )
			{
				if ( inst.getClass().equals( instructionClass[ i ] ) )
					return i;
			}
			
			// An unknown class falls back to index 0, SKIPTO.
			return 0;
		}
		
		/**
		 * Deep copies src into dest by writing it with writeExternal into a byte buffer and
		 * reading that back with readExternal, so dest must read the layout src writes; stream
		 * errors go to the caller.
		 */
		private void copyinstruction( KWTMethod.Instruction dest, KWTMethod.Instruction src ) throws Exception
		{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream( bo );
			src.writeExternal( oo );
			oo.close();
			byte[] buffer = bo.toByteArray();
			bo.close();
			ByteArrayInputStream bi = new ByteArrayInputStream( buffer );
			ObjectInputStream oi = new ObjectInputStream( bi );
			dest.readExternal( oi );
			oi.close();
			bi.close();
		}
		
		public KWTMethod.Instruction getInstruction()
		{
			return instruction[ current ];
		}
		
		/**
		 * Replaces the body with a new editor bound to instruction[i]; setParam right after
		 * construction overrides the values set in the body's constructor. The body sits at x 120,
		 * 320 wide, its height from getHeight.
		 */
		public void selectInstruction( int i )
		{
			current = i;
			names.setSelectedIndex( i );
			
			if ( body != null )
				remove( body.getEntry() );
			
			body = createParamBody( i );
			body.setParam();
			int h = body.getHeight();
			body.setRect( 120, 0, 320, h );
			add( body );
			
			repaint();
		}
		
		// create and set the instruction. copy info and set it.
		public void setInstruction( KWTMethod.Instruction inst )
		{
			// The incoming instruction is copied into this row's instance of the same index, so
			// the caller's object is not edited; a failed copy is printed and the row shows what
			// that instance held.
			int idx = getInstIdx( inst );
			try { copyinstruction( instruction[ idx ], inst ); }
			catch ( Exception e ) { e.printStackTrace(); }
			selectInstruction( idx );
		}
		
		public void itemStateChanged( ItemEvent e )
		{
			selectInstruction( names.getSelectedIndex() );
		}
		
		/**
		 * Cases follow the order of instructionClass; any other index gets a bare ParamBody with
		 * no fields.
		 */
		ParamBody createParamBody( int i )
		{
			switch ( i )
			{
				case 0:
					return new SkipParamBody( instruction[ i ] );
				case 1:
					return new MoveParamBody( instruction[ i ] );
				case 2:
					return new PlayParamBody( instruction[ i ] );
				case 3:
					return new WaitParamBody( instruction[ i ] );
				case 4:
					return new PlaySoundBody( instruction[ i ] );
				case 5:
					return new DisappearBody( instruction[ i ] );
				case 6:
					return new PostCommandBody( instruction[ i ] );
				case 7:
					return new PerformMethodBody( instruction[ i ] );
				default:
					break;
			}
			
			// dummy
			return new ParamBody();
		}
		
		public void paint( KWTGraphics g )
		{
			// draw the separator line manually.
			g.setFill( dgray );
			// One-pixel dark-gray line at y equal to the height, drawn beneath the children.
			g.fillRect( 0, bnd.h, bnd.w, 1, 0 );
			
			super.paint( g );
		}
	}
	
	/**
	 * Base editor: setParam copies the instruction into the fields and updateParam copies the
	 * fields back; this base has neither and reports a height of 24.
	 */
	class ParamBody extends Container
	{
		void setParam() {}
		
		void updateParam() {}
		
		int getHeight()
		{
			return 24;
		}
	}
	// bodies for param panel.
	class SkipParamBody extends ParamBody
	{
		KWTMethod.Skip inst;
		DragField x;
		
		SkipParamBody( KWTMethod.Instruction inst )
		{
			super();
			this.inst = (KWTMethod.Skip)inst;
			
			x = new DragField( false );
			x.setFixParam( 0.10f, 10, 0, 300 );
			x.setValue( this.inst.getFrame() );
			x.setRect( 0, 4, 45, 14 );
			x.dynamicChange( true );
			add( x );
			
			// Each action from the field writes the frame back at once; keepMethod also calls
			// updateParam before saving.
			x.addActionListener( this );
		}
		
		void setParam()
		{
			x.setValue( inst.getFrame() );
		}
		void updateParam()
		{
			inst.setFrame( x.getValue() );
		}
		
		public void actionPerformed( ActionEvent e )
		{
			updateParam();
		}
	}
	/**
	 * Edits MOVETO frame and speed; the WAIT checkbox is told apart by its action command Wait and
	 * sets the wait flag directly, as updateParam writes only frame and speed.
	 */
	class MoveParamBody extends ParamBody
	{
		KWTMethod.Move inst;
		DragField x, spd;
		BasicCheckbox waitcheck;
		TextFigure decrescent;
		
		MoveParamBody( KWTMethod.Instruction inst )
		{
			super();
			this.inst = (KWTMethod.Move)inst;
			
			x = new DragField( false );
			x.setFixParam( 0.10f, 10, 0, 300 );
			x.setValue( this.inst.getFrame() );
			x.setRect( 0, 4, 45, 14 );
			x.dynamicChange( true );
			add( x );
			
			// ">"
			decrescent = new TextFigure( ">" );
			decrescent.setRect( 120, 4, 10, 12 );
			addFigure( decrescent );
			
			spd = new DragField( false );
			spd.setFixParam( 0.10f, 10, 0, 100 );
			spd.setValue( this.inst.getSpeed() );
			spd.setRect( 140, 4, 45, 14 );
			spd.dynamicChange( true );
			add( spd );
			
			waitcheck = new BasicCheckbox( "WAIT" );
			waitcheck.setRect( 280, 6, 40, 14 );
			add( waitcheck );
			
			x.addActionListener( this );
			spd.addActionListener( this );
			waitcheck.addActionListener( this );
			waitcheck.setActionCommand( "Wait" );
			waitcheck.setSelected( this.inst.isWait() );
		}
		
		void setParam()
		{
			x.setValue( inst.getFrame() );
			spd.setValue( inst.getSpeed() );
			
			waitcheck.setSelected( inst.isWait() );
		}
		void updateParam()
		{
			inst.setFrame( x.getValue() );
			inst.setSpeed( spd.getValue() );
		}
		
		public void actionPerformed( ActionEvent e )
		{
			String cmd = e.getActionCommand();
			if ( "Wait".equals( cmd ) )
				inst.setWait( waitcheck.isSelected() );
			else
				updateParam();
		}
	}
	/**
	 * Edits start, end, speed and loop count; loop is cast to int when written, so 2.7 becomes 2.
	 * WAIT is handled as in MoveParamBody.
	 */
	class PlayParamBody extends ParamBody
	{
		KWTMethod.Play inst;
		DragField sf, ef, spd, loop;
		BasicCheckbox waitcheck;
		TextFigure minus, decrescent, cross;
		
		PlayParamBody( KWTMethod.Instruction inst )
		{
			super();
			this.inst = (KWTMethod.Play)inst;
			
			sf = new DragField( false );
			sf.setFixParam( 0.10f, 10, 0, 300 );
			sf.setValue( this.inst.getStart() );
			sf.setRect( 0, 4, 45, 14 );
			sf.dynamicChange( true );
			add( sf );
			
			// -
			minus = new TextFigure( "-" );
			minus.setRect( 50, 4, 10, 12 );
			addFigure( minus );
			
			ef = new DragField( false );
			ef.setFixParam( 0.10f, 10, 0, 300 );
			ef.setValue( this.inst.getEnd() );
			ef.setRect( 70, 4, 45, 14 );
			ef.dynamicChange( true );
			add( ef );
			
			// ">"
			decrescent = new TextFigure( ">" );
			decrescent.setRect( 120, 4, 10, 12 );
			addFigure( decrescent );
			
			spd = new DragField( false );
			spd.setFixParam( 0.10f, 10, 0, 100 );
			spd.setValue( this.inst.getSpeed() );
			spd.setRect( 140, 4, 45, 14 );
			spd.dynamicChange( true );
			add( spd );
			
			// cross.
			cross = new TextFigure( "\u00D7" );
			cross.setRect( 190, 4, 10, 12 );
			addFigure( cross );
			
			loop = new DragField( true );
			loop.setFixParam( 0.10f, 1, 0, 10 );
			loop.setValue( this.inst.getLoop() );
			loop.setRect( 210, 4, 45, 14 );
			loop.dynamicChange( true );
			add( loop );
			
			waitcheck = new BasicCheckbox( "WAIT" );
			waitcheck.setRect( 280, 6, 40, 14 );
			add( waitcheck );
			
			sf.addActionListener( this );
			ef.addActionListener( this );
			spd.addActionListener( this );
			loop.addActionListener( this );
			waitcheck.addActionListener( this );
			waitcheck.setActionCommand( "Wait" );
			waitcheck.setSelected( this.inst.isWait() );
		}
		
		void setParam()
		{
			sf.setValue( inst.getStart() );
			ef.setValue( inst.getEnd() );
			spd.setValue( inst.getSpeed() );
			loop.setValue( inst.getLoop() );
			
			waitcheck.setSelected( inst.isWait() );
		}
		void updateParam()
		{
			inst.setStart( sf.getValue() );
			inst.setEnd( ef.getValue() );
			inst.setSpeed( spd.getValue() );
			inst.setLoop( (int)loop.getValue() );
		}
		
		public void actionPerformed( ActionEvent e )
		{
			String cmd = e.getActionCommand();
			if ( "Wait".equals( cmd ) )
				inst.setWait( waitcheck.isSelected() );
			else
				updateParam();
		}
	}
	/**
	 * The instruction keeps time as an int scaled by 1000 and setParam shows it divided: 1500
	 * shows as 1.5 and 1.25 is written back as 1250; the cast drops the rest, so 0.0004 becomes 0.
	 */
	class WaitParamBody extends ParamBody
	{
		KWTMethod.Wait inst;
		DragField time;
		
		WaitParamBody( KWTMethod.Instruction inst )
		{
			super();
			this.inst = (KWTMethod.Wait)inst;
			
			time = new DragField( false );
			time.setFixParam( 0.1f, 10, 0, 500 );
			time.setValue( this.inst.getTime() );
			time.setRect( 0, 4, 45, 14 );
			time.dynamicChange( true );
			add( time );
			
			time.addActionListener( this );
		}
		
		void setParam()
		{
			time.setValue( inst.getTime() / 1000.f );
		}
		void updateParam()
		{
			inst.setTime( (int)(time.getValue() * 1000) );
		}
		
		public void actionPerformed( ActionEvent e )
		{
			updateParam();
		}
	}
	
	/**
	 * Edits sound name, volume and pitch through public fields; only the text field reports
	 * actions, so volume and pitch reach the instruction when keepMethod calls updateParam.
	 */
	class PlaySoundBody extends ParamBody
	{
		KWTMethod.PlaySound inst;
		BasicTextField snd;
		DragField vol, pitch;
		
		PlaySoundBody( KWTMethod.Instruction inst )
		{
			super();
			this.inst = (KWTMethod.PlaySound)inst;
			
			snd = new BasicTextField();
			snd.setRect( 0, 4, 64, 14 );
			add( snd );
			
			snd.addActionListener( this );
			
			TextFigure tf = new TextFigure( "vol" );
			tf.setRect( 70, 4, 10, 12 );
			addFigure( tf );
			
			vol = new DragField( false );
			vol.setFixParam( 0.01f, 10, 0, 1 );
			vol.setValue( this.inst.vol );
			vol.setRect( 110, 4, 45, 14 );
			vol.dynamicChange( true );
			add( vol );
			
			tf = new TextFigure( "pitch" );
			tf.setRect( 160, 4, 10, 12 );
			addFigure( tf );
			
			pitch = new DragField( false );
			pitch.setFixParam( 0.01f, 10, 0, 10 );
			pitch.setValue( this.inst.pitch );
			pitch.setRect( 200, 4, 45, 14 );
			pitch.dynamicChange( true );
			add( pitch );
		}
		
		void setParam()
		{
			snd.setText( inst.name );
			vol.setValue( inst.vol );
			pitch.setValue( inst.pitch );
		}
		void updateParam()
		{
			inst.name = snd.getText();
			inst.vol = vol.getValue();
			inst.pitch = pitch.getValue();
		}
		
		public void actionPerformed( ActionEvent e )
		{
			updateParam();
		}
	}
	
	/**
	 * Mirrors the instruction's removeentry flag in one checkbox.
	 */
	class DisappearBody extends ParamBody
	{
		KWTMethod.Disappear disa;
		BasicCheckbox removeentry;
		
		DisappearBody( KWTMethod.Instruction inst )
		{
			super();
			this.disa = (KWTMethod.Disappear)inst;
			
			removeentry = new BasicCheckbox( "REMOVE ENTRY" );
			removeentry.setRect( 0, 4, 120, 14 );
			add( removeentry );
			
			removeentry.addActionListener( this );
		}
		
		void setParam()
		{
			removeentry.setSelected( disa.removeentry );
		}
		void updateParam()
		{
			disa.removeentry = removeentry.isSelected();
		}
		
		public void actionPerformed( ActionEvent e )
		{
			updateParam();
		}
	}
	
	class PostCommandBody extends ParamBody
	{
		KWTMethod.PostCommand inst;
		BasicTextField cmd;
		
		PostCommandBody( KWTMethod.Instruction inst )
		{
			super();
			this.inst = (KWTMethod.PostCommand)inst;
			
			cmd = new BasicTextField();
			cmd.setRect( 0, 4, 64, 14 );
			add( cmd );
			
			cmd.addActionListener( this );
		}
		
		void setParam()
		{
			cmd.setText( inst.cmd );
		}
		void updateParam()
		{
			inst.cmd = cmd.getText();
		}
		
		public void actionPerformed( ActionEvent e )
		{
			updateParam();
		}
	}
	
	/**
	 * A null name shows as empty text and empty text is stored as null, so clearing the field sets
	 * name to null.
	 */
	class PerformMethodBody extends ParamBody
	{
		KWTMethod.PerformMethod inst;
		BasicTextField name, method;
		
		PerformMethodBody( KWTMethod.Instruction inst )
		{
			super();
			this.inst = (KWTMethod.PerformMethod)inst;
			
			name = new BasicTextField();
			name.setRect( 0, 4, 64, 14 );
			add( name );
			
			method = new BasicTextField();
			method.setRect( 80, 4, 64, 14 );
			add( method );
			
			method.addActionListener( this );
			name.addActionListener( this );
		}
		
		void setParam()
		{
			name.setText( inst.name == null ? "" : inst.name );
			method.setText( inst.method );
		}
		void updateParam()
		{
			inst.name = name.getText().length() == 0 ? null : name.getText();
			inst.method = method.getText();
		}
		
		public void actionPerformed( ActionEvent e )
		{
			updateParam();
		}
	}
	
	// preview canvas, with reverse click.
	class PreviewCanvas extends Container
	{
		/**
		 * PREVIEW labels at y 10 and, through a clone, at y 750; a failed clone is ignored.
		 */
		TextFigure upfig, lowfig;
		
		Fill backfill = new Fill( 208, 208, 208, 255 );
		
		public PreviewCanvas()
		{
			upfig = new TextFigure( "PREVIEW" );
			TextStyle textStyle = new TextStyle( "C21wide" );
			upfig.setTextStyle( textStyle, KWTManager.getLibrary() );
			upfig.setRect( 220, 10, 100, 20 );
			
			try
			{
				lowfig = (TextFigure)upfig.clone();
				lowfig.setRect( 220, 750, 100, 20 );
			}
			catch ( Exception e ) {}
		}
		
		/**
		 * Returns true whatever the superclass answers, so the canvas always reports that it needs
		 * a repaint.
		 */
		public boolean needsRepaint( Component[] buf, int[] bc )
		{
			super.needsRepaint( buf, bc );
			return true;
		}
		/**
		 * Fills the whole canvas, draws both labels, then the preview container over them.
		 */
		public void paint( KWTGraphics g )
		{
			// draw background.
			g.setFill( backfill );
			g.fillRect( 0, 0, bnd.w, bnd.h, 0 );
			
			upfig.paint( g );
			
			lowfig.paint( g );
			
			super.paint( g );
		}
	}
}
