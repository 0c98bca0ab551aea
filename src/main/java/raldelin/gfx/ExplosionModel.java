/*
 * Shatters a static or morph model into fragments that fly apart. randomDivide collects cutting
 * planes around center. addStaticModel and addMorphModel move those planes into each model's space
 * and let ExplosionModelFactory cut every face group into fragments, each held by a DividedModel.
 * createRadioRoute then gives every fragment an ExplosionRoute.Radio. update advances the routes
 * by elapsed clock time, and draw rewrites the fragment vertices through their route matrices and
 * fades them. Calls must come in that order, and removed disposes the fragment data.
 */
package raldelin.gfx;

import raldelin.data.DividedModelData;
import raldelin.data.ExplosionModelFactory;
import raldelin.data.ModelData;
import raldelin.data.MorphData;
import raldelin.geom.Matrix;
import raldelin.geom.Plane;
import raldelin.geom.Vector3D;
import raldelin.gfx.img.Texture;

public class ExplosionModel extends KGLModel implements GLConstants {

	/**
	 * Shared scratch: draw writes one fragment's transformed points from index 0 before uploading
	 * them.
	 */
	private static final float[] ptBuf = new float[5000];

	public static final float G    = -40; // gravity
	public static final float ms   = 0.001f;
	int dmnum;
	DividedModel[] dm = new DividedModel[10];
	int facenum;
	public final Vector3D center = new Vector3D();

	public class DividedModel {
		Attribute dattr;
		DividedModelData dmd;
		ExplosionRoute[] route;
		Texture tex;
		final Matrix basemat = new Matrix();
		GLArray ptarray, uvarray, nmarray, carray;
		public void setData(DividedModelData d, Matrix m, Attribute a, Texture t) {
			dattr = new Attribute();
			dattr.set(a);
			dmd = d;
			tex = t;
			basemat.set(m);
			ptarray = d.getPointArray();
			uvarray = d.getUVArray();
			nmarray = d.getNormalArray();
		}
		void removed() {
			dmd.dispose();
		}
		public void draw(Scene s, GLGraphics g) {
			Matrix m = tmpMat;
			int num = dmd.frgnum;
			ModelData.Point[] pts = dmd.pts;

			for(int l = 0; l < num; l++) {
				DividedModelData.Fragment f = dmd.frgs[l];
				ExplosionRoute r = route[l];
				// Composes the route matrix, basemat and an offset by the negated fragment centre,
				// then rewrites that fragment's points. The upload offset f.ptfrom*3*4 counts
				// bytes, three 4-byte floats per point.
				m.set(r.m);
				m.mult34(basemat);
				m.translate(-f.cx, -f.cy, -f.cz);
				for(int j = f.ptfrom; j < f.ptto; j++) {
					tmpVec.set(pts[j].x, pts[j].y, pts[j].z).transform(m);
					ptBuf[(j - f.ptfrom) * 3] = tmpVec.x;
					ptBuf[(j - f.ptfrom) * 3 + 1] = tmpVec.y;
					ptBuf[(j - f.ptfrom) * 3 + 2] = tmpVec.z;
				}
				f.trns = r.trns;
				ptarray.update(ptBuf, 0, f.ptfrom * 3 * 4, (f.ptto - f.ptfrom) * 3 * 4, g);
			}
			if (dattr.alphatest)
				g.kglSetEnable(GL_ALPHA_TEST, true);
			g.kglSetEnable(GL_CULL_FACE, false);
			switch (attr.rendertype) {
			case 0:
				drawNoLighting(dattr.R, dattr.G, dattr.B, dattr.A, g);
				break;
			case 131119:
				drawNoLighting(dattr.R, dattr.G, dattr.B, dattr.A, g);
				break;
			}
			if (dattr.alphatest)
				g.kglSetEnable(GL_ALPHA_TEST, false);
			g.kglSetEnable(GL_CULL_FACE, true);
		}
		public void drawNoLighting(float _r, float _g, float _b, float _a, GLGraphics g) {
			g.kglPointer(GL_VERTEX_ARRAY, ptarray);
			g.kglPointer(32888, uvarray);
			g.kglColor4f(_r, _g, _b, _a);
			if (carray != null) {
				g.kglPointer(GL_COLOR_ARRAY, carray);
				g.kglLightingColor(_r, _g, _b, _a);
				g.kglRenderMode(131119);
			} else {
				g.kglRenderMode(0);
			}
			g.kglBindTexture((tex == null) ? 0 : tex.getID());

			int num = dmd.frgnum;
			for(int l = 0; l < num; l++) {
				DividedModelData.Fragment f = dmd.frgs[l];
				// Skips fragments with no faces or full transparency. The fade is (1 - trns)^2, so
				// trns 0.5 gives 0.25; it scales the colour channels when dattr.blend is 2 and
				// alpha otherwise.
				if (f.num != 0 && !(f.trns >= 1)) {
					float a = (1 - f.trns) * (1 - f.trns);
					if (dattr.blend == 2)
						g.kglColor4f(_r * a,  _g * a, _b * a, _a);
					else
						g.kglColor4f(_r, _g, _b, _a * a);
					g.kglDrawIndexed(GL_TRIANGLES, 0, dmd.pointnum - 1, f.num * 3, GL_UNSIGNED_SHORT, f.idx);
				}
			}
			// Clears the colour array and render mode so later draws don't inherit them.
			if (carray != null) {
				g.kglPointer(GL_COLOR_ARRAY, null);
				g.kglRenderMode(0);
			}
		}
	}

