/*
 * Wraps another KGLModel and forwards clock, registration, update, drawing, animation, joint,
 * bounds, level-of-detail and texture calls to it, so a subclass overrides only what it changes.
 * The wrapped model is never null, because setModel(null) installs a KGLNullModel owned by this
 * filter. The filter's attr and attrbase are copied from the wrapped model only in setModel.
 */
package raldelin.gfx;

import java.util.Hashtable;

import raldelin.data.AnimationHookList;
import raldelin.data.MotionData;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.util.Clock;

public abstract class KGLFilterModel extends KGLModel {
	private final static KGLNullModel nullmodel = new KGLNullModel();
	/**
	 * Placeholder used whenever no model is set; each filter has its own.
	 */
	KGLNullModel nullobj = new KGLNullModel();
	protected KGLModel obj = nullobj;
	
	public KGLFilterModel() {
		setModel(null);
	}
	

	/**
	 * Reads attr and attrbase from the new model here; if the model later reassigns those fields,
	 * the new values are not copied.
	 */
	public void setModel(KGLModel m) {
		obj = m == null ? nullobj : m;
		attr = obj.attr;
		attrbase = obj.attrbase;
	}
	/**
	 * The clock lives on the wrapped model, so replacing the model also changes which clock
	 * getClock returns.
	 */
	public void setClock(Clock c) {
		obj.setClock(c);
	}
	public Clock getClock() {
		return obj.getClock();
	}
	public KGLModel getModel() {
		return obj;
	}
	/**
	 * Registration with the graphics context happens only on the wrapped model.
	 */
	public boolean register(GLGraphics g) {
		return obj.register(g);
	}
	public void unregister(GLGraphics g) {
		obj.unregister(g);
	}
	public boolean update() {
		return obj.update();
	}
	public void draw(Scene s, GLGraphics g) {
		obj.draw(s, g);
	}
	public Animation getAnimation() {
		return obj.getAnimation();
	}
	public boolean isAnimating() {
		return obj.isAnimating();
	}
	public MotionData getCurrentMotion() {
		return obj.getCurrentMotion();
	}
	public void setAnimation(Animation a) {
		obj.setAnimation(a);
	}
	public void startAnimation(float sf, float ef, float sp, boolean loop) {
		obj.startAnimation(sf, ef, sp, loop);
	}
	public void startAnimation(float sf, float ef, float sp, boolean loop, long time) {
		obj.startAnimation(sf, ef, sp, loop, time);
	}
	public void fadeinAnimation(float sf, float ef, float sp, boolean loop, float ft) {
		obj.fadeinAnimation(sf, ef, sp, loop, ft);
	}
	public void fadeinAnimation(float sf, float ef, float sp, boolean loop, float ft, long time) {
		obj.fadeinAnimation(sf, ef, sp, loop, ft, time);
	}
	@Override
	public AnimationHookList getAnimationHookList(String name) {
		return obj.getAnimationHookList(name);
	}
	public void setAnimationHook(AnimationHookList hl, AnimationHook h) {
		obj.setAnimationHook(hl, h);
	}
	public void setTexFrame(int f) {
		obj.setTexFrame(f);
	}
	public void texanime(float sf, float ef, float sp, boolean loop, long time) {
		obj.texanime(sf, ef, sp, loop, time);
	}
	public Matrix getMatrix(int pid, Matrix m) {
		return obj.getMatrix(pid, m);
	}
	public void setAdjust(int pid, Quaternion q) {
		obj.setAdjust(pid, q);
	}
	public JointModelBase.Joint getJoint(int pid) {
		return obj.getJoint(pid);
	}
	public int numElement() {
		return obj.numElement();
	}
	public KGLModel elementAt(int i) {
		return obj.elementAt(i);
	}
	public JointModelBase.Joint findJoint(String s) {
		return obj.findJoint(s);
	}
	public Rect3D getModelBounds(Rect3D r, Matrix m) {
		return obj.getModelBounds(r, m);
	}
	public void setLOD(int lv, boolean base) {
		obj.setLOD(lv, base);
	}
	public Hashtable gatherTexures(Hashtable t) {
		return obj.gatherTexures(t);
	}
	public void replaceTextures(Hashtable t) {
		obj.replaceTextures(t);
	}
	/**
	 * Returns the wrapped model's snapshot rather than a wrapped copy, so the snapshot carries no
	 * filter.
	 */
	public KGLModel getSnapShot() {
		KGLModel m = obj.getSnapShot();
		return m;
	}
	public void removed() {
		obj.removed();
	}
}
