/*
 * Drives a load test of stage servers. It makes rooms at a fixed interval up to a limit, fills
 * them with stress-test NPC entries, and cycles each room through enter, wait, exit and close
 * phases. update must be called repeatedly: each call frees finished rooms, makes new ones, then
 * advances phases, and any exception switches to the end phase. In the end phase every room is
 * torn down and update returns false. roomServers and roomPhase share the same slot index.
 */
package ga2.server;

import ga2.data.TournamentData;
import ga2.data.net.ChannelEvent;
import ga2.data.net.GameRoomInfo;
import ga2.setting.GameSetting;
import ga2.stage.Stage;
import ga2.stage.StageServer;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StageServerRunner;

import raldelin.util.Clock;

public class ServerStressTester{
	static final int ROOMPHASE_EXIT=1; // 出入りまたは終了を決定する状態
	static final int ROOMPHASE_ENTER=2; // 入場/ログインする状態
	static final int ROOMPHASE_WAIT=3; // 待機中の状態（部屋の状態が変わるのを待つ）
	static final int ROOMPHASE_CLOSE=4; // 終了保留状態（ログアウトー＞サーバ終了を待つ）
	// 最大部屋数。
	int maxNumRooms;
	// 部屋を建てる間隔。
	int roomMakeInterval;
	// 出入りか終了かを決めるときに、
	// 部屋を終了する確率。
	float roomCloseRatio;
	// 各部屋の人数。
	int numRoomMembers;
	// 出入りが決まったとき、
	// エントリーを抜き差しする数。
	int numChangeMembers;
	
	/**
	 * The lobby is told of each new room, and each room is bound to the runner and removed from it
	 * when the test ends.
	 */
	ChannelServer chServer;
	StageServerRunner gameRunner;
	/**
	 * 各部屋の情報。部屋番号に相当するインデックスに入るのでnullが
	 * 有効になるので注意。
	 */
	StageServer roomServers[];
	/**
	 * 最終部屋生成時間。
	 */
	int prevRoomMakeTime;
	/**
	 * 次に生成する部屋の番号。
	 */
	int nextRoomNo;
	/**
	 * これを１にするとこの部屋については出入りするか
	 * 終了するか次第になる。部屋番号で有効なインデックス。
	 */
	int roomPhase[];
	/**
	 * 現在のroomServersの有効なエントリーの数。
	 */
	int numNowRooms;
	/**
	 * 終了テスト状態かどうか。
	 */
	boolean endPhase;
	
	
	/**
	 * roomMakeInterval must be positive because it divides the elapsed time. The timer starts
	 * here, so the first room appears after one interval.
	 */
	public ServerStressTester(
		ChannelServer _chServer,
		StageServerRunner _gameRunner,
		int _maxNumRooms,
		int _roomMakeInterval,
		float _roomCloseRatio,
		int _numRoomMembers,
		int _numChangeMembers
	){
		maxNumRooms=_maxNumRooms;
		roomMakeInterval=_roomMakeInterval;
		roomCloseRatio=_roomCloseRatio;
		numRoomMembers=_numRoomMembers;
		numChangeMembers=_numChangeMembers;
		chServer=_chServer;
		gameRunner=_gameRunner;
		roomServers=new StageServer[maxNumRooms];
		roomPhase=new int[maxNumRooms];
		prevRoomMakeTime=Clock.time();
	}
	
