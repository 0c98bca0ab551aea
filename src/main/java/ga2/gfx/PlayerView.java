/*
 * Draws a player's look from a set of part views that subclasses supply through getParts and
 * getAccsParts, and drives those parts' scripts, actions, animation and visibility. A draw call
 * hands the scene to one static PlayerViewRenderer, updates every part, lets the subclass queue
 * models through setupDrawModel, renders the queued opaque and blended models in passes chosen by
 * render mode, then restores scene state. The renderer and its two 100-slot queues are static and
 * shared by all instances, so one draw must finish before another starts. Each PartsView maps
 * action ids to script methods named in viewkm.
 */
package ga2.gfx;

import ga2.data.AccessoryData;
import ga2.data.PlayerViewData;
import ga2.data.StageConstants;
import ga2.data.StyleData;
import ga2.setting.GameSetting;
import ga2.stage.StagePlayerData;

import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.gfx.Attribute;
import raldelin.gfx.GLArray;
import raldelin.gfx.GLConstants;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Mixture;
import raldelin.gfx.Scene;
import raldelin.gfx.SkinModel;
import raldelin.gfx.StaticModel;
import raldelin.scp.KGLScript;
import raldelin.scp.KMethod;
import raldelin.util.Clock;

public abstract class PlayerView extends KGLModel{
	PlayerViewData pvd;
	protected boolean accsupdate;
	int stagemode=-1;
	protected int viewmask=-1;
	protected int vanishparts;
	protected static final Matrix m_0=new Matrix();
	
	/**
	 * Only a non-null new data object that is not equal to the stored one asks for a reset; a null
	 * _pvd never does, and _psd is not looked at.
	 */
	public boolean needsResetData(PlayerViewData _pvd,StagePlayerData _psd){
		if(_pvd!=null&&!_pvd.equals(pvd))return true;
		return false;
	}
	public void setData(PlayerViewData _pvd,StagePlayerData _psd){
		// Stores whatever clone() returns; a null _pvd throws here.
		pvd=(PlayerViewData)_pvd.clone();
	}
	/**
	 * Passes the clock on to every non-null part as well as this model.
	 */
	public void setClock(Clock c){
		super.setClock(c);
		PartsView accs[]=getParts();
		for(int l=0;l<accs.length;l++){
			if(accs[l]!=null)accs[l].setClock(c);
		}
	}

	public PlayerViewData getViewData(){
		return pvd;
	}
	public SkinModel getBody(){return null;}
	public StyleData.Build getBodyBuild(){return null;}
	public void setStageMode(int smode){stagemode=smode;}
	public void setVisibleMask(int m){
		viewmask=m;
	}
	public void addVanishPartsMask(int mask){
		vanishparts|=mask;
	}
	public void resetVanishPartsMask(){
		vanishparts=0;
	}
	/**
	 * A part bit shows only when it is set in viewmask and clear in vanishparts. With the defaults
	 * (viewmask -1, vanishparts 0) every bit shows; e.g. viewmask 0b0110, vanishparts 0b0010 hides
	 * p=0b0010 but shows p=0b0100.
	 */
	protected boolean isVisible(int p){
		if((vanishparts&p)==0&&(viewmask&p)!=0)return true;
		return false;
	}
	/**
	 * Only raises a flag; the next draw runs _update on each part and clears it, so parts advance
	 * once per update call however many draws follow.
	 */
	public boolean update(){
		accsupdate=true;
		return true;
	}
	/**
	 * pushScene must come first because updateParts reads the scene's model matrix; popScene
	 * restores the render mode and drops queued model references.
	 */
	public void draw(Scene s,GLGraphics g){
		pvr.pushScene(s,g);
		pvr.updateParts(getParts(),accsupdate);
		accsupdate=false;
		if(setupDrawModel(pvr))pvr.draw(attr);
		pvr.popScene();
	}
	/**
	 * Subclasses queue models with pvr.addDrawModel and return true; the default false draws
	 * nothing.
	 */
	protected boolean setupDrawModel(PlayerViewRenderer pvr){
		return false;
	}

	public void changeFace(int face){}
	public KGLModel getFace(int face){return null;}
	public void changeHand(int lursk,int rursk){}
	public KGLModel getLHand(int lursk){return null;}
	public KGLModel getRHand(int rursk){return null;}
	public StaticModel getHead(){return null;}
	public void changeSkeleton(int type){}
	public void setBodyMotion(String motion){}
	public String getBodyMotion(){return null;}
	
