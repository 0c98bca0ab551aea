package tool;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRunnable;

class ParticleEditor$Panel$1 implements GLRunnable {
	final ParticleEditor.Panel panel;

	ParticleEditor$Panel$1(ParticleEditor.Panel panel) {
		this.panel = panel;
	}

	/**
	 * Registers the panel's model with the graphics passed to this task.
	 */
	public void run(GLGraphics g) {
		panel.model.register(g);
	}
}
