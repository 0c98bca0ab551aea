package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.ChannelInfo;
import ga2.stage.ui.LoungeStagePanel;

import java.net.InetSocketAddress;

import org.junit.Test;

import raldelin.kwt.Container;

/**
 * A skin painted in the skin editor is kept in the editor's cache; the shop's skin upload (ETC
 * item 3, shop/popup_upskin2) puts it into the server's skin database as a skin item.
 */
public class SkinUploadTest extends LoungeTestBase {
	@Test
	public void aPaintedSkinIsUploadedFromTheShop() throws Exception {
		// a new account makes its character, which owns the face and body it wears
		user = "skuploader";
		client.setUserID(user, "pw");
		ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		client.login(entrance);
		UserInfo made = (UserInfo)client.getUserData().info.clone();
		made.name = user;
		client.command("charamake", made);
		// the title's skin editor: the server's user data, a dot painted on the body, then exit saves the cache
		client.updateUserData(client.command("get_mydata", new int[]{0, 1}));
		UserData ud = client.getUserData();
		client.logout();
		final SkinEditScene edit = new SkinEditScene();
		edit.setUserData(ud);
		run(new Runnable(){ public void run(){ edit.start(client); } });
		// the pointer comes from the preview, then paints a dot on the body
		client.click(edit.preview.canvas);
		client.click(find(ImageCanvas.class));
		assertFalse(edit.bodyedit.paint.isOriginal());
		client.click(Container.findNamedComponent("exit", edit.getContainer()));

		final LoungeStagePanel lobby = enterLounge("skuploader");
		click(Container.findNamedComponent("buymenu", lobby));
		loop(new Until(){ public boolean done(){ return find(lobby, ShopBuyPanel.class) != null; } });
		final ShopBuyPanel panel = (ShopBuyPanel)find(lobby, ShopBuyPanel.class);
		click(Container.findNamedComponent("c6", (Container)Container.findNamedComponent("category", panel)));
		click(tab(panel, 10, 3));
		loop(new Until(){ public boolean done(){ return find(ShopItemPopup.class) != null; } });
		final ShopItemPopup up = (ShopItemPopup)find(ShopItemPopup.class);
		click(up.ok);
		loop(new Until(){ public boolean done(){ return up.getParent() == null; } });
		UserItems.Item[] skins = client.getUserData().items.getList(9);
		assertEquals(1, skins.length);
		assertEquals(950, client.getUserData().items.getGameMoney());
		// the server's skin database hands the uploaded skin out
		assertNotNull(((byte[][])client.command("get_skin", new int[]{skins[0].id}))[0]);
	}
}
