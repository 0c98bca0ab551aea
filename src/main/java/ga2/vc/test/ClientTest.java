/*
 * Runs one voice-chat client end to end against an in-process test server. It starts the server
 * and its STUN service, runs the client's address check and blocks until the check finishes, then
 * registers two players. The server answers through receivedAllPlayerInfo and its siblings, which
 * feed the shared ClientVoiceChatManager singleton, while process polls that singleton once a
 * second to print who is speaking and how many listeners are connected.
 */
package ga2.vc.test;

import ga2.vc.client.ClientVoiceChatManager;
import ga2.vc.client.VoiceCheckListener;
import ga2.vc.client.VoiceChatPlayerInfo;

public class ClientTest {

	private void process() {

		// Built first so that its STUN server on port 23456 is running before startCheck contacts
		// it below.
		TestServer testServer = new TestServer(this);

		ClientVoiceChatManager.initLibrary(1);
		ClientVoiceChatManager manager = ClientVoiceChatManager.getInstance();
		manager.init();

		manager.setVoiceChatType(2);

		// The check reports its end, with or without a result, through this listener.
		final boolean[] finished = new boolean[1];
		// finished is a one-element array so that the anonymous listener, which may only capture
		// effectively final locals, can still set it.
		manager.addVoiceCheckListener(new VoiceCheckListener() {
			public void voiceCheckFinished(boolean ok, int globalIP, int localIP, int globalPort, int localPort) {
				synchronized (ClientTest.this) {
					finished[0] = true;
					ClientTest.this.notifyAll();
				}
			}
		});

		// STUNサーバーを確認してポートを取得
		manager.startCheck("127.0.0.1", 23456);
		synchronized (this) {
			// The flag is checked again on each wakeup, so a callback that fires before wait
			// begins, or a spurious wakeup, neither blocks the thread nor lets it go on early.
			while (!finished[0]) {
				try {
					wait();
				}
				catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}

		// 自分の情報取得
		int[] info = manager.getInfo();
		if (info == null) {
			System.out.println("voice check failed");
			System.exit(1);
		}

		// サーバーへ入室を通知
		int id, team;
		id = 0;
		team = 0;
		testServer.playerEntered(id, team, info);
		// The same array is passed again for player 1, with element 3 raised by one first.
		info[3]++;

		id = 1;
		team = 0;
		testServer.playerEntered(id, team, info);

		// 定期的に状態を確認する
		boolean updating = true;
		while (updating) {

			update();

			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}

		// マネージャーをリセット
		manager.reset();

		// 通信を終了するときに
		manager.release();
	}

	private boolean voiceChatReady = false;

	// 参加者全員の情報を取得
	public void receivedAllPlayerInfo(VoiceChatPlayerInfo[] infos) {
		System.out.println("receivedAllPlayerInfo: ");
		for (int i = 0; i < infos.length; i++) {
			VoiceChatPlayerInfo info = infos[i];
			System.out.println("info.id=" + info.id);
			System.out.println("info.ip=" + info.ip);
			System.out.println("info.port=" + info.port);
		}

		ClientVoiceChatManager manager = ClientVoiceChatManager.getInstance();
		// This flag also gates the add and remove handlers, so those messages are ignored until a
		// full list has arrived while the manager was ready.
		voiceChatReady = manager.isReady();
		if (voiceChatReady) {

			manager.isVoiceSending();
			int myID = 0;
			// The peer list is cleared and the own ID is set before players are added, so each
			// full list replaces the earlier one.
			manager.reset();
			manager.setMyID(myID);

			for (int i = 0; i < infos.length; i++) {
				manager.addPlayer(infos[i].id, infos[i].ip, infos[i].port);
			}
		}
	}

	// 参加者を追加する
	public void receivedAddPlayerInfo(VoiceChatPlayerInfo info) {
		System.out.println("receivedAddPlayerInfo: ");
		if (voiceChatReady) {
			ClientVoiceChatManager.getInstance().addPlayer(info.id, info.ip, info.port);
		}
	}

	// 参加者を削除する
	public void receivedRemovePlayerInfo(int removedPlayerID) {
		System.out.println("receivedRemovePlayerInfo: ");
		if (voiceChatReady) {
			ClientVoiceChatManager.getInstance().removePlayer(removedPlayerID);
		}
	}

	private int[] ids = new int[5];

	private void update() {
		ClientVoiceChatManager manager = ClientVoiceChatManager.getInstance();

		if (manager.isVoiceChatEnabled()) {

			// 音声データが送られてきている参加者IDを取得
			int speakingPlayerSize = manager.getSpeakingPlayerIDs(ids);
			for (int i = 0; i < speakingPlayerSize; i++) {
				System.out.println("speaking: id=" + ids[i]);
			}

			if (manager.isVoiceSending()) {
				// 送信中の場合
				// 接続している（音声を送っている）人数を取得
				int listenerSize = manager.getConnectedPlayerSize();
				System.out.println("lisener num=" + listenerSize);
			}
		}
	}

	public static void main(String[] args) throws Exception {

		ClientTest app = new ClientTest();
		app.process();
	}
}
