/*
 * Wraps a KGLModel as a scene object driven by a RaldelinScript, timed effects and a tree of child
 * models. setData installs the view and binds the script to this model, and setClock shares one
 * clock down the tree. update() runs once per frame: it checks the kill time, throttles off-camera
 * work by LOD level, steps the running script frame, applies effects, rebuilds the matrix and
 * bounds, then updates children and drops any that died. Other methods start scripts, animations
 * and effects, spawn generated, explosion and swing models, and play sounds and voices panned from
 * the camera.
 */
package raldelin.gfx;

import ga2.client.GetAmped2;
import ga2.data.VoiceSet;
import ga2.gfx.AmpedScene;
import ga2.gfx.Camerawork;
import ga2.gfx.PlayerView;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.Stage;
import ga2.stage.StageConnector;
import ga2.stage.ui.DogfightStagePanel;

import java.util.ArrayList;
import java.util.Hashtable;

import raldelin.app.Sound;
import raldelin.app.SoundSource;
import raldelin.data.AnimationHookMethod;
import raldelin.data.CurveData;
import raldelin.data.ExplosionModelFactory;
import raldelin.data.KGLGenerationData;
import raldelin.data.MixtureData;
import raldelin.data.ModelData;
import raldelin.data.ScriptModelData;
import raldelin.geom.Camera;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.effect.FadeEffect;
import raldelin.gfx.effect.FixedOrientation;
import raldelin.gfx.effect.IllusionEffect;
import raldelin.gfx.effect.Mover;
import raldelin.gfx.effect.Rotator;
import raldelin.gfx.effect.Scaler;
import raldelin.gfx.effect.Viberator;
import raldelin.gfx.effect.VisibleFlicker;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.scp.KFrame;
import raldelin.scp.KGLScript;
import raldelin.scp.KMethod;
import raldelin.scp.KScript;
import raldelin.scp.RaldelinScript;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;
import raldelin.util.QuantizedClock;
import raldelin.util.ResourceManager;
import raldelin.util.SoundManager;

/**
 *  KGLModelにスクリプト操作を当てはめたクラス。<br>
 *  各種スクリプトメソッドはクラスに追加して拡張可能。
 */
public class KGLScriptModel extends KGLFilterModel implements AnimationHook
{
	/* attributes */

    /** current scene. */
	public Scene scene;
    /** model data. */
    public ScriptModelData data;

	/** position of this model. */
	public final Vector3D	pos	= new Vector3D();
	/** scaling of this model. */
	public final Vector3D	scale	= new Vector3D(1,1,1);
	/** rotational quaternion. */
	public final Quaternion	rot	= new Quaternion();
	/** pivot point. if null, does not use. */
	public Vector3D			pivot	= null;

	/** model matrix(transformation matrix). */
	public final Matrix mat = new Matrix();

	/** base matrix set from outside. if null, does not use. */
	public Matrix extmat;

	/**
	 * Values below -5 mean unset: getLayerPlane skips this model and asks its source model
	 * instead.
	 */
	int lplanelv = -10;

    /** last update time and last script time. */
	private long	updatedtime, scptime;
	/** model bounds. */
	protected final Rect3D boundbody = new Rect3D();
	/** model bounds. */
    public final Rect3D bounds = new Rect3D();

	/** if false, this model will be removed. */
	public boolean alive = true;
	/* killtime : the time of death. */
	protected long killtime = Long.MAX_VALUE;

    /** reference to connection source. */
	public KGLConnection srcconn;
    /** the number of destination connections. */
	public int dstconnnum;
    /** destination connections. */
	public KGLConnection[] dstconns;

	/** if src is visible, dst is always visible. */
	boolean connectvisible;

	/** reference to model. */
	public KGLScriptModel reference;

	/** RaldelinScript. */
	protected KFrame	kframe	= null;
	/** RaldelinScript. */
	protected RaldelinScript script = null;
	/** additional models. */
	public Hashtable<Integer,KGLScriptModel> models;
	
	/**
	 * When on, update picks a LOD level each body update from lodhint, or from
	 * LODHint.getDefault() when lodhint is null.
	 */
	boolean autolod = true;
	LODHint lodhint;

	/**
	 * Reset to true by every setModel, except a CurveModel sets it from its trnsmode;
	 * needsTransform reports it.
	 */
	boolean needstrans	= true;
	/**
	 * When false, updateBounds leaves bounds as they are; setModel turns it off for curve models.
	 */
	boolean boundupdate	= true;
	boolean depthtest	= true;
	ShadowProjector shadowprj	= null;
	int shadowstate	= 0;
	int shadowcolor	= 0xc1c1c1ff;

	/**
	 * Created on first putParam; entries here hide data.params entries with the same key in
	 * getParam.
	 */
	Hashtable localparams;

	/**
	 * Effects run by effectProc on each body update; null until the first addEffect and set back
	 * to null by clearEffects.
	 */
	ArrayList effects;
	/**
	 * One reused instance: roll and rotate remove it before adding it again, so at most one
	 * rotation runs at a time.
	 */
	Rotator rotator;
	/**
	 * The illusion started last; endIllusion ends it before a new one starts.
	 */
	IllusionEffect illusion;
	Effect customefx;
	/**
	 * Only the fade from the latest fadeColor call is kept here; scmsetColor and removeFadeEfx
	 * remove that one.
	 */
	FadeEffect fadeefx;
    FixedOrientation fixedorientation;

    /**
     * Four slots indexed by priority 0..3, created by the first setMixture.
     */
    Mixture[] mixes;

	/** if true, this is in camera clipping. */
	protected boolean incamera	= true;
	/** if true, always face to staff. */
	protected boolean billboard	= false;

	/**
	 * When true, update skips effects, body and LOD work unless requestUpdate has set updatereq.
	 */
	protected boolean manualupdate	= false;
	protected boolean updatereq	= false;

	float bbbank, bbpitch, bbhead;

    /**
     * finishAllConnections never ends a locked child; lockscp protects a child only when force is
     * false.
     */
    public boolean lock;
    public boolean loud;
    public boolean lockscp;
    /** 0:レイヤ認識 1:レイヤ無視 2:レイヤ優先 */
    public int ignorelayer;
    public boolean absoluteshadow;

    /**
     * Several methods read this as the model ID of a player on the current stage when it holds an
     * Integer.
     */
    public Object args;

    /**
     * Ten sound channels created by the first playSound; the ch argument must be 0..9.
     */
    Sound[] snd;
    public VoiceSet voiceset;
    public float voicepitch = 1.0f;
    /**
     * Last voice started; stopVoice stops it, and playBattleVoice checks whether it is still
     * playing.
     */
    Sound voicesnd;

	private final int id;

    /** デフォルトコンストラクタ。 */
	public KGLScriptModel()
	{
		// -1 is the ID used when none is given.
		this(-1);
	}

	public KGLScriptModel(int _id)
	{
		id = _id;
	}

	/** 
	 *  このモデルのIDを得ます。
	 */
    public int getID()
    {
        return id;
    }

	/** 
	 *  モデルデータをセットします。
	 */
	public void setData(ScriptModelData d)
	{
		setData(d, null);
	}

	public void setData(ScriptModelData d, Object subdata)
	{
		// Errors while building the view are printed and swallowed, so the script and bounds are
		// still set even if obj stays null.
		data = d;
		try
		{
			// The clock is read before the view is replaced and handed to the new view, so it
			// keeps the timing of the old one.
			Clock _c = getClock();
			if (subdata instanceof CurveData)
			{
				CurveModel m = new CurveModel((CurveData)subdata);
				setModel(m);
			}
			else
			{
				setModel(d.getModel());
			}
			if( obj != null ) obj.setClock(_c);
		}
		catch(Exception e){e.printStackTrace();}
		initScript(d);
		// Runs after setModel, so these bounds override the particle bounds that setModel copies
		// for a ParticleModel.
		boundbody.set(d.bounds);
	}

