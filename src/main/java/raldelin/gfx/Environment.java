/*
 * Builds a sky dome and its colours and textures from EnvironmentData. set turns the data into a
 * grid of points on a sphere of radius distance. It also computes one gradient colour and
 * side-texture v coordinate per row and u coordinates per column through setu, and it loads an
 * optional side texture, the UV scroll strategies and a blend model. fadeBGColor and
 * fadeBlendColor start ColorFadein timers. updateBGColor advances those timers with a clock time
 * and recolours the rows from the moving top, middle and bottom colours.
 */
package raldelin.gfx;

import java.util.Random;

import raldelin.data.EnvironmentData;
import raldelin.geom.Camera;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.img.CLUGLImage;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.util.Clock;
import raldelin.util.ResourceManager;

public class Environment implements KGLConstants {

	EnvironmentData envdata;

	int vdiv = 18;
	int hdiv = 20;
	float vangle = 1.7453293f;
	float distance = 60;

	/**
	 * Grid positions, three floats per vertex in row-major order at (x + y*(hdiv+1))*3; col, sidev
	 * and sidev2 hold one value per row, sideu one per column.
	 */
	float[] pts;
	int[] col;
	float[] sidev;
	float[] sideu;
	float utop, vtop;
	int topc, midc, btmc;

	int skyw = 5;

	final Vector2D tmpVec2a = new Vector2D();
	final Vector2D tmpVec2b = new Vector2D();
	final Vector3D tmpVec3 = new Vector3D();
	float[] uvbuf;

	public Environment(int top, int mid, int btm) {
		this(new EnvironmentData(top, mid, btm));
	}

	public Environment(EnvironmentData bgd) {
		set(bgd);
	}

	public void set(EnvironmentData bgd) {
		this.envdata = bgd;
		topc = bgd.top;
		midc = bgd.mid;
		btmc = bgd.btm;
		skyw = bgd.skyw;
		bcolor = bgd.bcolor;
		// Degrees become radians, and da is the reciprocal of the btmangle–topangle band, so sidev
		// is 0 at btmangle and 1 at topangle. Example: btmangle 0 and topangle 45 give da ≈ 1.273,
		// so the top row's pitch 0.873 maps to v ≈ 1.11. param3 and param4 define sidev2's band
		// the same way.
		float btma = bgd.btmangle / 180f * 3.1415927f;
		float da = 1 / ((bgd.topangle - bgd.btmangle) / 180f * 3.1415927f);
		float btma2 = bgd.param3 / 180f * 3.1415927f;
		float da2 = 1 / ((bgd.param4 - bgd.param3) / 180f * 3.1415927f);

		pts = new float[(vdiv + 1) * (hdiv + 1) * 3];
		col = new int[vdiv + 1];
		sidev = new float[vdiv + 1];
		sidev2 = new float[vdiv + 1];
		uvbuf = new float[(vdiv + 2) * 2];

		Vector3D v = new Vector3D();
		for (int y = 0; y <= vdiv; y++) {
			// vdiv/2 is integer division, so with vdiv 18 the pitch runs from -vangle/2 at row 0
			// through 0 at row 9 to +vangle/2 at row 18.
			final float pitch = (y - (vdiv / 2))
					* (vangle / vdiv);
			col[y] = getColor(pitch);
			sidev[y] = (pitch - btma) * da;
			sidev2[y] = (pitch - btma2) * da2;
			for (int x = 0; x <= hdiv; x++) {
				// Heading spans -π to π, so the first and last columns point the same way; keeping
				// both lets the seam carry two u values.
				float head = (x - (hdiv / 2))
						* (6.2831855f / hdiv);
				KMath.getVec(head, pitch, v).scale(distance);
				int i = (x + y * (hdiv + 1)) * 3;
				pts[i] = v.x;
				pts[i + 1] = v.y;
				pts[i + 2] = v.z;
			}
		}
		utop = 0.5f;
		vtop = 1f;

		// Stored before setBlendKGL, which reads param1 to param3; bcolor is set earlier for the
		// same reason.
		this.param1 = bgd.param1;
		this.param2 = bgd.param2;
		this.param3 = bgd.param3;
		this.param4 = bgd.param4;

		sideu = new float[hdiv + 1];
		setu(sideu, bgd.mapping);

		// sidetex exists only when the resource holds a GLImage; a palette image is replaced by
		// its shared copy for bgd.pal when usepal is set.
		Resource r = ResourceManager.getResource(bgd.sidetex);
		if (r != null && r.getContent() instanceof GLImage) {
			GLImage img = (GLImage) r.getContent();
			if (img instanceof CLUGLImage && bgd.usepal)
				img = ((CLUGLImage) img).getSharedImage(bgd.pal);
			sidetex = new GLImageTexture(img);
			sidetex.setPreferedInternalFormat(32856);
		} else
			sidetex = null;

		blendb = bgd.blend;

		// default shares case 0, so an unknown uvscroll gets the base UVScroll, whose offset is
		// always zero.
		switch (bgd.uvscroll) {
		default:
		case 0:
			uvscroll1 = new UVScroll();
			break;
		case 1:
			uvscroll1 = new UVLinear();
			break;
		case 2:
			uvscroll1 = new UVSinh1();
			break;
		case 3:
			uvscroll1 = new UVSinv1();
			break;
		}

		setBlendKGL(bgd.blendbg);
		uvs1 = bgd.uvs;
		uvs2 = bgd.uvs2;
	}

