/*
 * Builds the drawable stage from its stage data and keeps the pieces up to date each frame.
 * setStageData picks one of three layouts: one Parts per motion part, each loaded from the
 * resource named by that part; one Parts wrapping a StaticModel when there is only model data; or
 * no parts at all. It also makes one LayerBG per data layer. Parts read the shared `data` and the
 * outer `partsdisable` flag. update forwards to every Parts.
 */
package ga2.gfx;

import ga2.data.AmpedStageData;

import raldelin.data.ModelData;
import raldelin.data.MotionData;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.MorphModel;
import raldelin.gfx.StaticModel;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;

public class AmpedStageView 
{
	/**
	 * Must be assigned before any Parts is built, because Parts.setKGLModel looks up stage parts
	 * through it.
	 */
	AmpedStageData data;
	public Parts[] parts;
	public LayerBG[] layerbg;
	/**
	 * When true, each Parts.update hides its model whatever the stage part's own visibility says.
	 */
	public boolean partsdisable;

	public AmpedStageView(){}
	
	/**
	 * Replaces parts and layerbg completely; `data` is set first so the Parts built in the loop
	 * can reach it.
	 */
	public void setStageData(AmpedStageData d)
	{
		data=d;
		if(d.mot!=null)
		{
			parts=new Parts[d.mot.partsnum];
			Resource r=d.mot.getResource();
			for(int l=0;l<d.mot.partsnum;l++)
			{
				parts[l]=new Parts();
				parts[l].setKGLModel(l,d.mot,d.mot.parts[l],KGLModel.fromResource(
						r.getResource(d.mot.parts[l].name)
				));
			}
		}else
		if(d.md!=null)
		{
			parts=new Parts[1];
			parts[0]=new Parts();
			// The null motion part means this Parts gets no sparts, keeps an empty name, takes no
			// blend, shadow or render parameters, and is skipped by Parts.update.
			parts[0].setKGLModel(0,null,null,new StaticModel(d.md));
		}else
		{
			parts=new Parts[0];
		}
		layerbg=new LayerBG[data.layers.size()];
		for(int l=0;l<data.layers.size();l++)
		{
			layerbg[l]=new LayerBG((AmpedStageData.Layer)data.layers.get(l));
		}
	}
	public AmpedStageData getStageData(){return data;}
	
	/**
	 * Linear scan that returns the first part whose name matches, or null; the static-model part
	 * has name "", so asking for "" returns it.
	 */
	public KGLScriptModel getPartsKGL(String name)
	{
		int num=parts.length;
		for(int l=0;l<num;l++)
		{
			if(parts[l].name.equals(name))
			{
				return parts[l].kgl;
			}
		}
		return null;
	}
	
	// render type per "render" parameter value
	static final int[] rendertype={
		0,
		131119,
		131135,
		131151
		};
	public void update(AmpedScene s)
	{
		int num=parts.length;
		for(int l=0;l<num;l++)
		{
			parts[l].update(s);
		}
	}
	
	public class Parts
	{
		public String name="";
		public KGLScriptModel kgl;
		public AmpedStageData.StageParts sparts;
		
		public boolean stagelight;
		public boolean skydome;
		Matrix skymat;
		
		public Parts(){}
		