	final Plane[] div = new Plane[24];
	int divnum = 0;

	public ExplosionModel() {
		initAttrib();
	}

	/**
	 * Direction components lie in [-1, 1); the plane passes through center plus that direction
	 * times a random r in [0, size).
	 */
	public void randomDivide(float size) {
		Plane p = new Plane();
		float vx = (float)Math.random() * 2 - 1;
		float vy = (float)Math.random() * 2 - 1;
		float vz = (float)Math.random() * 2 - 1;
		float r = size * (float)Math.random();
		p.setParam(vx, vy, vz,
				center.x + vx * r,
				center.y + vy * r,
				center.z + vz * r);
		div[divnum++] = p;
	}
	final Vector3D tmpVec = new Vector3D();
	final Matrix tmpMat = new Matrix();
	final Matrix invMat = new Matrix();

	public void addStaticModel(StaticModel sm, Matrix jmat, Matrix kglmat) {
		if (jmat != null) {
			tmpMat.set(kglmat).mult34(jmat);
		} else {
			tmpMat.set(kglmat);
		}
		// The inverse moves the explosion-space planes into the model's own space, so the factory
		// cuts untransformed points. One DividedModel and texture is made per face group.
		tmpMat.invertUnit(invMat);
		Plane[] p = new Plane[divnum];
		for(int l = 0; l < divnum; l++) {
			p[l] = new Plane().set(div[l]).transform(invMat);
		}
		final ModelData md = sm.getModelData(0);
		final StaticModel.ModelRenderer mr = sm.getModel(0);
		facenum = md.facenum;
		for(int l = 0; l < facenum; l++) {
			DividedModelData dmd = ExplosionModelFactory.getFactory().create(md.face[l], md.pts, md.pointnum, p, 4);
			DividedModel d = new DividedModel();
			d.setData(dmd, tmpMat, sm.attr, mr.tex == null ? null : mr.tex[l]);
			dm[dmnum++] = d;
		}
	}
	public void addMorphModel(MorphModel mm, Matrix jmat, Matrix kglmat) {
		if (jmat != null) {
			tmpMat.set(kglmat).mult34(jmat);
		} else {
			tmpMat.set(kglmat);
		}
		tmpMat.invertUnit(invMat);
		Plane[] p = new Plane[divnum];
		for(int l = 0; l < divnum; l++) {
			p[l] = new Plane().set(div[l]).transform(invMat);
		}
		MorphData md = mm.getMorphData();
		StaticModel.ModelRenderer mr = mm.getModelRenderer();
		// Morph data is flat, three floats per position and two per uv; copying into Points lets
		// the same factory cut it, e.g. point 2 reads pts[6..8] and uv[4..5].
		ModelData.Point[] pp = new ModelData.Point[md.pointnum];
		float[] mpts = mm.getMorphData().pts;
		float[] muv = mm.getMorphData().uv;
		for(int l = 0; l < md.pointnum; l++) {
			pp[l] = new ModelData.Point();
			pp[l].x = mpts[l * 3];
			pp[l].y = mpts[l * 3 + 1];
			pp[l].z = mpts[l * 3 + 2];
			pp[l].u = muv[l * 2];
			pp[l].v = muv[l * 2 + 1];
		}
		facenum = md.facenum;
		for(int l = 0; l < facenum; l++) {
			DividedModelData dmd = ExplosionModelFactory.getFactory().create(md.face[l], pp, md.pointnum, p, 4);
			DividedModel d = new DividedModel();
			d.setData(dmd, tmpMat, mm.attr, mr.tex == null ? null : mr.tex[l]);
			dm[dmnum++] = d;
		}
	}

	/**
	 * Must run after the models are added and before update or draw, which read every fragment's
	 * route.
	 */
	public void createRadioRoute(float spd, float a, float g, float vy0, float rotspd) {
		for(int i = 0; i < dmnum; i++) {
			DividedModel d = dm[i];
			d.route = new ExplosionRoute[d.dmd.frgnum];
			for(int l = 0; l < d.dmd.frgnum; l++)
				d.route[l] = new ExplosionRoute.Radio(this, d, d.dmd.frgs[l], spd, a, g, vy0, rotspd);
		}
	}

	int lastTime;
	@Override
	public boolean update() {
		int t = this.getClock().getTime();
		// The first call uses dt 1 instead of the whole clock time, so fragments don't jump at
		// start.
		int dt = lastTime == 0 ? 1 : t - lastTime;
		lastTime = t;
		for(int i = 0; i < dmnum; i++) {
			DividedModel d = dm[i];
			for(int j = 0; j < d.dmd.frgnum; j++) {
				ExplosionRoute r = d.route[j];
				r.updateRoute(dt);
			}
		}
		return true;
	}
	@Override
	public void draw(Scene s, GLGraphics g) {
		for(int l = 0; l < dmnum; l++) {
			dm[l].draw(s, g);
		}
	}


	@Override
	public void removed() {
		for(int l = 0; l < dmnum; l++) {
			dm[l].removed();
		}
	}

}