	int bcolor;
	float param1, param2, param3, param4;
	KGLModel blendkgl;
	int blendb;
	Texture sidetex;
	Animation anim;

	float[] sideu2, sidev2;
	static class RainDrop {
		float x, y, z, size;
		float vx, vy, vz, a;
		/**
		 * Wraps each coordinate by one rsize: with rsize 10, x = -0.5 becomes 9.5 and x = 10.3
		 * becomes 0.3.
		 */
		final void update(float dt, float rsize) {
			x += dt * vx;			y += dt * vy;			z += dt * vz;
			x = x < 0 ? rsize + x : x > rsize ? x - rsize : x;
			y = y < 0 ? rsize + y : y > rsize ? y - rsize : y;
			z = z < 0 ? rsize + z : z > rsize ? z - rsize : z;
		}
	}
	static class RainBox {
		Clock clock;
		int dropnum;
		RainDrop[] drops;
		long prevtime;
		float size;
		RainBox(int num, float s) {
			clock = KWTManager.getClock();
			size = s;
			dropnum = num;
			drops = new RainDrop[num];
			Random rand = new Random();
			for(int l = 0; l < num; l++) {
				RainDrop r = new RainDrop();
				r.vy = -4;
				r.x = rand.nextFloat() * s;
				r.y = rand.nextFloat() * s;
				r.z = rand.nextFloat() * s;
				r.size = 0.02f;
				drops[l] = r;
			}
		}
		final Vector3D tmpVec = new Vector3D();
		final Matrix m = new Matrix();
		void draw(GLGraphics g, Camera c, Displacer d) {
		}
	}
	RainBox rainbox;

	static class UVScroll {
		void scroll(Vector3D uvs, int t, float a, Vector2D v) {
			v.set(0, 0);
		}
	}
	static class UVLinear extends UVScroll {
		void scroll(Vector3D uvs, int t, float a, Vector2D v) {
			// % 1 keeps the offset within (-1, 1); t 500000 with uvs.x 1 gives 0.5.
			double d = t * 0.000001;
			v.x = (float)(d * uvs.x % 1);
			v.y = (float)(d * uvs.y % 1);
		}
	}
	static class UVSinh1 extends UVScroll {
		void scroll(Vector3D uvs, int t, float a, Vector2D v) {
			double d = t * 0.0001;
			v.x = (float)(Math.sin(d * uvs.x + a * uvs.y * 10) * uvs.z * 0.01);
			v.y = 0;
		}
	}
	static class UVSinv1 extends UVScroll {
		void scroll(Vector3D uvs, int t, float a, Vector2D v) {
			double d = t * 0.001;
			v.x = 0;
			v.y = (float)(Math.sin(d * uvs.x + a * uvs.y * 10) * uvs.z * 0.01);
		}
	}
	static class ColorFadein {
		int from, to;
		long start;
		float id;
		int c;
		ColorFadein() {}
		ColorFadein(int f, int t, long s, int dt) {
			from = f;
			to = t;
			start = s;
			id = 1f / dt;
			c = from;
		}
		public boolean update(long t) {
			// w is the elapsed fraction clamped to [0, 1]: dt 1000 and 500 units after start give
			// w 0.5. Returns false once w reaches 1.
			float w = KMath.clamp((t - start) * id, 0f, 1f);
			c = KWTColor.interpolate(from, to, w);
			if (w != 1f)
				return true;
			return false;
		}
	}
	ColorFadein topfade, midfade, btmfade, blendfade;


	UVScroll uvscroll1;
	Vector3D uvs1;
	UVScroll uvscroll2;
	Vector3D uvs2;

