package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.data.net.RadioInfo;
import ga2.laf.amped2.RadioPanel;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;

/**
 * A radio channel the operators start (`radiostart`) reaches the client at its channel entry; the
 * top panel's radio then opens its control (dlg/radioctrl2), whose channel slot tunes the player
 * (the radio stand-in receives nothing).
 */
public class RadioTest extends LoungeTestBase {
	@Test
	public void theRadioControlTunesTheOperatorsChannel() throws Exception {
		RadioInfo ri = new RadioInfo();
		ri.ch = 3;
		ri.name = "Radio";
		ri.addr = new String[]{"127.0.0.1:8000"};
		server.sendNoticeAll(ri);
		store(UserData.getTest("rdtester"));
		LoungeStagePanel lobby = enterLounge("rdtester");
		final RadioPanel radio = (RadioPanel)find(lobby, RadioPanel.class);
		loop(new Until(){ public boolean done(){ return radio.isEnabled(); } });

		click(radio);
		final Class<?> controll = Class.forName(RadioPanel.class.getName()+"$Controll");
		loop(new Until(){ public boolean done(){ return exact(client.getKWTManager().getRootContainer(), controll) != null; } });
		final Container ctrl = (Container)exact(client.getKWTManager().getRootContainer(), controll);
		click(Container.findNamedComponent("ch0", ctrl));
		assertEquals(3, client.getRadioPlayer().getChannel());
		// a press beside the control closes it
		client.click(1, 1);
		loop(new Until(){ public boolean done(){ return ctrl.getParent() == null; } });
	}
}
