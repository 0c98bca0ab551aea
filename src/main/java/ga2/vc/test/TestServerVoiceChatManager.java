/*
 * Implements the three send hooks of AbstractServerVoiceChatManager by forwarding each call
 * unchanged to the owning TestServer, which decides which client receives it.
 */
package ga2.vc.test;

import ga2.vc.client.VoiceChatPlayerInfo;
import ga2.vc.server.AbstractServerVoiceChatManager;

// サーバー用マネージャを継承させる
class TestServerVoiceChatManager extends AbstractServerVoiceChatManager {

	private TestServer testServer;

	TestServerVoiceChatManager(TestServer testServer) {
		this.testServer = testServer;
	}

	// 参加者全員の情報を送る
	public void sendAllPlayerInfoTo(int id, VoiceChatPlayerInfo[] infos) {
		// サーバ側で受け取ったリスナーIDの機器に情報を送るように実装
		testServer.sendAllPlayerInfoTo(id, infos);
	}

	// 参加者を追加の情報を送る
	public void sendAddPlayerInfoTo(int id, VoiceChatPlayerInfo info) {
		testServer.sendAddPlayerInfoTo(id, info);
	}

	// 参加者を削除の情報を送る
	public void sendRemovePlayerInfoTo(int id, int removedPlayerID) {
		testServer.sendRemovePlayerInfoTo(id, removedPlayerID);
	}

}
