/*
 * Acts as the server in-process: it starts a STUN server on port 23456, passes player entries to a
 * TestServerVoiceChatManager, and relays that manager's outgoing messages to the one ClientTest.
 */
package ga2.vc.test;

import ga2.vc.client.VoiceChatPlayerInfo;
import ga2.vc.server.STUNServer;

// サーバーでボイスチャットマネージャーを使うサンプル
class TestServer {

	private STUNServer stunServer = new STUNServer();

	private TestServerVoiceChatManager manager;

    private ClientTest clientTest;

    TestServer(ClientTest clientTest) {
        this.clientTest = clientTest;
		// ボイスチャットマネージャーを作成
		manager = new TestServerVoiceChatManager(this);

		// STUNサーバーをポートを指定して起動
		stunServer.setup(23456);
		stunServer.start();
	}

	// 入室、情報を渡す
	public void playerEntered(int id, int team, int[] info) {
		manager.playerEntered(id, team, info);
	}

    public void sendAllPlayerInfoTo(int id, VoiceChatPlayerInfo[] infos) {
        // この例では、ID「０」のクライアントにのみ情報を渡す
        if (id == 0) {
            clientTest.receivedAllPlayerInfo(infos);
        }
    }

    public void sendAddPlayerInfoTo(int id, VoiceChatPlayerInfo info) {
        // As in sendAllPlayerInfoTo, messages addressed to any ID other than 0 are dropped.
        if (id == 0) {
            clientTest.receivedAddPlayerInfo(info);
        }
    }

    public void sendRemovePlayerInfoTo(int id, int removedPlayerID) {
        if (id == 0) {
            clientTest.receivedRemovePlayerInfo(removedPlayerID);
        }
    }

}
