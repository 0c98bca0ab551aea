package ga2.stage.task;

import ga2.data.TournamentData;
import ga2.stage.StageServer;

import raldelin.util.Inttable;

public class TournamentTaskChain {
	TournamentData data;
	StageServer server;

	public TournamentTaskChain(StageServer s, TournamentData d)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public TournamentTaskChain(StageServer s, TournamentData d, int maxnum, boolean formula, boolean automatch, Inttable teaminfo)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void startMatchingRoom() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void startStage(int i) {
		throw new UnsupportedOperationException("not written yet");
	}

	public class TournamentMatchingTask extends MatchingRoomServerTask {
		public boolean movelobbyautomatch;

		public TournamentMatchingTask() {
			super(TournamentTaskChain.this.data, false, 0, 0, null);
			throw new UnsupportedOperationException("not written yet");
		}

		@Override
		void startGame() {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public class TournamentStageTask extends GameServerTask {
		public TournamentStageTask(Object o, int num) {
			super(o, num);
			throw new UnsupportedOperationException("not written yet");
		}

		@Override
		public void startTask() {
			throw new UnsupportedOperationException("not written yet");
		}

		@Override
		public void gameset() {
			throw new UnsupportedOperationException("not written yet");
		}

		@Override
		public void nextStage() {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
