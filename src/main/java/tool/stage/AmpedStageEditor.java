package tool.stage;

import ga2.data.AmpedStageData;
import ga2.gfx.AmpedScene;
import ga2.gfx.AmpedStageView;

import java.util.ArrayList;

import raldelin.data.MotionData;
import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect2D;
import raldelin.geom.Rect3D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLNullModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.io.Resource;
import raldelin.kwt.ArchiveDialog;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.BasicArchiveDialog;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.PropertyManager;
import raldelin.util.SoundManager;

import tool.ELabel;
import tool.KWTApp;
import tool.ResourceField;

/**
 * Stage editor: edits the layers, entries and script of a stage (AmpedStageData) in the panels
 * of this package.
 */
public class AmpedStageEditor extends KWTApp
{
	static Rect2D scriptwindow;
	static PropertyManager pr;

	AmpedStageData data;
	AmpedScene scene;
	AmpedStageView view;
	Resource file;
	Stroke bstroke;
	ArrayList selections = new ArrayList();
	EditPanel lp;

	String toload;
	ResourceField filefield;
	FlatButton save;

	/**
	 * The editing panels of the window.
	 */
	class EditPanel extends Container
	{
		StageCanvas canvas;
		LayerPanel layer;
		PropertyPanel prop;
		StageParamPanel param;
		ObjectDataPanel objdata;

		EditPanel()
		{
			canvas = new StageCanvas(AmpedStageEditor.this);
			add(canvas);
			layer = new LayerPanel(AmpedStageEditor.this);
			add(layer);
			prop = new PropertyPanel(AmpedStageEditor.this);
			add(prop);
			param = new StageParamPanel(AmpedStageEditor.this);
			param.setProperty(pr);
			add(param);
			objdata = new ObjectDataPanel(AmpedStageEditor.this);
			add(objdata);
		}

		// The canvas takes what the 400 wide column on the right leaves; the stage param panel
		// needs at least 360 of height.
		public void updateLayout()
		{
			float x = bnd.w-400;
			canvas.setRect(0, 0, x, bnd.h-200);
			objdata.setRect(8, bnd.h-196, 220, 196);
			layer.setRect(x, 0, 400, 196);
			prop.setRect(x, 200, 240, 190);
			param.setRect(x+4, 394, 332, bnd.h-394);
		}
	}

	public AmpedStageEditor()
	{
	}

	protected String getTitle()
	{
		return "Stage Editor";
	}

	protected int getWidth()
	{
		return 1104;
	}

	protected int getHeight()
	{
		return 820;
	}

	protected boolean isResizable()
	{
		return true;
	}

	/**
	 * "-f" names a stage (.sd2) or a stage motion to open.
	 */
	protected boolean arguments(String[] args)
	{
		super.arguments(args);
		for(int l=0;l<args.length-1;l++){
			if(args[l].equals("-f")) toload = args[l+1];
		}
		return true;
	}

	/**
	 * Restores the script window bounds the stage param panel saves when it closes.
	 */
	public void init()
	{
		pr = PropertyManager.create("stageeditor");
		PropertyManager.setManager(pr);
		String[] rect = {"rect_x","rect_y","rect_w","rect_h"};
		int[] setrect = {100,100,400,520};
		for(int i=0;i<4;i++){
			String str = pr.getString(rect[i]);
			if(str != null){
				setrect[i] = Integer.parseInt(str);
			}
		}
		scriptwindow = new Rect2D();
		scriptwindow.x = setrect[0];
		scriptwindow.y = setrect[1];
		scriptwindow.w = setrect[2];
		scriptwindow.h = setrect[3];
		bstroke = new Stroke(CosmicStyle.gray4, 1);
	}

	protected Container createRoot()
	{
		ELabel l = new ELabel("FILE");
		l.setRect(8, 4, 40, 16);
		add(l);
		filefield = new ResourceField(res.getRoot(), 1);
		filefield.setRect(48, 2, 360, 18);
		filefield.addActionListener(this);
		add(filefield);
		save = new FlatButton("SAVE");
		save.setRect(416, 2, 64, 18);
		save.addActionListener(this);
		add(save);

		lp = new EditPanel();
		add(lp);

		AmpedStageData d = null;
		if(toload != null){
			filefield.setText(toload);
			d = loadData(filefield.getResource());
		}
		if(d == null){
			d = new AmpedStageData();
			d.partsdata = "";
		}
		setData(d);
		return this;
	}

	/**
	 * Test play needs the sound table.
	 */
	protected void startProc()
	{
		SoundManager.init();
	}

	public void updateLayout()
	{
		super.updateLayout();
		if(lp != null) lp.setRect(0, 24, bnd.w, bnd.h-24);
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if(src == filefield){
			AmpedStageData d = loadData(filefield.getResource());
			if(d != null) setData(d);
		}
		else if(src == save){
			saveData();
		}
	}

	/**
	 * A stage, or a new stage on a stage motion; null for anything else.
	 */
	AmpedStageData loadData(Resource r)
	{
		if(r == null) return null;
		Object o = r.getContent();
		if(o instanceof AmpedStageData) return (AmpedStageData)o;
		if(o instanceof MotionData){
			AmpedStageData d = new AmpedStageData();
			d.partsdata = r.getPath();
			d.setMotionData((MotionData)o);
			return d;
		}
		System.out.println("not a stage : "+r.getPath());
		return null;
	}

