/*
 * Renders a mesh that morphs between the frames of a MorphData. The constructor takes the point,
 * UV, normal and color arrays and the textures from the data. It wraps them in a single default
 * ModelRenderer inside a StaticModel that shares this model's attributes. Drawing, bounds and
 * snapshots all read the animation frame at the clock time and let MorphData resolve it into a
 * frame and weight first. The start methods set both the local anime and the superclass animation.
 */
package raldelin.gfx;

import raldelin.data.AnimationHookList;
import raldelin.data.MorphData;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.img.Texture;

public class MorphModel extends KGLModel implements GLConstants 
{
	MorphData morph;
	Animation anime = new Animation();
	GLArray ptarray, uvarray, nmarray, carray, earray;
	public Texture[] tex;
	StaticModel sm;
	StaticModel.ModelRenderer mrender;
	AnimationHookList hooklist;
	AnimationHook ahook;
	float tt;
	
	MorphModel(){
		super();
	}
	
	public MorphModel(MorphData md)
	{
		super();
		morph = md;
		tex = md.getTextures();
		ptarray = md.getPointArray();
		uvarray = md.getUVArray();
		nmarray = md.getNormalArray();
		carray = md.getColorArray();
		initAttrib();
		
		sm = new StaticModel();
		// sm holds the same attr and attrbase objects, so attribute changes made here reach the
		// renderer.
		sm.attr = attr;
		sm.attrbase = attrbase;
		mrender = StaticModel.getDefaultModelRendererFactory().makeModelRenderer(null, 0);
		mrender.set(md.face, ptarray, uvarray, nmarray, carray, tex);
		sm.models = new StaticModel.ModelRenderer[]{ mrender };
		sm.lodnum = 1;
	}
	
	public StaticModel.ModelRenderer getModelRenderer(){
		return mrender;
	}
	
	public MorphData getMorphData(){
		return morph;
	}
	
	public Animation getAnimation(){
		return anime;
	}
	public boolean isAnimating(){
		return anime.isAnimating(getClock().getTime());
	}
	public void setAnimation(Animation a){
		anime.set(a, 1, getClock().getTime());
	}

	public void startAnimation(float sf, float ef, float sp, boolean loop){
		anime.set(sf, ef, sp, loop, getClock().getTime());
		super.startAnimation(sf, ef, sp, loop);
	}
	public void startAnimation(float sf, float ef, float sp, boolean loop, long time){
		anime.set(sf, ef, sp, loop, time);
		super.startAnimation(sf, ef, sp, loop, time);
	}
	public void fadeinAnimation(float sf, float ef, float sp, boolean loop, float ft){
		fadeinAnimation(sf, ef, sp, loop, ft, getClock().getTime());
	}
	public void fadeinAnimation(float sf, float ef, float sp, boolean loop, float ft, long time){
		anime.set(sf, ef, sp, loop, time);
		super.fadeinAnimation(sf, ef, sp, loop, ft, time);
	}
	
	public void setAnimationHook(AnimationHookList hl, AnimationHook h){
		hooklist = hl;
		ahook = h;
	}
	public AnimationHook getAnimationHook(){
		return ahook;
	}
	
	public boolean register(GLGraphics g){
		return mrender.register(g);
	}
	public void unregister(GLGraphics g){
		mrender.unregister(g);
	}
	
	public void draw(Scene s, GLGraphics g)
	{
		long time = getClock().getTime();
		float t = anime.getFrame(time);
		
		// The edge array is built once, the first time edges are drawn, and is reused after that.
		if(attr.drawedge && earray == null){
			earray = morph.makeEdgePoints();
			mrender.setEdge(earray);
		}
		// getFrameIndex fills anime.frame and anime.weight from frame t, and morph reads those
		// next.
		morph.getFrameIndex(t, anime);
		morph.morph(anime.frame, anime.weight, attr.rendertype, attr.drawedge, g);
		
		mrender.draw(sm, s, g);
	}
	public void drawDisplaced(Scene s, float sc, GLGraphics g)
	{
		long time = getClock().getTime();
		float t = anime.getFrame(time);
		morph.getFrameIndex(t, anime);
		morph.morph(anime.frame, anime.weight, attr.rendertype, sc, s.getDisplacer(), g);
		
		mrender.draw(sm, s, g);
	}

	public int numElement(){ return 1; }
	public KGLModel elementAt(int i){ 
		return (i == 0) ? sm : null;
	}
	
	/**
	 * r is reset, then grown by each morphed point of the current frame transformed by m; p holds
	 * x, y, z triples, so 300 floats give 100 points.
	 */
	public Rect3D getModelBounds(Rect3D r, Matrix m){
		r.set(0, 0, 0, -1e+4f, -1e+4f, -1e+4f);
		
		long time = getClock().getTime();
		float t = anime.getFrame(time);
		morph.getFrameIndex(t, anime);
		float[] p = morph.getPoints(anime.frame, anime.weight);
		
		Vector3D v = new Vector3D();
		for(int l = 0; l < p.length; l += 3){
			v.set(p[l],p[l+1],p[l+2]).transform(m);
			r.expand(v);
		}
		return r;
	}
	
	public KGLModel getSnapShot(){
		// The copy shares this model's arrays and textures, drops render type and edges, and is
		// frozen at the current frame by an animation whose start and end are both that frame.
		MorphModel m = new MorphModel(morph);
		m.initAttrib();
		m.attr.set(attr);
		m.attrbase.set(attrbase);
		m.ptarray = ptarray;
		m.uvarray = uvarray;
		m.nmarray = nmarray;
		m.carray = carray;
		m.earray = earray;
		m.tex = tex;
		m.attr.rendertype = 0;
		m.attr.drawedge = false;
		
		float f = anime.getFrame(getClock().getTime());
		m.startAnimation(f,f,1,false);
		return m;
	}
}