	public void initScript(ScriptModelData d)
	{
       	// When the script is a KGLScript it is bound to this model, so its methods act on this
       	// model.
       	script = d.getScript();
        if( script instanceof KGLScript )
            ((KGLScript)script).setKGL(this);
	}
	
	public void setModel(KGLModel m)
	{
		super.setModel(m);
		// Flags are reset on every view change and then adjusted below for curve views.
		needstrans	= true;
		boundupdate	= true;
		if( m instanceof BillboardModel )
		{
			// The billboard size comes from the "bbsize" param only when that param is a Float.
			Object o = getParam("bbsize");
			if( o instanceof Float )
				((BillboardModel)m).setSize(((Float)o).floatValue());
		}
		else if( m instanceof CurveModel )
		{
			((CurveModel)m).setScriptModel(this);
			needstrans	= ((CurveModel)m).trnsmode;
			boundupdate	= false;
		}
		else if( m instanceof ParticleModel )
		{
            boundbody.set(((ParticleModel)m).data.getBounds());
            ((ParticleModel)m).start();
		}
	}

	public void setDefaultView(String s)
	{
		// A resource that yields no model leaves the current view in place.
		KGLModel m = KGLModel.fromResource(ResourceManager.getResource(s));
		if (m != null) setModel(m);
	}

	public static CurveData getCurveData(String s)
	{
		Object o = ResourceManager.getContent(s);
		if( o instanceof CurveData )
		{
			return (CurveData)o;
		}
		return null;
	}

	public void setClock(Clock c)
	{
		obj.setClock(c);
		// Both timestamps restart at the new clock's time, so the first dt after a clock change is
		// measured from now.
		updatedtime = c.getTime();
		scptime = c.getTime();
		for (int l = 0; l < dstconnnum; l++)
		{
			dstconns[l].dst.setClock(c);
		}
		// Effects are dropped because their start times were taken on the old clock.
		clearEffects();
	}

	public void addConnection(KGLScriptModel m)
	{
		addConnection(m, -1);
	}

	public KGLConnection addConnection(KGLScriptModel m, int i)
	{
		return addConnection(m, getJoint(i));
	}

	public KGLConnection addConnection(KGLScriptModel m, JointModelBase.Joint j)
	{
		// A child that is already connected is not added again; its existing connection is
		// returned.
		for (int l = 0; l < dstconnnum; l++)
		{
			if (m == dstconns[l].dst) return dstconns[l];
		}
		KGLConnection c = createConnection();
		c.src = this;
		c.dst = m;
		c.srcj = j;
		// The child gets this model's clock before it is stored.
		m.setClock(getClock());
		return addConnection(c);
	}

	public KGLConnection createConnection()
	{
		return new KGLConnection();
	}

	/**
	 * Indexes outside 0..dstconnnum-1 are ignored. Later entries shift down one place, so the
	 * order of children is kept.
	 */
	protected void removeConnectionAt(int i)
	{
		if( i < 0 || i >= dstconnnum ) return;
		for (int l = i; l < dstconnnum-1; l++) dstconns[l] = dstconns[l+1];
		dstconns[--dstconnnum] = null;
	}

