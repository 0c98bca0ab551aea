package raldelin.gfx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import raldelin.data.MotionData;

public class JointModelBaseTest {
	static MotionData motion(String[] names, int[] parents, float[] xs) {
		MotionData md = new MotionData();
		md.partsnum = names.length;
		md.parts = new MotionData.Parts[names.length];
		for (int l = 0; l < names.length; l++) {
			MotionData.Parts p = md.parts[l] = new MotionData.Parts();
			p.id = l;
			p.name = names[l];
			p.parentid = parents[l];
			p.frame = new MotionData.KeyFrame[] { new MotionData.KeyFrame() };
			p.frame[0].x = xs[l];
		}
		md.framenum = 1;
		md.frametime = new short[] { 0 };
		return new MotionData().set(md);
	}

	@Test
	public void anotherMotionStartedMovesTheJointsByPartName() {
		JointModelBase m = new JointModelBase(motion(new String[] { "body", "arm" }, new int[] { -1, 0 }, new float[] { 0, 1 })) {};
		// as a player view sets its style's base motion, which lacks the body part
		m.setMotionData(motion(new String[] { "arm" }, new int[] { -1 }, new float[] { 5 }));
		m.startAnimation(0, 0, 0, false);
		m.updateMotion(true);
		assertEquals(0, m.joint[0].matrix.e[12], 0);
		assertEquals(5, m.joint[1].matrix.e[12], 0);
	}
}
