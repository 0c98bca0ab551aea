/*
 * Drives a jointed model from MotionData. init builds one Joint per part and links each joint to
 * its parent by parentid. Each updateMotion samples the current animation into every joint's
 * matrix, then multiplies it by the parent's matrix. A motion given to setMotionData waits in
 * setmotion until the next start or fade-in adopts it and remaps the joints by part. During a
 * fade-in, the outgoing animation and motion keep playing in fadeout and lastmotion and are
 * blended in by fadeweight until it reaches zero. After posing, the texture frame is set, and an
 * animation hook may fire when the whole frame number changes.
 */
package raldelin.gfx;

import raldelin.data.AnimationHookList;
import raldelin.data.AnimationHookMethod;
import raldelin.data.MotionData;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;

/**
 * これデータのjoint
 */
public abstract class JointModelBase extends KGLModel implements GLConstants {
	/**
	 * Motion that defines the joints; the joint count and the sortedparts order always come from
	 * it, even after other motions are adopted.
	 */
	MotionData motion;
	/**
	 * currentmotion feeds anime, lastmotion feeds fadeout during a fade, and setmotion holds a
	 * motion waiting to be adopted.
	 */
	MotionData currentmotion;
	MotionData lastmotion;
	MotionData setmotion;
	
	public Joint[] joint;
	Animation anime = new Animation();
	boolean fading;
	Animation fadeout = new Animation();
	long fadestarttime;
	float fadespeed;
	float fadeweight;
	
	/**
	 * Frame of the previous update; starting at -1 keeps the first update from being skipped as
	 * unchanged, unless that frame is exactly -1.
	 */
	float lastframe = -1.0f;
	
	AnimationHookList hooklist;
	AnimationHook ahook;
	
	Animation texanime;
	
	/**
	 * Leaves motion and joint null, so motion must be assigned before init or updateMotion can
	 * run.
	 */
	public JointModelBase() {
		initAttrib();
	}

	public JointModelBase(MotionData md) {
		motion = md;
		init();
	}
	
	/**
	 * All joints are created before linking, since a parentid may point to a later index; a
	 * negative parentid leaves the joint a root.
	 */
	public void init() {
		joint = createJoints(motion.partsnum);
		for (int l = 0; l < motion.partsnum; l++) {
			joint[l].parts = motion.parts[l];
			if (motion.parts[l].parentid >= 0)
				joint[l].parent = joint[motion.parts[l].parentid];
		}
		currentmotion = lastmotion = motion;
		initAttrib();
	}
	
	public MotionData getMotionData() {
		return motion;
	}
	/**
	 * Only records the motion; it takes effect at the next startAnimation or fadeinAnimation.
	 */
	public void setMotionData(MotionData md) {
		setmotion = md;
	}
	
