package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.BBSData;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;

/**
 * The stadium's BBS menu (lounge 1) lists the channel's threads; a new thread is posted, its row
 * opens it, and a reply comes back in the thread the server returns.
 */
public class ChannelBBSTest extends LoungeTestBase {
	@Test
	public void aThreadIsPostedOpenedAndAnswered() throws Exception {
		LoungeStagePanel stadium = enterLounge("bbstester", 1);
		click(Container.findNamedComponent("chbbsmenu", stadium));
		loop(new Until(){ public boolean done(){ return find(BBSPanel.class) != null; } });
		final BBSPanel bbs = (BBSPanel)find(BBSPanel.class);

		click(bbs.newthread);
		loop(new Until(){ public boolean done(){ return find(BBSPanel.NewThreadPanel.class) != null; } });
		final BBSPanel.NewThreadPanel ns = (BBSPanel.NewThreadPanel)find(BBSPanel.NewThreadPanel.class);
		ns.subject.setText("hello");
		ns.msg.setText("first post");
		click(ns.create);
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return bbs.indexlist.items.size() > 0; } });
		assertEquals(1, bbs.indexlist.items.size());
		final BBSPanel.IndexItem row = (BBSPanel.IndexItem)bbs.indexlist.items.get(0);
		assertEquals("hello", row.subject.getText());

		click(row);
		loop(new Until(){ public boolean done(){ return find(BBSPanel.ThreadPopup.class) != null; } });
		final BBSPanel.ThreadPopup tp = (BBSPanel.ThreadPopup)find(BBSPanel.ThreadPopup.class);
		assertEquals("first post", tp.msg.getText());
		tp.comment.setText("a reply");
		click(tp.send);
		answer(AmpedPopupWindow.class, "yes");
		loop(new Until(){ public boolean done(){ return tp.thread.comments.length == 2; } });
		// the server's thread holds the reply
		BBSData.Thread back = (BBSData.Thread)client.command("get_bbsthread", new int[]{0, tp.tid, -1});
		assertEquals("a reply", back.comments[1].msg);
		assertEquals(2, tp.thread.comments.length);
		// a click beside the popup closes it
		client.click(1, 1);
		loop(new Until(){ public boolean done(){ return tp.getParent() == null; } });
	}
}
