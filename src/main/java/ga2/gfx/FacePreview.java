/*
 * Previews a player's head and face as a single KGLModel, with a player created on a shared static
 * StageClient or taken from an existing view model. Because the model behind the view model can
 * change, update and the constructors call updatePlayerView, which swaps in the current PlayerView
 * and copies its edge and blend settings. For an avatar, draw renders opaque deco, the head forced
 * visible, the face and type-3 deco parts, with blended deco drawn last. A special view is drawn
 * whole. Bounds and elements are chosen to frame the face.
 */
package ga2.gfx;

import ga2.data.UserInfo;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;

import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.gfx.Attribute;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Scene;

public class FacePreview extends KGLModel
{
	PlayerViewModel pvm;
	PlayerView player;
	private static final StageClient stage=new StageClient(0,0,0);
	private static final Matrix tmpMatrix;
	/**
	 * Inverse of the avatar's face matrix, computed once; type-3 deco parts start from it instead
	 * of a joint matrix.
	 */
	private static final Matrix invfmat;
	
	static
	{
		stage.setStageData("/test/mdl/charabox.kmd");
		stage.update();
		tmpMatrix=new Matrix();
		invfmat=PlayerAvatorView._fmat.invert(new Matrix());
	}
	
	/**
	 * An npcid of -1 means no NPC id is set.
	 */
	public FacePreview(UserInfo u){this(u,-1);}
	public FacePreview(UserInfo _ui,int npcid)
	{
		initAttrib();
		PlayerViewModel p=(PlayerViewModel)stage.createPlayer();
		if(npcid!=-1)
		{
			p.setNPCID(npcid);
		}
		p.setUserInfo(_ui);
		// The player's view is updated once here before setPlayerViewModel reads its model.
		p.getPlayerViewKGL().update();
		setPlayerViewModel(p);
	}
	/**
	 * Uses an existing view model instead of creating a player on the shared stage.
	 */
	public FacePreview(PlayerViewModel p)
	{
		initAttrib();
		setPlayerViewModel(p);
	}
	private void setPlayerViewModel(PlayerViewModel p)
	{
		pvm=p;
		updatePlayerView();
	}
	public PlayerView getPlayerView()
	{
		return player;
	}
	@Override
	public boolean update()
	{
		stage.update();
		updatePlayerView();
		return true;
	}
	/**
	 * player changes only when the view's model is a different object and is a PlayerView;
	 * otherwise the previous player, possibly null, is kept.
	 */
	private void updatePlayerView()
	{
		KGLScriptModel pv=pvm.getPlayerViewKGL();
		if(pv!=null&&player!=pv.getModel()&&pv.getModel() instanceof PlayerView)
		{ // update view
			player=(PlayerView)pv.getModel();
			attr.drawedge=player.attr.drawedge;
			attr.blend=player.attr.blend;
		}
	}
	@Override
	public void draw(Scene s,GLGraphics g)
	{
		if(player instanceof PlayerAvatorView)
		{
			PlayerAvatorView pv=(PlayerAvatorView)player;
			if(pv.isDisposeSkin())return;

			pv.checkSkin();
			boolean blenddeco=false;
			if(pv.deco!=null)
			{
				// Deco with a non-zero blend is held back and drawn after everything else, except
				// in render mode 5, where it is drawn here like opaque deco.
				blenddeco=pv.deco.attr.blend!=0&&s.getRenderMode()!=5;
				if(!blenddeco)
				{
					pv.deco.draw(s,g);
				}
			}
			if(pv.head!=null)
			{
				// --- draw head 
				pv.head.setEdge(attr.drawedge);
				if(pv.head instanceof PlayerAvatorView.PartsView)
				{
					PlayerAvatorView.PartsView ha=(PlayerAvatorView.PartsView)pv.head;
					// Forcing visibility only around the draw call leaves the head's own
					// visibility unchanged for other views.
					ha.forcevisible=true;
					pv.head.draw(s,g);
					ha.forcevisible=false;
				}else
				{
					pv.head.draw(s,g);
				}
			}
			if(pv.face!=null)
			{
				// --- draw face
				pv.face.setEdge(attr.drawedge);
				pv.face.draw(s, g);
			}
			// ----------------- draw deco parts of type 3
			PlayerAvatorView.PartsView[] accs=pv.getParts();
			for(int l=0;l<accs.length;l++)
			{
				PlayerAvatorView.PartsView a=accs[l];
				if(!a.isDecoParts())continue;
				if(a.ap.parts!=3)continue;
				
				a._update();
				// Transform is inverse face matrix, then the optional offset matrix, then the
				// part's own matrix.
				tmpMatrix.set(invfmat);
				if(a.ofsmat!=null)
				{
					tmpMatrix.mult34(a.ofsmat);
				}
				tmpMatrix.mult34(accs[l].mat);
				a.forcevisible=true;
				g.kglPushMatrix();
				g.kglMultMatrix(tmpMatrix.e);
				// Saving the enable bits undoes the GL_BLEND enable after each part.
				g.kglPushAttrib(16384/*GL_ENABLE_BIT*/);
				if(Attribute.setBlend(a.attr.blend,g))
				{
					g.kglSetEnable(3042/*GL_BLEND*/,true);
				}
				a.draw(s,g);
				g.kglPopAttrib();
				g.kglPopMatrix();
				a.forcevisible=false;
			}
			if(blenddeco)
			{
				KGLModel m=pv.deco;
				// The deco's edge flag is switched off here and not set back within draw.
				m.setEdge(false);
				g.kglPushAttrib(16384/*GL_ENABLE_BIT*/);
				g.kglSetEnable(3042/*GL_BLEND*/,true);
				m.attr.setBlend(g);
				m.draw(s,g);
				g.kglPopAttrib();
			}
		}
		if(player instanceof PlayerSpecialView)
		{
			player.draw(s,g);
		}
	}
	@Override
	public Rect3D getModelBounds(Rect3D r,Matrix m)
	{
		if(player instanceof PlayerAvatorView)
		{
			// Bounds come from avatar element 1. When element 2 is null each extent shrinks to 88%
			// and y drops by 0.04; for example an r of 0.5 becomes 0.44.
			if(player.elementAt(1)!=null)
			{
				player.elementAt(1).getModelBounds(r,m);
				if(player.elementAt(2)==null)
				{ // face-bound
					r.r*=0.88f;
					r.s*=0.88f;
					r.t*=0.88f;
					r.y-=0.04f;
				}
			}
		}else
		if(player instanceof PlayerSpecialView)
		{
			player.elementAt(0).getModelBounds(r,m);
			// special-bound
			Rect3D b=player.getBodyBuild().colbnd;
			// Each extent is averaged with the body's collision bounds, centred, then scaled by
			// 0.48. For example s 1 and collision s 2 give 1.5, then 0.72, and y becomes 0.72/1.1,
			// about 0.65.
			r.r=(r.r+b.r)*0.5f;
			r.s=(r.s+b.s)*0.5f;
			r.t=(r.t+b.t)*0.5f;
			r.centering();
			r.r*=0.48f;
			r.s*=0.48f;
			r.t*=0.48f;
			r.y=r.s/1.1f;
		}
		return r;
	}

	@Override
	public int numElement()
	{
		// An avatar exposes three elements; any other view, including none, reports one.
		return (player instanceof PlayerAvatorView)?3:1;
	}
	@Override
	public KGLModel elementAt(int i)
	{
		if(player instanceof PlayerAvatorView)
		{
			switch(i)
			{
			// Elements map 0, 1, 2 to avatar elements 5, 2, 1.
			case 0: return player.elementAt(5);
			case 1: return player.elementAt(2);
			case 2: return player.elementAt(1);
			}
		}else
		if(player instanceof PlayerSpecialView)
		{
			return player.elementAt(0);
		}
		return KGLModel.KGL_NULL;
	}
}
