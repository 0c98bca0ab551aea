package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ga2.client.LobbyClient;
import ga2.data.PlayerSkinCipherData;
import ga2.data.SkinBBSData;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.PopupWindow;
import raldelin.util.RaldelinUtil;

/**
 * The skin BBS on the MySQL databases: a skin another player posted is bought from its popup
 * (dlg/buyskin2) and voted for; the player's own post's comment is changed in dlg/editcomment.
 */
public class SkinBBSBuyTest extends TwoPlayerLounge {
	@BeforeClass
	public static void start() throws Exception {
		start("sbbuyer", "sbmaker", true, 1);
	}

	/** the player's skin, uploaded and posted with a comment as the register popup does */
	static int post(LobbyClient c, String comment) throws Exception {
		PlayerSkinCipherData skin = new PlayerSkinCipherData();
		skin.createlanguage(GameSetting.getSetting().language);
		skin.createruid(c.getUserInfo().useridhash);
		skin.creatername(c.getUserInfo().name);
		skin.createdtime(System.currentTimeMillis());
		skin.extraskin(false);
		skin.styleid(0);
		skin.bodyid(20);
		skin.faceid(0);
		skin.headid(0);
		skin.decoid(0);
		Object[] o = (Object[])c.command("buy_special", new Object[]{new Integer(FluidSetting.getSetting().updateTime_shop),
			new Object[]{new Integer(FluidSetting.getSetting().shop.getItem(10, 28).getID()), RaldelinUtil.compress(skin)}});
		c.updateUserData(o);
		SkinBBSData t = new SkinBBSData();
		t.setDBData(1, 0, 0, comment, (byte)1, ((Integer)o[0]).intValue(), c.getUserInfo().useridhash);
		return ((Integer)c.command("write_skinbbs", t)).intValue();
	}

	/** opens the popup of the BBS's post with that number by a click on its row */
	static void popup(final SkinBBSPanel bbs, int index) throws Exception {
		int i = 0;
		while(((SkinBBSData)bbs.data.get(i)).index != index) i++;
		final int in = i;
		loop(new Until(){ public boolean done(){ return find(client.getKWTManager().getRootContainer(), SkinBBSPanel.SkinPopup.class) == null && row(bbs, in) != null; } });
		client.clickAtRest(row(bbs, in));
		loop(new Until(){ public boolean done(){ Component c = find(client.getKWTManager().getRootContainer(), SkinBBSPanel.SkinPopup.class); return c != null && c.isVisible(); } });
	}

