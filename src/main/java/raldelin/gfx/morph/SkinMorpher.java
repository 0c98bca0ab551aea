/*
 * Base for morphers: setTarget caches a target's model data and its point, UV and normal arrays,
 * which subclass morph implementations then work on.
 */
package raldelin.gfx.morph;

import raldelin.data.ModelData;
import raldelin.geom.Matrix;
import raldelin.geom.Vector3D;

public abstract class SkinMorpher{
	ModelData mdl;
	float pts[],uv[],nml[];

	public void setTarget(SkinMorphTarget t){
		mdl = t.getMorphModelData();
		pts = t.getMorphTargetPoints();
		uv = t.getMorphTargetUVs();
		nml = t.getMorphTargetNormals();
	}

	public abstract boolean morph(float fdt,Matrix gmat,Vector3D pow);
}