	public abstract PartsView[] getParts();
	public abstract PartsView[] getAccsParts();
	/**
	 * Returns the first accessory view whose own part is entry id of its accessory's parts array;
	 * a negative or out-of-range id, or no match, gives null.
	 */
	public final PartsView getAccsParts(int id){
		if(id<0)return null;
		PartsView views[]=getAccsParts();
		for(PartsView av:views){
			if(av!=null&&av.accs!=null){
				AccessoryData.Parts ap[]=av.accs.parts;
				if(ap!=null&&id<ap.length&&ap[id]==av.ap)return av;
			}
		}
		return null;
	}
	/**
	 * ft is not passed on to the parts.
	 */
	public void accsAnime(float sf,float ef,float sp,boolean loop,float ft,long time){
		for(PartsView accs:getAccsParts()){
			accs.anime(sf, ef, sp, loop, time);
		}
	}
	public void accsAnime(int parts,float sf,float ef,float sp,boolean loop,float ft,long time){
		PartsView accs=getAccsParts(parts);
		if(accs!=null){
			accs.anime(sf, ef, sp, loop, time);
		}
	}
	public void accsVisible(int parts,boolean v){
		PartsView accs=getAccsParts(parts);
		if(accs!=null){
			accs.setVisible(v);
		}
	}
	private boolean visibleswitch_disable;
	public void accsVisibleSwitch(boolean b){
		visibleswitch_disable=!b;
	}
	/**
	 * A part with visiblemask m is set to visibleswitch when v holds every bit of m, else to its
	 * opposite. E.g. m=0b0101, v=0b0111: (v^m)&m=0, so visibleswitch; v=0b0100 gives 0b0001, so
	 * the opposite. Parts with m=0 and a v of 0 change nothing.
	 */
	public void accsVisibleMode(int v){
		if(visibleswitch_disable)return;
		if(v==0)return;
		PartsView accs[]=getParts();
		for(int l=0;l<accs.length;l++){
			if(accs[l]!=null){
				int m=accs[l].ap.visiblemask;
				if(m!=0)accs[l].setVisible(((v^m)&m)==0?accs[l].ap.visibleswitch:!accs[l].ap.visibleswitch);
			}
		}
	}
	public void accsViewAction(int aid,int subid,float spd){
		PartsView accs[]=getParts();
		for(int l=0;l<accs.length;l++){
			if(accs[l]!=null)accs[l].setViewAction(aid,subid,spd);
		}
	}
	/**
	 * Skips view-accessory parts; returns true if any part started the script.
	 */
	public boolean accsScript(String s){
		boolean ret=false;
		PartsView accs[]=getParts();
		for(int l=0;l<accs.length;l++){
			if(accs[l]!=null&&!accs[l].isViewAccsParts())ret|=accs[l].startScript(s);
		}
		return ret;
	}
	public boolean accsScript(int parts,String s){
		PartsView accs=getAccsParts(parts);
		if(accs!=null){
			return accs.startScript(s);
		}
		return false;
	}
	public void headAnime(float sf,float ef,float sp,boolean loop,float ft){}
	
