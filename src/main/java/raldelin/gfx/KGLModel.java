/*
 * Base class for a tree of models that can be drawn. Each node lists its children through
 * numElement and elementAt, and most setters and animation calls apply to the node and then repeat
 * on each non-null child, from last to first. Render settings are kept in two Attribute objects.
 * attr holds the current values, and attrbase holds the values that restoreAttrib copies back, so
 * a non-permanent change lasts only until the next restore. The anime and passAnime helpers turn
 * frame ranges and durations into startAnimation or fadeinAnimation calls, stamped with the time
 * of the model's own clock.
 */
package raldelin.gfx;

import java.util.Hashtable;

import raldelin.data.AnimationHookList;
import raldelin.data.MotionData;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.io.Resource;
import raldelin.util.Clock;

public abstract class KGLModel implements KGLConstants {
	/**
	 * This field must stay declared above KGL_NULL. Static fields are set in textual order, and
	 * the null model's constructor and clock field both read this value, so moving it lower would
	 * give that model a null clock.
	 */
	static Clock defaultclock = Clock.getClock();

	/**
	 * This only reaches models built afterwards, because each model copies the default into its
	 * own clock field when it is created.
	 */
	public static void setDefaultClock(Clock _defaultclock) {
		defaultclock = _defaultclock;
	}

	public static Clock getDefaultClock() {
		return defaultclock;
	}

	/**
	 * These are shared placeholders. By default elementAt returns KGL_NULL, so callers get an
	 * inert model instead of null.
	 */
	public static final KGLNullModel KGL_NULL = new KGLNullModel();
	public static final JointModelBase.Joint JOINT_NULL = new JointModelBase.Joint();

	public Attribute attr;
	public Attribute attrbase;

	/**
	 * Subclasses must call this before any setter, because the setters write into attr and
	 * attrbase without checking for null.
	 */
	protected void initAttrib() {
		attr = new Attribute();
		attrbase = new Attribute();
	}

	public boolean update() {
		return true;
	}

	public void draw(Scene s, GLGraphics g) {
	}

	public boolean register(GLGraphics g) {
		return true;
	}

	public void unregister(GLGraphics g) {
	}

	public Clock getClock() {
		return clock;
	}