	/** the shown row of the BBS's post at that place in its list */
	static Component row(Container c, int in) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			Component o = c.componentAt(i);
			if(o instanceof SkinBBSPanel.PanelItem && ((SkinBBSPanel.PanelItem)o).in == in) return o;
			if(o instanceof Container) {
				Component f = row((Container)o, in);
				if(f != null) return f;
			}
		}
		return null;
	}

	/** clicks the named button of the shown popup window of exactly that class */
	static void answer(final Class<?> cls, String button) throws Exception {
		loop(new Until(){ public boolean done(){ Component c = exact(client.getKWTManager().getRootContainer(), cls); return c != null && c.isVisible(); } });
		final Container p = (Container)exact(client.getKWTManager().getRootContainer(), cls);
		client.clickAtRest(Container.findNamedComponent(button, p));
		loop(new Until(){ public boolean done(){ return p.getParent() == null; } });
	}

	static Component exact(Container c, Class<?> cls) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			Component o = c.componentAt(i);
			if(o != null && o.getClass() == cls) return o;
			if(o instanceof Container) {
				Component f = exact((Container)o, cls);
				if(f != null) return f;
			}
		}
		return null;
	}

	static int popularity(int index) throws Exception {
		PreparedStatement p = db.prepareStatement("SELECT popularity from bbsskins where id=?");
		p.setInt(1, index);
		ResultSet rs = p.executeQuery();
		assertTrue(rs.next());
		int n = rs.getInt(1);
		p.close();
		return n;
	}

	@Test
	public void anotherPlayersSkinIsBoughtAndVotedForAndOnesOwnCommentIsEdited() throws Exception {
		final int theirs = post(other, "for sale");
		final int mine = post(client, "mine");
		try {
			client.clickAtRest(Container.findNamedComponent("skinbbsmenu", lobby));
			loop(new Until(){ public boolean done(){ return find(client.getKWTManager().getRootContainer(), SkinBBSConsentWindow.class) != null; } });
			final SkinBBSConsentWindow consent = (SkinBBSConsentWindow)find(client.getKWTManager().getRootContainer(), SkinBBSConsentWindow.class);
			client.clickAtRest(consent.check);
			client.clickAtRest(consent.ok);
			loop(new Until(){ public boolean done(){ return find(client.getKWTManager().getRootContainer(), SkinBBSPanel.class) != null; } });
			final SkinBBSPanel bbs = (SkinBBSPanel)find(client.getKWTManager().getRootContainer(), SkinBBSPanel.class);
			loop(new Until(){ public boolean done(){ return bbs.data.size() >= 2; } });

			// buy: ETC item 29's 40 game money, and the skin lands in the buyer's items
			popup(bbs, theirs);
			final SkinBBSPanel.SkinPopup sp = (SkinBBSPanel.SkinPopup)find(client.getKWTManager().getRootContainer(), SkinBBSPanel.SkinPopup.class);
			assertTrue(sp.buy.isVisible());
			final int skin = sp.td.skinID;
			int money = client.getUserData().items.getGameMoney();
			client.clickAtRest(sp.buy);
			answer(AmpedPopupWindow.class, "yes");
			loop(new Until(){ public boolean done(){ return client.getUserData().items.itemIndexOf(9, skin) >= 0; } });
			assertEquals(money-40, client.getUserData().items.getGameMoney());
			loop(new Until(){ public boolean done(){ return sp.getParent() == null; } });
			assertEquals(GameSetting.getSetting().skinbbs_poppoint_buy, popularity(theirs));

			// vote
			popup(bbs, theirs);
			final SkinBBSPanel.SkinPopup vp = (SkinBBSPanel.SkinPopup)find(client.getKWTManager().getRootContainer(), SkinBBSPanel.SkinPopup.class);
			client.clickAtRest(vp.vote);
			loop(new Until(){ public boolean done(){ return client.getUserData().voteskin.voted(theirs); } });
			// the vote's info popup, closed by a click on it
			loop(new Until(){ public boolean done(){ return exact(client.getKWTManager().getRootContainer(), PopupWindow.class) != null; } });
			final Component info = exact(client.getKWTManager().getRootContainer(), PopupWindow.class);
			client.clickAtRest(info);
			loop(new Until(){ public boolean done(){ return info.getParent() == null; } });
			assertEquals(GameSetting.getSetting().skinbbs_poppoint_buy+GameSetting.getSetting().skinbbs_poppoint_vote, popularity(theirs));

			// one's own post's comment
			popup(bbs, mine);
			final SkinBBSPanel.SkinPopup ep = (SkinBBSPanel.SkinPopup)find(client.getKWTManager().getRootContainer(), SkinBBSPanel.SkinPopup.class);
			client.clickAtRest(ep.edit);
			loop(new Until(){ public boolean done(){ return find(client.getKWTManager().getRootContainer(), SkinBBSPanel.EditComment.class) != null; } });
			final SkinBBSPanel.EditComment ec = (SkinBBSPanel.EditComment)find(client.getKWTManager().getRootContainer(), SkinBBSPanel.EditComment.class);
			ec.comment.setText("changed");
			client.clickAtRest(ec.ok);
			final PreparedStatement p = db.prepareStatement("SELECT comment from bbsskins where id=?");
			p.setInt(1, mine);
			loop(new Until(){ public boolean done(){
				try {
					ResultSet rs = p.executeQuery();
					return rs.next() && "changed".equals(rs.getString(1));
				} catch(Exception e) {
					throw new RuntimeException(e);
				}
			} });
			p.close();
		} finally {
			PreparedStatement p = db.prepareStatement("DELETE from bbsskins where id=? || id=?");
			p.setInt(1, theirs);
			p.setInt(2, mine);
			p.executeUpdate();
			p.close();
			p = db.prepareStatement("DELETE from bbsskinsold where makeruseridhash=?");
			p.setInt(1, other.getUserInfo().useridhash);
			p.executeUpdate();
			p.close();
		}
	}
}
