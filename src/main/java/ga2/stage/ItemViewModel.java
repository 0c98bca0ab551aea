/*
 * Client-side view of an item that keeps a KGLScriptModel in step with the ItemModel state.
 * Setting a vehicle context or a data path binds the model's data, clock and script. Each update
 * copies the model matrix, damage spawns hit effects, and countdown scripts start as the item's
 * countdown runs down.
 */
package ga2.stage;

import ga2.client.GetAmped2;
import ga2.data.MyRoomData;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ItemAttackedEvent;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Scene;
import raldelin.scp.KGLScript;

public class ItemViewModel extends ItemModel implements ViewModel{

	KGLScriptModel kgl;
	boolean clickable = true;
	public ItemViewModel(){
		kgl = new KGLScriptModel();
	}
	
	public void setVehicleContext(VehicleContext c){
		super.setVehicleContext(c);
		initKGL();
		kgl.setEdge(true);
	}
	public void setMyRoomLayout(MyRoomData.Layout lo){
		super.setMyRoomLayout(lo);
		kgl.setEdge(false);
	}
	
	public void setDataPath(String p){
		super.setDataPath(p);
		initKGL();
		kgl.setEdge(true);
	}
	
	private void initKGL(){
		kgl.setData(data);
		kgl.setClock(stage.getClock());
		if(script instanceof KGLScript){
			((KGLScript)script).setKGL(kgl);
		}
		checkcountdownItem();
	}
	
	public void setEdge(boolean b){
		kgl.setEdge(b);
	}
	
	/**
	 * Position and scale are reset because the whole transform comes from extmat, which is set to
	 * the model's own matrix.
	 */
	public boolean update(){
		super.update();
		kgl.pos.set(0,0,0);
		kgl.scale.set(1,1,1);
		kgl.extmat = mat;
		kgl.updateMatrix();
		kgl.updateBounds();
		return alive;
	}
	/**
	 * Shows the script model only when the player who last owned the item and the local player are
	 * in the same group. Nothing changes when there is no stage connector or when either id does
	 * not resolve to a player.
	 */
	public void trapVisibleTeamMem(){
    	final GetAmped2 ga = GetAmped2.getAmped2();
    	final StageConnector con = ga.getStageConnector();
    	if(con == null){
    		return;
    	}
    	final AmpedModel setplayer =  stage.getModel(ctx.lastowner);
    	final AmpedModel player = stage.getModel(con.getPlayerID());
    	if(setplayer instanceof PlayerModel && player instanceof PlayerModel){
    		PlayerModel pm = (PlayerModel)setplayer;
    		PlayerModel _pm = (PlayerModel)player;
    		if(pm.getGroup()==_pm.getGroup()){
    			kgl.setVisible(true);
    		}else{
    			kgl.setVisible(false);
    		}
    	}
	}
	
	public KGLScriptModel getScriptModel(){
		return kgl;
	}

	public void drawDebugInfo(Scene s,GLGraphics g){
	}
	
	void processDamage(ItemAttackedEvent e){
    	super.processDamage(e);
    	// The hit point is offset by the item's translation, held in matrix elements 12 to 14.
    	hitefx = ((StageClient)stage).hitEffect(kgl, e.hitefx, 0, e.hx+mat.e[12], e.hy+mat.e[13],e.hz+mat.e[14], e.vx, e.vy, e.vz);
	}
	
	int updateItemContext(){
		int i = super.updateItemContext();
		countdownItem(i);
		return i;
	}
	
	int countdownItem(int i){
		switch(i){
			case 1:
				kgl.startScript("countdown_1");
				break;
			case 3:
				kgl.startScript("countdown_3");
				break;
			case 5:
				kgl.startScript("countdown_5");
				break;
		}
		return i;
	}
	
	/**
	 * Tries thresholds of 1000, 3000 and 5000 in that order and returns the first one whose script
	 * starts. For example, a countdown of 2500 skips countdown_1 and returns 3 if countdown_3
	 * starts. Returns -1 when the countdown is 0 or less or no script starts.
	 */
	int checkcountdownItem(){
		if(ctx!=null&&kgl!=null){
			if(ctx.countdown <=0){
	        	return -1;
	        }
	        if(ctx.countdown <=1000 && kgl.startScript("countdown_1")){
	        	return 1;
	        }
	        if(ctx.countdown <=3000 && kgl.startScript("countdown_3")){
	        	return 3;
	        }
	        if(ctx.countdown <=5000 && kgl.startScript("countdown_5")){
	        	return 5;
	        }
		}
        return -1;
    }
	public void processItemState(BasicAmpedEvent e) {
		super.processItemState(e);
        int[] i = (int[])e.args[0];
        // Item state 0 re-checks the countdown so that the matching countdown script starts.
        switch(i[0]){
        	case 0:
        		checkcountdownItem();
        		break;
	    }
	}
	
	public void setClickable(boolean b){
		clickable = b;
	}
	
	public boolean isClickable(){
		return clickable;
	}
}