	public Animation getAnimation() {
		return anime;
	}
	public boolean isAnimating() {
		return anime.isAnimating(getClock().getTime());
	}
	public MotionData getCurrentMotion() {
		return currentmotion;
	}
	public void setAnimation(Animation a) {
		anime.set(a, 1.0f, getClock().getTime());
	}
	/** A motion set since the last start becomes the current one, and the joints are mapped to it. */
	private void adoptSetMotion() {
		if (setmotion != null) {
			currentmotion = setmotion;
			setmotion = null;
			// A negative index from findPartsIndex makes updateMotion give that joint zero
			// translation, unit scale and rotation (1, 0, 0, 0).
			for (int l = 0; l < joint.length; l++)
				joint[l].currentmap = currentmotion.findPartsIndex(joint[l].parts);
		}
	}
	public void startAnimation(float sf, float ef, float sp, boolean loop) {
		// Adopting first means the new range plays on the newly set motion.
		adoptSetMotion();
		anime.set(sf, ef, sp, loop, getClock().getTime());
		super.startAnimation(sf, ef, sp, loop);
	}
	public void startAnimation(float sf, float ef, float sp, boolean loop, long time) {
		adoptSetMotion();
		anime.set(sf, ef, sp, loop, time);
		super.startAnimation(sf, ef, sp, loop, time);
	}
	public void fadeinAnimation(float sf, float ef, float sp, boolean loop, float ft) {
		fadeinAnimation(sf, ef, sp, loop, ft, getClock().getTime());
	}
	public void fadeinAnimation(float sf, float ef, float sp, boolean loop, float ft, long time) {
		// A zero fade time falls back to an immediate start.
		if (ft == 0.0f) {
			startAnimation(sf, ef, sp, loop, time);
			return;
		}
		// Unless a fade is under way and fadeweight from the last update is still above 0.9, the
		// running animation is swapped into fadeout and becomes the pose faded from; otherwise the
		// existing fade source is kept and only the target changes.
		if (!(fading && fadeweight > 0.9f)) {
			Animation tmp = fadeout;
			fadeout = anime;
			anime = tmp;
			// The outgoing motion and each joint's map into it move to the last slots before the
			// pending motion takes over.
			if (setmotion != null) {
				lastmotion = currentmotion;
				currentmotion = setmotion;
				setmotion = null;
				for (int l = 0; l < joint.length; l++) {
					joint[l].lastmap = joint[l].currentmap;
					joint[l].currentmap = currentmotion.findPartsIndex(joint[l].parts);
				}
			} else if (lastmotion != currentmotion) {
				lastmotion = currentmotion;
				for (int l = 0; l < joint.length; l++)
					joint[l].lastmap = joint[l].currentmap;
			}
		} else {
			adoptSetMotion();
		}
		anime.set(sf, ef, sp, loop, time);
		fadeweight = 1.0f;
		// fadeweight drops from 1 by fadespeed per clock unit; for ft = 0.5, fadespeed = 0.002, so
		// the weight is 0.5 after 250 units and 0 after 500.
		fadespeed = (1.0f / ft)*0.001f;
		// The fade is timed from the clock's current time even when a start time is passed in.
		fadestarttime = getClock().getTime();
		fading = true;
		super.fadeinAnimation(sf, ef, sp, loop, ft, time);
	}
	public void setAnimationHook(AnimationHookList hl, AnimationHook h) {
		hooklist = hl;
		ahook = h;
	}
	public AnimationHook getAnimationHook() {
		return ahook;
	}
	public void texanime(float sf, float ef, float sp, boolean loop, long time) {
		if (texanime == null)
			texanime = new Animation();
		texanime.set(sf, ef, sp, loop, time);
	}
	public Matrix getMatrix(int pid, Matrix m) {
		return m.set(joint[pid].matrix);
	}
	public void setVisible(int pid, boolean b) {
		joint[pid].visible = b;
	}
	/**
	 * Out-of-range ids are ignored and null turns adjustment off; if both the stored and the given
	 * quaternion report isInit, nothing changes.
	 */
	public void setAdjust(int pid, Quaternion q) {
		if (pid >= 0 && pid < joint.length) {
			if (q == null) joint[pid].adjust = false;
			else {
				if (joint[pid].aq.isInit() && q.isInit());
				else {
					joint[pid].adjust = true;
					joint[pid].aq.set(q);
				}
			}
		}
	}
	public Joint getJoint(int pid) {
		if (pid >= 0 && pid < joint.length) return joint[pid];
		return null;
	}
	public Joint findJoint(String name) {
		for (int l = 0; l < joint.length; l++) {
			Joint j = joint[l];
			if (j.parts != null && j.parts.name.equals(name))
				return j;
		}
		return null;
	}

	public boolean update() {
		updateMotion();
		return true;
	}
	public void updateMotion() {
		updateMotion(false);
	}
	/**
	 * Scratch values shared by all instances, so two models must not run updateMotion at the same
	 * time.
	 */
	protected static final Vector3D tmpv1 = new Vector3D();
	protected static final Vector3D tmpv2 = new Vector3D();
	protected static final Vector3D tmpv3 = new Vector3D();
	protected static final Vector3D tmpv4 = new Vector3D();

	protected static final Quaternion tmpq1 = new Quaternion();
	protected static final Quaternion tmpq2 = new Quaternion();
	
