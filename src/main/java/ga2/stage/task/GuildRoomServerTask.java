/*
 * Runs a free-roam guild room rather than a match. The stage loads in mode 15 from the guild's
 * data, then starts and becomes controllable right away, so updateTask has nothing to drive.
 * Players are placed on login, and their model and entry are removed on logout or going down.
 * Matching subids 81 and 82 are rebroadcast to the stage as event id 121. Subids 120 and 121 add
 * players to voice chat, all in team 0, or remove them.
 */
package ga2.stage.task;

import ga2.data.GuildData;
import ga2.data.net.AmpedException;
import ga2.stage.PlayerModel;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;

public class GuildRoomServerTask extends StageServerTask
{
    int guildid;
    GuildData data;

    public GuildRoomServerTask(GuildData guildData){
        data = guildData;
    }

    @Override
    public void startTask()
    {
        server.resetStage();
        server.getStage().setStageMode(15);
        server.setData(data.getStage());
        server.getStage().bgmid = "guildroom";
        server.repopPlayers();
        // No countdown: the stage runs and accepts input as soon as the task starts.
        server.getStage().startStage();
        server.getStage().setControllable(true);

        if(isVoiceChatEnabled()){
            server.setupVoiceChat();
        }
    }

    @Override
    public void endTask()
    {
        if(isVoiceChatEnabled()){
            server.closeVoiceChat();
        }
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
        // Each joining model gets flag event 49 with value 18 before its group is set and it is
        // placed.
        p.processFlags(BasicAmpedEvent.create(0, 49, 18));
        p.setGroup(e.group);
        server.getStage().placePlayer(p);
    }
    @Override
	public void playerLogoutTest(StageServerPlayerEntry e)
    {
    }
    @Override
	public void playerLogouted(StageServerPlayerEntry e)
    {
        // The model is taken off the stage and clients are notified before the entry is dropped;
        // playerDown repeats the same steps.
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
    	MatchingEvent tosend = null;
        switch(me.subid){
        case 81:
        	tosend = me;
            break;
        case 82:
        	tosend = me;
        	break;
        case 120:
            server.addVoiceChatPlayer(e, 0, (int[]) me.args[0]);
            break;
        case 121:
            server.removeVoiceChatPlayer(e);
            break;
        }
        if(tosend != null){
        	// A clone is changed so the incoming event stays untouched; the copy goes out with id
        	// 121, srcid -1 and no entry.
        	tosend = (MatchingEvent) tosend.clone();
        	tosend.id = 121;
        	tosend.srcid = -1;
        	tosend.entry = null;
        	server.getStage().sendEvent(tosend);
        }
    }
    @Override
	public void gameset()
    {
    }
    
    void _updateGuildData()
    {
    }
}
