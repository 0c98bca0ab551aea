/*
 * Runs one timed match as a phase machine that updateTask polls each tick by comparing
 * Clock.time() with the nexttime deadline. The phases go waiting, starting, playing, gameset,
 * wipe-in and end. The match leaves waiting when the deadline passes or when enough players are
 * ready (chackStartGame). The starting countdown then enables control. gameset() is called from
 * outside and opens a skip window that player votes can cut short, followed by a wipe-in and
 * nextStage. Voice chat opens in startTask and closes in endTask, but only when there are at least
 * two players.
 */
package ga2.stage.task;

import ga2.data.UserData;
import ga2.data.net.AmpedException;
import ga2.stage.Stage;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.MatchingEvent;
import ga2.stage.event.StagePanelEvent;

import raldelin.util.Clock;

public class GameServerTask extends StageServerTask
{
    /**
     * Stage definition handed to server.setData in startTask; subclasses may replace it before the
     * task starts.
     */
    Object stagedata;
    protected String bgmid;

    protected int phase;
    public final static int PHASE_WAITING = 0;
    public final static int PHASE_STARTING = 1;
    public final static int PHASE_PLAYING = 2;
    public final static int PHASE_GAMESET = 3;
    public final static int PHASE_WIPEIN = 4;
    public final static int PHASE_END = 5;
    int playernum;

    /**
     * Absolute Clock time at which the current phase times out; setting it to 0 makes the next
     * updateTask tick count as a timeout.
     */
    protected int nexttime;

    /**
     * Counts skip requests (matching subid 0) received during the gameset phase.
     */
    int skipnum;

    /**
     * Set by startGame when a GM sits in group 11; while it is true, a GM's skip request ends the
     * gameset wait at once.
     */
    boolean inJudge;
    boolean skipGM;

    public GameServerTask(Object sd,int num)
    {
        stagedata = sd;
        playernum = num;
        setNextTime(WAITING_TIME);
    }
    /**
     * Converts a relative delay into a deadline: at Clock.time() 10000, setNextTime(5000) gives
     * nexttime 15000.
     */
    public final void setNextTime(int next)
    {
        nexttime = Clock.time() + next;
    }

    @Override
    public boolean isVoiceChatEnabled()
    {
        // Voice chat also needs at least two players, so a one-player task never sets up or closes
        // voice chat.
        if(playernum >= 2 && super.isVoiceChatEnabled()){
            return true;
        }else{
            return false;
        }
    }

    public void startTask(int mode)
    {
        server.resetStage();
        server.getStage().setStageMode(mode);
        server.setData(stagedata);
        server.getStage().bgmid = bgmid;
        server.repopPlayers();

        if(isVoiceChatEnabled()){
            server.setupVoiceChat();
        }
    }
    @Override
	public void startTask()
    {
        // Uses stage mode 1 by default.
        startTask(1);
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
        // The timeout is evaluated once per tick; PHASE_PLAYING and PHASE_END have no case here,
        // so playing lasts until gameset() is called.
        boolean timeout = Clock.time() >= nexttime;
        switch(phase){
        case PHASE_WAITING:
            if(timeout){
                startGame();
            }
            break;
        case PHASE_STARTING:
            if(timeout){
                enableControll();
            }
            break;
        case PHASE_WIPEIN:
            if(timeout){
                nextStage();
            }
            break;
        case PHASE_GAMESET:
            if(timeout){
                wipeIn();
            }
            break;
        }

    }
    @Override
	public void playerLoginTest(int uid) throws AmpedException
    {
        // Logins and logouts are refused once the task runs; the player list stays fixed for the
        // match.
        throw new IllegalStateException("can not login");
    }
    @Override
	public void playerLogined(StageServerPlayerEntry e)
    {
    }
    @Override
	public void playerLogoutTest(StageServerPlayerEntry e)
    {
        throw new IllegalStateException("can not logout");
    }
    @Override
	public void playerLogouted(StageServerPlayerEntry e)
    {
        if(phase == PHASE_WAITING){
            // A departing player changes the ready count, so the start condition is checked again
            // while still waiting.
            chackStartGame();
        }
    }

    @Override
    public void viewerLoginTest(int eid) throws AmpedException {
    	Stage s = server.getStage();
    	// Viewers pass freely when there is no stage or room info, or when room flag bit 0 is set;
    	// otherwise only users whose info reports GM may watch, and everyone else gets error 119.
    	if(s == null || s.roominfo == null || (s.roominfo.flags & 1) != 0){
    		return;
    	}
    	UserData ud = null;
    	if(server.getStageServerRunner() != null){
    		ud = server.getStageServerRunner().getUserData(eid);
    	}
    	if(ud == null || !ud.info.isGM()){
    		throw new AmpedException(119);
    	}
    }