	/**
	 * For a BillboardModel, param2 picks the second scroll and param1 the sideu2 mapping mode. For
	 * a MorphModel, param1 to param3 become animation arguments and bcolor its colour.
	 */
	void setBlendKGL(String s) {
		blendkgl = KGLModel.fromResource(ResourceManager.getResource(s));
		if (blendkgl instanceof BillboardModel) {
			switch((int)param2) {
			default:
			case 0:
				uvscroll2 = new UVScroll();
				break;
			case 1:
				uvscroll2 = new UVLinear();
				break;
			case 2:
				uvscroll2 = new UVSinh1();
				break;
			case 3:
				uvscroll2 = new UVSinv1();
				break;
			}
			sideu2 = new float[hdiv + 1];
			setu(sideu2, (int)param1);
		} else if (blendkgl instanceof MorphModel) {
			blendkgl.setRenderType(0, true);
			blendkgl.startAnimation(param1, param2, param3, true);
			blendkgl.setColor(bcolor);
		}
	}
	// fills the horizontal texture coordinates for mapping mode m
	void setu(float[] u, int m) {
		// Modes 1, 3 and 4 repeat the texture 2, 3 or 4 times, and others stretch it once. Mode 2
		// mirrors it: with hdiv 20, u rises to 1 at x 10 and falls back to 0 at x 20 (x 15 gives
		// 0.5). Mode 5 ramps up in the first and third quarters, down in the others, and ends at
		// 0.
		for (int x = 0; x <= hdiv; x++) {
			switch (m) {
			case 1:
				u[x] = (float) x / hdiv * 2;
				break;
			case 2:
				if (x > hdiv / 2)
					u[x] = 1 - ((float) (x - hdiv / 2) / hdiv) * 2;
				else
					u[x] = (float) x / hdiv * 2;
				break;
			case 3:
				u[x] = (float) x / hdiv * 3;
				break;
			case 4:
				u[x] = (float) x / hdiv * 4;
				break;
			case 5:
				if (x == hdiv)
					u[x] = 0;
				else if (x > hdiv / 4 && x <= hdiv / 2)
					u[x] = ((float) (hdiv / 2 - x) / hdiv * 4) % 1;
				else if (x > hdiv - hdiv / 4 && x <= hdiv)
					u[x] = ((float) (hdiv - x) / hdiv * 4) % 1;
				else
					u[x] = ((float) x / hdiv * 4) % 1;
				break;
			default:
				u[x] = (float) x / hdiv;
			}
		}
	}

	/**
	 * Negative pitch is folded to its absolute value modulo π and reflected past π/2, giving t in
	 * [0, 1] that blends middle toward bottom. Positive pitch blends middle toward top. For
	 * example, pitch -π/4 gives t 0.5 before kpow with skyw.
	 */
	int getColor(float p) {
		if (p < 0) {
			p = -(p % 3.1415927f);
			if (p > 1.5707964f)
				p = 3.1415927f - p;
			float t = p / 1.5707964f;
			t = KMath.kpow(t, skyw);
			return KWTColor.interpolate(midc, btmc, t);
		} else {
			if (p > 1.5707964f)
				p = 3.1415927f - p;
			float t = p / 1.5707964f;
			t = KMath.kpow(t, skyw);
			return KWTColor.interpolate(midc, topc, t);
		}
	}

	/**
	 * Each fade starts from the current colour; updateBGColor must get times from the same
	 * Clock.time().
	 */
	public void fadeBGColor(int top, int mid, int btm, int dt) {
		long t = Clock.time();
		topfade = new ColorFadein(topc, top, t, dt);
		midfade = new ColorFadein(midc, mid, t, dt);
		btmfade = new ColorFadein(btmc, btm, t, dt);
	}
	public void fadeBlendColor(int c, int dt) {
		long t = Clock.time();
		blendfade = new ColorFadein(bcolor, c, t, dt);
	}
	public void changeBlendModel(String s, int blend) {

	}

	/**
	 * Only topfade's result ends all three, which holds because fadeBGColor gives them one start
	 * and duration. Each call during a fade recolours every row.
	 */
	void updateBGColor(long t) {
		if (topfade != null) {
			boolean b = topfade.update(t);
			midfade.update(t);
			btmfade.update(t);
			topc = topfade.c;
			midc = midfade.c;
			btmc = btmfade.c;
			for (int y = 0; y <= vdiv; y++) {
				final float pitch = (y - (vdiv / 2))
						* (vangle / vdiv);
				col[y] = getColor(pitch);
			}
			if (!b) {
				topfade = midfade = btmfade = null;
			}
		}
		if (blendfade != null) {
			boolean b = blendfade.update(t);
			bcolor = blendfade.c;
			if (blendkgl instanceof MorphModel)
				blendkgl.setColor(bcolor);
			if (!b)
				blendfade = null;
		}
	}

	public boolean register(GLGraphics g) {
		return true;
	}
	public void unregister(GLGraphics g) {

	}
	void register(Texture t, GLGraphics g, boolean clamp) {

	}
	public void drawBackGround(GLGraphics g, Scene s) {
	}
	public void drawBlendBG(Texture t, int blend, GLGraphics g, Displacer d) {

	}

	public void drawMorph(MorphModel m, int blend, GLGraphics g, Scene s) {


	}

	public void drawRain(GLGraphics g, Camera c, Displacer d) {
		if (rainbox != null) {
			rainbox.draw(g, c, d);
		}
	}

}