		/**
		 * Order matters: the script model is created, linked to its stage part's matrix, given the
		 * model, then bounded and put on layer plane -1 before parameters can move it.
		 */
		public void setKGLModel(int id,MotionData mot,MotionData.Parts p,KGLModel m)
		{
			kgl=new KGLScriptModel(id);
			if(p!=null)
			{
				sparts=data.getStageParts(p.id);
				name=sparts.getName();
				kgl.extmat=sparts.mat;
			}
			kgl.setModel(m);
			if(m!=null)
			{
				// enforce a minimum bound extent
				Rect3D r=m.getModelBounds(new Rect3D(),new Matrix());
				// Each extent is raised to at least 0.2; for example a flat floor with t of 0 gets
				// t 0.2, while r and s already above 0.2 stay as they are.
				r.r=Math.max(r.r,0.2f);
				r.s=Math.max(r.s,0.2f);
				r.t=Math.max(r.t,0.2f);
				kgl.setBoundBody(r);
			}
			kgl.updateBounds();
			kgl.moveLayerPlane(-1);
			boolean isMorph=(m instanceof MorphModel);
			if(p!=null)
			{
				// --- set attribute
				final int blend=p.getParami("blend",0);
				final int shadow=p.getParami("shadow",1);
				// The "render" parameter indexes the table directly, so it must be 0 to 3.
				final int render=rendertype[p.getParami("render",0)];
				kgl.setBlend(blend);
				kgl.setShadowState(shadow);
				kgl.setRenderType(render);
				// Blended parts move from the default plane -1 to plane 0.
				if(blend!=0)
				{
					kgl.moveLayerPlane(0);
				}
				// For opaque static models, each face of the first ModelData whose texture image
				// format has alpha bits is switched to alpha testing; this changes the ModelData
				// itself.
				if(blend==0)
				{
					if(m instanceof StaticModel)
					{
						StaticModel sm=(StaticModel)m;
						ModelData md=sm.getModelData(0);
						for(int l=0;l<md.facenum;l++)
						{
							Resource r=md.getTextureRes(l);
							if(r!=null&&r.getContent() instanceof GLImage)
							{
								GLImage im=(GLImage)r.getContent();
								if(Texture.hasAlphaBits(im.getPreferedInternalFormat()))
								{
									md.face[l].alphatest=true;
								}
							}
						}
					}
				}
				// Defaults to true when the part has no "stagelight" parameter.
				stagelight=p.getParamb("stagelight",true);
			}
		}
		
		public void update(AmpedScene s)
		{
			// Parts without a stage part, such as the static-model case, are left untouched.
			if(sparts!=null)
			{
				if(skydome&&s.camera!=null)
				{
					skymat.set(sparts.mat);
					skymat.e[12]=s.camera.eye.x;
				}
				// Position is reset to the origin; placement comes from extmat, which points at
				// the stage part's matrix.
				kgl.pos.set(0,0,0);
				kgl.updateMatrix();
				kgl.updateBounds();
				kgl.setVisible(sparts.isVisible()&&!partsdisable);
				final int blend=kgl.attr.blend;
			}
		}
	}
	
	public class LayerBG
	{
		public AmpedStageData.Layer layer;
		public KGLModel bgmodel;
		public LayerBG(AmpedStageData.Layer l)
		{
			layer=l;
		}
		
		/**
		 * Only drawn when no bgmodel is set. With identity modelview and projection, a quad from
		 * -1 to 1 at z 1 fills the viewport, and GL_ALWAYS lets it pass the depth test. Depth
		 * function and depth test are restored afterwards. The matrix mode on entry is taken to be
		 * modelview, and that is the mode left set on exit.
		 */
		public void paint(GLGraphics g)
		{
			if(bgmodel==null)
			{
				g.kglSetEnable(2884/*GL_CULL_FACE*/,false);
				g.kglPushMatrix();
				g.kglLoadIdentity();
				g.kglMatrixMode(5889/*GL_PROJECTION*/);
				g.kglPushMatrix();
				g.kglLoadIdentity();
				g.kglSetEnable(2929/*GL_DEPTH_TEST*/,true);
				g.kglDepthFunc(519/*GL_ALWAYS*/);
				g.kglColor1ui(layer.bgcolor);
				g.kglBindTexture(0);
				g.kglBegin(7/*GL_QUADS*/);
				g.kglVertex3f(-1,-1,1);
				g.kglVertex3f(-1, 1,1);
				g.kglVertex3f( 1, 1,1);
				g.kglVertex3f( 1,-1,1);
				g.kglEnd();
				g.kglDepthFunc(515/*GL_LEQUAL*/);
				g.kglSetEnable(2929/*GL_DEPTH_TEST*/,false);
				// Projection is popped first, then the mode switches back so the modelview push
				// from above is popped, reversing the order of the pushes.
				g.kglPopMatrix();
				g.kglMatrixMode(5888/*GL_MODELVIEW*/);
				g.kglPopMatrix();
			}
		}
	}

}