	/**
	 * Holds per-draw scene state and the queues of models to draw for the PlayerView currently
	 * drawing.
	 */
	protected static class PlayerViewRenderer implements GLConstants{
		Scene s;
		GLGraphics g;
		int rendermode;
		Mixture mix;
		int drawnum;
		int blendnum;
		/**
		 * Saves GL attribute state, restored in popScene, and empties both queues.
		 */
		void pushScene(Scene _s,GLGraphics _g){
			s=_s;
			g=_g;
			rendermode=_s.getRenderMode();
			mix=_s.getMixture();
			g.kglPushAttrib(16384);
			blendnum=0;
			drawnum=0;
		}
		/**
		 * Clears model references in the used slots so queued models are not kept between frames;
		 * the slot objects stay for reuse.
		 */
		void popScene(){
			g.kglPopAttrib();
			s.setRenderMode(rendermode);
			mix=null;
			for(int l=0;l<drawnum;l++)draws[l].model=null;
			for(int l=0;l<blendnum;l++)blends[l].model=null;
			blendnum=0;
			drawnum=0;
		}
		/**
		 * Every part shares the scene's model matrix object as gmat, read later by
		 * getGlobalMatrix.
		 */
		void updateParts(PartsView parts[],boolean update){
			Matrix m=s.getModelMatrix();
			for(int l=0;l<parts.length;l++){
				if(parts[l]==null)continue;
				parts[l].scene=s;
				parts[l].gmat=m;
				if(update)parts[l]._update();
			}
		}
		void addDrawModel(KGLModel mdl,Matrix m){
			addDrawModel(mdl,m,false,null,2);
		}
		void addDrawModel(KGLModel mdl,Matrix m,boolean cullfront){
			addDrawModel(mdl,m,cullfront,null,2);
		}
		void addDrawModel(KGLModel mdl,Matrix m,boolean cullfront,Attribute attr){
			addDrawModel(mdl,m,cullfront,attr,2);
		}
		/**
		 * The model goes to the opaque queue when the chosen attribute has blend 0, else to the
		 * blended queue; when that queue is full the model and its children are dropped. Slots
		 * beyond the first ten start null and are created here, then kept. A null m queues an
		 * identity matrix. Each alive child connection is then queued with its joint-transformed
		 * matrix, its own shadow state and the parent's attr.
		 */
		void addDrawModel(KGLModel mdl,Matrix m,boolean cullfront,Attribute attr,int shadow){
			Attribute a=attr!=null?attr:mdl.attr;
			DrawingModel dm;
			if(a.blend==0){
				if(drawnum>=draws.length)return;
				dm=draws[drawnum];
			}else{
				if(blendnum>=blends.length)return;
				dm=blends[blendnum];
			}
			if(dm==null)dm=new DrawingModel();
			if(m==null)dm.init();else dm.set(m);
			dm.model=mdl;
			dm.cullfront=cullfront;
			dm.attr=a;
			dm.shadowstate=shadow;
			if(a.blend==0)draws[drawnum++]=dm;
			else blends[blendnum++]=dm;
			//子供の転写
			if(mdl instanceof KGLScriptModel){
				KGLScriptModel scm=(KGLScriptModel)mdl;
				for(int l=0;l<scm.dstconnnum;l++){
					KGLScriptModel k=scm.dstconns[l].dst;
					if(!k.alive)continue;
					//子供の関節情報
					m_0.set(k.mat);
					scm.dstconns[l].jointTransform(m_0);
					// Combines the parent's queued matrix with the child's local transform,
					// leaving the result in m_0.
					dm.mult34(m_0,m_0);
					addDrawModel(k, m_0,cullfront,attr,k.getShadowState());
				}
			}
		}
		/**
		 * Modes 1 and 5 draw once; otherwise an opaque attr draws pass 3 then pass 2, and a
		 * blended attr draws passes 2 and 6 only while the scene has drawn fewer than 70 items,
		 * else one pass in the current mode. The scene's mode is set back afterwards.
		 */
		void draw(Attribute attr){
			if(rendermode==1||rendermode==5){
				_draw(attr,rendermode);
			}else if(attr.blend==0){
				s.setRenderMode(3);
				_draw(attr,3);
				s.setRenderMode(2);
				_draw(attr,2);
				s.setRenderMode(rendermode);
			}else{
				if(s.getDrawNum()<70){
					s.setRenderMode(2);
					_draw(attr,2);
					s.setRenderMode(6);
					_draw(attr,6);
				}else{
					_draw(attr,rendermode);
				}
				s.setRenderMode(rendermode);
			}
		}

		/**
		 * Modes 3 and 6 draw only entries whose attr.drawedge is set. Opaque entries go first with
		 * depth writes on, then blended ones; the scene mixture is cleared around parts whose
		 * accessory sets nomix, and also around blended entries whose blend is not 1.
		 */
		void _draw(Attribute attr,int mode){
			boolean drawedge=mode==3||mode==6;

			g.kglSetEnable(3042,false);
			g.kglDepthMask(true);
			for(int l=0;l<drawnum;l++){
				if(!drawedge||draws[l].attr.drawedge){
					boolean nomix=false;
					if(draws[l].model instanceof PlayerAvatorView.PartsView){
						PlayerAvatorView.PartsView view=(PlayerAvatorView.PartsView)draws[l].model;
						if(view.accs!=null){
							nomix=view.accs.nomix;
						}
					}
					if(nomix)s.setMixture(null);
					drawOpaque(draws[l],mode);
					if(nomix)s.setMixture(mix);
				}
			}
			// In mode 5 blending and the alpha test are not switched on for the blended queue.
			if(mode!=5){
				g.kglSetEnable(3042,true);
				g.kglAlphaFunc(518,0.1f);
			}
			for(int l=0;l<blendnum;l++){
				if(!drawedge||blends[l].attr.drawedge){
					boolean nomix=blends[l].attr.blend!=1;
					if(blends[l].model instanceof PlayerAvatorView.PartsView){
						PlayerAvatorView.PartsView view=(PlayerAvatorView.PartsView)blends[l].model;
						if(view.accs!=null){
							nomix|=view.accs.nomix;
						}
					}
					if(nomix)s.setMixture(null);
					drawTransparent(blends[l],mode);
					if(nomix)s.setMixture(mix);
				}
			}
			g.kglDepthMask(attr.blend==0);
		}
		