	public boolean removeConnection(KGLConnection c)
	{
		if( dstconns == null ) return false;
		for (int l = 0; l < dstconnnum; l++)
		{
			if (dstconns[l] == c)
			{
				removeConnectionAt(l);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Duplicates are found by identity. With dstconns still null and dstconnnum at 0 the loop does
	 * not run, so this works before the first child.
	 */
	public KGLConnection addConnection(KGLConnection c)
	{
		for (int l = 0; l < dstconnnum; l++)
		{
			if (c == dstconns[l]) return c;
		}
		ensureConnCapacity(dstconnnum+1);
		dstconns[dstconnnum++] = c;
		// The child takes this model's scene and a link back through srcconn, which getLayerPlane,
		// draw and getGlobalMatrix use to walk up the tree.
		c.dst.scene = scene;
		c.dst.srcconn = c;

		return c;
	}

	/**
	 * Grows to the needed count plus four. Example: null with i=1 gives 5 slots; 5 full slots and
	 * i=6 give a new array of 10 with the old entries copied.
	 */
	void ensureConnCapacity(int i)
	{
		if( dstconns == null )
		{
			dstconns = new KGLConnection[i+4];
		}
		else if( i >= dstconns.length )
		{
			KGLConnection[] old = dstconns;
			dstconns = new KGLConnection[i+4];
			for (int l = 0; l < old.length; l++) dstconns[l] = old[l];
		}
	}
	
	public void clearConnections()
	{
		if( dstconns == null ) return;
		// The children keep their srcconn, so they still point back to this model.
		for (int l = 0; l < dstconnnum; l++) dstconns[l] = null;
		dstconnnum = 0;
	}

	public ShadowProjector getShadowProjector()
	{
		return shadowprj;
	}

	public void setShadowProjector(ShadowProjector p)
	{
		shadowprj = p;
	}

	public void setShadowState(int s)
	{
		shadowstate = s;
	}

	public int getShadowState()
	{
		return shadowstate;
	}

	public void setShadowColor(int c)
	{
		shadowcolor = c;
	}

	public int getShadowColor()
	{
		return shadowcolor;
	}

	public void moveLayerPlane(int plv)
	{
		lplanelv = plv;
	}

	public void setAbsoluteShadow(boolean b)
	{
		absoluteshadow = b;
	}

	public void finishAllConnections()
	{
        finishAllConnections(false);
	}

	/**
	 * Each unlocked child is asked to run its "end" script method; a child whose script has no
	 * such method is killed at once.
	 */
	public void finishAllConnections(boolean force)
	{
		for (int l = 0; l < dstconnnum; l++)
		{
			KGLConnection c = dstconns[l];
			KGLScriptModel m = c.dst;
            if( m.lock ) continue;
            if( !force && m.lockscp ) continue;
			if (!m.startScript("end")) m.kill();
		}
	}

	/**
	 * Walks up the source chain. Example: a child at -10 whose parent has 2 returns 2; if no model
	 * in the chain has a value of -5 or more, the result is 0.
	 */
	public int getLayerPlane()
	{
		KGLScriptModel m = this;
		do
		{
			if (m.lplanelv >= -5)
			{
				return m.lplanelv;
			}
			if (m.srcconn == null) break;
		}
		while( (m = m.srcconn.src) != null );
		return 0;
	}

	public float[] getLightAmbient()
	{
		if (scene != null)
		{
			return scene.getLight().amb;
		}
		// Without a scene the ambient light is plain white.
		return new float[] {1.0f, 1.0f, 1.0f, 1.0f};
	}

	public final boolean update()
	{
		// With no view nothing runs: kill time, script and children are not touched.
		if( obj == null )
		{
			return alive;
		}
		long t = getClock().getTime();
		// The model dies only once the clock passes killtime, not when it equals it.
		if (t > killtime) alive = false;
		// Time since the last body update, not since the last call.
		int dt = (int)(t-updatedtime);
		boolean doupdate = !manualupdate;

		if (incamera)
		{
			switch (attr.lod)
			{
				default:
				break;
			}
		}
		else
		{
			// out of camera, lower LOD levels update less often.
			switch (attr.lod)
			{
				case 1:
				if (dt < 20) 	doupdate = false;
				break;
				// Example: off camera at LOD 2, a call 30 ms after the last body update skips it,
				// and one at 50 ms runs it.
				case 2:
				if (dt < 50) 	doupdate = false;
				break;
				case 3:
				if (dt < 100)	doupdate = false;
				break;
				case 4:
				if (dt < 500)	doupdate = false;
				break;
				default:
				break;
			}
		}
		// The script steps on every call, even when LOD skips the body update, and is advanced by
		// the time since its own last step.
		if (kframe != null)
		{
			kframe.addDt((int)(t-scptime));
			scptime = t;
			KFrame kf = KFrame.exec(kframe);
			if (kf != KFrame.STOPPED) kframe = kf;
		}
		// A pending requestUpdate overrides both manual mode and LOD throttling.
		if (doupdate || updatereq)
		{
			updatedtime = t;
			effectProc(t);
			updateBody(dt);
			// The matrix is rebuilt only with an external base matrix, running effects or a
			// request; direct writes to pos, rot or scale need requestUpdate, pos() or size() to
			// show.
			if( extmat != null ||
                ( effects != null && effects.size() > 0 ) || updatereq )
			{
				updateMatrix();
				updateBounds();
				updatereq = false;
			}
			if (autolod && scene != null)
			{
				LODHint h = (lodhint != null)? lodhint : LODHint.getDefault();
				setLOD(h.getLOD(this, scene));
			}
		}
		if (alive)
		{
			alive = super.update();
			// Children are visited from the end, so removeConnectionAt shifting later entries down
			// cannot skip one.
			for (int l = dstconnnum-1; l >=0 ; l--)
			{
				KGLScriptModel m = dstconns[l].dst;
				if (!m.update()) removeConnectionAt(l);
			}
		}
		if( models != null )
		{
			// Models from addModel are updated here but never removed, even when they die.
			for (KGLScriptModel m : models.values()) m.update();
		}
		return alive;
	}

	public void setManualUpdate(boolean b)
	{
		manualupdate = b;
		// Manual mode and update requests pass down through every connected child recursively.
		for (int l = dstconnnum-1; l >=0 ; l--) dstconns[l].dst.setManualUpdate(b);
	}

	public void requestUpdate()
	{ 
		updatereq = true;
		for (int l = dstconnnum-1; l >=0 ; l--) dstconns[l].dst.requestUpdate();
	}

	/**
	 * Hook for subclasses with the time since the last body update; it does nothing here.
	 */
	protected void updateBody(int dt)
	{
	}
	
	public void draw(Scene s, GLGraphics g)
	{
		if( obj == null )
		{
			return;
		}
		// Visibility may come from an ancestor: while a model has connectvisible, the walk moves
		// to its source model, or else to its reference. Example: a child with connectvisible
		// under a hidden source is not drawn.
		KGLScriptModel m = this;
		while( true )
		{
			if( m.connectvisible )
			{
				if( m.srcconn != null && m.srcconn.src != null )
				{
					m = m.srcconn.src;
					continue;
				}
				else if( m.reference != null )
				{
					m = m.reference;
					continue;
				}
			}
			break;
		}
		if (m.isVisible())
		{
			// 2929 : GL_DEPTH_TEST
			if (!depthtest) g.kglSetEnable(2929, false);
			super.draw(s, g);
			if (!depthtest) g.kglSetEnable(2929, true);
		}
	}
	
	public void setScene(Scene s)
	{ 
		scene = s;
	}
	
	public void autoLOD(boolean b)
	{
		autolod = b;
	}
	
	public void depthTest(boolean b)
	{
		depthtest = b;
	}

	public void doubleside(boolean b)
	{
	}

	public boolean inCamera()
	{
		return incamera;
	}

	public void setConnectVisible(boolean b)
	{
		connectvisible = b;
	}

	public void setIgnoreLayerEnabled(boolean b)
	{
		ignorelayer = b? 1:0;
	}

	public void setIgnoreLayerEnabled(int i)
	{
		ignorelayer = i;
	}
	
	public void putParam(String key, Object o)
	{
		// A null value removes the key, so getParam falls back to the data's params again.
		if (localparams == null) localparams = new Hashtable();
		if (o == null)
			localparams.remove(key);
		else
			localparams.put(key, o);
	}

	public Object getParam(String key)
	{
		if (localparams != null)
		{
			Object o = localparams.get(key);
			if (o != null) return o;
		}
		// Local params win; the model data's params are the fallback.
		return (data != null && data.params != null)?
			data.params.get(key) : null;
	}

	/**
	 * Wraps the sub-model at this index as its own script model on this clock; an index that gives
	 * KGL_NULL returns null, and an existing entry with the same index is replaced.
	 */
	public KGLScriptModel addModel(int id)
	{
		KGLModel model = elementAt(id);
		if( model == KGLModel.KGL_NULL ) return null;
		if( models == null ) models = new Hashtable<Integer,KGLScriptModel>();
		KGLScriptModel scm = new KGLScriptModel();
		scm.setModel(model);
		scm.setClock(getClock());
		models.put(id, scm);
		return scm;
	}

	public KGLScriptModel getModel(int id)
	{
		if(models == null) return null;
		return models.get(id);
	}

	public Animation getAnimeParam(String key)
	{
		Object o = getParam(key);
		return (o instanceof Animation)? (Animation)o : null;
	}

	public String getStringParam(String key)
	{
		Object o = getParam(key);
		return (o instanceof String)? (String)o : null;
	}

	public Vector3D getVectorParam(String key)
	{
		Object o = getParam(key);
		return (o instanceof Vector3D)? (Vector3D)o : null;
	}

	/**
	 * A value of another type, or a missing one, returns alt; a Double is cut to float.
	 */
	public float getFloatParam(String key, float alt)
	{
		Object o = getParam(key);
		return (o instanceof Number)? ((Number)o).floatValue() : alt;
	}

	public int getIntParam(String key, int alt)
	{
		Object o = getParam(key);
		return (o instanceof Number)? ((Number)o).intValue() : alt;
	}

	public boolean getParentRunningMethod(String m)
	{
		// True only when the source model's running script frame is in the method with this name.
		if( srcconn == null || srcconn.src == null ) return false;
		KGLScriptModel parent = srcconn.src;
		if( parent.kframe == null || parent.kframe.getKMethod() == null )
		{
			return false;
		}
		return m.equals(parent.kframe.getKMethod().name);
	}

	/**
     *  KGLSriptModelのアップデートを停止します。
     */
	public void kill()
	{ 
		alive = false;
	}

	/**
	 * Sets a time of death instead of dying now; update marks the model dead once the clock passes
	 * it.
	 */
	public void kill(long time)
	{ 
		killtime = time;
	}

	public boolean isAlive()
	{ 
		return alive;
	}

	public void rise()
	{
		if(!alive)
		{
			alive = true;
			// Resetting the update time keeps the dead period out of the next dt. killtime stays
			// as it is, so a model past its kill time dies again on the next update.
			updatedtime = getClock().getTime();
		}
	}

	public RaldelinScript getRaldelinScript()
	{
		return script;
	}

	public KFrame getRunningKFrame()
	{
		return kframe;
	}

	public boolean isRunning()
	{
		if (kframe != null) return true;
		return false;
	}

	public KMethod getKMethod(String s)
	{
		// Null when the model has no script.
		return (script == null)? null :
			script.getKClass().getKMethod(s);
	}
	
	public boolean startScript(String s)
	{
		return startScript(s, 0);
	}

	public boolean startScript(String s, int dt)
	{
		return startScript(script, getKMethod(s), dt);
	}
	
	public boolean startScript(KMethod km)
	{
		return startScript(script, km, 0);
	}
	
	public boolean startScript(KScript scp, KMethod m, int dt)
	{
		// A missing method returns false and leaves any running script frame in place.
		if (m == null) return false;
		((KGLScript)scp).poffs = null;
		((KGLScript)scp).qoffs = null;
		// A new frame replaces the running one; the old frame is not stopped first. dt pushes the
		// new frame ahead at its start.
		KFrame kf = KFrame.start(scp, m);
		kf.setTime(getClock().getTime());
		kf.addDt(dt);
		kframe = kf;
		scptime = getClock().getTime();
		return true;  
	}

	public boolean stopScript()
	{
		if (kframe != null) kframe.stopAll();
		kframe = null;
		return true;  
	}

	public void changeFace(int i)
	{
		if (getModel() instanceof PlayerView)
		{
			((PlayerView)getModel()).changeFace(i);
		}
	}

	public void changeHand(int lh, int rh)
	{
		if (getModel() instanceof PlayerView)
		{
			((PlayerView)getModel()).changeHand(lh, rh);
		}
	}
	
	public void accsScript(String s)
	{
		if (getModel() instanceof PlayerView)
		{
			((PlayerView)getModel()).accsScript(s);
		}
	}

	public void accsScript(int parts, String s)
	{
		if (getModel() instanceof PlayerView)
		{
			((PlayerView)getModel()).accsScript(parts, s);
		}
	}

	public void accsVisible(int parts, boolean v)
	{
		if (getModel() instanceof PlayerView)
		{
			((PlayerView)getModel()).accsVisible(parts, v);
		}
	}

	public void accsVisible(boolean b)
	{
		if (getModel() instanceof PlayerView)
		{
            // Visible passes this mask; hidden passes its bitwise complement.
            int v = 3;
			((PlayerView)getModel()).accsVisibleMode(b? v : ~v);
		}
	}

	public void setMotion(String type)
	{
		if (getModel() instanceof PlayerView)
		{
			((PlayerView)getModel()).setBodyMotion(type);
		}
	}

	public void setVisibleMask(int mask)
	{
		if (getModel() instanceof PlayerView)
		{
			((PlayerView)getModel()).setVisibleMask(mask);
		}
	}
	
	public void skipForwardScript(int sec)
	{
		// Needs a running script frame.
		kframe.addDt(sec);
		KFrame kf = KFrame.exec(kframe);
		if (kf != KFrame.STOPPED) kframe = kf;  
	}

	public Vector3D lightingColor(Vector3D p, Vector3D v, float diff, float lumi)
	{
		// Returns a copy of the scene's lighting result.
		return new Vector3D(scene.getLighting(p, v, diff, lumi));
	}
	
	public void setBillboard(boolean b)
	{
		billboard = b;
	}
	
	public void updateMatrix()
	{
		if( extmat == null ) mat.init();
		else mat.set(extmat);
		// With a pivot, the pivot is subtracted before and added after rotation and scaling.
		// Example: pos.x=3, pivot.x=1 gives an outer translate of 2 and an inner translate of 1.
		if( pivot != null )
		{
			mat.translate(pos.x-pivot.x, pos.y-pivot.y, pos.z-pivot.z);
			mat.rotate(rot);
			mat.scale(scale);
			mat.translate(pivot.x, pivot.y, pivot.z);
		}
		else
		{
			mat.translate(pos);
			mat.rotate(rot);
			mat.scale(scale);
		}
	}

	public Matrix getLocalMatrix(Matrix buf)
	{
		// buf is ignored; the model's own matrix is returned, not a copy.
		return mat;
	}

	public void setBoundBody(Rect3D r)
	{
		boundbody.set(r);
	}

	public Rect3D getBoundBody()
	{
		return boundbody;
	}
	
	public void startCurve(float len, long t)
	{
		if( obj instanceof CurveModel ) ((CurveModel)obj).startMotion();
	}
	
	public void endCurve(long t)
	{
		if( obj instanceof CurveModel ) ((CurveModel)obj).endMotion();
	}
	
	// false : ok, true : curvecheck fail.
	public boolean curveCheck()
	{
		if( !(obj instanceof CurveModel) ) return false;
		CurveModel m = (CurveModel)obj;
		CurveData.Motion motion = m.mot;
		Vector3D from = m.v3_1, to = m.v3_2;
		int div = Math.max(1, Math.min(motion.getDivide(3), 6));
		float t = motion.beginpoint;
		float d = (motion.endpoint - motion.beginpoint) / (float)div;
		if( d == 0 ) return false;
		motion.setTime(t);
		motion.getPoint(from);
		t += d;
		// "timeout" is started before scanning when the curve reaches 1, so a curve can start both
		// scripts in one check.
		if( motion.endpoint >= 1.0f ) m.startScript(2, "timeout");
		float r;
		for(int l = 1; l <= div; l++)
		{
			motion.setTime(t);
			// to now holds the step's offset from from, not a point.
			motion.getPoint(to).sub(from);
			if( (r = scene.collisionCheck(from, to)) >= 0 )
			{
				motion.endpoint = t + d*(r-1+0.01f);
				m.startScript(2, "hitstage");
				return true;
			}
			motion.getPoint(from);
			t += d;
		}
		return false;
	}
	
	/**
	 * Scratch vector that both groundCheck overloads overwrite on every call.
	 */
	public Vector3D v = new Vector3D();
	public boolean groundCheck(Vector3D vec)
	{
		// The ray starts below the bounds centre by bounds.s.
		v.set(bounds.x, bounds.y, bounds.z).add(0, -bounds.s, 0);
		float r = scene.collisionCheck(v, vec);
		// Only a hit fraction above zero counts, unlike curveCheck, which also accepts zero.
		if( r > 0 ) return true;
		return false;
	}

	public boolean groundCheck(Vector3D ofs, Vector3D vec)
	{
		v.set(pos).add(ofs);
		float r = scene.collisionCheck(v, vec);
		if( r > 0 ) return true;
		return false;
	}
	
	public void updateBounds()
	{
		// Moves the local bounds by the model matrix into bounds.
		if( boundupdate ) boundbody.transform1(mat, bounds);
	}

	public void setBoundUpdate(boolean b)
	{
		boundupdate = b;
	}

    public boolean needsTransform()
    {
    	return needstrans;
    }
    
	public Matrix getMatrix()
	{ 
		return mat;
	}

	public Matrix getMatrix(int pid, Matrix m) {
		// Combines the matrix of view part pid with this model's matrix and writes the result into
		// m.
		return mat.mult34(obj.getMatrix(pid, m), m);
	}
	
	public Matrix getGlobalMatrix(Matrix m)
	{
        // The result is written into m; for a child, each source connection up the tree applies
        // its own transform.
        if( srcconn == null )
            return m.set(mat);
        else
            return srcconn.globalTransform(m.set(mat));
	}
	
	public boolean isAnimating()
	{
		// True while this view, any effect or any child down the tree is still animating.
		if( super.isAnimating() || (effects != null && effects.size() > 0)) return true;
		for (int l = 0; l < dstconnnum; l++)
		{
			if( dstconns[l].dst.isAnimating() ) return true;
		}
		return false;
	}

	public void startAnimation(String s, float spd, long time)
	{ 
		// The animation is looked up in the params by name and its speed is scaled by spd; an
		// unknown name does nothing.
		Animation a = getAnimeParam(s);
		if (a != null)
			startAnimation(a.starttime, a.endtime, a.speed*spd, a.loop, time);
	}

	public void startAnimation(Animation a, float spd, long time)
	{ 
		if (a != null)
			startAnimation(a.starttime, a.endtime, a.speed*spd, a.loop, time);
	}
	
	public void fadeinAnimation(String s, float spd, float ft, long time)
	{
		Animation a = getAnimeParam(s);
		if (a != null)
			fadeinAnimation(a.starttime, a.endtime, a.speed*spd, a.loop, ft, time);
	}

	public void fadeinAnimation(Animation a, float spd, float ft, long time)
	{
		if (a != null)
			fadeinAnimation(a.starttime, a.endtime, a.speed*spd, a.loop, ft, time);
	}

	/**
	 * Freezes the current animation by restarting it with start and end both at the current frame.
	 */
	public void pauseAnimation()
	{
		Animation a = getAnimation();
		if( a == null ) return;
		int t = (int)getClock().getTime();
		float f = a.getFrame(t);
		startAnimation(f, f, 1.0f, false, t);
	}
	
	public void fadeColor(float r, float g, float b, float a, int dt)
	{
		// Earlier fades keep running; only this one is remembered for later removal.
		FadeEffect e = new FadeEffect(r, g, b, a, dt);
		addEffect(e);
		fadeefx = e;
	}

	public void scmsetColor(float r, float g, float b, float a)
	{
		// A running fade would overwrite the fixed color, so it is removed first.
		if( fadeefx != null ) removeEffect(fadeefx);
		setColor(r, g, b, a);
	}

	public void removeFadeEfx()
	{
		if( fadeefx != null ) removeEffect(fadeefx);
	}
	
	public void flicker(int beat, int w, int dt)
	{
		VisibleFlicker e = new VisibleFlicker(beat, w, dt);
		addEffect(e);
	}

	public Effect setCustomEffect(String name)
	{
		return setCustomEffect(name, (KGLScriptModel)null);
	} 
		
	/**
	 * The effect always lives in this model's effect list but acts on mdl when one is given. The
	 * class is loaded by name and needs a public no-arg constructor. On failure the message is
	 * printed and the previous effect, already removed if it existed, is returned.
	 */
	public Effect setCustomEffect(String name, KGLScriptModel mdl)
	{
		Effect current = (mdl == null)? customefx : mdl.customefx;
		try
		{
			if( current != null ) removeEffect(current);
			current = (Effect)Class.forName(name).newInstance();
			addEffect(current, mdl);
			if( mdl == null ) customefx = current; else mdl.customefx = current;
		}
		catch(Exception e)
		{
			System.err.println("setCustomEffect catch = " + e);
		}
		return current;
	} 

	public Effect getCustomEffect()
	{
		return customefx;
	}
	
	/**
	 * Unlike a direct write to pos, the matrix and bounds are updated at once.
	 */
	public void pos(Vector3D p)
	{
		pos.set(p.x, p.y, p.z);
		updateMatrix();
		updateBounds();
	}

	public void setAnimationHook(String s)
	{
		// The string is ignored; this model is registered as its own hook.
		setAnimationHook(null, this);
	}

	public boolean animationHookedOn(AnimationHookMethod m)
	{
		return true;
	}
	
	/**
	 * Returns null in every case. Channels 0..2 get distance volume and pan. Example: a camera
	 * distance of 1 gives d=2, so a volume of 1 becomes 1/2.4, about 0.42, clamped up to 0.5, and
	 * pan becomes 0.9 or 0.1 depending on the side. Other channels play centred.
	 */
	public KGLSound playSound(int id, int ch, float pitch, float vol)
	{
		if( id == -1 ) return null;
		if( snd == null ) snd = new Sound[10];
		// The old sound on this channel stops even if the new one is muted below.
		if( snd[ch] != null ) snd[ch].stop();
		if( scene instanceof AmpedScene )
		{
			AmpedScene ascene = (AmpedScene)scene;
			if( ascene.mute(this) ) return null;
		}
		SoundSource ss = SoundManager.getSoundSource(id);
		// An unknown sound ID clears the channel.
		if( ss != null )
		{
			// 1000 : volume, 1001 : balance, 1002 : pitch
			if( pitch < 0 ) pitch = ss.getParamf(1002, 1.0f);
			if( vol < 0 ) vol = ss.getParamf(1000, 1.0f);
			Sound s = ss.createSound();
			float pan = 0.5f;
			switch(ch)
			{
				case 0:
				case 1:
				case 2:
				if( scene != null && scene.camera != null )
				{
					Matrix m = getGlobalMatrix(((Scene)scene).m_1);
					Rect3D r = boundbody.transform(m, scene.r_1);
					Vector3D v = ((Scene)scene).v3_1.set(r.x, r.y, r.z);
					float d = Math.max(0, 1.0f+scene.camera.getDistance(v));
					if( d > 0 )
					{
						vol = KMath.clamp(vol*1f/(1f+d*0.7f), 0.5f, 1f);
						pan = Math.min(0.8f, 0.2f+d*0.6f) * (v.sub(scene.camera.eye).transform(
							scene.camera.getMatrix()).x < 0? -1:1) * 0.5f + 0.5f;
					}
				}
				break;
			}
			s.setParamf(1000, vol);
			// A pitch of 0 keeps the sound's own default pitch.
			if( pitch != 0 ) s.setParamf(1002, pitch);
			if( pan != 0.5f ) s.setParamf(1001, pan);
			s.play(false);
			snd[ch] = s;
		}
		else snd[ch] = null;
		return null;
	} 
	
	public void setVoice(int id)
	{
		voiceset = GameSetting.getSetting().getVoiceSet(id);
	}

	public KGLSound playVoice(int vid)
	{
		return playVoice(vid, true);
	}

	public KGLSound playVoice(int vid, boolean mute)
	{
		return playVoice(-1, vid, mute);
	}

	/**
	 * vset -1, or a set that cannot be found, falls back to the model's own voice set. Unlike
	 * playSound, the position is the global matrix translation, and the scene mute check runs only
	 * when mute is true.
	 */
	public KGLSound playVoice(int vset, int vid, boolean mute)
	{
		if( !GameSetting.getSetting().voiceenabled ) return null;
		VoiceSet voices = null;
		if( vset != -1 )
			voices = GameSetting.getSetting().getVoiceSet(vset);
		if( voices == null )
			voices = voiceset;
		if( voices == null ) return null;
		SoundSource ss = voices.getVoiceSound(vid);
		if( ss == null ) return null;
		if( mute && scene instanceof AmpedScene )
		{
			AmpedScene ascene = (AmpedScene)scene;
			if( ascene.mute(this) ) return null;
		}
		Sound s = ss.createSound();
		float vol = 1, pan = 0.5f;
		if( scene != null && scene.camera != null )
		{
			Matrix m = getGlobalMatrix(((Scene)scene).m_1);
			Vector3D v = ((Scene)scene).v3_1.set(m.e[12], m.e[13], m.e[14]);
			float d = Math.max(0, 1.0f+scene.camera.getDistance(v));
			if( d > 0 )
			{
				vol = KMath.clamp(vol*1f/(1f+d*0.7f), 0.5f, 1f);
				pan = Math.min(0.8f, 0.2f+d*0.6f) * (v.sub(scene.camera.eye).transform(
					scene.camera.getMatrix()).x < 0? -1:1) * 0.5f + 0.5f;
			}
		}
		s.setParamf(1000, vol);
		s.setParamf(1002, voicepitch);
		if( pan != 0.5f ) s.setParamf(1001, pan);
		s.play(false);
		voicesnd = s;
		return null;
	}

	public void stopVoice()
	{
		if( voicesnd != null ) voicesnd.stop();
	}

	/**
	 * Without force, a voice still playing blocks the new one; with force it is stopped. Indexes
	 * with no entry are ignored.
	 */
	public void playBattleVoice(int bvid, boolean force, boolean mute)
	{
		if( force )
		{
			stopVoice();
		}
		else if( voicesnd != null && voicesnd.playing() ) return;
		if( voiceset == null || voiceset.battlevoice == null ) return;
		if( bvid < 0 || bvid >= voiceset.battlevoice.length ||
			voiceset.battlevoice[bvid] == null ) return;
		int[] vid = voiceset.battlevoice[bvid];
		playVoice(vid[RaldelinScript.rndi(vid.length-1)], mute);
	}

	/**
	 * Counts this model and every connected child down the tree; models from addModel are not
	 * counted.
	 */
	public int countModels()
	{
		int count = 1; // 自分
		for(int i = 0; i < dstconnnum; i++)
		{
			KGLConnection c = dstconns[i];
			count += c.dst.countModels();
		}
		return count;
	}

	/**
	 * Wraps the current clock; through setClock this also clears effects and reaches every child.
	 */
	public void setQuantize(int t)
	{
		Clock c = getClock();
		QuantizedClock qc = new QuantizedClock(c);
		qc.setQuantize(t);
		setClock(qc);
	}

	/**
	 * Checks each condition in turn, with args as the model ID of the other player. It returns
	 * true only when every check passes and the dogfight panel shows the rate for the local user.
	 */
	public boolean isShowDogfightRate()
	{
		if( !(args instanceof Integer) ) return false;
		GetAmped2 ga = GetAmped2.getAmped2();
		if(ga == null) return false;
		if(ga.getStageConnector() instanceof StageConnector.Viewer) return false; // 観戦モードNG
		if(ga.getStageConnector() instanceof StageConnector.Playback) return false; // ダイレクトリプレイNG

		PlayerModel pm = ga.getStageConnector().getPlayer();
		PlayerModel tpm = ga.getStageConnector().getStage().getPlayerForModelID((Integer)args);
		if( pm == null || tpm == null ) return false;

		// 味方同士
		if( pm.getGroup() != 0 && pm.getGroup() == tpm.getGroup() ) return false;
	
		// 自分
		if( tpm.getUserInfo().useridhash == pm.getUserInfo().useridhash ) return false;
		
		// ドッグファイトルール 以外
		if( !(ga.getStageConnector().getStagePanel() instanceof DogfightStagePanel) ) return false;
		DogfightStagePanel panel = (DogfightStagePanel)ga.getStageConnector().getStagePanel();
		if( !panel.isShowDogfightRate(pm.getUserInfo().useridhash)) return false;

		return true;
	}

	/**
	 * Null when the client, stage connector or stage is missing, or the ID matches no player.
	 */
	public PlayerModel getPlayerModelFromKGL(int playerid) {
		GetAmped2 ga = GetAmped2.getAmped2();
		if(ga == null) return null;
		StageConnector st = ga.getStageConnector();
		PlayerModel pm = null;
		if(st != null && st.getStage() != null) {
			pm = st.getStage().getPlayerForModelID(playerid);
		}
		return (pm != null)? pm : null;
	}
	
	/**
	 * Does nothing unless args resolves to a player on the stage. One effect instance is reused
	 * and re-added with the new direction.
	 */
	public void fixedOrientation(float dir)
	{
		if( !(args instanceof Integer) ) return;
		GetAmped2 ga = GetAmped2.getAmped2();
		if(ga == null) return;

		PlayerModel tpm = ga.getStageConnector().getStage().getPlayerForModelID((Integer)args);
		if( tpm == null ) return;

		if( fixedorientation == null ) {
			fixedorientation = new FixedOrientation();
		} else {
			removeEffect(fixedorientation);
		}

		fixedorientation.set(tpm.getUserInfo().useridhash, dir);
		addEffect(fixedorientation);
	}

	public void setArgs(Object o)
	{
		args = o;
	}

	/**
	 * True only when args resolves to the same player as the local one.
	 */
	public boolean isMyPlayer()
	{
		if( !(args instanceof Integer) ) return false;
		GetAmped2 ga = GetAmped2.getAmped2();
		if(ga == null) return false;

		PlayerModel pm = ga.getStageConnector().getPlayer();
		PlayerModel tpm = ga.getStageConnector().getStage().getPlayerForModelID((Integer)args);
		if( pm == null || tpm == null ) return false;

		return pm.equals(tpm);
	}
	
	/**
	 *  モデルに回転を加えます。
	 */
	public void roll(Vector3D r, int dt)
	{
		if (rotator == null)
			rotator = new Rotator();
		else
			removeEffect(rotator);
		// A null vector stops the current rotation without starting a new one.
		if( r == null ) return;
		rotator.roll(r, dt);
		addEffect(rotator);      
	}
	
	public void rotate(Quaternion r, int dt)
	{
		// Rotates from the current orientation.
		rotate(rot, r, dt);
	}
	
	public void rotate(Quaternion r0, Quaternion r, int dt)
	{
		if (rotator == null)
			rotator = new Rotator();
		else
			removeEffect(rotator);
		// A duration of 0 sets the orientation at once and asks for a matrix rebuild on the next
		// update.
		if( dt == 0 )
		{
			rot.set(r);
			requestUpdate();
		}
		else
		{
			rotator.rotate(r0, r, dt);
			addEffect(rotator);
		}
	}

	public void vibe(float vx, float vy, float vz, float freq, int dt)
	{
		vibe(vx, vy, vz, freq, dt, 0);
	}

	public void vibe(float vx, float vy, float vz, float freq, int dt, int kind)
	{
		Viberator vb = new Viberator();
		vb.set(vx, vy, vz, freq, dt, kind);
		addEffect(vb);
	}

	public void zoom(float s, int dt)
	{ 
		// The target is relative to the scale when called. Example: scale 2 with s=1.5 aims at 3.
		Scaler sc = new Scaler(scale.x*s, scale.y*s, scale.z*s, dt);
		addEffect(sc);      
	}

	public void zoomTo(float sx, float sy, float sz, int dt)
	{ 
		Scaler sc = new Scaler(sx, sy, sz, dt);
		addEffect(sc);      
	}

	public void size(float sx, float sy, float sz)
	{ 
		scale.set(sx, sy, sz);
		updateMatrix();
		updateBounds();
	}

	public void move(float mx, float my, float mz, int dt)
	{ 
		Mover mv = new Mover(mx, my, mz, dt);
		addEffect(mv);      
	}
	
	/**
	 * Worked cases: lv 1 is false at LOD 4, and false at LOD 3 off camera; lv 2 needs LOD below 3
	 * or being on camera; lv 3 and 4 also need the draft effects setting off. Other levels always
	 * pass.
	 */
	public boolean generatable(int lv)
	{
		switch (lv)
		{
		case 1:
			return (attr.lod < 4 && (attr.lod < 3 || incamera));
		case 2:
			return (attr.lod < 3 || incamera);
		case 3:
			return (attr.lod < 3 && incamera &&
						!ClientSetting.getSetting().disp.draftefx);
		case 4:
			return (attr.lod < 2 && incamera &&
						!ClientSetting.getSetting().disp.draftefx);
		default:
			return true;
		}
	}

	private boolean inMyRoom() {
		GetAmped2 ga = GetAmped2.getAmped2();
		if(ga == null) return false;
		if(ga.getStageConnector() == null) return false;
		Stage stage = ga.getStageConnector().getStage();
		if(stage == null) return false;
		
		// True only when the stage mode is 14.
		if(stage.getStageMode() == 14) {
			return true;
		}
		return false;
	}
	

	private float cameraOffset() {
		GetAmped2 ga = GetAmped2.getAmped2();
		if(ga == null) return 0;
		if(ga.getStageConnector() == null) return 0;
		Camerawork camera = ga.getStageConnector().getCamerawork();
		if (camera instanceof Camerawork.Room) {
			Camerawork.Room room = (Camerawork.Room)camera;
		}
		return 0;
	}
	
	/**
	 * o may be a param name that is looked up first; only KGLGenerationData builds a model, and
	 * anything else returns null.
	 */
	public KGLScriptModel generateModel(Object o, String script, int lv,
											Vector3D poffs, Quaternion qoffs,
											Object data)
	{
		if (!generatable(lv)) return null;
		if (o instanceof String) o = getParam((String)o);
		if (o instanceof KGLGenerationData)
		{
			KGLGenerationData gen = (KGLGenerationData)o;
			KGLScriptModel m = gen.getModel(this, poffs, qoffs, data);

			if (m != null && script != null && m.script != null)
			{
				m.script.getKClass().getKMethod(script);
			}
			if (m != null)
			{
				// A model already linked to a source connection becomes this model's child;
				// otherwise it goes straight into the scene, if there is one.
				if (m.srcconn != null)
				{
					addConnection(m.srcconn);
				}
				else if (scene != null)
				{
					// if my room, rotate particle.
					if (inMyRoom() && gen.view != null && gen.view.indexOf(".ptc") > 0) {
						// Angles are converted from degrees to radians, with 45 degrees added to
						// the heading for ".ptc" views.
						Quaternion.getHPBQuaternion((45.0f+gen.h)/180.0f*3.1415927f, (gen.p)/180.0f*3.1415927f, gen.b/180.0f*3.1415927f, m.rot);
						m.updateMatrix();
					}
					
					scene.add(m);
				}
				if (script != null)
				{
					// The generation data's sv values are copied into the new script before the
					// method starts.
					if (gen.sv != null)
					{
						if (m.getRaldelinScript() instanceof KGLScript)
						{
							KGLScript ks = (KGLScript)(m.getRaldelinScript());
							ks.sv().set(gen.sv);
						}
					}
					m.startScript(script);
				}
			}
			return m;
		}
		return null;
	}

	/**
	 * The new model is detached: its matrix holds this model's global matrix and its bounds are a
	 * copy.
	 */
	public KGLScriptModel getSnapShotScriptModel()
	{
		KGLScriptModel m = new KGLScriptModel();
		m.setModel(getSnapShot());
		m.setClock(getClock());
		getGlobalMatrix(m.mat);
		m.bounds.set(bounds);
		return m;
	}

	// Type 3 has its own route below and takes type 0's pieces and lifetime.
	static final int[] exdivnum = {5, 10, 12, 5};
	static final float[] exdivrnd = {0.2f, 0.1f, 0.5f, 0.2f};
	static final int[] exkilltime = {500, 1000, 800, 500};
	static final int[] exkillrnd = {0, 400, 400, 0};

	public void explode()
	{
		explode(0);
	}

	public void explode(int type)
	{
		// Only static, morph and skin views can explode, and only while on camera. type must be
		// 0..3 or the tables are indexed out of range.
		if( !(obj instanceof StaticModel) &&
			!(obj instanceof MorphModel) &&
			!(obj instanceof SkinModel) ) return;
		if (!incamera) return;
		int exdiv = exdivnum[type];
		float exrnd = exdivrnd[type];
		// Example: type 1 lives 1000 ms plus a random part from rndi(400).
		int exkill = exkilltime[type] + KScript.rndi(exkillrnd[type]);
		KGLScriptModel m = new KGLScriptModel();
		// Rotation and scale only; the position is added last as a pure translation.
		m.mat.set(mat).setTranslate(0, 0, 0);

		ExplosionModel em = new ExplosionModel();
		if (obj instanceof SkinModel)
		{
			// A skin model explodes its first static mesh; the centre is taken from that mesh's
			// points.
			StaticModel sm = (StaticModel)(obj.getStaticModels()[0]);
			ExplosionModelFactory.getCenter(sm.getModelData(0).pts, sm.getModelData(0).pointnum, em.center);
			em.center.transform(m.mat);
		}
		else if (obj instanceof StaticModel)
		{
			StaticModel sm = (StaticModel)obj;
			ExplosionModelFactory.getCenter(sm.getModelData(0).pts, sm.getModelData(0).pointnum, em.center);
			em.center.transform(m.mat);
		}
		else
		{
			em.center.set(0, 0, 0);
			em.center.transform(m.mat);
		}

		for (int l = 0; l < exdiv; l++)	{ em.randomDivide(exrnd); }
		if (obj instanceof SkinModel)
		{
			em.addStaticModel((StaticModel)(obj.getStaticModels()[0]), null, m.mat.set(mat).setTranslate(0, 0, 0));
		}
		else if (obj instanceof StaticModel)
		{
			em.addStaticModel((StaticModel)obj, null, m.mat.set(mat).setTranslate(0, 0, 0));
		}
		else
		{
			em.addMorphModel((MorphModel)obj, null, m.mat.set(mat).setTranslate(0, 0, 0));
		}
		m.setModel(em);
		m.setClock(getClock());

		Matrix gm = getGlobalMatrix(new Matrix());
		// From here the pieces carry the rotation and the model matrix carries only the world
		// position.
		m.mat.init().setTranslate(gm.e[12], gm.e[13], gm.e[14]);
		// Bounds are padded by 5 so the scattering pieces stay inside.
		m.bounds.set((boundbody)).transform(m.mat).expand(5);
		m.attr.set(obj.attr);
		m.attr.visible = true;
		switch (type)
		{
			case 1:
				em.createRadioRoute(4, 0.0005f, 21, 5, 10);
				break;

			case 2:
				em.createRadioRoute(9, 0, 24, 3, 24);
			break;

			case 3:
				em.createRadioRoute(2, 0.0005f, 8, 1, 4);
			break;

			default:
				em.createRadioRoute(6, 0.002f, 0, 0, 12);
		}
		m.kill(m.getClock().getTime()+exkill);
		// scene must be set, or this throws after all the work above.
		scene.add(m);
	}
	
	public void startIllusion(int type)
	{
		endIllusion();
		IllusionEffect ie = new IllusionEffect(type);
		addEffect(ie);
		illusion = ie;
	}

	/**
	 * Each comma-separated entry loses its first two characters and is parsed as hex. Example:
	 * 0x80ff0000 becomes -2130771968 as an int. More colors than mix colors is rejected; extra mix
	 * colors are allowed. Short or non-hex entries throw.
	 */
	public void startIllusion(String c, String mc, int i, int b)
	{
		if( RaldelinUtil.isEmpty(c) || RaldelinUtil.isEmpty(mc) ) return;
		String[] colors = c.split(",");
		String[] mixColors = mc.split(",");
		
		if (colors.length > mixColors.length)
		{
			System.out.println("KGLScriptModel startIllusion ArrayLengthError... color:" +colors.length + " > mixcolor:" + mixColors.length);
			return;
		}
		
		int[] cols = new int[colors.length];
		int[] mcols = new int[mixColors.length];
		
		for (int m = 0 ; m < colors.length || m < mixColors.length; m++)
		{
			if (m < colors.length)
			{
				colors[m] = colors[m].substring(2);
				cols[m] = Long.valueOf(colors[m], 16).intValue();
			}

			if (m < mixColors.length)
			{
				mixColors[m] = mixColors[m].substring(2);
				mcols[m] = Long.valueOf(mixColors[m], 16).intValue();
			}
		}
					
		endIllusion();
		IllusionEffect ie = new IllusionEffect(cols, mcols, i, b);
		addEffect(ie);
		illusion = ie;
	}
	
	public void endIllusion()
	{
		// end() is called but the effect is not taken off the effect list here.
		if (illusion != null)
		{
			illusion.end();
			illusion = null;
		}
	}
	
	/**
	 * Needs a running animation and the named joint. The boom model is connected to this model and
	 * lives for 1000 ms.
	 */
	public KGLScriptModel swingBoom(String parts, String s, float scale, float len, float rot)
	{
		Animation a = getAnimation();
		JointModelBase.Joint j = findJoint(parts);
		if (a == null || j == null) return null;
		ModelData md = (ModelData)ResourceManager.getContent(s);

		if (md == null)
		{
			System.out.println("SwingBoom ModelData not found : " + s);
			return null;  
		}
		SwingBoomModel sb = new SwingBoomModel();
		sb.setModelData(md);
		sb.setMotion(getCurrentMotion(), j, a, scale, 16);
		KGLScriptModel m = new KGLScriptModel();
		m.setClock(getClock());
		m.setModel(sb);
		m.bounds.set(0, 0, 0, 3, 3, 3);
		m.attr.blend = 1;
		m.kill(getClock().getTime() + 1000);
		addConnection(m);
		return m;
	}

	public int numRunningEffects()
	{
		return (effects != null)? effects.size() : 0;
	}

	public Effect effectAt(int i)
	{
		// Throws when no effect was ever added.
		return (Effect)effects.get(i);
	}

	protected void effectProc(long t)
	{
		if (effects != null)
		{
			for (int l = 0; l < effects.size(); l++)
			{
				Effect e = (Effect)effects.get(l);
				// A result of 0 or more means the effect is done: it is finished, unlinked and
				// removed, and l-- keeps the next effect from being skipped.
				if (e.giveEffect(t) >= 0)
				{
					e.finish();
					e.m = null;
					effects.remove(l--);
				}
			}
		}
	}

	public void addEffect(Effect e)
	{
		addEffect(e,null);
	}

	public void addEffect(Effect e, KGLScriptModel scm)
	{
		if (effects == null) effects = new ArrayList(4);
		// Adding an effect again does not duplicate it, but setModel restarts it.
		if (!effects.contains(e)) effects.add(e);
		// The start time is the last update time, not the current clock time.
		e.setModel( (scm!=null)? scm : this, updatedtime);
	}
	
	public void removeEffect(Effect e)
	{
		if (effects != null)
		{
			// finish runs even if e is not in the list.
			e.finish();
			e.m = null;
			effects.remove(e);
		}
	}
	public void clearEffects()
	{
		if (effects != null)
		{
			for (int l = 0; l < effects.size(); l++)
			{
				Effect e = (Effect)effects.get(l);
				e.finish();
			}
			// Unlike removeEffect, the effects keep their model reference.
			effects = null;
		}
	}

	public void setBillboardBank(float r)
	{ 
		bbbank = r;
	}

	/**
	 * Takes the model's local z axis through the model and camera matrices, and sets the bank to
	 * the angle of its screen-plane direction plus offsr. Without a camera, or when the axis
	 * points straight along the view, the bank is offsr.
	 */
	public void setBillboardBankYZ(float offsr)
	{ 
		if( scene == null || scene.camera == null )
		{
			bbbank = offsr;
			return;
		}
		Vector3D v = ((Scene)scene).v3_1.set(0, 0, 1).transform0(mat).transform0(
			scene.camera.getMatrix());
		if( v.y == 0 && v.x == 0 )
		{
			bbbank = offsr;
			return;
		}
		bbbank = KMath.getDir(v.x, v.y) + offsr;
	}

	public void setBillboardPitch(float r)
	{ 
		bbpitch = r;
	}
	
	public void setBillboardHead(float r)
	{ 
		bbhead = r;
	}
	
	public void setBillboardSize(float s)
	{ 
		if( getModel() instanceof BillboardModel )
		{
			((BillboardModel)getModel()).setSize(s);
		}
	}

	public Mixture getMixture()
	{
		if( mixes == null ) return null;
		// Returns the highest-priority mixture whose mode is not 0; empty slots found during the
		// scan are cleared.
		for(int l = 3; l >= 0; l--)
		{
			if( mixes[l] != null )
			{
				if( mixes[l].mode != 0 ) return mixes[l];
				else mixes[l] = null;
			}
		}
		return null;
	}

	public void setMixture(Mixture o)
	{
		if( mixes == null ) mixes = new Mixture[4];
		// The priority is clamped. Example: prio 7 uses slot 3, and a different mixture in that
		// slot gets mode 0.
		int i = KMath.clamp(o.prio, 0, 3);
		if( mixes[i] != null && mixes[i] != o ) mixes[i].mode = 0;
		mixes[i] = o;
	}

	public void removeMixture(int prio)
	{
		if( mixes == null ) return;
		// prio is not clamped here; values outside 0..3 throw.
		if( mixes[prio] != null ) mixes[prio].finishNow();
	}

	public void clearMixtures()
	{
		if( mixes != null )
		{
			for(int l = 0; l < 4; l++) mixes[l] = null;
		}
	}
	
	public void updateMixtures(Camera c, Matrix cmat)
	{
		if( mixes == null ) return;
		for(int l = 0; l < 4; l++)
		{
			if( mixes[l] == null ) continue;
			// Mixtures owned by another model are skipped so their owner updates them.
			if( mixes[l].owner != this ) continue;
			mixes[l].updateMotion(c, cmat);
		}
	}

	public boolean containsMixture(Mixture o)
	{
		if( o == null || mixes == null ) return false;
		for(int l = 0; l < 4; l++)
		{
			if( mixes[l] == o ) return true;
		}
		return false;
	}

	public Mixture createMixture(MixtureData md)
	{
		return createMixture(md, new Mixture());
	}

	public Mixture createMixture(MixtureData md, Mixture m)
	{
		m.init();
		m.setOwner(this);
		m.tex = Texture.fromResource(ResourceManager.getResource(md.tex));
		// The texture is wrapped only when the resource loads.
		if( m.tex != null ) m.tex = new GCTexture(m.tex);
		m.R = md.R; m.G = md.G; m.B = md.B; m.A = md.A;
		m.scale.set(md.scale);
		m.blend = md.blend;
		m.mode = md.mode;
		m.prio = md.prio;
		return m;
	}
	
	public String toString()
	{
		return "KGLScriptModel[" + obj + "]";
	}

	public boolean picking(Vector3D q, Vector3D w, Scene.DrawingModel mdl)
	{
	    // A hit is any check0 result of 0 or more.
	    if( mdl.bounds.check0(q, w) >= 0.0f ) return true;
		return false;
	}
    
	public boolean performPicking(int id)
	{
		// Other event IDs start nothing; true is returned in every case.
		switch( id )
		{
      		case 501:
		  		startScript("mousedown");
		  		break;
      		case 502:
		  		startScript("mouseup");
		  		break;
      		case 506:
		  		startScript("mousein");
		  		break;
      		case 507:
		  		startScript("mouseout");
		  		break;
		}
		return true;
	}

	/**
	 * Lifecycle: addEffect calls setModel, which records the start and calls init; effectProc
	 * calls giveEffect on each body update until it returns 0 or more; then finish runs.
	 */
	public abstract static class Effect
	{
		protected long starttime;
		public KGLScriptModel m;
		
		public void setModel(KGLScriptModel _m, long time)
		{
			m = _m;
			starttime = time;
			init();
		}

		public KGLScriptModel getScriptModel()
		{
			return m;
		}
		
		public abstract void init();
		public abstract int giveEffect(long t);
		public abstract void finish();
	}

	/**
	 * Steps at fixed intervals. Example: accuracy 20, updatetime 1000 and t=1065 give a limit of
	 * 1045, so updateEffect runs at 1000, 1020 and 1040 and updatetime ends at 1060. It returns -1
	 * while no step has finished.
	 */
	public static abstract class EffectExtension extends Effect
	{
		protected int accuracyTime; // = 20ms
		protected long updatetime;
		
		public EffectExtension()
		{
			this(20);
		}
		
		public EffectExtension(int accuracy)
		{
			accuracyTime = accuracy;
		}
		
		public void setModel(KGLScriptModel scm, long time)
		{
			super.setModel(scm, time);
			// Stepping starts from the model's last update time.
			updatetime = m.updatedtime;
		}
		
		public int giveEffect(long t)
		{
			int b = -1;
			t -= accuracyTime;
			while( t >= updatetime )
			{
				if( (b = updateEffect()) >= 0 ) return b;
				updatetime += accuracyTime;
			}
			return b;
		}

		public abstract int updateEffect();
	}

	/**
	 * Overrides these methods to do nothing or return null, false or 0. setModel is empty, so obj
	 * stays null and update returns alive without doing any work.
	 */
	public static class EmptySCM extends KGLScriptModel
	{
		public void setData(ScriptModelData d) {}
		public void setData(ScriptModelData d, Object subdata) {}
		public void initScript(ScriptModelData d) {}
		public void setModel(KGLModel m) {}
		public void requestUpdate() {}
		protected void updateBody(int dt) {}
		public void draw(Scene s, GLGraphics g) {}
		public void setScene(Scene s) {}
		public void autoLOD(boolean b) {}
		public void depthTest(boolean b) {}
		public boolean inCamera() { return false; }
		public void putParam(String key, Object o) {}
		public Object getParam(String key) { return null; }
		public void fadeColor(float r, float g, float b, float a, int dt) {}
		public void flicker(int beat, int w, int dt) {}
		public void setAnimationHook(String s) {}
		public boolean animationHookedOn(AnimationHookMethod m) { return true; }
		public KGLSound playSound(int id, int ch, float pitch, float vol) { return null; }
		public void roll(Vector3D r, int dt) {}
		public void rotate(Quaternion r, int dt) {}
		public void rotate(Quaternion r0, Quaternion r, int dt) {}
		public boolean generatable(int lv) { return false; }
		public KGLScriptModel generateModel(Object o, String script, int lv, Vector3D poffs, Quaternion qoffs, Object data) { return null; }
		public int numRunningEffects() { return 0; }
		public Effect effectAt(int i) { return null; }
		protected void effectProc(long t) {}
		public void addEffect(Effect e) {}
		public void removeEffect(Effect e) {}
		public void clearEffects() {}
		public void setBlend(int b, boolean base) {}
		public void setRenderType(int r, boolean base) {}
		public void setColor(float r, float g, float b, float a, boolean base) {}
		public void setAlphaTest(boolean b, boolean base) {}
		public void setLOD(int lv, boolean base) {}
		public void setEdge(boolean b) {}
		public void setVisible(boolean b) {}
	}
}