	protected static final Matrix tmpm1 = new Matrix();

	Quaternion q0 = new Quaternion();
	
	/**
	 * f forces a full recompute even when the frame has not moved.
	 */
	public void updateMotion(boolean f) {
		Vector3D v1 = tmpv1;
		Vector3D s1 = tmpv2;
		Quaternion q1 = tmpq1;
		Vector3D v2 = tmpv3;
		Vector3D s2 = tmpv4;
		Quaternion q2 = tmpq2;
		int size = motion.partsnum;
		MotionData.Parts[] parts1 = motion.sortedparts; 
		long time = getClock().getTime();
		float t = anime.getFrame(time);
		// currentmotion is handed anime, whose frame and weight fields getPosition reads below.
		currentmotion.getFrameIndex(t, anime);

		if (fading == false) {
			// An unchanged frame with no adjustment and no force only advances the texture
			// animation; hasAdjust is reached only in this case.
			if (t == lastframe && !hasAdjust() && !f) {
				if (texanime != null) setTexFrame((int)texanime.getFrame(time));
				return;
			}
		} else {
			// When the weight reaches zero the fade ends: lastmotion and lastmap catch up to the
			// current ones, and this update poses without blending.
			fadeweight = 1.0f - (time - fadestarttime)*fadespeed;
			if (fadeweight <= 0.0f) {
				fading = false;
				if (currentmotion != lastmotion) {
					for (int l = 0; l < size; l++) {
						joint[l].lastmap = joint[l].currentmap;
					}
				}
				lastmotion = currentmotion;
			} else {
				// t is replaced by the fadeout frame, so while fading, the texture frame and hook
				// checks below follow the outgoing animation.
				t = fadeout.getFrame(time);
				lastmotion.getFrameIndex(t, fadeout);
			}
		}
		Vector3D piv;
		// Joints are visited in sortedparts order and each multiplies by its parent's matrix, so a
		// parent must come earlier in that order for the child to use this update's parent matrix.
		for (int l = 0; l < size; l++) {
			Joint j = joint[parts1[l].id];
			Matrix m = j.matrix;
			if (j.currentmap >= 0) {
				currentmotion.parts[j.currentmap].getPosition(anime.frame, anime.weight, v1, s1, q1);
				piv = currentmotion.parts[j.currentmap].zeropivot ? null : currentmotion.parts[j.currentmap].pivot;
			} else {
				v1.set(0, 0, 0);
				s1.set(1, 1, 1);
				q1.set(1, 0, 0, 0);
				piv = null;
			}
			q0.set(q1);
			if (fading) {
				if (j.lastmap >= 0)
					lastmotion.parts[j.lastmap].getPosition(fadeout.frame, fadeout.weight, v2, s2, q2);
				else {
					v2.set(0, 0, 0);
					s2.set(1, 1, 1);
					q2.set(1, 0, 0, 0);
				}

				// fadeweight moves from 1 toward 0 during the fade and sets the mix between the
				// new pose (v1, s1, q1) and the outgoing one (v2, s2, q2).
				Vector3D.interpolate(v1, v2, fadeweight, v1);
				Vector3D.interpolate(s1, s2, fadeweight, s1);

				Quaternion.slerp(q1, q2, fadeweight, q1);
				if (q1.hasNaN()) {
					System.out.println("DOTERERSAREAR "+q1);
					System.out.println(" "+fadeweight+" "+time+" "+fadestarttime+" "+fadespeed);
				}
			}
			m.init();
			m.e[12] = v1.x;
			m.e[13] = v1.y;
			m.e[14] = v1.z;
			// axisrot keeps the motion rotation before the adjust quaternion is applied;
			// getAxisRot reads it.
			j.axisrot.set(q1);
			if (j.adjust) q1.synthesize(j.aq);
			q1.rotate(m, m);
			// Motion scale and joint scale multiply: s1 = (2, 1, 1) with scale 0.5 gives (1, 0.5,
			// 0.5); an exact unit s1 skips the per-axis scale.
			if (s1.x == 1.0f && s1.y == 1.0f && s1.z == 1.0f) {
				if (j.scale != 1.0f) // scale set on the joint
					m.scale(j.scale);
			} else {
				if (j.scale != 1.0f) // scale set on the joint
					m.scale(s1.x*j.scale, s1.y*j.scale, s1.z*j.scale);
				else m.scale(s1);
			}
			if (piv != null)
				m.translate(piv);
			
			if (j.parent != null)
				j.parent.matrix.mult34(m, m);
		}
		if (texanime != null) setTexFrame((int)texanime.getFrame(time));
		else setTexFrame((int)t);
		if (hooklist != null && ahook != null) {
			int lf = (int)lastframe;
			int cf = (int)t;
			if (lf != cf) {
				// Hooks fire once per change of the whole frame: with anime.df positive, going
				// from 3.8 to 4.1 looks up frame 4; otherwise going from 4.1 to 3.9 looks up 3 + 1
				// = 4.
				AnimationHookMethod m = hooklist.getMethod(anime.df > 0 ? cf : cf + 1);
				if (m != null) ahook.animationHookedOn(m);
			}
		}
		lastframe = t;
	}
	/**
	 * Returns true if any joint had adjust set, and turns it off for each joint whose aq reports
	 * isInit, so such a joint counts only one more time; every joint is visited so each of these
	 * resets happens.
	 */
	boolean hasAdjust() {
		boolean b = false;
		for (int l = joint.length - 1; l >= 0; l--) {
			if (joint[l].adjust) {
				joint[l].adjust = !joint[l].aq.isInit();
				b = true;
			}
		}
		return b;
	}