    @Override
	public void playerDown(StageServerPlayerEntry e)
    {
        if(phase == PHASE_WAITING){
            chackStartGame();
        }
    }
    @Override
	public void playerGameReady(StageServerPlayerEntry e)
    {
        switch(phase){
        case PHASE_WAITING:
            chackStartGame();
            break;
        default:
            // A player who becomes ready after waiting has ended just gets code 104, which is the
            // same start signal startGame broadcasts.
            e.sendBasicToClient(104);
            break;
        }
    }
    @Override
	public void processMatchingEvent(StageServerPlayerEntry e,MatchingEvent me)
    {
        switch(me.subid){
        case 0:
            // Skip vote: with playernum 4, the fourth vote (or a judging GM's single vote) sets
            // nexttime to 0, so the next tick calls wipeIn.
            if(phase == PHASE_GAMESET){
            	if(inJudge && e.getUserInfo().isGM()){
            		skipGM = true;
            	}
                skipnum ++;
                if(skipnum >= playernum || skipGM){
                    nexttime = 0;
                }
            }
            break;
        case 120:
        	int team = 0;
        	Stage s = server.getStage();
        	// Voice-chat team comes from the player's group only when room flag bit 1 is set;
        	// otherwise every player shares team 0.
        	if(s != null && s.roominfo != null && (s.roominfo.flags & 2) != 0){
        		team = e.getPlayerModel().getGroup();
        	}
            server.addVoiceChatPlayer(e, team, (int[]) me.args[0]);
            break;
        case 121:
            server.removeVoiceChatPlayer(e);
            break;
        }
    }
    @Override
	public void gameset()
    {
        phase = PHASE_GAMESET;
        // The result screen waits SKIP_TIME (15000 ms) unless the players skip it.
        setNextTime(SKIP_TIME);
    }
    public void wipeIn()
    {
        setNextTime(WIPEIN_TIME);
        server.sendEventToAll(StagePanelEvent.create_3(-1,0));
        phase = PHASE_WIPEIN;
    }
    public void nextStage()
    {
        phase = PHASE_END;
    }
    /**
     * Counts entries whose state is anything other than 1; states {1, 0, 2} give 2.
     */
    int countReadyNum()
    {
        int num = server.getPlayerEntryNum();
        int c = 0;
        for(int l = 0;l < num;l++){
            int state = server.playerEntryAt(l).getState();
            switch(state){
            case 1:
            	break;
            default:
                c ++;
                break;
            }
        }
        return c;
    }
    void chackStartGame()
    {
        int num = countReadyNum();
        // The game starts as soon as that count reaches playernum, without waiting for
        // WAITING_TIME to pass.
        if(num >= playernum){
            startGame();
        }
    }
    static final int WAITING_TIME = 5000;
    static final int STARTING_TIME = 3000;
    static final int SKIP_TIME = 15000;
    static final int WIPEIN_TIME = 500;

    void startGame()
    {
        // Clients are told first, then the stage starts, and control is enabled STARTING_TIME
        // (3000 ms) later by updateTask; event 164 carries the viewer count.
        server.sendEventToAll(BasicAmpedEvent.create(-1,104));
        server.getStage().startStage();
        phase = PHASE_STARTING;
        setNextTime(STARTING_TIME);
        server.sendEventToAll(BasicAmpedEvent.create(-1, 164, server.getViewersNum()));

        if((this instanceof TournamentTaskChain.TournamentStageTask) && server.getStage().autoreadyfight){
            server.sendEventToAll(StagePanelEvent.create_3(-1,1));
        }
        inJudge = false;
        skipGM = false;
        for(int i=0;i<server.getPlayerEntryNum();i++){
        	StageServerPlayerEntry e = server.playerEntryAt(i);
        	// Judge detection is redone at every start, and the flags are reset first so a
        	// previous round's state does not carry over.
        	if(e.group == 11 && e.getUserInfo().isGM()){
        		inJudge = true;
        		break;
        	}
        }
    }
    void enableControll()
    {
        // Control is enabled here only when the stage auto-readies; NPC controllers and the time
        // limit are set either way.
        if(server.getStage().autoreadyfight){
            if(this instanceof TournamentTaskChain.TournamentStageTask){
                server.sendEventToAll(StagePanelEvent.create_3(-1,2));
            }
            server.getStage().setControllable(true);
        }
        server.makeNPCController();

        server.getStage().setTimeLimit(getTimeLimit());
        phase = PHASE_PLAYING;
    }
    int getTimeLimit()
    {
        // Default match time limit: 180000 ms, which is three minutes.
        return 180000;
    }

}
