package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.UserData;
import ga2.data.net.RadioInfo;
import ga2.laf.amped2.RadioPanel;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.PopupWindow;
import raldelin.kwt.event.MouseEvent;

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

		Thread t = open(new Runnable(){ public void run(){ radio.postEvent(new MouseEvent(501, 0, 0, 0, 1, false, 0)); } }, PopupWindow.class);
		final Container ctrl = (Container)exact(client.getKWTManager().getRootContainer(), Class.forName(RadioPanel.class.getName()+"$Controll"));
		final Container ch0 = (Container)Container.findNamedComponent("ch0", ctrl);
		run(new Runnable(){ public void run(){ ch0.postEvent(new MouseEvent(501, 0, 0, 0, 1, false, 0)); } });
		assertEquals(3, client.getRadioPlayer().getChannel());
		run(new Runnable(){ public void run(){ ((PopupWindow)ctrl).end(); } });
		join(t);
	}
}