	/**
	 * The clock is pushed down the whole subtree, so every child stamps its animation times from
	 * the same source.
	 */
	public void setClock(Clock _clock) {
		clock = _clock;
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.setClock(_clock);
		}
	}

	public final void setBlend(int _blend) {
		setBlend(_blend, true);
	}

	/**
	 * The setters of this shape share one rule. attr always changes, attrbase changes only when
	 * permanent is true, and the same flag is passed on to every child.
	 */
	public void setBlend(int _blend, boolean permanent) {
		attr.blend = _blend;
		if (permanent)
			attrbase.blend = _blend;
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.setBlend(_blend, permanent);
		}
	}

	public final void setRenderType(int type) {
		setRenderType(type, true);
	}

	public void setRenderType(int type, boolean permanent) {
		attr.rendertype = type;
		if (permanent)
			attrbase.rendertype = type;
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.setRenderType(type, permanent);
		}
	}

	/**
	 * The bytes are read from the top down as R, G, B, A. For example, 0xFF800040 gives R 1.0, G
	 * 128/255 ≈ 0.502, B 0 and A 64/255 ≈ 0.251. The unsigned shift keeps the top byte positive
	 * without a mask.
	 */
	public final void setColor(int argb) {
		setColor(
			(argb >>> 24) / 255f,
			((argb >>> 16) & 0xff) / 255f,
			((argb >>> 8) & 0xff) / 255f,
			(argb & 0xff) / 255f,
			true);
	}

	public final void setColor(float r, float g, float b, float a) {
		setColor(r, g, b, a, true);
	}

	public void setColor(float r, float g, float b, float a, boolean permanent) {
		attr.R = r;
		attr.G = g;
		attr.B = b;
		attr.A = a;
		if (permanent) {
			attrbase.R = r;
			attrbase.G = g;
			attrbase.B = b;
			attrbase.A = a;
		}
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.setColor(r, g, b, a, permanent);
		}
	}

	public final void setAlphaTest(boolean alphatest) {
		setAlphaTest(alphatest, true);
	}

	public void setAlphaTest(boolean _alphatest, boolean permanent) {
		attr.alphatest = _alphatest;
		if (permanent)
			attrbase.alphatest = _alphatest;
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.setAlphaTest(_alphatest, permanent);
		}
	}

	public final void setLOD(int lod) {
		setLOD(lod, true);
	}

	public void setLOD(int _lod, boolean permanent) {
		attr.lod = _lod;
		if (permanent)
			attrbase.lod = _lod;
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.setLOD(_lod, permanent);
		}
	}

	public void setVisible(boolean visible) {
		attr.visible = visible;
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.setVisible(visible);
		}
	}

	public boolean isVisible() {
		return attr.visible;
	}

	public void setEdge(boolean edge) {
		attr.drawedge = edge;
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.setEdge(edge);
		}
	}

	public void restoreAttrib() {
		attr.set(attrbase);
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.restoreAttrib();
		}
	}

	public Animation getAnimation() {
		return null;
	}

	/**
	 * This returns true as soon as any descendant reports that it is animating. A model with no
	 * children returns false.
	 */
	public boolean isAnimating() {
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null && kgl.isAnimating())
				return true;
		}
		return false;
	}

	public MotionData getCurrentMotion() {
		return null;
	}

	public void setAnimation(Animation anim) {
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.setAnimation(anim);
		}
	}

	public void startAnimation(float startframe, float endframe, float speed, boolean loop) {
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.startAnimation(startframe, endframe, speed, loop);
		}
	}

	public void startAnimation(float startframe, float endframe, float speed, boolean loop, long time) {
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.startAnimation(startframe, endframe, speed, loop, time);
		}
	}

	public void fadeinAnimation(float startframe, float endframe, float speed, boolean loop, float fadeintime) {
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.fadeinAnimation(startframe, endframe, speed, loop, fadeintime);
		}
	}

	public void fadeinAnimation(
		float startframe,
		float endframe,
		float speed,
		boolean loop,
		float fadeintime,
		long nowTime) {
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.fadeinAnimation(startframe, endframe, speed, loop, fadeintime, nowTime);
		}
	}

	public AnimationHookList getAnimationHookList(String jointname) {
		return null;
	}

	public void setAnimationHook(AnimationHookList hooklist, AnimationHook hook) {
	}

	public void texanime(float startframe, float endframe, float speed, boolean loop, long nowTime) {
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.texanime(startframe, endframe, speed, loop, nowTime);
		}
	}

	public void setTexFrame(int frame) {
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.setTexFrame(frame);
		}
	}

	/**
	 * Children add entries to the caller's table, and the same table is returned, so one table can
	 * collect textures across a whole tree.
	 */
	public Hashtable gatherTexures(Hashtable table) {
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.gatherTexures(table);
		}
		return table;
	}

	public void replaceTextures(Hashtable table) {
		for (int i = numElement() - 1; i >= 0; i--) {
			KGLModel kgl = (KGLModel) elementAt(i);
			if (kgl != null)
				kgl.replaceTextures(table);
		}
	}

	public void replaceTextures(KGLModel kgl) {
		Hashtable table = kgl.gatherTexures(new Hashtable());
		replaceTextures(table);
	}


	public Matrix getMatrix(int mnum, Matrix imat) {
		return imat.init();
	}

	public void setAdjust(int fnum, Quaternion q) {
	}

	public JointModelBase.Joint getJoint(int mnum) {
		return null;
	}

	public JointModelBase.Joint findJoint(String jname) {
		return null;
	}

	public int numElement() {
		return 0;
	}

	public KGLModel elementAt(int i) {
		return KGL_NULL;
	}

	public boolean needsTransform() {
		return true;
	}

	public static KGLModel fromResource(Resource res) {
		return KGLModelFactory.getDefault().fromResource(res);
	}

	/**
	 * In this base version, r is set from elements 12 to 14 of current, with the last three
	 * arguments zero, so the result depends only on those three matrix elements.
	 */
	public Rect3D getModelBounds(Rect3D r, Matrix current) {
		return r.set(current.e[12], current.e[13], current.e[14], 0, 0, 0);
	}

	public void anime(float startframe, float endframe, float speed, boolean loop) {
		startAnimation(startframe, endframe, speed, loop, getClock().getTime());
	}

	/**
	 * Java's overload rules matter here. An int fifth argument widens to long before float, so
	 * anime(0, 10, 1, true, 5) calls this variant and not the fade-in one; pass 5f to get a fade.
	 */
	public void anime(float startframe, float endframe, float speed, boolean loop, long time) {
		startAnimation(startframe, endframe, speed, loop, time);
	}

	public void anime(float startframe, float endframe, float speed, boolean loop, float fadeintime) {
		fadeinAnimation(startframe, endframe, speed, loop, fadeintime, getClock().getTime());
	}

	public void anime(float stframe, float edframe, float speed, boolean loop, float fadeintime, long nowTime) {
		fadeinAnimation(stframe, edframe, speed, loop, fadeintime, nowTime);
	}

	/**
	 * This fades to a single held frame. The duration is raised to at least 1 ms and then
	 * converted to seconds, so 250 becomes a fadeintime of 0.25.
	 */
	public void passAnime(float frame, int millisecondTime) {
		if (millisecondTime <= 0)
			millisecondTime = 1;
		fadeinAnimation(frame, frame, 1, false, millisecondTime / 1000f, getClock().getTime());
	}

	public void passAnime(float startframe, float endframe, int millisecondTime) {
		if (millisecondTime <= 0)
			millisecondTime = 1;
		passAnime(startframe, endframe, millisecondTime, false);
	}

	/**
	 * The speed is derived so that the range finishes in the given time: going from 0 to 30 in 500
	 * ms gives 30 * 1000 / 500 = 60. Math.abs gives a reversed range the same positive speed, and
	 * the clamp prevents division by zero.
	 */
	public void passAnime(float stframe, float edframe, int milliseconds, boolean loop) {
		if (milliseconds <= 0)
			milliseconds = 1;
		startAnimation(stframe, edframe, Math.abs(stframe - edframe) * 1000 / (float) milliseconds, loop, getClock().getTime());
	}

	public KGLModel getSnapShot() {
		return null;
	}

	public void removed() {
	}

	static protected StaticModel[] static0 = new StaticModel[0];

	/**
	 * One filter layer is unwrapped first. The method then returns the model itself if it is a
	 * StaticModel, element 0 for morph and skin models, and the shared empty array in every other
	 * case.
	 */
	public StaticModel[] getStaticModels() {
		KGLModel m = this;
		if (m instanceof KGLFilterModel)
			m = ((KGLFilterModel) m).obj;
		if (m instanceof StaticModel) {
			return new StaticModel[] { (StaticModel) m };
		} else if (m instanceof MorphModel || m instanceof SkinModel) {
			return new StaticModel[] { (StaticModel) m.elementAt(0)};
		}
		return static0;
	}

	/**
	 * This is copied from defaultclock when the instance is created. Field initializers run before
	 * any constructor body, so the field is already set even though it is declared last.
	 */
	private Clock clock = defaultclock;

}
