package ga2.client.ui;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.stage.StageConnector;

import raldelin.kwt.Container;
import raldelin.kwt.event.ActionEvent;

/**
 * Equipment tab of the player menu.
 */
public class PlayerEquipPanel extends Container implements StageMenuHandler.Menu {

	public PartsHandler parts;

	public PlayerEquipPanel(){
		throw new UnsupportedOperationException("not written yet");
	}

	public void setStageConnector(StageConnector con){
		throw new UnsupportedOperationException("not written yet");
	}

	public void setUserData(UserData ud){
		throw new UnsupportedOperationException("not written yet");
	}

	public void setUserItems(UserItems items){
		throw new UnsupportedOperationException("not written yet");
	}

	public UserData getEditingUserData(){
		throw new UnsupportedOperationException("not written yet");
	}

	public void showing(){
		throw new UnsupportedOperationException("not written yet");
	}

	public void closing() throws Exception {
		throw new UnsupportedOperationException("not written yet");
	}

	public class PartsHandler extends PartsSelectHandler {

		public void actionPerformed(ActionEvent e){
			throw new UnsupportedOperationException("not written yet");
		}

		public void closePopup(){
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
