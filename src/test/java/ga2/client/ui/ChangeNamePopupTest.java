package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.data.UserData;
import ga2.data.UserTalkFlags;
import ga2.data.net.ChannelInfo;

import java.net.InetSocketAddress;

import org.junit.Test;

import raldelin.kwt.TextInput;
import raldelin.kwt.Container;
import raldelin.util.RaldelinUtil;

/**
 * A player whose name a server merge marked for renaming (talk flag 37) is asked for a new name
 * at login, as TitleScene asks. The file user database renames no one (only the MySQL one does),
 * so the channel server's refusal comes back: the name and the mark stay.
 */
public class ChangeNamePopupTest extends LoungeTestBase {

	@Test
	public void aMarkedPlayerAsksTheServerForTheNewName() throws Exception {
		UserData ud = UserData.getTest("renametester");
		ud.info.name = "Oldname";
		ud.talkflags = new UserTalkFlags();
		ud.talkflags.setFlag(37, true);
		store(ud);
		user = "renametester";
		client.setUserID(user, "pw");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);

		// TitleScene's check after login
		Object[] arg = (Object[])RaldelinUtil.argv(client.command("get_mydata", new int[]{13}), 0);
		assertTrue(((Boolean)arg[0]).booleanValue());
		final String name = (String)arg[1];
		final ChangeNamePopup[] cnp = new ChangeNamePopup[1];
		Thread t = open(new Runnable(){ public void run(){
			cnp[0] = new ChangeNamePopup(name);
			cnp[0].show(client.getKWTManager());
		} }, ChangeNamePopup.class);
		ChangeNamePopup p = (ChangeNamePopup)find(ChangeNamePopup.class);
		assertEquals("Oldname", ((TextInput)Container.findNamedComponent("input", p)).getText());
		((TextInput)Container.findNamedComponent("input", p)).setText("Newname");
		click(Container.findNamedComponent("ok", p));
		join(t);
		assertTrue(!cnp[0].isChange);
		arg = (Object[])RaldelinUtil.argv(client.command("get_mydata", new int[]{13}), 0);
		assertTrue(((Boolean)arg[0]).booleanValue());
		assertEquals("Oldname", arg[1]);
	}
}
