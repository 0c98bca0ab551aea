/*
 * Builds a StaticModel.ModelRenderer for the given model data and flags.
 */
package raldelin.gfx;

import raldelin.data.ModelData;

public interface ModelRendererFactory {		
	public StaticModel.ModelRenderer makeModelRenderer(ModelData md, int flags);
}
