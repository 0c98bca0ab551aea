package ga2.client.ui;

import ga2.data.net.GameRoomInfo;
import ga2.stage.StageConnector;

import raldelin.kwt.Container;

/**
 * Room making dialog for the dogfight modes. result is null when cancelled.
 */
public class DogfightMakeDialog extends Container {

	public GameRoomInfo result;

	public DogfightMakeDialog(StageConnector con, boolean changeable, boolean isMatchingRoom) {
		this(con, changeable, isMatchingRoom, false);
	}

	public DogfightMakeDialog(StageConnector con, boolean changeable, boolean isMatchingRoom, boolean navi) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void setRoomInfo(GameRoomInfo info) {
		throw new UnsupportedOperationException("not written yet");
	}
}