		/**
		 * Shared scratch: a model's own attr is swapped for the queued one while it draws and put
		 * back after, so one model can be queued with different attributes.
		 */
		final Attribute savedAttr=new Attribute();
		
		void drawOpaque(DrawingModel dm,int mode){

			// In mode 1 entries with neither low shadow bit set are skipped; the default state 2
			// passes.
			if(mode==1&&
					(dm.shadowstate&3)==0)return;
			g.kglPushMatrix();
			g.kglMultMatrix(dm.e);
			// Face culling is switched for this model and set back after it draws.
			if(dm.cullfront)g.kglCullFace(1028);

			savedAttr.set(dm.model.attr);
			dm.model.attr.set(dm.attr);

			dm.model.draw(s,g);
			
			dm.model.attr.set(savedAttr);
			
			if(dm.cullfront)g.kglCullFace(1029);
			g.kglPopMatrix();
		}
		void drawTransparent(DrawingModel dm,int mode){

			if(mode==1&&
					(dm.shadowstate&3)==0)return;
			g.kglPushMatrix();
			g.kglMultMatrix(dm.e);
			dm.attr.setBlend(g);
			if(dm.cullfront)g.kglCullFace(1028);

			savedAttr.set(dm.model.attr);
			dm.model.attr.set(dm.attr);

			// Depth writes for a blended entry stay on only outside mode 5, with drawedge set and
			// rendertype other than this value.
			g.kglDepthMask(mode!=5&&
				dm.attr.drawedge&&
				dm.attr.rendertype!=131151);
			dm.model.draw(s,g);
			
			dm.model.attr.set(savedAttr);
			
			if(dm.cullfront)g.kglCullFace(1029);
			g.kglPopMatrix();
		}
	}
	
	/**
	 * Shared by all PlayerView instances; only the first ten slots of each queue are made in the
	 * static block.
	 */
	private static final PlayerViewRenderer pvr=new PlayerViewRenderer();
	private static final DrawingModel draws[]=new DrawingModel[100];
	private static final DrawingModel blends[]=new DrawingModel[100];
	private static class DrawingModel extends Matrix{
		KGLModel model;
		boolean cullfront;
		Attribute attr;
		int shadowstate;
	}
	static{
		for(int l=0;l<10;l++){
			draws[l]=new DrawingModel();
			blends[l]=new DrawingModel();
		}
	}
	
	/**
	 * Pulls the first three bytes of each 4-byte group toward 255 by pow percent and copies the
	 * fourth. E.g. pow=60, byte 100: (255*40+100*60)/100=162; pow=100 keeps the byte, pow=0 gives
	 * 255; the clamp keeps results in 0..255. A null src gives null.
	 */
	public static GLArray getNewColorArray(GLArray src,int pow,int color){
		if(src==null)return null;
		byte[] b=new byte[src.getSize()];
		src.getArray(b,0,0,b.length,null);
		int ipow=100-pow;
		for(int l=0;l<b.length;l+=4){
			b[l]=(byte)KMath.clamp((255*ipow+(b[l]&0xff)*pow)/100,0,255);
			b[l+1]=(byte)KMath.clamp((255*ipow+(b[l+1]&0xff)*pow)/100,0,255);
			b[l+2]=(byte)KMath.clamp((255*ipow+(b[l+2]&0xff)*pow)/100,0,255);
		}
		return new GLArray(32886,b.length,b);
	}
	/**
	 * A scripted model for one accessory part, optionally attached to a joint of the body and an
	 * offset matrix.
	 */
	public abstract class PartsView extends KGLScriptModel{
		AccessoryData accs;
		AccessoryData.Parts ap;
		JointModelBase.Joint j;
		Matrix gmat;
		Matrix ofsmat;
		private KGLScript scp;
		/**
		 * One slot per viewkm entry, filled with the matching script method in initScript.
		 */
		private KMethod actkm[]=new KMethod[viewkm.length];
		private boolean init;
		public PartsView(AccessoryData a,AccessoryData.Parts p){
			accs=a;
			ap=p;
			setData(p.getScriptModelData());
			// Shadow state 2 lets the part draw in render mode 1.
			setShadowState(2);
		}
		protected void setJoint(KGLModel model,int parts){
			// A negative parts index means no joint; otherwise the joint is looked up by its name
			// in StageConstants.partsname.
			j=parts<0?null:model.findJoint(StageConstants.partsname[parts]);
		}
		protected void setOffsetMatrix(Matrix m){
			ofsmat=m;
		}
		public AccessoryData getAccsData(){return accs;}
		public AccessoryData.Parts getAccsDataParts(){return ap;}
		public abstract boolean isBodyParts();
		public abstract boolean isViewAccsParts();
		private void setActionKMethod(int id,KMethod km){
			if(id>=0&&id<actkm.length)actkm[id]=km;
		}
		public String getPartsParentBodyBuildType(){
			if(pvd==null)return null;
			StyleData.Body body=GameSetting.getSetting().getBody(pvd.body);
			if(body!=null)return body.build;
			return null;
		}
		
