/*
 * Renders a 3D preview of several players on a private StageClient, then draws a 2D overlay of a
 * fading mouse trail, a hover highlight and name labels. Callers size the arrays with initData,
 * fill them with setUserInfo, setPos and optionally setTeamInfo; the needsupdate flag makes the
 * next updateFrame build or refresh the player view models. Each paint runs drawScene, which draws
 * the world with a perspective camera, restores ortho, then calls drawController and drawUserInfo.
 * The camera is derived from cameraeye, camerato, camerascale and turn in updateCamera, which
 * every camera setter calls.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.client.ui.TopPanel;
import ga2.data.PlayerSkinCipherData;
import ga2.data.RankData;
import ga2.data.UserInfo;
import ga2.gfx.AmpedScene;
import ga2.gfx.PlayerAvatorView;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerController;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.VehicleContext;
import ga2.stage.ViewModel;
import ga2.stage.event.PlayerEmotionEvent;

import raldelin.geom.Camera;
import raldelin.geom.KMath;
import raldelin.geom.Position;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLConstants;
import raldelin.gfx.Mixture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.util.Inttable;

/**
 *	プレイヤーのプレビューを表示するパネル。
 */
public class PlayersPreviewPanel extends Container
	implements GLConstants
{
	public static final int PARAM_CHARA_PRESETID=103;
	public static final int PARAM_USERINFO=104;
	public static final int PARAM_DIR=105;
	public static final int PARAM_CAMERASCALE=106;
	public static final int PARAM_PITCH=107;
	public static final int PARAM_POSITION=108;

	static ParamDesc dirdesc = new ParamDesc("DIR ",PARAM_DIR,5,false,true);
	static ParamDesc scaledesc = new ParamDesc("CAMERA SCALE",PARAM_CAMERASCALE,5,false,true);
	static ParamDesc infodesc = new ParamDesc("NPC ID",PARAM_CHARA_PRESETID,4,true,true,new float[]{1,1,-1,5000});
	static ParamDesc pitchdesc = new ParamDesc("PITCH ",PARAM_PITCH,5,false,true,new float[]{0.5f,1,-360,360});
	static ParamDesc posdesc = new ParamDesc("POSITION",PARAM_POSITION,25,false,true,new Object[]{new String[]{"X","Y","Z"},new float[]{0.02f,20,-10,10}});

	private UserInfo[] userinfo;
	private PlayerSkinCipherData skin;
	StageClient stage;
	AmpedScene scene;
	PlayerViewModel[] player;
	Camera camera;

	VehicleContext item=null;
	Quaternion q=new Quaternion();
	Position[] pos;
	float turn=0;
	float camerascale=1;
	Vector3D camerato=new Vector3D();
	Vector3D cameraeye=new Vector3D();
	boolean needsupdate;
	boolean allowShowInfo;
	boolean showAccsEffects=true;
	TopPanel toppanel;
	public boolean noturnchara;
	public boolean visibleplayer=true;
	public float userinfovisibleheight=-1;
	private int[] teaminfo;

	TextFigure choicename;
	TextFigure guildname;
	Texture rank;
	KWTColor col=new KWTColor();
	private Vector3D v=new Vector3D();
	ViewModel lookingmodel;

	int ptime;
	/**
	 * Recent mouse positions, newest at index 0; an x of -10000 marks an empty slot that is not
	 * drawn.
	 */
	Vector3D[] cursp=new Vector3D[20];

	public PlayersPreviewPanel()
	{
		this(30,100,30);
	}

	public PlayersPreviewPanel(int cap1,int cap2,int cap3)
	{
		setupStage(cap1,cap2,cap3);
		// Start every trail slot off screen so nothing is drawn until the mouse has been sampled.
		for (int l=0;l<cursp.length;l++)
			cursp[l]=new Vector3D(-10000,0,0);
		addMouseListener(this);
	}

	public void updateLayout()
	{
		super.updateLayout();
		camera.set(0.5f,20,20,bnd.w/bnd.h);
	}

	public void updateFrame()
	{
		super.updateFrame();
		stage.update();
		updatePlayer();
		repaint();
	}

	public void paint(KWTGraphics g)
	{
		drawScene(g);
		super.paint(g);
	}

	public void setShowInfo(boolean b,TopPanel top)
	{
		allowShowInfo=b;
		toppanel=top;
	}

	public void setNeedsupdate(boolean b)
	{
		needsupdate=b;
	}

	private static final int[] group={1,2};

	/**
	 * Fills teaminfo with the group numbers sorted by group, all 1s before all 2s, not in member
	 * order; e.g. groups {2,1,2} give [1,2,2]. Members in neither group leave trailing zeros.
	 */
	public void setTeamInfo(Inttable info,int[] members)
	{
		teaminfo=new int[members.length];
		int n=0;
		for (int l=0;l<group.length;l++)
		{
			for (int i=0;i<teaminfo.length;i++)
			{
				if ((Integer)info.get(members[i])==group[l])
				{
					teaminfo[n]=(Integer)info.get(members[i]);
					n++;
				}
			}
		}
	}

	int[] i=new int[4];

	void drawScene(KWTGraphics g)
	{
		// Without a manager the panel is not attached, so nothing is drawn.
		if (getKWTManager()==null)return;
		stage.update();
		stage.scene.update();
		stage.scene.predraw(g);

		g.kglPushMatrix();
		g.pushViewPort();
		setPerspective(0,0,bnd.w,bnd.h,camera.fovy,camera.aspect,camera.znear,camera.zfar,g);
		g.kglGetViewPort(i);
		// Clears depth only inside this panel's viewport so the 3D scene does not erase the rest
		// of the UI.
		g.kglClear(GL_DEPTH_BUFFER_BIT,i[0],i[1],i[2],i[3]);

		g.kglLoadMatrix(camera.getMatrix().e);

		g.kglSetEnable(GL_CULL_FACE,true);
		g.kglPushMatrix();
		// The background is shifted by only half the eye height, so it moves less than the scene
		// when the camera rises.
		g.kglTranslate(0,-camera.eye.y*0.5f,0);
		scene.drawBackGround(g);
		g.kglPopMatrix();
		g.kglTranslate(-camera.eye.x,-camera.eye.y,-camera.eye.z);
		scene.draw(g);
		scene.drawRain(g);

		scene.finish(g);

		// Returns to 2D projection before the overlay; the pushed matrix is popped after so the
		// caller's state is restored.
		setOrtho(g);
		g.kglPopMatrix();

		drawController(g);
	}

	public int getParamDescList(ParamDesc[] buf)
	{
		int c=super.getParamDescList(buf);
		buf[c++]=dirdesc;
		buf[c++]=pitchdesc;
		buf[c++]=scaledesc;
		buf[c++]=posdesc;
		buf[c++]=infodesc;
		return c;
	}

	public void setCameraScale(float s)
	{
		camerascale=s;
		updateCamera();
	}

	public void setPos(Position[] p)
	{
		pos=p;
	}

	public void setTurn(float h)
	{
		turn=h;
		updateCamera();
		repaint();
	}

	public void setShowAccsEffects(boolean b)
	{
		showAccsEffects=b;
	}

	public boolean showAccsEffects()
	{
		return showAccsEffects;
	}

	public void setPosition(float[] eye,float[] to)
	{
		cameraeye.set(eye[0],eye[1],eye[2]);
		camerato.set(to[0],to[1],to[2]);
		updateCamera();
		repaint();
	}

	public void performEmotion(int pidx,int emo)
	{
		if (player[pidx]==null) return;
		player[pidx].processEmotion(PlayerEmotionEvent.create(player[pidx],emo));
	}

	public void startScriptID(int pidx,int id)
	{
		if (player[pidx]!=null)
			player[pidx].startScriptID(id);
	}

	public void setPlayerPosition(int pidx,Vector3D pos)
	{
		if (player[pidx]!=null)
		{
			player[pidx].pos.set(pos);
			player[pidx].updateMatrix();
			repaint();
		}
	}

	public StageClient getStage()
	{
		return stage;
	}

	public void initData(int num)
	{
		userinfo=new UserInfo[num];
		player=new PlayerViewModel[num];
	}

	public UserInfo getUserInfo(int pidx)
	{
		return userinfo[pidx];
	}

	/**
	 * Stores a clone under the paint lock so a concurrent paint never sees a half-set entry; null
	 * is ignored and initData must have sized the array.
	 */
	public void setUserInfo(int pidx,UserInfo i)
	{
		if (i==null) return;
		synchronized (KWTManager.PAINT_LOCK)
		{
			userinfo[pidx]=i.clone();
			needsupdate=true;
		}
	}

	protected void setupStage(int cap1,int cap2,int cap3)
	{
		synchronized (KWTManager.PAINT_LOCK)
    {
			stage=new StageClient(cap1,cap2,cap3);
			stage.setStageData("/test/mdl/chara_board.kmd");
			scene=stage.scene;

			camera=new Camera();
			camera.set(0.5f,20,20,1);
			updateCamera();

			scene.getStage().parts[0].kgl.setVisible(false);
		}
	}

	void updateCamera()
	{
		// Eye and target are scaled together, so camerascale zooms in or out along the same line
		// of sight.
		Vector3D to=camerato.scale(camerascale);
		Vector3D eye=cameraeye.scale(camerascale);

		// Orbits the eye around the vertical axis by turn degrees; the target stays fixed.
		Quaternion.getRotateQuaternion(KMath.D2R(turn),0,1,0,new Quaternion()).transform(eye);
		camera.set(eye,to);
	}

	/**
	 * Leaves player null, so updatePlayer does nothing until initData allocates a new array.
	 */
	public void resetPlayer()
	{
		if (player==null) return;
		for (int i=0;i<player.length;i++)
		{
			if (player[i]!=null)
				stage.removeModel(player[i]);
		}
		player=null;
		needsupdate=true;
	}

	void updatePlayer()
	{
		if (!needsupdate) return;

		needsupdate=false;
		// needsupdate is cleared first, so a rebuild requested while arrays are missing is dropped
		// rather than retried.
		if (player==null||userinfo==null) return;
		int idx=0;
		for (int i=0;i<player.length;i++)
		{
			if (userinfo[i]==null) continue;

			PlayerViewModel pvm=player[i];
			// Only a new view model takes a spawn slot; existing ones are just refreshed below.
			if (pvm==null)
			{
				pvm=(PlayerViewModel)stage.createPlayer();

				if (teaminfo!=null)
				{
					// the second team starts at the second half of the positions
					if (teaminfo[i]==2&&idx<pos.length/2) idx=pos.length/2;
					pvm.setGroup(teaminfo[i]);
				}
				else
					idx=i;

				pvm.pos.set(pos[idx]);
				pvm.dir=pos[idx].dir;
				pvm.setToDir(pos[idx].dir);
				pvm.setUserInfo(userinfo[i]);
				pvm.setShowAccsEffects(showAccsEffects);
				if (teaminfo!=null) idx++;
				stage.update();
			}
			// The pending skin goes to the first player whose model is a PlayerAvatorView and is
			// then cleared so it is applied once.
			if (
					skin!=null&&
					pvm.getPlayerViewKGL().getModel() instanceof PlayerAvatorView
				)
			{
				((PlayerAvatorView)pvm.getPlayerViewKGL().getModel()).setSkin(skin);
				skin=null;
			}

			pvm.setViewAction(0);
			pvm.setAccsVisible();
			pvm.updateMatrix();

			if (player[i]==null)
			{
				player[i]=pvm;
				stage.addModel(pvm);
			}
		}

		repaint();
	}

	private void drawController(KWTGraphics g)
	{
		GetAmped2 app=GetAmped2.getAmped2();
		if (app==null||app.getStageConnector()==null) return;

		StageConnector con=app.getStageConnector();
		PlayerController ctr=(PlayerController)con.getController();

		// Samples the mouse at most once every 10 clock units, shifting older samples back to form
		// the trail.
		if (getClock().getTime()>ptime)
		{
			shiftCursp();
			if (ctr.mousestate>=0&&getKWTManager().isMouseIn())
				cursp[0].set(ctr.mousepos);
			else
				cursp[0].set(-10000,0,0);
			ptime=getClock().getTime()+10;
		}
		g.kglSetEnable(GL_BLEND,true);
		g.kglSetBlend(1);

		// Draws oldest first so newer dots overlap older ones; older dots grow and fade, e.g. slot
		// 0 is 5 wide and opaque, slot 19 is 12.6 wide with alpha 0.05.
		for (int l=cursp.length-1;l>=0;l--)
		{
			if (cursp[l].x<-1000) continue;
			Vector3D p=project(cursp[l]);
			float w=5+l*0.4f;
			g.setFill(1-l*0.03f,1-l*0.02f,1-l*0.01f,1-l*0.05f);
			g.fillCircle(p.x-w,p.y-w*0.5f,w*2,w);
		}

		ViewModel model;

		if (ctr.autolooking)
		{
			model=ctr.autolookingmodel;
			UserInfo modelInfo=ctr.autolookingmodelInfo;
		}
		else
		{
			model=ctr.mousemodel;
			UserInfo modelInfo=ctr.mousemodelInfo;
		}
		// The highlight mixture uses prio 3, and that same value removes it from the previous
		// model when the hovered model changes.
		if (model!=lookingmodel)
		{
			if (lookingmodel!=null)
				lookingmodel.getScriptModel().removeMixture(3);

			lookingmodel=model;
			if (lookingmodel!=null)
			{
				Mixture mix=new Mixture();
				mix.blend=2;
				mix.setOwner(lookingmodel.getScriptModel());
				mix.setColor(0x336699ff);
				mix.setMotion(10,0,0,0,0,30000,800,0);
				mix.prio=3;
				lookingmodel.getScriptModel().setMixture(mix);
			}
		}

		drawUserInfo(g);

		g.kglSetEnable(GL_BLEND,false);
	}

	void shiftCursp()
	{
		for (int l=cursp.length-2;l>=0;l--)
			cursp[l+1].set(cursp[l]);
	}

	private void drawUserInfo(KWTGraphics g)
	{
		AmpedModel[] models=stage.getModels();
		g.kglColor1ui(0xffffffff);
		// Stops at the first null slot of the model array.
		for (int l=0;l<models.length&&models[l]!=null;l++)
		{
			if (!(models[l] instanceof PlayerViewModel)) continue;

			PlayerViewModel m=(PlayerViewModel)models[l];
			v.set(m.pos);
			Vector3D p=project(v);
			// -1 disables the cutoff; otherwise only labels at or below that screen y are drawn.
			if (userinfovisibleheight==-1||p.y>=userinfovisibleheight)
			_drawUserInfo(g,m,p);
		}
	}

	private void _drawUserInfo(KWTGraphics g,PlayerViewModel m,Vector3D p)
	{
		if (m.isMyPlayer()) return;

		if (choicename==null)
		{
			choicename=new TextFigure();
			choicename.setTextStyle(new TextStyle("gothic",null,new Vector2D(1,1)),null);
			choicename.setAlignment(1);
			choicename.setRect(0,0,2,2);
		}

		choicename.setText(m.getName());
		// Players (negative NPC id) get white names and NPCs green; NPCs show only the name.
		if (m.getNPCID()<0)
			col.set(255,255,255,255);
		else
			col.set(0,227,0,255);
		choicename.setColor(col);
		choicename.paint((int)p.x,(int)p.y,g);
		if (m.getNPCID()>=0) return;

		UserInfo ui=GetAmped2.getAmped2().getUserInfo(m.getUserInfo().useridhash);
		if (ui!=null)
		{
			g.kglSetEnable(GL_BLEND,true);
			// Icons sit left of the centred name: xofs starts at half the text width and each icon
			// adds 16 pixels.
			int xofs=(int)(choicename.getTextWidth()/2);
			RankData.Rank userRank=ui.getRank();
			if(GameSetting.getSetting().enabledRankEquip()){
				xofs+=16;
				rank=userRank.getSmallIconTex();
				if(rank!=null) rank.draw((int)p.x-xofs,(int)p.y-2,g);
			}
			Texture icon=m.getAreaFlag();
			if (icon!=null)
			{
				xofs+=16;
				icon.draw((int)p.x-xofs,(int)p.y-3,g);
			}

			// The guild line is 16 pixels above the name, so its icon offset restarts from zero.
			xofs=0;
			String name=m.getGuildName();
			if (name!=null)
			{
				if (guildname==null)
				{
					guildname=new TextFigure();
					guildname.setTextStyle(new TextStyle("mini",null,new Vector2D(1,1)),null);
					guildname.setAlignment(1);
					guildname.setRect(0,0,2,2);
					guildname.setColor(new KWTColor(0x04eeffff));
				}

				guildname.setText(name);
				guildname.paint((int)p.x,(int)p.y-16,g);
				g.kglColor1ui(0xffffffff);
				xofs+=(int)(guildname.getTextWidth()/2);
			}
			icon=m.getGuildIcon();
			if (icon!=null)
			{
				xofs+=16;
				icon.draw((int)p.x-xofs,(int)p.y-16-2,16,16,g);
			}
		}
	}

	private final Vector3D prjv=new Vector3D();
	/**
	 *	カメラ座標からスクリーン座標にプロジェクションする。
	 *	@param	v	カメラ座標
	 */
	Vector3D project(Vector3D v)
	{
		// Returns the shared prjv, so each call overwrites the previous result; use it before
		// projecting again.
		final Vector3D out=prjv;
		Rect2D r=bnd;
		camera.project(v,out);
		// Maps normalised coordinates to pixels with y flipped: x=-1 gives 0, x=1 gives bnd.w, y=1
		// gives the top edge.
		out.x=(out.x+1)*r.w*0.5f;
		out.y=(-out.y+1)*r.h*0.5f;
		return out;
	}

}
