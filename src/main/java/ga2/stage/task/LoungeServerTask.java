/*
 * Runs a free-roam lounge chosen by id from the game settings, using the first stage of that
 * lounge. startTask prefers a local resource found under the stage's "lounge/" path, then starts
 * the stage and makes it controllable at once; updateTask does nothing. A login places the player
 * at a saved navigation position when it belongs to this lounge, and otherwise lets the stage
 * place them. Logout and going down remove the model and entry, and matching events are ignored.
 */
package ga2.stage.task;

import ga2.data.LoungeData;
import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;

import raldelin.io.Resource;

public class LoungeServerTask extends StageServerTask
{
    int loungeid;
    LoungeData loungedata;
    Object stagedata;

    public LoungeServerTask(int id)
    {
        loungeid = id;
        loungedata = (LoungeData) GameSetting.getSetting().getLounge(id);
        // Only the first stage listed for the lounge is used.
        stagedata = loungedata.stage[0];
    }

    @Override
    public void startTask()
    {
        server.resetStage();
        server.getStage().setStageMode(loungedata.stagemode);

        String str = stagedata.toString();

        // The path is trimmed to begin at "lounge/": "data/lounge/a" becomes "lounge/a". When no
        // local resource is found, the original stagedata is used.
        int st = str.indexOf("lounge/");
        if(st != -1){
            str = str.substring(st);
        }
        Resource res = GameSetting.getSetting().getLocalResource(str);

        server.setData(res == null ? stagedata : res.getPath());
        server.getStage().bgmid = loungedata.bgmid;
        server.repopPlayers();
        server.getStage().startStage();
        server.getStage().setControllable(true);
    }

    @Override
    public void endTask()
    {
    }

    @Override
	public void updateTask()
    {

    }
    @Override
	public void playerLoginTest(int uid) throws AmpedException
    {
    }
    @Override
	public void playerLogined(StageServerPlayerEntry e)
    {
        PlayerModel p = e.getPlayerModel();
        p.processFlags(BasicAmpedEvent.create(0, 49, 18));
        p.setGroup(e.group);

        // A saved position is reused only when it was recorded for this same lounge; otherwise the
        // stage places the player.
        if(e.loginnavi == null || e.loginnavi.loungeid != loungeid){
            server.getStage().placePlayer(p,1.0F);
        }else{
        	p.pos.set(e.loginnavi.pos);
        	p.dir = e.loginnavi.pos.dir;

        	// After position and direction are copied, orientation, matrix and bounds are
        	// recomputed so the model matches its new pose.
        	p.setToDir(p.dir);
        	p.updateMatrix();
        	p.updateBounds();
        }
    }
    @Override
	public void playerLogoutTest(StageServerPlayerEntry e)
    {
    }
    @Override
	public void playerLogouted(StageServerPlayerEntry e)
    {
        // The model is removed and clients are notified before the entry is dropped; playerDown
        // repeats the same steps.
        server.getStage().removeModel(e.getPlayerModel());
        server.notifyModelRemoved(e.getPlayerModel());
        server.removePlayerEntry(e);
    }

    @Override
	public void playerDown(StageServerPlayerEntry e)
    {
        server.getStage().removeModel(e.getPlayerModel());
        server.notifyModelRemoved(e.getPlayerModel());
        server.removePlayerEntry(e);
    }
    @Override
	public void playerGameReady(StageServerPlayerEntry e)
    {
        e.sendBasicToClient(104);
        // A vanished model is made visible again before the "moveon" script releases the player.
        if(e.getPlayerModel().isVanished()){
            e.getPlayerModel().sendVanish(false);
        }
        e.getPlayerModel().sendScript("moveon", 0, null);
    }
    @Override
	public void processMatchingEvent(StageServerPlayerEntry e,MatchingEvent me)
    {
    }
    @Override
	public void gameset()
    {
    }
}
