/*
 * Listens on one TCP or UDP port, chosen at construction, and routes each remote login to a
 * StageServer registered under an integer id. The registry is a list plus an id table, both kept
 * under the runner's monitor. updateAllStage drives every registered stage once per call and shuts
 * down stages that are dead, have idled past their timer, or throw. The other public methods relay
 * user, guild, reward and log requests to the channel server and return null or -1 while none is
 * set. setThreadPool must be called before the first connection arrives, and setChannelServer
 * before any relayed lookup is needed.
 */
package ga2.stage;

import ga2.data.GuildData;
import ga2.data.MyRoomData;
import ga2.data.PlaybackRecord;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelEvent;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.UserLog;
import ga2.server.ChannelServer;
import ga2.server.ChannelServerEntry;
import ga2.server.DatabaseConnector;
import ga2.setting.GameSetting;
import ga2.stage.task.MyRoomServerTask;
import ga2.stage.task.StageServerTask;
import ga2.stage.task.TournamentTaskChain;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import raldelin.net.ConnectionEngine;
import raldelin.net.ConnectionServerEvent;
import raldelin.net.ConnectionServerListener;
import raldelin.net.NetConnection;
import raldelin.net.TCPConnection;
import raldelin.net.TCPConnectionServer;
import raldelin.net.UDPConnection;
import raldelin.net.UDPConnectionServer;
import raldelin.util.Clock;
import raldelin.util.Inttable;
import raldelin.util.StressCheckLogger;
import raldelin.util.ThreadPool;

/**
 * The stage* hooks do nothing here; the nested subclasses override them and, for MyRoom and
 * GuildRoom, loginFromRemote as well.
 */
public abstract class StageServerRunner implements ConnectionServerListener {
	private ConnectionEngine engine;
	private UDPConnectionServer udpserver;
	private TCPConnectionServer tcpserver;

	/**
	 * A negative value means there is no upper bound: addStageServer then skips the free-id search
	 * and hands out increasing ids.
	 */
	private int maxid = -1;
	private int nextid;

	/**
	 * stageservers and idtable are changed together under this runner's lock; idtable is what a
	 * login uses to find its stage by id.
	 */
	private ArrayList stageservers;
	private Inttable idtable;
	private InetSocketAddress addr;
	private String addrstr;

	ChannelServer ch;
	/**
	 * connectionStateChanged uses this pool for every accepted login, so it must be set before the
	 * listener receives connections.
	 */
	ThreadPool pool;

	/**
	 * Volatile because setLoginAcceptable may run on a different thread from the one handling
	 * connection events.
	 */
	volatile boolean loginacceptable = true;

	boolean tcpstageserver;

