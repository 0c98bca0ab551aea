/*
 * Tracks the players who passed the voice check and tells teammates how to reach each other, with
 * subclasses supplying the three send methods. When a player enters, each existing teammate gets
 * the newcomer's address and the newcomer gets all of theirs; local address and port are used when
 * both share a global IP, global ones otherwise. When a player exits, it is removed and remaining
 * teammates are told its id.
 */
package ga2.vc.server;

import ga2.vc.client.VoiceChatPlayerInfo;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractServerVoiceChatManager {
	private static class Player {
		int id;
		int team;
		int globalIP;
		int localIP;
		int globalPort;
		int localPort;
		/**
		 * info holds global IP, local IP, global port and local port, the order
		 * VoiceChecker.getInfo produces.
		 */
		Player(int id,int team,int[] info) {
			this.id = id;
			this.team = team;
			globalIP = info[0];
			localIP = info[1];
			globalPort = info[2];
			localPort = info[3];
		}
	}
	private ArrayList players = new ArrayList();
	public abstract void sendAllPlayerInfoTo(int id,VoiceChatPlayerInfo[] vcpi);
	public abstract void sendAddPlayerInfoTo(int id,VoiceChatPlayerInfo vcpi);
	public abstract void sendRemovePlayerInfoTo(int id,int removedId);
	public void playerEntered(int id,int team,int[] info) {
		ArrayList list = new ArrayList();
		int size = players.size();
		int newPlayerGlobalIP = info[0];
		VoiceChatPlayerInfo gglobal = new VoiceChatPlayerInfo(id,info[0],info[2]);
		VoiceChatPlayerInfo llocal = new VoiceChatPlayerInfo(id,info[1],info[3]);
		for (int i = 0; i < size; i++) {
			Player pl = (Player)this.players.get(i);
			if (pl.team != team) continue;
			if (pl.globalIP == newPlayerGlobalIP) {
				list.add(new VoiceChatPlayerInfo(pl.id,pl.localIP,pl.localPort));
				this.sendAddPlayerInfoTo(pl.id,llocal);
			} else {
				list.add(new VoiceChatPlayerInfo(pl.id,pl.globalIP,pl.globalPort));
				this.sendAddPlayerInfoTo(pl.id,gglobal);
			}
		}
		// Added only after the loop, so the newcomer is never sent its own address.
		Player newPlayer = new Player(id,team,info);
		players.add(newPlayer);
		VoiceChatPlayerInfo[] vcpi =
			(VoiceChatPlayerInfo[])list.toArray(new VoiceChatPlayerInfo[list.size()]);
		this.sendAllPlayerInfoTo(id,vcpi);
		//送り先がudp dgram的にいきているかは別の話
	}
	public void playerExited(int id) {
		// Stays -1 when the id is unknown, so only players whose team is -1 would then be
		// notified.
		int team = -1;
		Iterator it = this.players.iterator();
		while (it.hasNext()) {
			Player pl = (Player)it.next();
			if (pl.id != id) continue;
			team = pl.team;
			it.remove();
			break;
		}
		int size = this.players.size();
		for (int i = 0; i < size; i++) {
			Player pl = (Player)this.players.get(i);
			if (pl.team != team) continue;
			sendRemovePlayerInfoTo(pl.id,id);
		}
	}
}
