/*
 * Runs a chain of arcade stages by swapping the server's current task. A matching room gathers
 * players, then stages run one after another. After the last stage or a game over, play returns to
 * the matching room. stageidx, playernum and record are chain state that the inner tasks write and
 * startStage reads when building the next stage task.
 */
package ga2.stage.task;

import ga2.data.OldArcadeData;
import ga2.stage.ArcadeRecord;
import ga2.stage.ArcadeRule;
import ga2.stage.PlayerRecord;
import ga2.stage.StageServer;
import ga2.stage.StageServerPlayerEntry;

public class OldArcadeTaskChain {
	OldArcadeData data;
	StageServer server;
	int mode;
	int stageidx;
	int playernum;
	PlayerRecord[] record;
	
	ArcadeRecord rec=new ArcadeRecord();
	
	public OldArcadeTaskChain(StageServer s, OldArcadeData d)
	{
		server=s;
		data=d;
	}
	
	public void startMatchingRoom() {
		mode=0;
		ArcadeMatchingTask t=new ArcadeMatchingTask();
		server.setTask(t);
		server.sendStageSetup();
	}
	public void startStage(int i) {
		mode=1;
		stageidx=i;
		// The stage index wraps by modulo; for example, index 5 with 3 stages loads stage 2.
		// playernum is set in ArcadeMatchingTask.startGame, so that must run before the first
		// startStage.
		ArcadeStageTask t=new ArcadeStageTask(data.stage[i%data.stage.length],playernum);
		server.setTask(t);
		server.sendStageSetup();
	}
	void calcAndSendRecord(ArcadeRecord r) {
	}
	class ArcadeMatchingTask extends MatchingRoomServerTask {
		public ArcadeMatchingTask() {
			super(OldArcadeTaskChain.this.data.matching,false,OldArcadeTaskChain.this.data.minplayers,
				OldArcadeTaskChain.this.data.maxplayers,null);
		}
		@Override
		void startGame() {
			server.stageStateChanged(3);
			// The player count and one PlayerRecord per entry, in entry order, are captured before
			// the base startGame runs. Stage 0 starts last.
			OldArcadeTaskChain.this.playernum=server.getPlayerEntryNum();
			OldArcadeTaskChain.this.record=new PlayerRecord[OldArcadeTaskChain.this.playernum];
			for(int l=0; l<OldArcadeTaskChain.this.playernum; l++) {
				OldArcadeTaskChain.this.record[l]=new PlayerRecord();
				OldArcadeTaskChain.this.record[l].entryid=server.playerEntryAt(l).getEntryID();
			}
			
			super.startGame();
			OldArcadeTaskChain.this.startStage(0);
		}
	}
	
	class ArcadeStageTask extends GameServerTask {
		ArcadeRule rule=new ArcadeRule();
		ArcadeStageTask(Object o, int num) {
			super(o,num);					
		}
		
		@Override
		public void startTask() {
			super.startTask();
			server.getStage().setStageRule(rule);
			server.getStage().setStageMode(5);
		}
		@Override
		public void gameset() {
			super.gameset();
			System.out.println("GAMESET!!!!!!!");
			OldArcadeTaskChain.this.calcAndSendRecord(rule.rec);
		}
		@Override
		public void nextStage() {
			super.nextStage();
			// Example with 3 stages: after stage index 2, or after any stage that ends in game
			// over, the state is reset to 0 and the chain reopens the matching room. Otherwise the
			// next index runs.
			if(OldArcadeTaskChain.this.stageidx==OldArcadeTaskChain.this.data.stage.length-1||rule.rec.type==ArcadeRecord.TYPE_GAMEOVER) {
				server.stageStateChanged(0);
				OldArcadeTaskChain.this.startMatchingRoom();
			} else {
				OldArcadeTaskChain.this.startStage(OldArcadeTaskChain.this.stageidx+1);
			}
		}
		@Override
		public void moveStage(Object sd, boolean recovery) throws Exception {
			// Repop info is saved only on a normal move. In recovery this is skipped, so the
			// previously saved info stays.
			if(!recovery) {
				server.saveRepopPlayersInfo();
			}
			stagedata=sd;
			startTask();
			server.getStage().startStage();
			server.sendStageSetup(102);

			StageServerPlayerEntry e;
			server.getStage().setControllable(true);
			// The time limit is applied on every move, after startTask has configured the stage.
			server.getStage().setTimeLimit(180000);
			
			int num=server.getPlayerEntryNum();
			for(int l=0; l<num; l++) {
				e=server.playerEntryAt(l);
				e.setState(2);
				e.getPlayerModel().sendLock();
			}
		}

	}

}
