/*
 * Holds the replaceable factory that KGLModel.fromResource delegates to, so setDefault changes how
 * every later resource load is turned into a model.
 */
package raldelin.gfx;

import raldelin.io.Resource;

public abstract class KGLModelFactory {

	public static KGLModelFactory getDefault() {
		return defaultfactory;
	}

	public static void setDefault(KGLModelFactory _newFactory) {
		defaultfactory = _newFactory;
	}

	public abstract KGLModel fromResource(Resource res);

	static KGLModelFactory defaultfactory = new DefaultKGLModelFactory();
}
