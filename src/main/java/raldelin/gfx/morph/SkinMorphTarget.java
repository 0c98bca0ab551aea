/*
 * Supplies model data and flat point, UV and normal arrays for a morpher.
 */
package raldelin.gfx.morph;

import raldelin.data.ModelData;

public interface SkinMorphTarget{
	public ModelData getMorphModelData();
	public float[] getMorphTargetPoints();
	public float[] getMorphTargetUVs();
	public float[] getMorphTargetNormals();
}
