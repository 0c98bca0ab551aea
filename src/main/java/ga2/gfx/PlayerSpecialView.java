/*
 * Draws a player whose body is replaced by a model loaded from a script resource, with accessory
 * parts attached to that model's joints. setData must run before update, register or drawing,
 * because it loads the body, records the view name and build, applies the vanish masks and builds
 * the parts array. setupDrawModel queues each part, then queues the body unless mask bit 0x10
 * hides it. Animation, motion and joint calls pass straight through to the body model.
 */
package ga2.gfx;

import ga2.data.AccessoryData;
import ga2.data.PlayerViewData;
import ga2.data.StyleData;
import ga2.setting.GameSetting;
import ga2.stage.StagePlayerData;

import raldelin.data.MotionData;
import raldelin.data.ScriptModelData;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.gfx.Animation;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLModel;
import raldelin.gfx.SkinModel;
import raldelin.util.ResourceManager;

public class PlayerSpecialView extends PlayerView
{
	/**
	 * One shared empty array, so the parts loops run zero times before setData or when the
	 * accessory has no parts.
	 */
	private static final PartsView[] EMPTY_PARTS = new PartsView[0];
	
	public PlayerSpecialView()
	{
		this(true);
	}
	
	public PlayerSpecialView(boolean drawedge)
	{
		initAttrib();
		setEdge(drawedge);
	}
	@Override public boolean needsResetData(PlayerViewData _pvd, StagePlayerData _psd)
	{
		// A rebuild is needed when the stage data names another special view, holds a different
		// build object (compared by reference), or the base class asks for one. A null stage data
		// falls back to the base check alone.
		if( (_psd != null && (!_psd.specialview.equals(specialview) || _psd.build != build))
				|| super.needsResetData(_pvd, _psd) ){
			return true;
		}
		return false;
	}
	@Override public void setData(PlayerViewData _pvd, StagePlayerData _psd)
	{
		super.setData(_pvd, _psd);
		
		specialview = _psd.specialview;
		build = _psd.build;
		ScriptModelData smd = (ScriptModelData)ResourceManager.getContent(_psd.specialview);
		body = smd.getModel();
		// Any non-null value under "vanishbody" sets mask bit 0x10, which later keeps the body out
		// of setupDrawModel.
		if( (smd.params.get("vanishbody")) != null){
			addVanishPartsMask(0x10);
		}
		body.setEdge(attr.drawedge);
		setmotionenabled = _psd.setMotionEnabled;
		
		AccessoryData accessory = GameSetting.getSetting().getAccs(_pvd.accs);
		if( accessory != null ){
			if( accessory.parts != null ){
				addVanishPartsMask(accessory.vanishparts);
				// The array length matches accessory.parts so the indices line up. Slots stay null
				// where the part is null or isCreate is false, and every loop below skips them.
				parts = new PartsView[accessory.parts.length];
				for( int i = 0 ; i < accessory.parts.length ; i++ ){
					if( accessory.parts[i] != null && accessory.parts[i].isCreate() ){
						parts[i] = new PartsView(accessory, accessory.parts[i]);
					}
				}
			}
		}
		setColor(1, 1, 1, 1);
		setRenderType(131119);
	}
	@Override public SkinModel getBody(){
		return (body instanceof SkinModel) ? (SkinModel)body : null;	
	}
	@Override public StyleData.Build getBodyBuild(){ return build; }
	@Override public boolean update()
	{
		super.update();
		body.update();
		return true;
	}
	@Override protected boolean setupDrawModel(PlayerViewRenderer pvr)
	{
		for( int i = 0 ; i < parts.length ; i++ ){
			if( parts[i] != null ){
				// A part without a joint starts from the init() state instead of a joint matrix.
				// The matrix is then built as joint, then offset, then the part's own matrix.
				if( parts[i].j == null ) m_0.init();
				else m_0.set(parts[i].j.matrix);
				if( parts[i].ofsmat != null ) m_0.mult34(parts[i].ofsmat);
				m_0.mult34(parts[i].mat);
				parts[i].setEdge(attr.drawedge);
				pvr.addDrawModel(parts[i],m_0,false,null,parts[i].getShadowState());
			}
		}
		// The body is queued after all parts.
		if( isVisible(0x10) ) pvr.addDrawModel(body,null);
		return true;
	}
	@Override public boolean register(GLGraphics g)
	{
		body.register(g);
		for( int i = 0 ; i < parts.length ; i++ ){
			if( parts[i] != null ) parts[i].register(g);
		}
		return true;
	}
	@Override public void unregister(GLGraphics g)
	{
		body.unregister(g);
		for( int i = 0 ; i < parts.length ; i++ ){
			if( parts[i] != null ) parts[i].unregister(g);
		}
	}
	/**
	 * Only the body counts as an element, and elementAt returns null for any other index, so
	 * accessory parts are never listed here.
	 */
	@Override public int numElement() { return 1; }
	@Override public KGLModel elementAt(int i){
		switch(i){
		case 0: return body;
		}
		return null;
	}
	@Override public Rect3D getModelBounds(Rect3D r, Matrix m)
	{
		// Motion is updated first so the bounds follow the current pose.
		if( body instanceof JointModelBase ) ((JointModelBase)body).updateMotion();
		body.getModelBounds(r,m);
		return r;
	}
	@Override public void setBodyMotion(String _motion)
	{
		// The motion changes only when the stage data allows it, a build is set and the body has
		// joints. If the build lacks the named motion, both the body and the stored name stay
		// unchanged.
		if( setmotionenabled && build != null && body instanceof JointModelBase ){
			MotionData mot = build.getMotion(_motion);
			if( mot != null ){
				((JointModelBase)body).setMotionData(mot);
				motion = _motion;
			}
		}
	}
	@Override public String getBodyMotion()
	{
		return motion;
	}
	@Override public void startAnimation(float sf, float ef, float sp, boolean loop)
	{
		body.startAnimation(sf,ef,sp,loop);
	}
	@Override public void startAnimation(float sf, float ef, float sp, boolean loop, long time)
	{
		body.startAnimation(sf,ef,sp,loop,time);
	}
	@Override public void fadeinAnimation(float sf, float ef, float sp, boolean loop, float ft)
	{
		body.fadeinAnimation(sf, ef, sp, loop, ft);
	}
	@Override public void fadeinAnimation(float sf, float ef, float sp, boolean loop, float ft, long time)
	{
		body.fadeinAnimation(sf, ef, sp, loop, ft, time);
	}
	@Override public Animation getAnimation(){ return body.getAnimation(); }
	@Override public boolean isAnimating(){ return body.isAnimating(); }
	@Override public MotionData getCurrentMotion(){ return body.getCurrentMotion(); }
	@Override public JointModelBase.Joint findJoint(String s){ return body.findJoint(s); }
	@Override public JointModelBase.Joint getJoint(int pid){ return body.getJoint(pid); }
	@Override public PartsView[] getParts(){ return parts; }
	/**
	 * Both getters return the same array.
	 */
	@Override public PartsView[] getAccsParts(){ return parts; }

	public class PartsView extends PlayerView.PartsView
	{
		PartsView(AccessoryData accessory, AccessoryData.Parts part)
		{
			super(accessory,part);
			// This attaches to the enclosing view's body, so the body must already be set; setData
			// assigns it before it creates any parts.
			setJoint(PlayerSpecialView.this.body,part.parts);
			setOffsetMatrix(part.mat);
		}
		@Override public boolean isBodyParts(){ return false; }
		@Override public boolean isViewAccsParts(){ return false; }
	}
	String specialview;
	StyleData.Build build;
	KGLModel body;
	PartsView[] parts = EMPTY_PARTS;
	boolean setmotionenabled;
	String motion;
}
