package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.event.MouseEvent;

/**
 * A skin painted in the skin editor is kept in the editor's cache; the shop's skin upload (ETC
 * item 3, shop/popup_upskin2) puts it into the server's skin database as a skin item.
 */
public class SkinUploadTest extends LoungeTestBase {
	@Test
	public void aPaintedSkinIsUploadedFromTheShop() throws Exception {
		UserData ud = UserData.getTest("skuploader");
		ud.items.setGameMoney(1000);
		// the face and body the skin is painted on, as a made character owns them
		ud.items.addItem(new UserItems.Item((byte)2, 0, 1));
		ud.items.addItem(new UserItems.Item((byte)3, 20, 1));
		store(ud);

		// the title's skin editor: a dot painted on the body, then exit saves the cache
		final SkinEditScene edit = new SkinEditScene();
		edit.setUserData(ud);
		run(new Runnable(){ public void run(){ edit.start(client); } });
		// the pointer comes from the preview, then paints a dot on the body
		client.click(edit.preview.canvas);
		client.click(find(ImageCanvas.class));
		assertFalse(edit.bodyedit.paint.isOriginal());
		client.click(Container.findNamedComponent("exit", edit.getContainer()));

		final LoungeStagePanel lobby = enterLounge("skuploader");
		final Container buymenu = (Container)Container.findNamedComponent("buymenu", lobby);
		run(new Runnable(){ public void run(){ lobby.actionPerformed(action(buymenu)); } });
		final ShopBuyPanel panel = (ShopBuyPanel)find(lobby, ShopBuyPanel.class);
		run(new Runnable(){ public void run(){ panel.changeCategory(6); } });
		final Container uptab = tab(panel, 10, 3);
		Thread t = open(new Runnable(){ public void run(){ uptab.postEvent(new MouseEvent(501, 0, 0, 0, 1, false, 0)); } }, ShopItemPopup.class);
		final ShopItemPopup up = (ShopItemPopup)find(ShopItemPopup.class);
		run(new Runnable(){ public void run(){ up.actionPerformed(action(up.ok)); } });
		join(t);
		UserItems.Item[] skins = client.getUserData().items.getList(9);
		assertEquals(1, skins.length);
		assertEquals(950, client.getUserData().items.getGameMoney());
		// the server's skin database hands the uploaded skin out
		assertNotNull(((byte[][])client.command("get_skin", new int[]{skins[0].id}))[0]);
	}
}
