/*
 * Edits the fields of one selected AmpedStageData.Entry in the stage editor. setEntry asks the
 * editor for the entry's type, fills the widgets from the entry and shows either the object
 * subpanel or the stage-parts subpanel. Widget changes come back through actionPerformed and
 * textValueChanged, which write into the current entry while holding KWTManager.PAINT_LOCK. For
 * position, direction and data they also refresh the entry's KGLScriptModel obtained from the
 * editor. The entry field set by setEntry is the state every handler reads.
 */
package tool.stage;

import ga2.data.AmpedStageData;

import raldelin.geom.Quaternion;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.TextEvent;

import tool.DragField;
import tool.ELabel;
import tool.FloatWindow;
import tool.KWTApp;
import tool.ResourceField;
import tool.scm.ScriptModelEditor;

public class PropertyPanel extends Container{
	AmpedStageEditor editor;
	AmpedStageData.Entry entry;

	ELabel type;
	BasicTextField name;
	BasicTextField group;
	FlatButton dataedit;
	ResourceField partsdata;

	/**
	 * Position, direction, autogen, emotion and option widgets, used for player, object and popup
	 * entries.
	 */
	Container objprop;
	DragField x,y,z,dir;
	BasicCheckbox autogen;
	DragField entryEmotion,escapeEmotion;
	BasicTextField option;

	/**
	 * Stage-parts widgets, placed in the same rectangle (0,90,240,80) as objprop, so setEntry
	 * makes one of the two visible.
	 */
	Container stageprops;
	BasicComboBox sptype;
	DragField sphp, spscore;
	BasicTextField option_sp;

	PropertyPanel(AmpedStageEditor e){
		super();
		editor = e;
		ELabel label;

		label = new ELabel("PROPERTY");
		label.setRect(12,0,100,16);
		add(label);

		label = new ELabel("TYPE:");
		label.setRect(16,18,100,16);
		add(label);
		type = new ELabel("UNKNOWN");
		type.setRect(100,18,100,16);
		add(type);


		label = new ELabel("NAME:");
		label.setRect(16,34,100,16);
		add(label);
		name = new BasicTextField();
		name.setRect(100,34,100,16);
		add(name);

		label = new ELabel("DATA:");
		label.setRect(16,52,100,16);
		add(label);
		dataedit = new FlatButton("EDIT");
		dataedit.setRect(184,52,48,16);
		partsdata = new ResourceField(KWTApp.res.getRoot(), 1);
		partsdata.setRect(100,52,120,16);
		add(partsdata);

		label = new ELabel("GROUP:");
		label.setRect(16,70,100,16);
		add(label);
		group = new BasicTextField();
		group.setRect(100,70,100,16);
		add(group);

		objprop = new Container();
		objprop.setRect(0,90,240,80);
		add(objprop);

		label = new ELabel("POS:");
		label.setRect(16,0,100,16);
		objprop.add(label);
		x = createDragField(false);
		x.setRect(70,0,48,16);
		objprop.add(x);
		y = createDragField(false);
		y.setRect(122,0,48,16);
		objprop.add(y);
		z = createDragField(false);
		z.setRect(176,0,48,16);
		objprop.add(z);

		label = new ELabel("DIR:");
		label.setRect(16,20,100,16);
		objprop.add(label);
		dir = createDragField(false);
		dir.setFixParam(0.5f,1,-360,360);
		dir.setRect(70,20,48,16);
		objprop.add(dir);

		autogen = new BasicCheckbox("AUTOGEN");
		autogen.setRect(120,20,88,16);
		objprop.add(autogen);

		label = new ELabel("EMOTION:");
		label.setRect(16,40,100,16);
		objprop.add(label);
		label = new ELabel("ETR");
		label.setRect(86,40,100,16);
		objprop.add(label);
		label = new ELabel("ESC");
		label.setRect(160,40,100,16);
		objprop.add(label);
		entryEmotion = createDragField(true);
		entryEmotion.setFixParam(0.5f,1,-10000,10000);
		entryEmotion.setRect(120,40,40,16);
		objprop.add(entryEmotion);
		escapeEmotion = createDragField(true);
		escapeEmotion.setFixParam(0.5f,1,-10000,10000);
		escapeEmotion.setRect(195,40,40,16);
		objprop.add(escapeEmotion);


		label = new ELabel("Option:");
		label.setRect(16,60,100,16);
		objprop.add(label);
		option = new BasicTextField();
		option.setRect(70,60,160,16);
		objprop.add(option);



		stageprops = new Container();
		stageprops.setRect(0,90,240,80);
		stageprops.setVisible(false);
		add(stageprops);

		label = new ELabel("PARTS TYPE:");
		label.setRect(16,0,100,16);
		stageprops.add(label);
		sptype = new BasicComboBox();
		sptype.setRect(122,0,112,16);
		sptype.addItem("NORMAL");
		sptype.addItem("BREAKABLE 1");
		sptype.addItem("BREAKABLE 2");
		sptype.addItem("BREAKABLE 3");
		stageprops.add(sptype);

		label = new ELabel("HP:");
		label.setRect(16,20,100,16);
		stageprops.add(label);
		sphp = createDragField(true);
		sphp.setRect(80,20,48,16);
		stageprops.add(sphp);

		label = new ELabel("SCORE:");
		label.setRect(16,40,100,16);
		stageprops.add(label);
		spscore = createDragField(true);
		spscore.setRect(80,40,48,16);
		stageprops.add(spscore);


		label = new ELabel("Option:");
		label.setRect(16,60,100,16);
		stageprops.add(label);
		option_sp = new BasicTextField();
		option_sp.setRect(70,60,160,16);
		stageprops.add(option_sp);


		// Listeners are attached only after this initial setEntry(null), so the fields are blanked
		// before the panel listens for their changes.
		setEntry(null);

		name.addTextListener(this);
		group.addTextListener(this);
		dataedit.addActionListener(this);
		partsdata.addActionListener(this);
		autogen.addActionListener(this);
		entryEmotion.addActionListener(this);
		escapeEmotion.addActionListener(this);
		option.addTextListener(this);

		sptype.addActionListener(this);
		sphp.addActionListener(this);
		spscore.addActionListener(this);
		option_sp.addTextListener(this);

	}