	public StageServerRunner(ConnectionEngine e) {
		// Defaults to UDP on port 30394.
		this(new InetSocketAddress(30394), false, e);
	}
	/**
	 * Only the port of a is bound, on every local interface; the host part is used just for
	 * addrstr. A bind failure prints the error and exits the process with status 1.
	 */
	public StageServerRunner(InetSocketAddress a, boolean tcp, ConnectionEngine eg) {
		engine = eg;
		if (tcp) {
			TCPConnectionServer tcps = new TCPConnectionServer(eg);
			try {
				tcps.bind(new InetSocketAddress(a.getPort()));
				tcps.addConnectionServerListener(this);
				tcpserver = tcps;
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		} else {
			UDPConnectionServer udps = new UDPConnectionServer(eg);
			try {
				udps.bind(new InetSocketAddress(a.getPort()));
				udps.addConnectionServerListener(this);
				udpserver = udps;
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		tcpstageserver = tcp;
		addr = a;
		addrstr = (tcp ? "tcp:" : "") + a.getAddress().getHostAddress() + ":" + a.getPort();

		stageservers = new ArrayList();
		idtable = new Inttable();
	}

	public String toString() {
		String clsname = getClass().getName();
		// For a Basic runner on 30394 this yields "StageServerRunner$Basic-30394", because nested
		// class names keep the '$' part after the last dot.
		return clsname.substring(clsname.lastIndexOf('.') + 1) + "-" + addr.getPort();
	}

	public void setMaxStageID(int max) {
		maxid = max;
	}
	public void setThreadPool(ThreadPool p) {
		pool = p;
	}
	public String getAddressString() {
		return addrstr;
	}
	/**
	 * A TCP server is closed, while a UDP server is only unbound. After that, the event log of
	 * every stage still registered is written.
	 */
	public void close() {
		if (tcpserver != null) {
			tcpserver.close();
		} else if (udpserver != null) {
			udpserver.unbind();
		}
		outputAmpedEventLog();
	}

	public void setChannelServer(ChannelServer c) {
		ch = c;
	}
	/**
	 * Returns the assigned id. A stage that is already registered gets its current id back. When
	 * maxid >= 0, ids from nextid onward are probed cyclically for one missing from idtable. For
	 * example, with maxid 3, nextid 2 and ids 2 and 3 taken, the probe goes 2 to 3, wraps to 0,
	 * finds 0 free, returns 0 and leaves nextid at 1. If every id is taken, it returns -1 and ss
	 * is not registered.
	 */
	synchronized int addStageServer(StageServer ss) {
		if (stageservers.contains(ss)) {
System.out.println("addStageServer あるのか？。。。 ss.getStageServerID():"+ss.getStageServerID());
			if (ss.getStageServerID() == -1) GameSetting.printStackTrace("無いはず");
			return ss.getStageServerID();
		}
		// search for a free id, wrapping around at maxid
		found: if (maxid >= 0) {
			// nextid can be maxid+1 after the previous assignment, so it is wrapped before the
			// probe starts.
			if (nextid > maxid) nextid = 0;
			int id_tmp = nextid;
			do if (!idtable.containsKey(nextid)) {
				break found;
			} else {
				nextid++;
				if (nextid > maxid) nextid = 0;
			}
			while (nextid != id_tmp);
			GameSetting.printStackTrace("addStageServer not Empty maxid:"+ maxid+", nextid:"+nextid+", id_tmp:"+id_tmp);
			return -1;
		}

		// この時点で、ロックはかかっている
		int sid = nextid++;
		stageservers.add(ss);
		idtable.put(sid, ss);
if (sid == -1) GameSetting.printStackTrace("addStageServer -1: なんで？ nextid:" + nextid);
		return sid;
	}

	/**
	 * Registers under a caller-chosen id and fails with -1 if that id is occupied. The occupancy
	 * test comes first, so re-adding a stage under its own id also gives -1.
	 */
	synchronized int addStageServer(StageServer ss, int sid) {
		if (idtable.get(sid) != null) return -1;
		if (stageservers.contains(ss)) return ss.getStageServerID();

		stageservers.add(ss);
		idtable.put(sid, ss);

		return sid;
	}

	public synchronized void removeStageServer(StageServer ss) {
		stageservers.remove(ss);
		idtable.remove(ss.getStageServerID());
	}
	/**
	 * Returns a snapshot so updateAllStage can run stages without holding the registry lock.
	 */
	private synchronized StageServer[] getStageServers() {
		return (StageServer[])stageservers.toArray(
			new StageServer[stageservers.size()]);
	}

	/**
	 * Works through a snapshot and stops at the first null slot. Each slot is cleared after it has
	 * been processed. A stage bound to another runner is only unregistered. Any exception from a
	 * stage shuts that stage down, and the loop goes on to the next one.
	 */
	public void updateAllStage() {
		StageServer[] sss = getStageServers();
		for (int l=0; l<sss.length && sss[l]!=null; l++) {
			try {
				StageServer ss = sss[l];
				if (ss.getStageServerRunner() != this) {
					System.out.println("INVALID STAGESERVER RUNNING ssid["+ss.getStageServerID()+"] "+ss.getStageServerRunner()+" != "+this);
					removeStageServer(ss);
					continue;
				}

				int lasttime = Clock.time();
				ss.update();
				// If the slot no longer holds the stage that was just updated, the rest of this
				// pass is abandoned.
				if (sss[l] != ss)
				{
					System.out.println("!!!!!!!!!!!!!!updateAllStage StageServer[] super trap ss["+l+"] != running stageserver!!!!!!!!!!!");
					return;
				}

				// StressCheck
				StressCheckLogger log = StressCheckLogger.getInstance();
				if (log != null) {
					// Only updates that take 50 or more Clock.time units are logged; the mode and
					// room fields stay empty strings when the stage or roominfo is missing.
					if (Clock.time() - lasttime >= 50) {
						String stagemode = "";
						String gametype = "";
						String gameid = "";
						String subid = "";
						if (ss.getStage() != null) {
							stagemode = Integer.toString(ss.getStage().getStageMode());
						}
						if (ss.roominfo != null) {
							gametype = Integer.toString(ss.roominfo.gametype);
							gameid = Integer.toString(ss.roominfo.gameid);
							subid = Integer.toString(ss.roominfo.subid);
						}
						log.output(Integer.toString(ch.getChannelInfo().chid),
								Integer.toString(Clock.time() - lasttime),
								stagemode,
								gametype,
								gameid,
								subid
								);
					}
				}

				// Shuts the stage down when it is not alive, or when a nonzero autoshutdowntime
				// has been reached by emptyentrytime. For example, 120000 against 120000 triggers
				// shutdown.
				if (!ss.alive||
					ss.autoshutdowntime != 0 && ss.emptyentrytime >= ss.autoshutdowntime){
					shutdownStageServer(ss, false);
				} else {
					// updateAutoMatchStage returns ss on every path, so the slot keeps the same
					// stage until it is cleared below.
					sss[l] = updateAutoMatchStage(ss);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (sss[l] != null) {
					shutdownStageServer(sss[l], true);
				}
			}
			sss[l] = null;
		}
	}

	/**
	 * Acts only on automatch stages that do not yet have a positive shutdown timer. The room info
	 * comes from the stage's rule, or failing that from the stage of the stage's task. A
	 * tournament matching task that moves to lobby automatch gets a 120000 timer (2 * 60 * 1000).
	 * For an auto-match room, the stage is shut down once everyone has disconnected. In the final
	 * phase with no player entries, flag bit 0x10 is cleared and the same 120000 timer is armed.
	 */
	StageServer updateAutoMatchStage(StageServer ss) {
		if (!ss.automatch) return ss;
		if (ss.autoshutdowntime > 0) return ss;

		GameRoomInfo gri = null;
		if (ss.getStage() != null && ss.getStage().rule != null
				&& ss.getStage().rule.getGameRoomInfo() != null) {
			gri = ss.getStage().rule.getGameRoomInfo();
		} else if (ss.getTask() != null && ss.getTask().getStageServer() != null
				&& ss.getTask().getStageServer().getStage() != null) {
			gri = ss.getTask().getStageServer().getStage().roominfo;
		}
		if (gri == null) return ss;
		if (ss.getTask() instanceof TournamentTaskChain.TournamentMatchingTask &&
			((TournamentTaskChain.TournamentMatchingTask)ss.getTask()).movelobbyautomatch) {

			int time = 2 * 60 * 1000;
			if (gri.isFirstAutoMatchRoom()) {
				ss.autoshutdowntime = time;
			} else {
				ss.autoshutdowntime = time;
			}
			return ss;
		}

		if (gri.useAutoMatchRoom()) {
			if (ss.allDisconnect()) {
				if (gri.isFirstAutoMatchRoom()) {
					shutdownStageServer(ss, false);
				} else {
					shutdownStageServer(ss, false);
				}
			} else if (gri.isFinalPhase(ss.automatchphase) && ss.getPlayerEntryNum() == 0) {
				gri.flags &= ~0x10;
				ss.autoshutdowntime = 2 * 60 * 1000;
			}
			return ss;
		}

		return ss;
	}

	/**
	 * stageClosed runs first, while the stage still has its id and room state, and only then is
	 * the stage unregistered and closed.
	 */
	void shutdownStageServer(StageServer ss, boolean exception) {
		// StageServerの終了処理
		int ssid = ss.getStageServerID();
		stageClosed(ss);
		removeStageServer(ss);
		ss.close();
		if (exception) System.out.println("STAGESERVER TERMINATED ssid["+ssid+"] caused by Exception");
		else System.out.println("STAGESERVER SHUTDOWN ssid["+ssid+"] ... empty player");
	}

	public void setLoginAcceptable(boolean b) {
		loginacceptable = b;
	}

	public void connectionStateChanged(ConnectionServerEvent e) {
		final ConnectionServerEvent fe = e;
		final NetConnection c = (NetConnection)fe.getConnection();
		// Event id 0 starts a login and id 1 handles a closed connection; other ids are ignored.
		switch (fe.getID()) {
			case 0:
				if (!loginacceptable) {
					// While logins are refused, the client gets AmpedException(37) instead, and
					// any error while writing it is ignored.
					try{ c.write(new AmpedException(37), true); }catch(Exception e1){}
					break;
				}
				// The login runs on the pool because it blocks for up to 6000 while reading the
				// login info.
				pool.start(new Runnable() {public void run() { loginFromRemote(c); }});
				break;
			case 1:
				if (c.getAttachment() instanceof StageServerPlayerEntry.Remote) {
					closedFromRemote(
						(StageServerPlayerEntry.Remote)c.getAttachment(), c);
				}
				break;
		}
	}
	/**
	 * The null test follows the instanceof tests, since instanceof is false for null.
	 */
	static void printConnection(String str, NetConnection c) {
		if (c instanceof UDPConnection) {
			UDPConnection udp = (UDPConnection)c;
			System.out.println(str + " ( UDPConnection : " + udp.getRemoteAddress().toString()+" )");
		} else if (c instanceof TCPConnection) {
			TCPConnection tcp = (TCPConnection)c;
			System.out.println(str + " ( TCPConnection : " + tcp.getRemoteSocketAddress().toString()+" )");
		} else if (c == null) {
			System.out.println(str + " ( NullConnection )");
		} else {
			System.out.println(str + " ( UnknownConnection )");
		}
	}
	/**
	 * Reads a RemoteLoginInfo with a 6000 timeout. testlogin and whether uid is 0 then pick one of
	 * four entry calls, and uid 0 goes through the viewer variants. An unknown stage id gets a
	 * NullPointerException written back and the connection closed. A timeout, a wrong object type
	 * or any other failure also closes the connection.
	 */
	void loginFromRemote(NetConnection c) {
		printConnection("loginFromRemote", c);
		try {
			RemoteLoginInfo i = (RemoteLoginInfo)c.read(6000);
			int sid = i.stageserverid;
			int eid = i.entryid;
			StageServer ss = getStageServer(i);

			if (ss != null) {
				if (i.testlogin) {
					if (i.uid == 0) {
						ss.testViewerLogin(c, i);
					} else {
						ss.testLogin(c, i);
					}
				} else {
					if (i.uid == 0) {
						ss.loginViewer(c, i);
					} else {
						ss.loginFromRemote(c, i);
					}
				}
			} else {
				c.write(new NullPointerException("StageServer not found id:" + sid), true);
				c.close();
			}
		} catch (Exception e) {
			printConnection("login failed...", c);
			c.close();
		}
	}
	private void closedFromRemote(StageServerPlayerEntry.Remote e, NetConnection c) {
		// The closure is ignored when the entry or its server is missing.
		if (e == null || e.server == null) return;
		e.server.remoteClosed(e);
	}
	StageServer getStageServer(RemoteLoginInfo i) {
		synchronized (this) {
			return (StageServer)idtable.get(i.stageserverid);
		}
	}
	public StageServer getStageServer(int ssid) {
		synchronized (this) {
			return (StageServer)idtable.get(ssid);
		}
	}
	/**
	 * Walks the live list without taking the lock.
	 */
	public void outputAmpedEventLog() {
		// StageServerRunnerからStageServerが動いている状態で終了される場合
		for (int i = 0; i < stageservers.size(); i++) {
			StageServer ss = (StageServer)stageservers.get(i);
			ss.outputAmpedEventLog();
		}
	}

	public ChannelServerEntry getChannelServerEntry(int eid) {
		if (ch == null) return null;
		return ch.getEntry(eid);
	}
	public UserData getUserData(int eid) {
		if (ch == null) return null;
		ChannelServerEntry e = ch.getEntry(eid);
		if (e != null) {
			// Returns a clone, so the caller's changes do not reach the channel entry; null when
			// there is no channel server or the entry is not found.
			UserData ud = (UserData)e.getUserData().clone();
			return ud;
		}

		return null;
	}
	public int getConnectID(int eid) {
		if (ch == null) return -1;
		ChannelServerEntry e = ch.getEntry(eid);

		if (e != null) {
			return e.getConnectID();
		}
		return -1;
	}

	/**
	 * Type 0 gives the user data and type 1 its items. For an entry present on the channel these
	 * are clones. Otherwise the database is queried by user id with "get" or "get_useritems". Any
	 * other type, or a failure, gives null, and the failure is printed first.
	 */
	public Object getUserObject(int type, int eid) {
		if (ch == null) return null;
		ChannelServerEntry e = ch.getEntry(eid);
		UserData ud = null;
		DatabaseConnector dc = null;
		Integer uid = 0;
		if(e != null) {
			ud = e.getUserData();
		}else{
			uid = ch.getProc().getUserUserID(eid);
			dc = ch.getProc().getUserDatabaseConnector();
		}
		Object ret = null;

		try {

			switch (type) {
				case 0:
					if(ud != null) {
						ret = ud.clone();
					}else{
						if(dc != null) {
							ret = dc.command("get", uid);
						}
					}
					break;
				case 1:
					if(ud != null) {
						ret = ud.items.clone();
					}else{
						if(dc != null) {
							ret = dc.command("get_useritems", uid);
						}
					}
					break;
			}
		}catch (Exception ex) {
			System.out.println("getUserObject Error!!! type:"+type+" eid:"+eid);
            ex.printStackTrace();
		}
		if (ret == null) System.out.println("getUserObject Null... type:"+type+" eid:"+eid);
		return ret;
	}

	public GuildData getGuildData(int gid) {
		// The one-argument form passes cacheonly as true.
		return getGuildData(gid, true);
	}
	public GuildData getGuildData(int gid, boolean cacheonly) {
		if (ch == null) return null;

		GuildData[] gd = ch.getProc().getGuildDataStorage().getGuildData(new int[] { gid }, cacheonly);
		if (gd == null || gd.length == 0) return null;
		return gd[0];
	}

	public void stageMemberAdded(StageServer ss, int eid) { }
	public void stageMemberRemoved(StageServer ss, int eid) { }
	public void stageStateChanged(StageServer ss, int s) { }
	public void stageClosed(StageServer ss) { }
	public void stageInfoChanged(StageServer ss, GameRoomInfo gri) { }
	public void stageMasterChanged(StageServer ss, int eid, int grade, int scorerate) { }

	public void writeBackPlayerEntry(StageServerPlayerEntry e) throws AmpedException {
		if (ch == null) return;
		if (e.reward == null) return;
		// The channel server's return value replaces e.reward; nothing happens without a channel
		// server or a reward.
		e.reward = ch.writeGameReward(e.getEntryID(), e.reward);
	}
	public void saveGameReward(StageServerPlayerEntry e, Object o) throws AmpedException {
		if (ch == null) return;
		if (o == null) return;
		ch.saveGameReward(e.getEntryID(), o);
	}

	public UserInfo streetfightChangeEquipment(StageServerPlayerEntry e,
		StreetfightReward reward, UserInfo ui) throws AmpedException {

		if (ch == null) return null;
		if (ui == null) return null;
		return ch.streetfightChangeEquipment(e.getEntryID(), reward, ui);
	}

	public void putPlayback(PlaybackRecord rec) {
		if (ch != null) {
			ch.invokePutPlayback(rec);
		}
	}

	public void writeUserLog(UserLog log) {
		if (ch != null) {
			// The log is stamped with this channel's id before it is stored.
			log.chid = ch.getChannelInfo().chid;
			ch.getProc().getLogStorage().writeUserLog(log);
		}
	}

	public byte[] getMyRoomUccPictureData(int uid, int fid) {
		if (ch == null) return null;
		return ch.getMyRoomUccPictureData(uid, fid);
	}


	/**
	 * Each hook is skipped when roomlistid is -1. Otherwise it sends the channel server a
	 * ChannelEvent carrying the stage id and room list id, using codes 24, 25, 26, 21, 23 and 27
	 * in hook order.
	 */
	public static class Basic extends StageServerRunner {
		public Basic(ConnectionEngine e) {
			super(e);
		}
		public Basic(InetSocketAddress a, boolean tcp, ConnectionEngine e) {
			super(a, tcp, e);
		}

		public void stageMemberAdded(StageServer ss, int eid) {
			if (ch == null || ss.roomlistid == -1) return;
			ChannelEvent ce = new ChannelEvent(24);
			ce.srcid = ss.getStageServerID();
			ce.argi = eid;
			ce.roomlistid = ss.roomlistid;
			ch.updateGameRoom(ce);
		}
		public void stageMemberRemoved(StageServer ss, int eid) {
			if (ch == null || ss.roomlistid == -1) return;
			ChannelEvent ce = new ChannelEvent(25);
			ce.srcid = ss.getStageServerID();
			ce.argi = eid;
			ce.roomlistid = ss.roomlistid;
			ch.updateGameRoom(ce);
		}
		public void stageStateChanged(StageServer ss, int s) {
			if (ch == null || ss.roomlistid == -1) return;
			ChannelEvent ce = new ChannelEvent(26);
			ce.srcid = ss.getStageServerID();
			ce.argi = s;
			ce.roomlistid = ss.roomlistid;
			ch.updateGameRoom(ce);
		}
		public void stageClosed(StageServer ss) {
			if (ch == null || ss.roomlistid == -1) return;
			ChannelEvent ce = new ChannelEvent(21);
			ce.srcid = ss.getStageServerID();
			ce.roomlistid = ss.roomlistid;
			ch.updateGameRoom(ce);
		}

		public void stageInfoChanged(StageServer ss, GameRoomInfo gri) {
			if (ch == null || ss.roomlistid == -1) return;
			ChannelEvent ce = new ChannelEvent(23);
			ce.srcid = ss.getStageServerID();
			ce.roomlistid = ss.roomlistid;
			ce.argv = gri;
			ch.updateGameRoom(ce);
		}

		public void stageMasterChanged(StageServer ss, int eid, int grade, int scorerate) {
			if (ch == null || ss.roomlistid == -1) return;
			ChannelEvent ce = new ChannelEvent(27);
			ce.srcid = ss.getStageServerID();
			ce.roomlistid = ss.roomlistid;
			// argv carries eid, grade and scorerate in that order.
			ce.argv = new int[] { eid, grade, scorerate };
			ch.updateGameRoom(ce);
		}
	}

	/**
	 * Rooms are created on demand at login. For users not found on the channel, user data and
	 * connect ids fall back to database queries, and a failure there leaves null or -1.
	 */
	public static class MyRoom extends StageServerRunner {
		public MyRoom(ConnectionEngine e) {
			super(e);
		}
		public MyRoom(InetSocketAddress a, boolean tcp, ConnectionEngine e) {
			super(a, tcp, e);
		}

		public UserData getUserData(int eid) {
			UserData ud = super.getUserData(eid);
			if (ud == null) {
				try {
					int uid = ch.getProc().getUserUserID(eid);
					// Any failure in this fallback is swallowed, so the result stays null.
					ud = (UserData)ch.getProc().getUserDatabaseConnector().command("get", new Integer(uid));
				} catch (Exception e) {}
			}
			return ud;
		}

		public int getConnectID(int eid) {
			int cid = super.getConnectID(eid);
			if (cid == -1) {
				try {
					int uid = ch.getProc().getUserUserID(eid);
					// "get_connectid" is expected to return an Integer; any failure leaves -1.
					cid = ((Integer)ch.getProc().getUserDatabaseConnector().command("get_connectid", new Integer(uid))).intValue();
				} catch (Exception e) {}
			}
			return cid;
		}

		/**
		 * Room data is stored with putMyRoomData only when the task is a MyRoomServerTask and the
		 * stage's data source is MyRoomData.
		 */
		public void stageClosed(StageServer ss) {
			StageServerTask t = ss.getTask();
			Object o = ss.getStage().getStageDataSource();

			if (t instanceof MyRoomServerTask && o instanceof MyRoomData) {
				ch.getProc().getMyRoomStorage().putMyRoomData(
					((MyRoomServerTask)t).getData(), false);
			}
		}

		/**
		 * stageserverid serves as the room key. The room data is fetched before the lock, and the
		 * lookup and the creation of a new StageServer bound under that id happen together under
		 * the runner's lock, so concurrent first logins share one stage.
		 */
		void loginFromRemote(NetConnection c) {
			printConnection("MyRoom loginFromRemote ", c);
			try {
				RemoteLoginInfo i = (RemoteLoginInfo)c.read(6000);
				MyRoomData.WithUserData mrd = ch.getMyRoomDataWithUserData(i.stageserverid);
				StageServer ss;
				synchronized (this) {
					ss = getStageServer(i);
					if (ss == null) {
						ss = new StageServer(new ga2.stage.Stage());
						ss.setupMyRoom(mrd);
						ss.bindServer(this, i.stageserverid);
					}
				}
				if (i.testlogin) {
					ss.testLogin(c, i);
				} else {
					ss.loginFromRemote(c, i);
				}
			} catch (Exception e) {
				e.printStackTrace();
				printConnection("MyRoom login failed...", c);
				c.close();
			}
		}
	}

	/**
	 * Like MyRoom, except the stage is built from the GuildData keyed by stageserverid, and
	 * closing a stage stores nothing.
	 */
	public static class GuildRoom extends StageServerRunner {
		public GuildRoom(ConnectionEngine e) {
			super(e);
		}
		public GuildRoom(InetSocketAddress a, boolean tcp, ConnectionEngine e) {
			super(a, tcp, e);
		}

		public UserData getUserData(int eid) {
			UserData ud = super.getUserData(eid);
			if (ud == null) {
				try {
					int uid = ch.getProc().getUserUserID(eid);
					ud = (UserData)ch.getProc().getUserDatabaseConnector().command("get", new Integer(uid));
				} catch (Exception e) {}
			}
			return ud;
		}

		public int getConnectID(int eid) {
			int cid = super.getConnectID(eid);
			if (cid == -1) {
				try {
					int uid = ch.getProc().getUserUserID(eid);
					cid = ((Integer)ch.getProc().getUserDatabaseConnector().command("get_connectid", new Integer(uid))).intValue();
				} catch (Exception e) {}
			}
			return cid;
		}

		public void stageClosed(StageServer ss) {
		}

		void loginFromRemote(NetConnection c) {
			printConnection("GuildRoom loginFromRemote", c);
			try {
				RemoteLoginInfo i = (RemoteLoginInfo)c.read(6000);

				GuildData gd = ch.getProc().getGuildDataStorage().getGuildData(i.stageserverid);
				StageServer ss;

				// The same lock covers the lookup and the creation, as in MyRoom.
				synchronized (this) {
					ss = getStageServer(i);

					if (ss == null) {
						ss = new StageServer(new Stage());
						ss.setupGuildRoom(gd);
						ss.bindServer(this, i.stageserverid);
					}
				}

				if (i.testlogin) {
					ss.testLogin(c, i);
				} else {
					ss.loginFromRemote(c, i);
				}
			} catch (Exception e) {
				e.printStackTrace();
				printConnection("GuildRoom login failed...", c);
				c.close();
			}
		}
	}
}