		private KMethod getActionKMethod(int id){
			return id>=0&&id<actkm.length?actkm[id]:null;
		}
		/**
		 * Only a KGLScript gets its action methods resolved; each non-null viewkm name is looked
		 * up in the script's class.
		 */
		public void initScript(ScriptModelData d){
			super.initScript(d);
			if(script instanceof KGLScript){
				scp=(KGLScript)script;
			}else return;
			for(int l=0;l<viewkm.length;l++){
				if(viewkm[l]!=null)setActionKMethod(l,scp.getKClass().getKMethod(viewkm[l]));
			}
		}
		/**
		 * subid and spd are unused. E.g. aid 0 becomes index 3, the first "stop"; an index out of
		 * range hands startScript a null method.
		 */
		public boolean setViewAction(int aid,int subid,float spd){
			//アクションIDはviewkmの3番目以降に対応
			aid+=3;
			return startScript(scp,getActionKMethod(aid),0);
		}
		protected boolean enableSkillEffect(){return false;}
		protected Mixture getSkillEffect(){return null;}
		/**
		 * With no scene yet m becomes identity; otherwise m is overwritten with gmat times the
		 * joint matrix times the offset, skipping missing ones.
		 */
		public Matrix getGlobalMatrix(Matrix m){
			if(scene==null)return m.init();
			m.set(gmat);
			if(j!=null)m.mult34(j.matrix);
			if(ofsmat!=null)m.mult34(ofsmat);
			return m;
		}
		/**
		 * The "start" script runs on the first update after construction or after clearInit.
		 */
		protected void _update(){
			if(!init){
				startScript("start");
				init=true;
			}
			update();
		}
		/**
		 * When skill effects are on, the effect mixture replaces the scene's for this draw and the
		 * previous one is put back.
		 */
		public void draw(Scene s,GLGraphics g){
			Mixture smix=null;
			if(enableSkillEffect()){
				smix=s.getMixture();
				Mixture mix=getSkillEffect();
				mix.updateMotion(s.camera, mat);
				mix.setup(g);
				s.setMixture(mix);
			}
			super.draw(s,g);
			if(enableSkillEffect()){
				s.setMixture(smix);
			}
		}
		public void clearInit(){
			init=false;
		}
		/**
		 * Colour of another accessory part as RGBA, or opaque white when no part matches id.
		 */
		public float[] getAccsColor(int id){
			PartsView av=getAccsParts(id);
			return av!=null
			?new float[]{av.attr.R,av.attr.G,av.attr.B,av.attr.A}
			:new float[]{1,1,1,1};
		}

		
	}
    /**
     * Index order matches script action ids shifted by 3 in setViewAction; null entries give that
     * action no method.
     */
    public static final String viewkm[]={
    	"attack",//攻撃
    	"damage",//被ダメージ
    	"die",//死亡
    	
    	"stop",
    	"stop",
    	"walk",
    	"walk",
    	"jump",
    	"jumpup",
    	"flow",
    	"land",
    	"jump",
    	"jumpup",
    	"flow",
    	"land",
    	"dash",
    	"breke",
    	"fall",
    	"aim",
    	"aimtarget",
    	"dbljump",
    	"sitdown",
    	"sitdown",
    	"standup",
    	"walk",
    	"walk",
    	"chargestop",
    	"chargewalk",
    	null,
    	null,
    	null,
    	null,
    	null,
    	"lastjump",
    	"stop",
    	"flowdash",
    	"flowdashfall",
    	"sitdown",
    	null,
    	null,
    	"fallingfloat",
    };
    
    
}
