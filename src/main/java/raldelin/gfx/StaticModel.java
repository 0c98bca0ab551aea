/*
 * Renders ModelData as an indexed triangle mesh with up to several LOD levels, each drawn by its
 * own ModelRenderer. A ModelRendererFactory builds one renderer per level, and setLOD chooses
 * which renderer is current. draw passes the texture frame to that renderer, which draws an
 * optional edge pass and then a body pass chosen by attr.rendertype, followed by an optional scene
 * Mixture pass. Every pass walks the same face list, drawing f.num triangles per face from a
 * 16-bit index buffer and restoring the GL state it changed.
 */
package raldelin.gfx;

import java.util.Hashtable;

import raldelin.data.ModelData;
import raldelin.data.ModelFace;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;

/** StaticModel is a Renderer of ModelData */

public class StaticModel
extends KGLModel
implements GLConstants {

    /**
     * Factory used by every StaticModel that has no factory of its own. Replacing it affects only
     * renderers built afterwards.
     */
    static ModelRendererFactory deffactory=new DefaultRendererFactory();

    public static void setDefaultModelRendererFactory ( ModelRendererFactory f ) {
        deffactory=f;
    }

    public static ModelRendererFactory getDefaultModelRendererFactory () {
        return deffactory;
    }

    public static boolean userange=false;

    static public void useRangeElements ( boolean b ) {
        userange=b;
    }

    /**
     * Global switch. When true, drawEdge returns immediately for every model.
     */
    public static boolean noedge=false;

    /**
     * Number of LOD levels, which equals models.length.
     */
    int lodnum;

    ModelRenderer[] models;
    ModelRenderer currentmodel;

    ModelRendererFactory factory;

    /**
     * Animation frame pushed to the current renderer on each draw, which passes it to every
     * texture through setFrame.
     */
    int texframe;

    /**
     * Leaves every field unset. getSnapShot fills them in afterwards.
     */
    StaticModel() {}

    /** creates Model with modeldata */

    public StaticModel ( ModelData md ) {

        // Single-level model. lodnum=1, so every LOD request resolves to this one renderer.
        initAttrib();

        lodnum=1;
        ModelRendererFactory f=getModelRendererFactory();
        models=new ModelRenderer[1];
        models[0]=f.makeModelRenderer(md,0);
        currentmodel=models[0];

        attr.rendertype=md.rendertype;
    }

    /** creates Model with multiple modeldata for lod */

    public StaticModel ( ModelData[] md ) {

        // Level 0 must exist because it supplies the rendertype and is the source that later null
        // levels fall back to.
        if (md[0]==null) throw new NullPointerException("TopLevel ModelData is NULL.");

        initAttrib();

        lodnum=md.length;
        ModelRendererFactory f=getModelRendererFactory();
        models=new ModelRenderer[md.length];

        for (int l=0;l<lodnum;l++) {

            if (md[l]==null) {
                // A null entry reuses the previous level's ModelData but gets a renderer built for
                // level l. For example, with {A,null,B} level 1 renders A through the level-1
                // renderer.
                models[l]=f.makeModelRenderer(models[l-1].model,l);
            } else {
                models[l]=f.makeModelRenderer(md[l],l);
            }
        }
        currentmodel=models[0];

        attr.rendertype=md[0].rendertype;
    }

    /** returns numbers of LODs */

    public int numLOD () {
        return lodnum;
    }

    public ModelData getModelData ( int lv ) {
        // Returns the ModelData of the renderer that getModel selects, so out-of-range levels
        // resolve to the deepest level.
        return getModel(lv).model;
    }

    /** returns ModelRenderer for selected lod level */

    public ModelRenderer getModel ( int lv ) {
        // Requests beyond the last level are clamped. For example, with lodnum=3 a request for
        // level 7 returns models[2].
        return models[Math.min(lv,lodnum-1)];
    }

    /** sets LOD level*/

    @Override
    public void setLOD ( int lv,boolean using ) {

        super.setLOD(lv,using);

        currentmodel=getModel(lv);
    }

    /** registers models */

    @Override
    public boolean register (GLGraphics g) {

        for (int l=0;l<lodnum;l++) {
            // Skips a level whose ModelData is the same object as the previous level's, as
            // produced by null entries, so its textures are not registered twice. Only
            // neighbouring levels are compared.
            if (l==0||models[l].model!=models[l-1].model) models[l].register(g);
        }

        return true;
    }

    /** unregisters models */

    @Override
    public void unregister (GLGraphics g) {
        for (int l=0;l<lodnum;l++) {
            // Uses the same skip rule as register, so each texture set is released once for every
            // time it was registered.
            if (l==0||models[l].model!=models[l-1].model) models[l].unregister(g);
        }
    }

    /** draws model */

    @Override
    public void draw (Scene s,GLGraphics g) {

        // The frame is pushed to the current renderer just before each draw because renderers can
        // be shared between snapshots.
        currentmodel.texframe=texframe;
        currentmodel.draw(this,s,g);
    }

    @Override
    public void setTexFrame(int f) {
        texframe=f;
    }

    @Override
    public Hashtable gatherTexures(Hashtable t) {
        // Gathers textures from level 0 only.
        if (models[0]!=null) models[0].gatherTexures(t);
        return t;
    }

    @Override
    public void replaceTextures(Hashtable t) {
        for (int l=0;l<lodnum;l++) {
            // Unlike gathering, replacement is applied to every level.
            if (models[l]!=null) models[l].replaceTextures(t);
        }
    }

    @Override
    public Rect3D getModelBounds(Rect3D r, Matrix m) {
        // Bounds always come from level 0, whatever the current LOD.
        return getModelData(0).getBounds(r,m);
    }

    public ModelRendererFactory getModelRendererFactory () {
        return factory!=null?factory:deffactory;
    }

    public void changeModelRendererFactory( ModelRendererFactory f ) {

        // Setting the factory that is already in effect does nothing, so the existing renderers
        // are kept.
        if (f.equals(getModelRendererFactory())) return;

        if (models!=null) for (int l=0;l<lodnum;l++) {
            // Each replacement renderer is built from its level's ModelData alone. Arrays or
            // textures installed through set, setColor, setEdge or setTextures are therefore not
            // carried over.
            models[l]=f.makeModelRenderer(models[l].model,l);
        }

        // The current renderer is chosen again from the new array, because the old reference
        // points into the replaced renderers.
        currentmodel=getModel(attr.lod);

        factory=f;
    }

    @Override
    public KGLModel getSnapShot() {

        StaticModel m=new StaticModel();
        m.initAttrib();
        m.attr.set(attr);
        m.lodnum=lodnum;
        // The snapshot shares the renderer array and the current renderer with this model.
        // Renderer changes made through either model are seen by both.
        m.models=models;
        m.currentmodel=currentmodel;
        m.factory=factory;
        m.texframe=texframe;
        // The snapshot always draws with the plain render type and no edge pass, whatever this
        // model uses.
        m.attr.rendertype=0;
        m.attr.drawedge=false;

        return m;
    }

    public static class DefaultRendererFactory
    implements ModelRendererFactory {
        public ModelRenderer makeModelRenderer ( ModelData m,int lv ) {
            // Maps levels 0, 1 and any unlisted level, such as 5, to the full ModelRenderer.
            // Levels 2 and 3 get ModelRendererLV2 and level 4 gets ModelRendererLV4.
            switch (lv) {
                case 4:
                    return new ModelRendererLV4(m);
                case 3:
                case 2:
                    return new ModelRendererLV2(m);
                case 1:
                case 0:
                default:
                    return new ModelRenderer(m);
            }
        }
    }

    /** ModelRenderer draws modeldata with each rendering mode */

    public static class ModelRenderer {

        protected ModelData model;
        protected ModelFace[] face;
        protected GLArray ptarray,uvarray,nmarray,carray,warray,earray;
        /**
         * Indexed by face position, parallel to face. Entry l is the texture used for face[l], and
         * null means untextured.
         */
        protected Texture[] tex;
        protected int texframe;

        protected ModelRenderer() {}

        protected ModelRenderer ( ModelData md ) {

            model=md;

            // With null ModelData every array stays null and draw cannot be used until set fills
            // them in.
            if (md!=null) {

                tex=md.getTextures();
                ptarray=md.getPointArray();
                uvarray=md.getUVArray();
                carray=md.getColorArray();
                warray=md.getWeightArray();
                face=md.face;
            }
        }

        /**
         * Replaces the geometry and textures in one step. The weight and edge arrays are left as
         * they are.
         */
        public void set(ModelFace[] f,GLArray p,GLArray uv,GLArray n,GLArray c,Texture[] t) {

            face=f;
            ptarray=p;
            uvarray=uv;
            nmarray=n;
            carray=c;
            tex=t;
        }

        public void setColor ( GLArray ca ) {
            carray=ca;
        }

        public GLArray getColor () {
            return carray;
        }

        public void setEdge ( GLArray ea ) {
            earray=ea;
        }

        public ModelData getModelData() {
            return model;
        }

        public boolean register(GLGraphics g) {

            // tex must not be null, though individual entries may be.
            for (int l=0;l<tex.length;l++) {
                if (tex[l]!=null) tex[l].register(g);
            }

            return true;
        }

        public void unregister(GLGraphics g) {

            for (int l=0;l<tex.length;l++) {
                if (tex[l]!=null) tex[l].unregister(g);
            }
        }

        /**
         * Extension point called for each textured face before it is drawn. Subclasses can use the
         * face to choose how to bind.
         */
        public void bindTexture (ModelFace f, Texture t, GLGraphics g) {
            t.bind(g);
        }

        public void draw (StaticModel m,Scene s,GLGraphics g) {

            // The edge pass is drawn before the body so the body draws over its inner part. The
            // stencil type draws no edges.
            Attribute attr=m.attr;

            // render types: 0 plain, 131119 lighting, 131135 flushing, 131151 stencil
            if (attr.drawedge&&attr.rendertype!=131151) drawEdge(g,true);

            // An unknown render type draws no body, but the mixture pass below still runs.
            switch (attr.rendertype) {

                case 0:
                    drawNoLighting(attr.R,attr.G,attr.B,attr.A,g);
                    break;

                case 131119:
                    drawLighting(s,attr.R,attr.G,attr.B,attr.A,g);
                    break;

                case 131135:
                    drawFlushing(attr.R,attr.G,attr.B,attr.A,g);
                    break;

                case 131151:
                    drawStencil(attr.R,attr.G,attr.B,attr.A,g);
                    break;

                default:
                    break;
            }

            drawMixture(s,g);
        }

        protected void drawMixture (Scene s,GLGraphics g) {

            Mixture mix=s.getMixture();
            // No mixture, or a mixture whose mode is 0, means there is nothing extra to draw.
            if (mix==null||mix.mode==0) return;

            mix.bind(s,g);

            g.kglPointer(GLConstants.GL_TEXTURE_COORD_ARRAY,uvarray);
            g.kglPointer(GLConstants.GL_VERTEX_ARRAY,ptarray);
            if (warray!=null) {
                g.kglPointer(32889,warray);
            }

            int size=face.length;

            for (int l=0;l<size;l++) {

                ModelFace f=face[l];

                // Each face draws f.num triangles, so 3*f.num 16-bit indices. For example, num=10
                // reads 30 indices whose values fall within f.min to f.max.
                g.kglDrawIndexed(GLConstants.GL_TRIANGLES,f.min,f.max,f.num*3,GLConstants.GL_UNSIGNED_SHORT,f.getIndexPointer());
            }

            // Unbinds after the mixture draw, and the weight pointer is cleared next, so later
            // passes start without this state.
            Mixture.unbind(g);

            if (warray!=null) g.kglPointer(32889,null);
        }

        protected void drawEdge (GLGraphics g,boolean cullfront) {
            drawEdge(g,cullfront,false);
        }

        protected void drawEdge (GLGraphics g,boolean cullfront,boolean depthmask) {

            if (noedge) return;

            GLArray edges;

            // An edge array installed through setEdge takes precedence over the model's silhouette
            // array. With neither present, no edge is drawn.
            if (earray!=null) edges=earray;
            else if (model!=null) edges=model.getSilhouetteArray();
            else return;

            // By default edges do not write depth, so the body drawn afterwards is not
            // depth-rejected by them.
            g.kglDepthMask(depthmask);
            g.kglSetEnable(GLConstants.GL_BLEND,false);
            g.kglPointer(GLConstants.GL_TEXTURE_COORD_ARRAY,uvarray);
            g.kglBindTexture(0);

            // Culling front faces leaves only back faces of the edge geometry visible, forming an
            // outline behind the body.
            if (cullfront) g.kglCullFace(GLConstants.GL_FRONT);
            g.kglPointer(GLConstants.GL_VERTEX_ARRAY,edges);
            if (warray!=null) g.kglPointer(32889,warray);

            g.kglColor1ui(0x20202020);

            int size=face.length;
            for (int l=0;l<size;l++) {

                ModelFace f=face[l];
                // Double-sided and alpha-tested faces get no edge.
                if (f.doubleside||f.alphatest) continue;

                g.kglDrawIndexed(GLConstants.GL_TRIANGLES,f.min,f.max,f.num*3,GLConstants.GL_UNSIGNED_SHORT,f.getIndexPointer());
            }

            // Restores back-face culling and depth writes, which the body passes expect.
            if (cullfront) g.kglCullFace(GLConstants.GL_BACK);

            g.kglDepthMask(true);

            if (warray!=null) g.kglPointer(32889,null);
        }

        static float[] amb={1,1,1,1},dif={0,0,0,0};

        public void drawNoLighting (float _r,float _g,float _b,float _a,GLGraphics g) {

            g.kglPointer(GLConstants.GL_VERTEX_ARRAY,ptarray);
            g.kglPointer(GLConstants.GL_TEXTURE_COORD_ARRAY,uvarray);

            g.kglColor4f(_r,_g,_b,_a);

            // With per-vertex colors, the color array is drawn in render mode 131119 with the
            // attribute color as the lighting color. Without them, mode 0 uses the flat color set
            // above.
            if (carray!=null) {
                g.kglPointer(GLConstants.GL_COLOR_ARRAY,carray);
                g.kglLightingColor(_r,_g,_b,_a);
                g.kglRenderMode(131119);
            } else {
                g.kglRenderMode(0);
            }

            if (warray!=null) g.kglPointer(32889,warray);

            int size=face.length;
            for (int l=0;l<size;l++) {

                ModelFace f=face[l];

                // A texture's frame is updated just before binding, so animated textures follow
                // texframe.
                if (tex[l]!=null) {

                    tex[l].setFrame(texframe);
                    bindTexture(f,tex[l],g);

                } else {
                    g.kglBindTexture(0);
                }

                // Cull and alpha-test changes are per face and are undone right after the draw, so
                // the next face starts from the default state.
                if (f.doubleside) g.kglSetEnable(GLConstants.GL_CULL_FACE,false);
                if (f.alphatest) g.kglSetEnable(GLConstants.GL_ALPHA_TEST,true);

                g.kglDrawIndexed(GLConstants.GL_TRIANGLES,f.min,f.max,f.num*3,GLConstants.GL_UNSIGNED_SHORT,f.getIndexPointer());

                if (f.doubleside) g.kglSetEnable(GLConstants.GL_CULL_FACE,true);
                if (f.alphatest) g.kglSetEnable(GLConstants.GL_ALPHA_TEST,false);
            }

            // Clears the color array and returns to mode 0 so later passes do not read stale
            // colors.
            if (carray!=null) {
                g.kglPointer(GLConstants.GL_COLOR_ARRAY,null);
                g.kglRenderMode(0);
            }

            if (warray!=null) g.kglPointer(32889,null);
        }

        static float[] af=new float[3];

        public void drawLighting (Scene s,float _r,float _g,float _b,float _a,GLGraphics g) {

            g.kglPointer(GLConstants.GL_VERTEX_ARRAY,ptarray);
            g.kglPointer(GLConstants.GL_TEXTURE_COORD_ARRAY,uvarray);

            // The attribute color is scaled by the scene's ambient light, per channel. For
            // example, R=1 and amb[0]=0.5 gives 0.5 red, while alpha is left unscaled.
            g.kglLightingColor(_r*s.light.amb[0],_g*s.light.amb[1],_b*s.light.amb[2],_a);
            g.kglRenderMode(131119);

            if (carray!=null) g.kglPointer(GL_COLOR_ARRAY,carray);
            else g.kglColor1ui(0xffffffff);

            if (warray!=null) g.kglPointer(32889,warray);

            int size=face.length;
            for (int l=0;l<size;l++) {

                ModelFace f=face[l];

                if (tex[l]!=null) {

                    tex[l].setFrame(texframe);
                    bindTexture(f,tex[l],g);

                } else {

                    g.kglBindTexture(0);
                }

                // Shading is chosen per face: smooth interpolates across each triangle and flat
                // gives one color per triangle.
                g.kglShadeModel(f.smooth?GLConstants.GL_SMOOTH:GLConstants.GL_FLAT);

                if (f.doubleside) g.kglSetEnable(GLConstants.GL_CULL_FACE,false);
                if (f.alphatest) g.kglSetEnable(GLConstants.GL_ALPHA_TEST,true);

                g.kglDrawIndexed(GLConstants.GL_TRIANGLES,f.min,f.max,f.num*3,GLConstants.GL_UNSIGNED_SHORT,f.getIndexPointer());

                if (f.doubleside) g.kglSetEnable(GLConstants.GL_CULL_FACE,true);
                if (f.alphatest) g.kglSetEnable(GLConstants.GL_ALPHA_TEST,false);
            }

            // Leaves the lit render mode before unbinding arrays so later draws are not lit.
            g.kglRenderMode(0);

            if (carray!=null) g.kglPointer(GLConstants.GL_COLOR_ARRAY,null);
            if (warray!=null) g.kglPointer(32889,null);
        }

        public void drawFlushing (float _r,float _g,float _b,float _a,GLGraphics g) {

            g.kglPointer(GLConstants.GL_VERTEX_ARRAY,ptarray);
            g.kglPointer(GLConstants.GL_TEXTURE_COORD_ARRAY,uvarray);

            // This pass draws with no texture and a single flat color over all faces. Alpha test
            // and shade model are not touched.
            g.kglBindTexture(0);

            if (warray!=null) g.kglPointer(32889,warray);
            g.kglColor4f(_r,_g,_b,_a);

            int size=face.length;
            for (int l=0;l<size;l++) {

                ModelFace f=face[l];

                if (f.doubleside) g.kglSetEnable(GLConstants.GL_CULL_FACE,false);

                g.kglDrawIndexed(GLConstants.GL_TRIANGLES,f.min,f.max,f.num*3,GLConstants.GL_UNSIGNED_SHORT,f.getIndexPointer());

                if (f.doubleside) g.kglSetEnable(GLConstants.GL_CULL_FACE,true);
            }

            if (warray!=null) g.kglPointer(32889,null);
        }

        public void drawStencil (float _r,float _g,float _b,float _a,GLGraphics g) {

            g.kglPointer(GLConstants.GL_VERTEX_ARRAY,ptarray);
            g.kglPointer(GLConstants.GL_TEXTURE_COORD_ARRAY,uvarray);

            g.kglColor4f(_r,_g,_b,_a);

            int size=face.length;

            // The attribute state saved here is restored by kglPopAttrib at the end of the method.
            g.kglPushAttrib(256);
            g.kglColorMask(false);
            g.kglDepthMask(false);
            g.kglSetEnable(GLConstants.GL_STENCIL_TEST,true);

            // First counting pass, with color and depth writes off: each front face that passes
            // the depth test increments the stencil value.
            g.kglStencilFunc(GLConstants.GL_ALWAYS,1,0xffffffff);
            g.kglStencilOp(GLConstants.GL_KEEP,GLConstants.GL_KEEP,GLConstants.GL_INCR);
            g.kglCullFace(GLConstants.GL_BACK);
            for (int l=0;l<size;l++) {
                ModelFace f=face[l];
                g.kglDrawIndexed(GLConstants.GL_TRIANGLES,f.min,f.max,f.num*3,GLConstants.GL_UNSIGNED_SHORT,f.getIndexPointer());
            }
            // Second counting pass, with front faces culled: back faces that pass the depth test
            // decrement it again.
            g.kglStencilOp(GLConstants.GL_KEEP,GLConstants.GL_KEEP,GLConstants.GL_DECR);
            g.kglCullFace(GLConstants.GL_FRONT);
            for (int l=0;l<size;l++) {
                ModelFace f=face[l];
                g.kglDrawIndexed(GLConstants.GL_TRIANGLES,f.min,f.max,f.num*3,GLConstants.GL_UNSIGNED_SHORT,f.getIndexPointer());
            }

            // The visible pass is set up the same way as drawNoLighting, but it draws under a
            // stencil test against reference 0.
            if (carray!=null) {
                g.kglPointer(GLConstants.GL_COLOR_ARRAY,carray);
                g.kglLightingColor(_r,_g,_b,_a);
                g.kglRenderMode(131119);
            } else {
                g.kglRenderMode(0);
            }

            if (warray!=null) g.kglPointer(32889,warray);

            // Color writes come back on for the final pass, while depth writes stay off until the
            // attributes are restored.
            g.kglColorMask(true);
            g.kglStencilFunc(517,0,0xffffffff);
            g.kglStencilOp(0,0,0);
            g.kglCullFace(GLConstants.GL_BACK);

            for (int l=0;l<size;l++) {

                ModelFace f=face[l];

                if (tex[l]!=null) {

                    tex[l].setFrame(texframe);
                    bindTexture(f,tex[l],g);

                } else {
                    g.kglBindTexture(0);
                }

                g.kglShadeModel(f.smooth?GLConstants.GL_SMOOTH:GLConstants.GL_FLAT);

                if (f.doubleside) g.kglSetEnable(GLConstants.GL_CULL_FACE,false);
                if (f.alphatest) g.kglSetEnable(GLConstants.GL_ALPHA_TEST,true);
                g.kglDrawIndexed(GLConstants.GL_TRIANGLES,f.min,f.max,f.num*3,GLConstants.GL_UNSIGNED_SHORT,f.getIndexPointer());
                if (f.doubleside) g.kglSetEnable(GLConstants.GL_CULL_FACE,true);
                if (f.alphatest) g.kglSetEnable(GLConstants.GL_ALPHA_TEST,false);

            }

            if (carray!=null) g.kglPointer(GLConstants.GL_COLOR_ARRAY,null);
            if (warray!=null) g.kglPointer(32889,null);

            // The stencil test is turned off explicitly before the popped attributes restore the
            // rest.
            g.kglSetEnable(GLConstants.GL_STENCIL_TEST,false);
            g.kglPopAttrib();
        }

        Hashtable gatherTexures(Hashtable<Object,Object> t) {
            // Maps each texture's source Resource to its loaded Texture. Textures or resources
            // that are null are left out.
            if (model==null) return t;

            for (int l=0;l<tex.length;l++) {
                Resource r=model.getTextureRes(l);
                if (tex[l]!=null&&r!=null) {
                    t.put(r,tex[l]);
                }
            }

            return t;
        }

        void replaceTextures(Hashtable t) {

            if (model==null) return;

            for (int l=0;l<tex.length;l++) {
                // Faces without a texture are skipped, and a resource missing from t leaves the
                // current texture in place.
                if (face[l].texture==null) continue;
                Texture newt=(Texture)t.get(model.getTextureRes(l));
                if (newt!=null) tex[l]=newt;
            }
        }

        public Texture[] getTextures() {
            return tex;
        }

        public void setTextures (Texture[] t) {
            tex=t;
        }
    }

    public static class ModelRendererLV4 extends ModelRenderer {

        /**
         * Takes only points, UVs, faces and textures from the ModelData. Colors and weights stay
         * null, so every pass draws without those arrays.
         */
        ModelRendererLV4 ( ModelData md ) {
            super();

            model=md;
            face=md.face;
            tex=md.getTextures();
            ptarray=md.getPointArray();
            uvarray=md.getUVArray();
        }

        @Override
        public void drawLighting (Scene s,float _r,float _g,float _b,float _a,GLGraphics g) {
            drawLighting(s,g);
        }

        public void drawLighting (Scene s,GLGraphics g) {

            // Computes one color for the whole mesh from the scene lighting, using the first
            // face's diff and lumi values. It is drawn unlit, and white is used when the scene
            // returns null.
            Vector3D c=s.getLighting(0,0,0,face[0].diff,face[0].lumi);
            if (c!=null) drawNoLighting(c.x,c.y,c.z,1,g);
            else drawNoLighting(1,1,1,1,g);
        }
    }

    public static class ModelRendererLV2 extends ModelRenderer {

        ModelRendererLV2 ( ModelData md ) {
            super(md);
        }

        /**
         * Builds a renderer from arrays supplied directly. No ModelData is attached, so
         * gatherTexures and replaceTextures return without doing anything.
         */
        ModelRendererLV2 ( ModelFace[] f,GLArray p,GLArray u,GLArray n,Texture[] t ) {
            super();

            face=f;
            ptarray=p;
            uvarray=u;
            nmarray=n;

            tex=t;
        }

        @Override
        public void drawLighting (Scene s,float _r,float _g,float _b,float _a,GLGraphics g) {

            // Delegates unchanged to the base lit pass, so levels 2 and 3 light their faces the
            // same way as level 0.
            super.drawLighting(s,_r,_g,_b,_a,g);
        }
    }
}
