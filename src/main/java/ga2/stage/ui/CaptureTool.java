/*
 * Runs a capture panel for a stage. On construction it binds the layout's named buttons and drag
 * fields, installs its own camerawork on the stage connector, and draws the capture region as a
 * figure on the practice panel. It also turns off post effects, shadow mapping and model edges.
 * Every button and field event goes through actionPerformed, which dispatches to pausing, frame
 * stepping, camera and region updates, stage-part visibility, screenshots, recording and state
 * files. Time is controlled through the stage clock's time scale, and each capture also writes the
 * current settings to the default properties file, which the next construction loads.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.gfx.AmpedScene;
import ga2.gfx.Camerawork;
import ga2.laf.amped2.AmpedFileDialog;
import ga2.stage.AmpedModel;
import ga2.stage.StageConnector;
import ga2.stage.StagePartsModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

import raldelin.geom.KMath;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.StaticModel;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.ExtResourceFilter;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.AdjustableClock;
import raldelin.util.Inttable;
import raldelin.util.ServerTime;

import tool.DragField;

/**
 * 撮影用ツール<br>
 * カメラワーク編集ツールの機能を持つ
 */
public class CaptureTool extends Container{
	KWTStruct srt;

	StageConnector con;
	PracticeStagePanel pp;

	/**
	 * Camera rig handed to the connector in the constructor; updateCamera writes its offset and
	 * tension from the camera fields.
	 */
	Camerawork.CaptureTool camerawork = new Camerawork.CaptureTool();

	AmpedScene scene;

	/**
	 * 0 means the stage clock runs (normal or slow); 1 means it is paused and only stepPlay
	 * advances it.
	 */
	int playmode = 0;
	/**
	 * Fractional milliseconds left over by stepPlay, carried into the next step.
	 */
	float stepd;
	/**
	 * Capture rectangle as x, y, width, height in pixels; replaced as a whole by updateRegion and
	 * read by snapshot and record.
	 */
	int[] region = new int[4];
	/**
	 * Shape drawn on the practice panel to show the capture region.
	 */
	Rectangle regrect = new Rectangle();

	BasicButton playstop;
	BasicButton step;
	BasicButton record;
	BasicButton ss;
	ToggleButton slow;
	DragField fps;
	DragField frames;
	ToggleButton showstage;
	BasicButton open;
	BasicButton save;

	DragField ch;
	DragField cp;
	DragField cz;
	DragField cfov;
	DragField tension;

	DragField rx;
	DragField ry;
	DragField rw;
	DragField rh;

	public CaptureTool(StageConnector con, PracticeStagePanel pp){
		this.con = con;
		this.pp  = pp;
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/capturetool.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);

		scene = con.getStage().scene;
		playstop = (BasicButton)findNamedComponent("playstop", this);
		playstop.addActionListener(this);
		ss = (BasicButton)findNamedComponent("ss", this);
		ss.addActionListener(this);
		record = (BasicButton)findNamedComponent("record", this);
		record.addActionListener(this);
		step = (BasicButton)findNamedComponent("step", this);
		step.addActionListener(this);
		slow = (ToggleButton)findNamedComponent("slow", this);
		slow.addActionListener(this);
		showstage = (ToggleButton)findNamedComponent("showstage", this);
		showstage.addActionListener(this);

		fps = getDragField("fps", 10, 60, 1, 1);
		frames = getDragField("frames", 1, 120, 1, 1);
		fps.setValue(20);
		frames.setValue(10);

		showstage.setSelected(false);

		save = (BasicButton)findNamedComponent("save", this);
		save.addActionListener(this);
		open = (BasicButton)findNamedComponent("open", this);
		open.addActionListener(this);

		//camera
		ch = getDragField("ch", 0, 360, 1, 1);
		ch.setLoop(true);
		cp = getDragField("cp", 0, 360, 1, 1);
		cp.setLoop(true);
		// cz is the one fractional field (step 1/100); its value is the distance that scales the
		// camera offset.
		cz = getDragField("cz", 0.3f, 30, 1f/100, 100);
		cfov = getDragField("cfov", 20, 179, 1, 1);
		tension = getDragField("tension", 1, 100, 1, 1);

		ch.setValue(0);//ここ弄って直接好きな位置決めてもいいよ
		cp.setValue(330);
		cz.setValue(2.0f);
		cfov.setValue(60);
		tension.setValue(20);

		//capture region
		rx = getDragField("rx", 0, 800, 1, 1);
		ry = getDragField("ry", 0, 600, 1, 1);
		rw = getDragField("rw", 1, 800, 1, 1);
		rh = getDragField("rh", 1, 600, 1, 1);

		rx.setValue(20);//こことかね
		ry.setValue(20);
		rw.setValue(760);
		rh.setValue(560);

		DrawingFigure fig = new DrawingFigure();
		fig.setOuterStroke(new Stroke(new KWTColor(0xff0000ff), 1));
		fig.setDrawingObject(regrect);
		pp.addFigure(fig);