	/**
	 * Both variants get dynamicChange(true) and this panel as listener; di fields get the 0..1000
	 * bounds with steps 0.5 and 1, others -1000..1000 with steps 0.01 and 50.
	 */
	private DragField createDragField(boolean di){
		DragField df = new DragField(di);
		if(di) df.setFixParam(0.5f,1, 0, 1000);
		else df.setFixParam(0.01f,50,-1000,1000);
		df.dynamicChange(true);
		df.addActionListener(this);
		return df;
	}

	/**
	 * The frame is drawn with the editor's border stroke before super.paint, so the child widgets
	 * paint over it.
	 */
	public void paint(KWTGraphics g){
		g.setStroke(editor.bstroke,null);
		g.drawRect(8,16,228,168,2);
		super.paint(g);
	}

	/**
	 * Indexed by entry type plus 2: -2 (no entry) gives "NO SELECTION", -1 gives "UNKNOWN", 0
	 * "PLAYER", 1 "OBJECT", 2 "STAGE PARTS", 3 "POPUP".
	 */
	private static final String[] typestr = {"NO SELECTION","UNKNOWN","PLAYER","OBJECT","STAGE PARTS","POPUP"};
	public void setEntry(AmpedStageData.Entry e) {
		entry = e;
		// For example a stage-parts entry has t = 2, which shows typestr[4] = "STAGE PARTS" and
		// takes case 2 below.
		int t = e==null ? -2 : editor.getEntryType(e);
		type.setText(	typestr[t+2] );
		switch(t){
		// Players and objects share one layout; the data EDIT button is enabled only for objects
		// (t == 1).
		case 0:
		case 1:
			name.setText(e.name);
			partsdata.setText(e.data);
			group.setText(e.group);
			x.setValue(e.loc.x);
			y.setValue(e.loc.y);
			z.setValue(e.loc.z);
			dir.setValue(e.dir);
			name.setEnabled(true);
			dataedit.setEnabled( t == 1 );
			partsdata.setEnabled(true);
			group.setEnabled(true);
			objprop.setVisible(true);
			stageprops.setVisible(false);
			// Bit 0 of flags is the autogen switch for these types.
			autogen.setSelected( (e.flags & 1 ) != 0);

			entryEmotion.setValue(e.entryEmotion);
			escapeEmotion.setValue(e.escapeEmotion);
			option.setText(e.option);
			option.setEnabled(true);

			break;

		// Stage parts keep their name read-only, and flags holds the parts type as an index into
		// sptype rather than bit flags.
		case 2:
			name.setText(e.name);
			partsdata.setText(e.data);
			group.setText(e.group);

			name.setEnabled(false);
			dataedit.setEnabled(true);
			partsdata.setEnabled(true);
			group.setEnabled(true);
			objprop.setVisible(false);
			stageprops.setVisible(true);

			sptype.setSelectedIndex(e.flags);
			sphp.setValue(e.HP);
			spscore.setValue(e.score);
			option_sp.setText(e.option);
			option_sp.setEnabled(true);

			break;

		// Popups edit only the group and, through objprop shown again at the end, their position
		// and direction.
		case 3:
			name.setText("");
			name.setEnabled(false);
			partsdata.setText("");
			partsdata.setEnabled(false);
			group.setText(e.group);
			group.setEnabled(true);
			dataedit.setEnabled(false);
			partsdata.setEnabled(false);
			objprop.setVisible(false);
			stageprops.setVisible(false);

			x.setValue(e.loc.x);
			y.setValue(e.loc.y);
			z.setValue(e.loc.z);
			dir.setValue(e.dir);
			objprop.setVisible(true);
			break;

		// Reached for a null entry (t = -2) and for any type without its own case; every field is
		// blanked and both subpanels are hidden.
		default:
			name.setText("");
			name.setEnabled(false);
			partsdata.setText("");
			partsdata.setEnabled(false);
			group.setText("");
			group.setEnabled(false);
			dataedit.setEnabled(false);
			partsdata.setEnabled(false);
			objprop.setVisible(false);
			stageprops.setVisible(false);
		}

		System.out.println("name = "+name.getText()+", partsdata text = "+partsdata.getText());

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// Holding the paint lock keeps entry and model updates from running while a frame is
		// painted.
		synchronized(KWTManager.PAINT_LOCK){

			if( src == dataedit ){
				dataedittest();

			}else if(src == partsdata ){
				// Stores the chosen resource name, then changeData rebuilds the displayed model if
				// the entry is an object.
				entry.data = partsdata.getText();
				changeData();

			}else if( src == x || src == y || src == z ){
				// Stage-parts entries have no position fields, so position events are ignored for
				// them.
				if(entry == null || editor.getEntryType(entry) == 2 ) return;
				entry.loc.set(x.getValue(),y.getValue(),z.getValue());

				KGLScriptModel kgl = editor.getKGL(entry);
				if(kgl != null ){
					// The model mirrors the entry's location; the matrix and then the bounds must
					// be recomputed for the new position to show and be hit-tested.
					kgl.pos.set(entry.loc);
					kgl.updateMatrix();
					kgl.updateBounds();
				}

			}else if( src == dir ){
				if(entry == null || editor.getEntryType(entry) == 2 ) return;
				// The direction is stored in whole degrees, so a dragged value of 45.5 becomes 45.
				entry.dir = (int)dir.getValue();
				KGLScriptModel kgl = editor.getKGL(entry);
				if(kgl != null ){
					// degrees to radians, rotation about the Y axis
					Quaternion.getRotateQuaternion(entry.dir * 0.017453292F,0,1,0, kgl.rot);
					kgl.updateMatrix();
					kgl.updateBounds();
				}

			}else if( src == autogen ){
				// Only bit 0 changes: flags 6 becomes 7 when checked, and 7 becomes 6 when
				// cleared.
				if(autogen.isSelected())
					entry.flags |= 1;
				else
					entry.flags &= ~1;

			}else if( src == sptype ){
				// For stage parts the whole flags value is replaced by the combo index 0..3.
				entry.flags = sptype.getSelectedIndex();
			}else if( src == sphp ){
				entry.HP = (int)sphp.getValue();
			}else if( src == spscore ){
				entry.score = (int)spscore.getValue();

			}else if( src == entryEmotion ){ entry.entryEmotion = (int)entryEmotion.getValue();
			}else if( src == escapeEmotion ){ entry.escapeEmotion = (int)escapeEmotion.getValue();

			}
		}
	}