	/**
	 * Maps start as the joint's own index, so each joint reads the part with its own index until a
	 * motion is adopted.
	 */
	protected Joint[] createJoints(int num) {
		Joint[] j = new Joint[num];
		for (int l = 0; l < num; l++) {
			j[l] = new Joint();
			j[l].idx = l;
			j[l].currentmap = l;
			j[l].lastmap = l;
		}
		return j;
	}
	
	/**
	 * Only StaticModel elements receive the factory; all other elements are skipped.
	 */
	public void changeModelRendererFactory(ModelRendererFactory f) {
		for (int l = 0; l < numElement(); l++) {
			KGLModel m = elementAt(l);
			if (m instanceof StaticModel)
				((StaticModel)m).changeModelRendererFactory(f);
		}
	}
	
	public static class Joint {
		Joint() {}
		
		public int idx = 0;
		public Joint parent;
		public final Matrix matrix = new Matrix();
		public boolean visible = true;
		public boolean adjust;
		public final Quaternion aq = new Quaternion();
		public MotionData.Parts parts;
		public float scale = 1.0f;
		/**
		 * currentmap and lastmap index parts of currentmotion and lastmotion; a negative value
		 * means the joint has no part there.
		 */
		int currentmap;
		int lastmap;
		public final Quaternion axisrot = new Quaternion();
		
		public Quaternion getAdjust(Quaternion q) {
			return q.set(aq);
		}
		
		/**
		 * Same rules as JointModelBase.setAdjust, without the index check.
		 */
		public void setAdjust(Quaternion q) {
			if (q == null) adjust = false;
			else {
				if (aq.isInit() && q.isInit())
					;
				else {
					adjust = true;
					aq.set(q);
				}
			}
		}
		
		/**
		 * Starts from this joint's axisrot and folds in each ancestor's axisrot via synthesize,
		 * nearest parent first, using the values from the last updateMotion.
		 */
		public Quaternion getAxisRot(Quaternion q) {
			q.set(axisrot);
			Joint j = parent;
			while (j != null) {
				j.axisrot.synthesize(q, q);
				j = j.parent;
			}
			return q;
		}
		/**
		 * Like getAxisRot, but starts from (1, 0, 0, 0), so only the ancestors' rotations are
		 * combined.
		 */
		public Quaternion getParentAxisRot(Quaternion q) {
			q.set(1,0,0,0);
			Joint j = parent;
			while (j != null) {
				j.axisrot.synthesize(q, q);
				j = j.parent;
			}
			return q;		
		}
	}
}