		scene.enablePostEffect(false);
		scene.enableShadowMapping(false);

		// Applies the default region and camera before the saved state is tried, so the tool still
		// works when the properties file is missing or unreadable.
		updateRegion();
		updateCamera();
		con.setCamerawork(this.camerawork);
		con.getPlayer().disableaimview = true;

		// Static flag, so edges are turned off for every static model, not only for this panel.
		StaticModel.noedge = true;

		showStage(showstage.isSelected());


		try{
			loadState("properties/captoolprop");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Looks up a named drag field from the layout, sets its step, multiplier and range, turns on
	 * dynamic change, and routes its events to actionPerformed.
	 */
	DragField getDragField(String name, float mn, float mx, float step, int mul){
		DragField f = (DragField)findNamedComponent(name, this);
		f.setFixParam(step, mul, mn, mx);
		f.dynamicChange(true);
		f.addActionListener(this);
		return f;
	}

	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src==playstop){
			// Toggles between 0 and 1, so the same button pauses and resumes.
			playmode ^= 1;
			updatePlayMode();
		}else if(src==step){
			stepPlay();
		}else if(src==slow){
			updatePlayMode();
		}else if(src==showstage){
			showStage(showstage.isSelected());
		}else if(src==ch || src==cp || src==cz || src==cfov || src==tension){
			updateCamera();
		}else if(src==rx || src==ry || src==rw || src==rh){
			updateRegion();
		}else if(src==ss){
			snapshot();
		}else if(src==save){
			saveState();
		}else if(src==open){
			openState();
		}else if(src==record){
			record();
		}
	}

	/**
	 * ステージパーツのモデルを表示・非表示
	 */
	void showStage(boolean vis){
		synchronized(KWTManager.PAINT_LOCK){
			AmpedModel[] models = con.getStage().getModels();
			// The model array may be only partly filled, so the loop stops at the first null
			// entry; only stage-part models change visibility.
			for(int l=0; l<models.length && models[l]!=null; l++){
				if(models[l] instanceof StagePartsModel)
					models[l].setVisible(vis);
			}
		}
	}

	/**
	 * Sets the stage clock's time scale from playmode and the slow toggle: running gives 1, or 0.3
	 * with slow on; paused gives 0.
	 */
	void updatePlayMode(){
		synchronized(KWTManager.PAINT_LOCK){
			AdjustableClock clock = (AdjustableClock)con.getStage().getOriginalClock();
			if(playmode==0)
				clock.setTimeScale(slow.isSelected() ? 0.3f : 1);
			else
				clock.setTimeScale(0.0);
		}
	}

	/**
	 * Advances a paused stage clock by one frame at the fps field's rate and then waits for the GL
	 * side; does nothing while running.
	 */
	void stepPlay(){
		if(playmode==0)
			return;

		synchronized(KWTManager.PAINT_LOCK){
			AdjustableClock clock = (AdjustableClock)con.getStage().getOriginalClock();
			// At 30 fps this adds 33.33 ms, steps the clock by 33 and keeps 0.33 for the next
			// call, so over many steps the offsets average 1000/fps.
			stepd += 1/fps.getValue()*1000;
			clock.stepOffset((int)stepd);
			stepd -= (int)stepd;
		}

		// Registering a no-op and waiting for it makes this method block until the GL registry has
		// processed it.
		GLRegistry.registerProc(new EmptyGLRunnable());
		GLRegistry.waitForProc();

	}

	void updateCamera(){
		synchronized(KWTManager.PAINT_LOCK){
			con.getCamera().set(0.2f, 50f, cfov.getValue(), 1.5f);
			// Degrees are turned into radians (pi/180) for heading and pitch; the direction is
			// written into camerawork.offset and then scaled by the zoom distance.
			KMath.getVec(ch.getValue()*0.017453292f, cp.getValue()*0.017453292f, camerawork.offset).scale(cz.getValue());
			camerawork.tension = tension.getValue();
		}
	}

	void updateRegion(){
		synchronized(KWTManager.PAINT_LOCK){
			// Field values are truncated to whole pixels.
			region = new int[]{(int)rx.getValue(), (int)ry.getValue(), (int)rw.getValue(), (int)rh.getValue()};
			regrect.set(region[0], region[1], region[2], region[3], 0);
		}
	}

	/**
	 * 動画をキャプチャーする
	 */
	void record(){
		// Forces pause so that stepPlay advances, and keeps the previous mode to restore after the
		// last frame.
		int omode = playmode;
		playmode = 1;
		updatePlayMode();
		Calendar c = ServerTime.getCalendarInstance();
		// Directory named from server time as month and day, an underscore, then hour, minute and
		// second; frames go inside it named 0, 1, 2 and so on.
		String dirname = String.format("ScreenShots/%tm%td_%tH%tM%tS", c, c, c, c, c);
		new File(dirname).mkdirs();
		int num = (int)frames.getValue();
		// Each frame steps the clock, plays a sound, starts a capture of the region, waits for the
		// GL side, then sleeps 200 ms.
		for(int l=0; l<num; l++){
			stepPlay();
			playSound(1021);
			synchronized(KWTManager.PAINT_LOCK){
				scene.beginCapture(dirname+"/"+l, region[0], region[1], region[2], region[3]);
			}
			GLRegistry.registerProc(new EmptyGLRunnable());
			GLRegistry.waitForProc();
			try{
				Thread.sleep(200);
			}catch(Exception ex){
			}
		}
		playmode = omode;
		updatePlayMode();

		saveState("properties/captoolprop");
	}

	/**
	 *　スクリーンショットを一枚取る
	 */
	void snapshot(){
		Calendar c = ServerTime.getCalendarInstance();
		// Single image named with the same pattern as record's directory, placed directly in
		// ScreenShots.
		String filaneme = String.format("ScreenShots/%tm%td_%tH%tM%tS", c, c, c, c, c);
		new File("ScreenShots").mkdirs();
		playSound(1021);
		synchronized(KWTManager.PAINT_LOCK){
			scene.beginCapture(filaneme, region[0], region[1], region[2], region[3]);
		}
		GLRegistry.registerProc(new EmptyGLRunnable());
		GLRegistry.waitForProc();

		saveState("properties/captoolprop");
	}

	static class EmptyGLRunnable implements GLRunnable{
		public void run(GLGraphics gfx){
		}
	}

	/**
	 * Writes an Inttable with keys 0 to 3: the practice panel's user info, fps and frames, five
	 * camera values, and four region values. loadState reads the same keys and array orders, so
	 * both must change together.
	 */
	void saveState(String fname){
		Inttable t = new Inttable();
		t.put(0, pp.getUserInfo());
		float[] f = {fps.getValue(), frames.getValue()};
		t.put(1, f);
		f = new float[]{ch.getValue(), cp.getValue(), cz.getValue(), cfov.getValue(), tension.getValue()};
		t.put(2, f);
		f = new float[]{rx.getValue(), ry.getValue(), rw.getValue(), rh.getValue()};
		t.put(3, f);
		try{
			FileOutputStream fos = new FileOutputStream(fname);
			try{
				ExternalizerOutputStream eos = new ExternalizerOutputStream(fos);
				eos.writeObject(t);
				eos.close();
			}finally{
				fos.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads the table written by saveState and applies it; a missing or unreadable file throws
	 * before any field is changed.
	 */
	void loadState(String fname) throws Exception{
		Inttable t = null;
		FileInputStream fis = new FileInputStream(fname);
		try{
			ExternalizerInputStream eis = new ExternalizerInputStream(fis);
			t = (Inttable)eis.readObject();
			eis.close();
		}finally{
			fis.close();
		}

		UserInfo ui = (UserInfo)t.get(0);
		// The saved user info goes onto a test UserData for the practice panel, while the
		// connector gets the info alone.
		UserData ud = UserData.getTest();
		ud.info = ui;
		con.updateUserData(ui);
		pp.updateUserData(ud);

		float[] f = (float[])t.get(1);
		fps.setValue(f[0]);
		frames.setValue(f[1]);
		f = (float[])t.get(2);
		ch.setValue(f[0]);
		cp.setValue(f[1]);
		cz.setValue(f[2]);
		cfov.setValue(f[3]);
		tension.setValue(f[4]);
		f = (float[])t.get(3);
		rx.setValue(f[0]);
		ry.setValue(f[1]);
		rw.setValue(f[2]);
		rh.setValue(f[3]);

		// Pushes the loaded values into the region rectangle and the camera.
		updateRegion();
		updateCamera();
	}

	/**
	 * Asks for a .cap file through a dialog; if no directory or file is selected, nothing is
	 * saved.
	 */
	void saveState(){
		AmpedFileDialog dialog = new AmpedFileDialog("save capture state", Resource.open("."),
				0, 25);
		dialog.setBranch(".cap");
		dialog.setResourceFilter(new ExtResourceFilter(new String[]{".cap"}));
		dialog.show(getKWTManager());
		if(dialog.getSelectedDir()==null || dialog.getSelectedFile()==null)
			return;
		
		String path = new File(".", dialog.getSelectedDir().getPath()+"/"+dialog.getSelectedFile()).getPath();
		System.out.println("save "+path);
		saveState(path);
	}

	/**
	 * Same dialog flow as saving, but load failures are printed rather than thrown.
	 */
	void openState(){
		AmpedFileDialog dialog = new AmpedFileDialog("open capture state", Resource.open("."),
				1, 25);
		dialog.setResourceFilter(new ExtResourceFilter(new String[]{".cap"}));
		dialog.show(getKWTManager());
		if(dialog.getSelectedDir()==null || dialog.getSelectedFile()==null)
			return;
		String path = new File(".", dialog.getSelectedDir().getPath()+"/"+dialog.getSelectedFile()).getPath();
		System.out.println("load "+path);
		try{
			loadState(path);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