	/**
	 * Builds the scene of the stage with a model for every entry and shows the stage in the
	 * panels.
	 */
	void setData(AmpedStageData d)
	{
		synchronized(KWTManager.PAINT_LOCK){
			data = d;
			file = d.getResource();
			view = new AmpedStageView();
			view.setStageData(d);
			scene = new AmpedScene();
			scene.setStage(view);
			for(int l=0;l<view.parts.length;l++){
				AmpedStageView.Parts p = view.parts[l];
				if(p.sparts != null){
					AmpedStageData.Entry e = getStagePartsEntry(p.sparts);
					if(e != null) p.kgl.putParam("stageentry", e);
				}
				registerKGL(p.kgl);
			}
			for(int l=0;l<d.players.size();l++){
				scene.add(createPlayerKGL((AmpedStageData.Entry)d.players.get(l)));
			}
			for(int l=0;l<d.objs.size();l++){
				scene.add(createObjectKGL((AmpedStageData.Entry)d.objs.get(l)));
			}
			for(int l=0;l<d.pops.size();l++){
				scene.add(createPopupKGL((AmpedStageData.Entry)d.pops.get(l)));
			}
			selections.clear();
			lp.layer.updateData();
			// The canvas selects every stage part whose visibility bit changed since its last
			// paint; a stage just opened has changed nothing.
			lp.canvas.canvas.befor_m = lp.layer.layer.vismask;
			lp.param.updateData();
			lp.objdata.updateData();
			lp.prop.setEntry(null);
			repaint();
		}
	}

	void saveData()
	{
		ArchiveDialog dialog = new BasicArchiveDialog("SAVE STAGE", res.getRoot(), 0);
		dialog.setBranch(".sd2");
		if(file != null){
			dialog.setDir(file);
			dialog.setFile(file.getName());
		}
		dialog.show(this, null);
		if(dialog.getSelectedDir() != null && dialog.getSelectedFile() != null){
			saveData(dialog.getSelectedDir(), dialog.getSelectedFile());
		}
	}

	/**
	 * Writes the stage. Saved under another name, the stage is bound to the new resource, whose
	 * data folder then holds its object data.
	 */
	void saveData(Resource dir, String name)
	{
		synchronized(KWTManager.PAINT_LOCK){
			Resource r = dir.getResource(name);
			if(r != null) r.update(data);
			else if(dir.create(name, data) == null){
				System.out.println("save failed : "+name);
				return;
			}
			if(r == null || r != file){
				dir.sync(1);
				r = dir.getResource(name);
				r.setContent(data);
				filefield.setText(r.getPath());
				setData(data);
			}
		}
	}

	int getEntryType(AmpedStageData.Entry e)
	{
		if(e == null) return -1;
		if(data.players.contains(e)) return 0;
		if(data.objs.contains(e)) return 1;
		if(data.stageobjs.contains(e)) return 2;
		if(data.pops.contains(e)) return 3;
		return -1;
	}

	KGLScriptModel getKGL(AmpedStageData.Entry e)
	{
		if(e == null) return null;
		if(getEntryType(e) == 2) return view.getPartsKGL(e.name);
		for(int l=0;l<scene.size();l++){
			KGLScriptModel kgl = scene.getModelAt(l);
			if(kgl.getParam("stageentry") == e) return kgl;
		}
		return null;
	}

	void select(AmpedStageData.Entry e)
	{
		selections.clear();
		if(e != null) selections.add(e);
		lp.prop.setEntry(e);
		lp.canvas.repaint();
	}

	AmpedStageData.Entry getStagePartsEntry(AmpedStageData.StageParts p)
	{
		if(p == null) return null;
		return data.getStagePartsEntry(p);
	}

	KGLScriptModel createPlayerKGL(AmpedStageData.Entry e)
	{
		KGLScriptModel kgl = new KGLScriptModel();
		kgl.setModel(KGLModel.KGL_NULL);
		kgl.setBoundBody(new Rect3D(0, 0.8f, 0, 0.3f, 0.8f, 0.3f));
		return place(kgl, e);
	}

	KGLScriptModel createObjectKGL(AmpedStageData.Entry e)
	{
		KGLScriptModel kgl = new KGLScriptModel();
		setObjectDataView(kgl, data.getObjectData(e.data));
		place(kgl, e);
		registerKGL(kgl);
		return kgl;
	}

	KGLScriptModel createPopupKGL(AmpedStageData.Entry e)
	{
		KGLScriptModel kgl = new KGLScriptModel();
		kgl.setModel(KGLModel.KGL_NULL);
		kgl.setBoundBody(new Rect3D(0, 0, 0, 0.5f, 0.5f, 0.5f));
		return place(kgl, e);
	}

	private KGLScriptModel place(KGLScriptModel kgl, AmpedStageData.Entry e)
	{
		kgl.pos.set(e.loc);
		Quaternion.getRotateQuaternion(e.dir*KMath.DTOR, 0, 1, 0, kgl.rot);
		kgl.updateMatrix();
		kgl.updateBounds();
		kgl.putParam("stageentry", e);
		return kgl;
	}

	/**
	 * Object data other than a script model (an NPC, a vehicle, or none) shows as the empty
	 * half-unit box the stage uses for missing data. An object without a model shows as its
	 * bounds, which the canvas draws for KGL_NULL only.
	 */
	void setObjectDataView(KGLScriptModel kgl, Object data)
	{
		ScriptModelData d;
		if(data instanceof ScriptModelData) d = (ScriptModelData)data;
		else{
			d = new ScriptModelData();
			d.bounds.set(0, 0, 0, 0.5f, 0.5f, 0.5f);
		}
		kgl.setData(d);
		if(kgl.getModel() instanceof KGLNullModel) kgl.setModel(KGLModel.KGL_NULL);
	}

	void registerKGL(final KGLScriptModel kgl)
	{
		GLRegistry.registerProc(new GLRunnable(){
			public void run(GLGraphics g){
				kgl.register(g);
			}
		});
	}
}
