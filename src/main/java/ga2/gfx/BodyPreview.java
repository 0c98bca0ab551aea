/*
 * Previews a player's body as a single KGLModel. Every instance creates its player on one static
 * StageClient that loads a fixed stage file once when the class loads. Drawing covers the body
 * parts, the deco parts other than type 3, both hands on their joints and finally the body model.
 * Motion, animation, joint and element queries are forwarded to the underlying avatar view.
 */
package ga2.gfx;

import ga2.data.UserInfo;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;

import raldelin.data.MotionData;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.gfx.Animation;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Scene;
import raldelin.gfx.StaticModel;

public class BodyPreview extends KGLModel
{
	PlayerAvatorView view;
	/**
	 * Scratch matrix shared by all instances and rebuilt for every part drawn.
	 */
	private static final Matrix tmpMatrix;
	private static final StageClient stage;
	
	/**
	 * Runs once, so the shared stage is loaded and updated before any constructor calls
	 * createPlayer on it.
	 */
	static
	{
		stage=new StageClient(0,0,0);
		stage.setStageData("/test/mdl/charabox.kmd");
		stage.update();
		tmpMatrix=new Matrix();
	}
	
	/**
	 * view stays null when the player's view model is not a PlayerAvatorView; draw and
	 * getModelBounds then do nothing, while the forwarding methods below need a non-null view.
	 */
	public BodyPreview(UserInfo _ui)
	{
		initAttrib();
		PlayerViewModel p=(PlayerViewModel)stage.createPlayer();
		p.setUserInfo(_ui);
		KGLScriptModel pv=p.getPlayerViewKGL();
		if(pv!=null&&pv.getModel() instanceof PlayerAvatorView)
		{
			view=(PlayerAvatorView)pv.getModel();
			attr.drawedge=view.attr.drawedge;
			attr.blend=view.attr.blend;
		}
	}
	@Override
	public boolean update()
	{
		// Advances the stage shared by every BodyPreview, not just this one's player.
		stage.update();
		return true;
	}
	@Override
	public void draw(Scene s,GLGraphics g)
	{
		if(view==null||view.isDisposeSkin())return;
		view.checkSkin();
		
		PlayerAvatorView.PartsView[] accs=view.getParts();
		for(int l=0;l<accs.length;l++)
		{
			PlayerAvatorView.PartsView a=accs[l];
			// Keeps body parts and deco parts other than type 3; type-3 deco parts are the ones
			// FacePreview draws around the face.
			if(!a.isBodyParts()&&(!a.isDecoParts()||a.ap.parts==3))continue;
			a._update();
			// The transform is built as joint matrix (identity without a joint), then the part's
			// offset matrix if any, then the part's own matrix, each applied through mult34.
			if(a.j!=null)
			{
				tmpMatrix.set(a.j.matrix);
			}else
			{
				tmpMatrix.init();
			}
			if(a.ofsmat!=null)
			{
				tmpMatrix.mult34(a.ofsmat);
			}
			tmpMatrix.mult34(accs[l].mat);
			g.kglPushMatrix();
			g.kglMultMatrix(tmpMatrix.e);		// Multiplies the current matrix with the <matrix> matrix.
												// matrix is stored in column-major order
			a.draw(s,g);
			g.kglPopMatrix();
		}
		if(view.lhand!=null)
		{
			draw(view.lhand,view.lj,s,g);
		}
		if(view.rhand!=null)
		{
			draw(view.rhand,view.rj,s,g);
		}
		if(view.body!=null)
		{
			view.body.draw(s,g);
		}
	}
	/**
	 * A hand whose joint is null is not drawn.
	 */
	private void draw(StaticModel m,JointModelBase.Joint j,Scene s,GLGraphics g)
	{
		if(j!=null)
		{
			tmpMatrix.set(j.matrix);
			g.kglPushMatrix();
			g.kglMultMatrix(tmpMatrix.e);
			m.draw(s,g);
			g.kglPopMatrix();
		}
	}
	@Override
	public Rect3D getModelBounds(Rect3D r,Matrix mat)
	{
		// Without a view, r is returned unchanged.
		if(view==null)return r;
		if(view.body!=null)
		{ // force update motion
			// The body motion is advanced first so the bounds of element 0 match the current pose.
			view.body.updateMotion();
		}
		return view.elementAt(0).getModelBounds(r,mat);
	}
	
	// ---------------------------------------------------------------------
	public void setBodyMotion(String _motion)
	{
		view.setBodyMotion(_motion);
	}
	@Override
	public MotionData getCurrentMotion()
	{
		return view.getCurrentMotion();
	}
	@Override
	public Animation getAnimation()
	{
		return view.getAnimation();
	}
	@Override
	public boolean isAnimating()
	{
		return view.isAnimating();
	}
	@Override
	public void startAnimation(float sf,float ef,float sp,boolean loop)
	{
		view.startAnimation(sf,ef,sp,loop);
	}
	@Override
	public void startAnimation(float sf,float ef,float sp,boolean loop,long time)
	{
		view.startAnimation(sf,ef,sp,loop,time);
	}
	@Override
	public void fadeinAnimation(float sf,float ef,float sp,boolean loop,float ft)
	{
		view.fadeinAnimation(sf,ef,sp,loop,ft);
	}
	@Override
	public void fadeinAnimation(float sf,float ef,float sp,boolean loop,float ft,long time)
	{
		view.fadeinAnimation(sf,ef,sp,loop,ft,time);
	}
	
	@Override
	public JointModelBase.Joint findJoint(String s)
	{
		return view.findJoint(s);
	}
	@Override
	public JointModelBase.Joint getJoint(int pid)
	{
		return view.getJoint(pid);
	}
	
	@Override
	public int numElement()
	{
		// Three elements, taken from view elements 0, 3 and 4 in that order.
		return 3;
	}
	@Override
	public KGLModel elementAt(int i)
	{
		switch(i)
		{
		case 0: return view.elementAt(0);
		case 1: return view.elementAt(3);
		case 2: return view.elementAt(4);
		}
		// Any index other than 0, 1 or 2 yields KGL_NULL.
		return KGLModel.KGL_NULL;
	}
}
