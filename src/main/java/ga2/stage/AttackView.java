/*
 * Client-side attack that also shows a KGL script model in the scene. setScriptModel builds the
 * model from generation data, script model data or plain model data, adds it to the stage client's
 * scene, and runs the model's own script. Each update copies the context matrix into the model so
 * it follows the attack, and kill kills the model as well.
 */
package ga2.stage;

import raldelin.data.KGLGenerationData;
import raldelin.data.ModelData;
import raldelin.data.ScriptModelData;
import raldelin.geom.Matrix;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Scene;
import raldelin.gfx.StaticModel;
import raldelin.scp.KGLScript;
import raldelin.util.ResourceManager;

public class AttackView extends Attack{
	KGLScriptModel kgl;
	
	/**
	 * Does nothing until ctx exists. In a generation view, the text before a comma names the model
	 * and the text after it names the start method.
	 */
	void setScriptModel(Object o){
		if(o != null && ctx != null){
			String start = "start";
			if(o instanceof KGLGenerationData){
				KGLGenerationData gen = (KGLGenerationData)o;
				int ofs = gen.view.indexOf(",");
				if(ofs >= 0){
					kgl = gen.getModel(gen.view.substring(0,ofs));
					start = gen.view.substring(ofs+1);
				}
				else{
					kgl = gen.getModel();						
				}				
			}
			else if(o instanceof String){
				o = ResourceManager.getContent((String)o);
				if(o instanceof ScriptModelData){
					ScriptModelData sd = (ScriptModelData)o;
					kgl = new KGLScriptModel();
					kgl.setData(sd);
				}
				else if(o instanceof ModelData){
					StaticModel sm = new StaticModel((ModelData)o);
					kgl = new KGLScriptModel();
					kgl.setModel(sm);
				}
			}
			
			// parent.stage is cast to StageClient here, so a model can only be shown on a client
			// stage.
			if(kgl != null){
				kgl.setClock(parent.stage.getClock());
				kgl.extmat = new Matrix();
				ctx.getMatrix(kgl.extmat);
				kgl.updateMatrix();
				kgl.updateBounds();
				Scene scene = ((StageClient)parent.stage).scene;
				scene.add(kgl);
				
				// The script comes from the model rather than a resource lookup; the KGL and
				// AmpedScript links let it drive the model and call back into this attack.
				script = kgl.getRaldelinScript();
				if(script instanceof KGLScript){
					((KGLScript)script).setKGL(kgl);
				}
				
				if(script instanceof AmpedScript){
					((AmpedScript)script).setAttack(this);
				}
				
				startScript(start);				
			}
		}			
	}

	public void kill(){
		super.kill();
		if(kgl != null) kgl.kill();
	}
	
	public boolean update(int dt){
		boolean b = super.update(dt);
		// Synced after super.update so the model matches the context position for this tick.
		if(kgl != null){
			ctx.getMatrix(kgl.extmat);
			kgl.updateMatrix();
			kgl.updateBounds();
		}		
		return b;
	}
	
}
