package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ga2.client.SkinEditorCache;
import ga2.client.SkinManager;
import ga2.data.PlayerSkinCipherData;
import ga2.data.SkinBBSData;
import ga2.data.UserData;
import ga2.data.net.ChannelInfo;
import ga2.data.UserInfo;
import ga2.setting.FluidSetting;
import ga2.server.db.LocalMariaDB;
import ga2.stage.ui.LoungeStagePanel;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.util.RaldelinUtil;

/**
 * The stadium's skins menu (lounge 1) asks for consent once (dlg/skinbbsconsent), then lists the
 * skin BBS (menu_skinbbs2); its register popup (dlg/skinregister2) posts the player's equipped
 * skin, which the server's skin BBS lists back.
 */
public class SkinBBSTest extends LoungeTestBase {
	@BeforeClass
	public static void start() throws Exception {
		conf = "server/server_mysql.conf";
		LoungeTestBase.start();
	}

	@Test
	public void theEquippedSkinIsPostedAndListed() throws Exception {
		Connection db = LocalMariaDB.connect();
		String id = "bbs" + Long.toString(System.nanoTime() % 1000000000L, 36);
		try {
			// as appmain does: the skins the BBS shows load through the client
			SkinManager.getManager().setGetAmped2(client);
			// a skin painted in the title's skin editor, uploaded as the shop's skin upload sends it, and equipped
			UserData ud = UserData.getTest(id);
			ud.info.useridhash = RaldelinUtil.getNameHash(id);
			final SkinEditScene edit = new SkinEditScene();
			edit.setUserData(ud);
			run(new Runnable(){ public void run(){ edit.start(client); } });
			// the pointer comes from the preview, then paints a dot on the body
			client.click(edit.preview.canvas);
			client.click(find(ImageCanvas.class));
			client.click(Container.findNamedComponent("exit", edit.getContainer()));

			// a made character with game money for the skin upload
			client.setUserID(id, "pw");
			ChannelInfo entrance = new ChannelInfo();
			entrance.chid = -1;
			entrance.addr = new InetSocketAddress("127.0.0.1", port);
			client.login(entrance);
			UserInfo made = (UserInfo)client.getUserData().info.clone();
			made.name = id;
			client.command("charamake", made);
			client.logout();
			// the logout writes the user data back first
			Thread.sleep(1000);
			PreparedStatement p = db.prepareStatement("UPDATE avatars set gamemoney=1000 where useridhash=?");
			p.setInt(1, RaldelinUtil.getNameHash(id));
			p.executeUpdate();
			p.close();
			final LoungeStagePanel stadium = enterLounge(id, 1);

			SkinEditorCache cache = new SkinEditorCache(id);
			PlayerSkinCipherData skin = cache.getCurrentSkin();
			cache.close();
			Object o = ShopBuyPopup.buycommand("buy_special", new Object[]{new Integer(FluidSetting.getSetting().shop.getItem(10, 3).getID()),
				RaldelinUtil.compress(skin), Boolean.FALSE});
			int skinid = ((Integer)RaldelinUtil.argv(o, 0)).intValue();
			client.updateUserData(RaldelinUtil.argv(o, 1));
			UserInfo ui = (UserInfo)client.getUserInfo().clone();
			ui.skin = skinid;
			client.updateUserData(client.command("write_mydata", ui));

			click(Container.findNamedComponent("skinbbsmenu", stadium));
			loop(new Until(){ public boolean done(){ return find(SkinBBSConsentWindow.class) != null; } });
			final SkinBBSConsentWindow consent = (SkinBBSConsentWindow)find(SkinBBSConsentWindow.class);
			click(consent.check);
			click(consent.ok);
			loop(new Until(){ public boolean done(){ return find(SkinBBSPanel.class) != null; } });
			final SkinBBSPanel bbs = (SkinBBSPanel)find(SkinBBSPanel.class);

			click(bbs.register);
			loop(new Until(){ public boolean done(){ return find(SkinBBSPanel.SkinRegisterPanel.class) != null; } });
			final SkinBBSPanel.SkinRegisterPanel reg = (SkinBBSPanel.SkinRegisterPanel)find(SkinBBSPanel.SkinRegisterPanel.class);
			assertNotNull(reg.psd);
			click(reg.category[0]);
			click(reg.submit);
			loop(new Until(){ public boolean done(){ return reg.getParent() == null && bbs.main.size() == 1; } });
			assertEquals(1, bbs.main.size());
			// the server's skin BBS lists the post
			SkinBBSData[] list = (SkinBBSData[])client.command("get_skinbbs", null);
			assertEquals(skinid, list[list.length-1].skinID);
		} finally {
			LocalMariaDB.deleteUser(db, RaldelinUtil.getNameHash(id));
			db.close();
		}
	}
}