	/**
	 * テスト主処理。テスト継続時にtrue、終了時にfalseを返す。
	 */
	public boolean update(){
		// end() calls update again; an exception in that nested call only prints, since isEnd is
		// already true.
		try{
			checkRooms();
			makeRooms();
			enterOrExit();
		}catch(Exception e){
			e.printStackTrace();
			if(!isEnd()){
				end();
			}
		}
		// After end, checkRooms sets numNowRooms to 0, so the call returns false.
		if(numNowRooms>0||!isEnd()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 各部屋を調べ、終了保留中でタスクが終わったものが
	 * あればインデックスをnullにして部屋数を減らす。
	 * 終了テスト状態では全部屋を閉じる。
	 */
	public void checkRooms(){
		if(!isEnd()){
			for(int i=0;i<roomServers.length;i++){
				if(roomServers[i]!=null){
					// A waiting room moves to EXIT once its state leaves 0, and a closing room's
					// slot is freed once it has no task.
					if(roomPhase[i]==ROOMPHASE_WAIT&&roomServers[i].roominfo.state!=0){
						roomPhase[i]=ROOMPHASE_EXIT;
					}else if(roomPhase[i]==ROOMPHASE_CLOSE&&roomServers[i].getTask()==null){
						roomServers[i]=null;
						roomPhase[i]=0;
						numNowRooms--;
					}
				}
			}
		}else{
			for(int i=0;i<roomServers.length;i++){
				if(roomServers[i]!=null){
					// Every room is torn down regardless of phase.
					gameRunner.stageClosed(roomServers[i]);
					gameRunner.removeStageServer(roomServers[i]);
					roomServers[i].close();
					roomServers[i]=null;
				}
			}
			numNowRooms=0;
		}
	}
	
	/**
	 * 生成間隔に応じて新たな部屋を生成する。
	 */
	public void makeRooms()throws Exception{
		if(isEnd()||numNowRooms>=maxNumRooms){
			return;
		}
		int time=Clock.time();
		// Makes one room per whole interval elapsed, capped by free slots. With interval 1000,
		// 3500 elapsed and 2 free slots, 2 rooms are made. Resetting prevRoomMakeTime drops the
		// leftover part of an interval.
		int numRoomMake=Math.min((time-prevRoomMakeTime)/roomMakeInterval,maxNumRooms-numNowRooms);
		if(numRoomMake>0){
			for(int i=0;i<roomServers.length;i++){
				if(roomServers[i]==null){
					// この部屋は空き
					StageServer newRoom=createGameRoom("TestRoom "+nextRoomNo);
					roomServers[i]=newRoom;
					roomPhase[i]=ROOMPHASE_ENTER;
					numNowRooms++;
					nextRoomNo++;
					for(int j=0;j<numRoomMembers;j++){
						// The NPC argument is a random integer from 0 to 18.
						newRoom.loginStressTestNPC((int)(Math.random()*19));
					}
					numRoomMake--;
					if(numRoomMake<=0){
						break;
					}
				}
			}
			prevRoomMakeTime=time;
		}
	}

	/**
	 * 各部屋を調べ、出入りか終了かを決めて実行する。
	 */
	public void enterOrExit()throws Exception{
		for(int i=0;i<roomServers.length;i++){
			StageServer rs=roomServers[i];
			if(rs==null){
				continue;
			}
			// race防止
			if(rs.roominfo.state!=0){
				continue;
			}
			synchronized(rs){
			// ログアウト処理に入っている場合を考慮する
			int numMembers=rs.getPlayerEntryNum();
			switch(roomPhase[i]){
			case ROOMPHASE_EXIT:
				// During the end phase every EXIT room closes; otherwise a room closes with
				// probability roomCloseRatio and then waits in CLOSE for checkRooms.
				if(isEnd()||Math.random()<roomCloseRatio){
					// この部屋は終了する
					for(int j=0;j<numMembers;j++){
						StageServerPlayerEntry entry=rs.playerEntryAt(j);
						if(entry instanceof StageServerPlayerEntry.StressTest){
							StageServerPlayerEntry.StressTest testEntry=(StageServerPlayerEntry.StressTest)entry;
							testEntry.logout();
						}
					}
					roomPhase[i]=ROOMPHASE_CLOSE;
				}else{
					// この部屋は人の出入りのみ
					for(int j=0;j<numChangeMembers;j++){
						StageServerPlayerEntry entry=rs.playerEntryAt(j);
						if(entry instanceof StageServerPlayerEntry.StressTest){
							StageServerPlayerEntry.StressTest testEntry=(StageServerPlayerEntry.StressTest)entry;
							testEntry.logout();
						}
					}
					roomPhase[i]=ROOMPHASE_ENTER;
				}
				break;
			case ROOMPHASE_ENTER:
				if(isEnd()){
					break;
				}
				// この部屋はログイン処理
				// 既にログインしているエントリーはレディ処理
				for(int j=0;j<numMembers;j++){
					StageServerPlayerEntry entry=rs.playerEntryAt(j);
					if(entry instanceof StageServerPlayerEntry.StressTest){
						StageServerPlayerEntry.StressTest testEntry=(StageServerPlayerEntry.StressTest)entry;
						testEntry.matchingReady();
					}
				}
				// 新しいエントリーをログイン＆次のレディ処理
				int numNewMembers=numRoomMembers-numMembers;
				for(int j=0;j<numNewMembers;j++){
					StageServerPlayerEntry.StressTest testEntry=rs.loginStressTestNPC((int)(Math.random()*19));
					testEntry.matchingReady();
				}
				roomPhase[i]=ROOMPHASE_WAIT;
				break;
			}
			}
		}
	}
	
	/**
	 * テスト終了要請。
	 */
	public void end(){
		endPhase=true;
		// updateは最大10回まで呼ぶ
		for(int l=0;l<10;l++){
			if(!update()){
				return;
			}
		}
	}
	
	public boolean isEnd(){
		return endPhase;
	}
	
	private StageServer createGameRoom(final String roomName){
		// ステージはランダムで決める
		final int gameid=0;
		final TournamentData td=GameSetting.getSetting().getTournament(gameid);
		// The stage ID is chosen uniformly among the stages of tournament 0.
		final int stageID=(int)(Math.random()*td.numStage());
		// 各サーバの準備と最初の設定
		StageServer newServer;
		newServer=new StageServer(
			new Stage()
		);
		newServer.setupTournament(0,stageID);
		newServer.bindServer(gameRunner);
		// ゲームルームの準備
		GameRoomInfo roomInfo=new GameRoomInfo();
		roomInfo.gametype=gameid;
		roomInfo.gameid=gameid;
		roomInfo.subid=stageID;
		roomInfo.name=roomName;
		roomInfo.maxnum=8;
		// ネットワーク情報の設定
		roomInfo.ssid=newServer.getStageServerID();
		roomInfo.addr = gameRunner.getAddressString();
		newServer.roominfo = roomInfo;
		newServer.roomlistid = roomInfo.gametype;
		newServer.getStage().setGameRoomInfo(roomInfo);
		// 新しい部屋をロビーに通知する
		ChannelEvent ce=new ChannelEvent(20);
		ce.argv=roomInfo;
		ce.roomlistid=roomInfo.gametype;
		chServer.updateGameRoom(ce);
		return newServer;
	}

}
