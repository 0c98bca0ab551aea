/*
 * Client-side stage part that links the model to its named KGL render model from the stage view
 * and shows the hit effect when a damage event arrives. It assumes the stage is a StageClient.
 */
package ga2.stage;

import ga2.data.AmpedStageData;
import ga2.gfx.AmpedStageView;
import ga2.stage.event.AmpedProperty;
import ga2.stage.event.StagePartsAttackedEvent;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Scene;
import raldelin.scp.KGLScript;

/** クライアント用ステージパーツ */
public class StagePartsViewModel extends StagePartsModel implements ViewModel {
	/* スクリプト用 */
	KGLScriptModel kgl;

	/** ステージパーツの設定 */
	@Override
	public void setStageParts(AmpedStageData d, AmpedStageData.StageParts p) {
		super.setStageParts(d, p);
		initKGL();
	}

	@Override
	public void setProperties(AmpedProperty.StageParts t) {
		super.setProperties(t);
	}

	void initKGL() {
		AmpedStageView v = ((StageClient)stage).scene.getStage();
		kgl = v.getPartsKGL(parts.getName());
		kgl.setClock(stage.getClock());
		if (script instanceof KGLScript) {
			((KGLScript)script).setKGL(kgl);
		}
	}
	@Override
	public boolean update() {
		return super.update();
	}
	public KGLScriptModel getScriptModel() { return kgl; }
	public void drawDebugInfo(Scene s, GLGraphics g) {}

	@Override
	void processDamage(StagePartsAttackedEvent e) {
		super.processDamage(e);
		// The event's hit offset is relative to the bounds corner, so the bounds origin is added
		// back to place the effect.
		hitefx = ((StageClient)stage).hitEffect(null, e.hitefx, 0, e.hx+parts.bounds.x, e.hy+parts.bounds.y, e.hz+parts.bounds.z, e.vx, e.vy, e.vz);
	}
}
// end of file
