/*
 * An inert placeholder model that sets up its own attributes and clock. Its elementAt returns
 * itself, while numElement stays 0.
 */
package raldelin.gfx;

public class KGLNullModel extends KGLModel {
	KGLNullModel() {
		initAttrib();
		setClock(defaultclock);
	}

	public boolean register(GLGraphics g) {
		return true;
	}

	public void unregister(GLGraphics g) {
	}

	public KGLModel elementAt(int n) {
		return this;
	}
}
