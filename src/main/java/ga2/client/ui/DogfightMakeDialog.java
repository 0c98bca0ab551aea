package ga2.client.ui;

import ga2.data.net.GameRoomInfo;
import ga2.stage.StageConnector;

/**
 * Room making dialog when dogfights are enabled: TournamentMakeDialog with four modes, the
 * deathmatches and the dogfights, each individual or team. result is null when cancelled.
 */
public class DogfightMakeDialog extends TournamentMakeDialog {
	public DogfightMakeDialog(StageConnector con, boolean changeable, boolean isMatchingRoom) {
		this(con, changeable, isMatchingRoom, false);
	}

	public DogfightMakeDialog(StageConnector con, boolean changeable, boolean isMatchingRoom, boolean navi) {
		super(con, changeable, isMatchingRoom, navi, "kwtdocs/dlg/dogfightmake2.kwt", new int[] {0, 1, 8, 9});
	}

	/**
	 * The panel standing for a tournament id; an id no panel shows falls to the first.
	 */
	public Tournament _tour(int tourId) {
		for (int l = 0; l < tour.length; ++l) {
			if (tour[l].getTourID() == tourId) return tour[l];
		}
		return tour[0];
	}

	public void setRoomInfo(GameRoomInfo info) {
		super.setRoomInfo(info);
		// a training room offers only its two modes, on the first two panels
		if (traininggat) {
			for (int l = 2; l < tour.length; ++l) tour[l].cnt.setVisible(false);
		}
	}
}