	/**
	 * Opens a 640x600 floating window at (32,32) holding a new ScriptModelEditor in full mode,
	 * shown on this panel's root container.
	 */
	void dataedittest(){

		System.out.println("aa");

		FloatWindow w = new FloatWindow();
		w.setRect(32,32,640,600);
		ScriptModelEditor e = new ScriptModelEditor();
		e.init();
		e.setSimpleEditor(false);
		Container p = e.createRoot();
		w.setContent(p);
		Container root = (Container) getRootContainer();
		w.show( root, null );
	}

	void dataedit(){
		if(entry == null) return;
	}

	@Override
	public void textValueChanged(TextEvent e) {
		Object src = e.getSource();
		// Edits made while no entry is selected are dropped.
		if(entry == null) return;
		synchronized(KWTManager.PAINT_LOCK){
			if(src == name){
				entry.name = name.getText();
			}else if(src == partsdata ){
				entry.data = partsdata.getText();
				changeData();
			}else if(src == group){
				entry.group = group.getText();
			}else if(src == option){
				entry.option = option.getText();
			}else if(src == option_sp){
				// Both option fields write the same entry.option; which one is visible depends on
				// the entry type.
				entry.option = option_sp.getText();
			}
		}
	}

	/**
	 * Only object entries (type 1) have a model built from their data name; other types just log
	 * and return.
	 */
	void changeData(){
		if(editor.getEntryType(entry) != 1 ) {
			System.out.println("changeData = "+editor.getEntryType(entry));
			return;
		}
		KGLScriptModel kgl = editor.getKGL(entry);

		// The object data is looked up by the entry's data name and attached to the model, whose
		// matrix and bounds are rebuilt before it is registered with the editor again.
		Object data =  editor.data.getObjectData( entry.data);
		System.out.println("data set : "+data);
		editor.setObjectDataView(kgl, editor.data.getObjectData( entry.data ) );
		kgl.updateMatrix();
		kgl.updateBounds();
		editor.registerKGL(kgl);
	}

}
