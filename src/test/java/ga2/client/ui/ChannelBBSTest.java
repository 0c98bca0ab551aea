package ga2.client.ui;

import static org.junit.Assert.assertEquals;

import ga2.data.BBSData;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.ui.LoungeStagePanel;

import org.junit.Test;

import raldelin.kwt.Container;
import raldelin.kwt.event.InputEvent;
import raldelin.kwt.event.MouseEvent;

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

		Thread t = open(new Runnable(){ public void run(){ bbs.actionPerformed(action(bbs.newthread)); } }, BBSPanel.NewThreadPanel.class);
		final BBSPanel.NewThreadPanel ns = (BBSPanel.NewThreadPanel)find(BBSPanel.NewThreadPanel.class);
		ns.subject.setText("hello");
		ns.msg.setText("first post");
		Thread create = new Thread(){ public void run(){ ns.actionPerformed(action(ns.create)); } };
		create.start();
		answer(AmpedPopupWindow.class, "yes");
		join(create);
		join(t);
		assertEquals(1, bbs.indexlist.items.size());
		final BBSPanel.IndexItem row = (BBSPanel.IndexItem)bbs.indexlist.items.get(0);
		assertEquals("hello", row.subject.getText());

		final MouseEvent press = new MouseEvent(501, InputEvent.BUTTON1_MASK, 0, 0, 1, false, 0);
		press.setSource(row);
		Thread show = open(new Runnable(){ public void run(){ row.postEvent(press); } }, BBSPanel.ThreadPopup.class);
		final BBSPanel.ThreadPopup tp = (BBSPanel.ThreadPopup)find(BBSPanel.ThreadPopup.class);
		assertEquals("first post", tp.msg.getText());
		tp.comment.setText("a reply");
		Thread send = new Thread(){ public void run(){ tp.actionPerformed(action(tp.send)); } };
		send.start();
		answer(AmpedPopupWindow.class, "yes");
		join(send);
		// the server's thread holds the reply
		BBSData.Thread back = (BBSData.Thread)client.command("get_bbsthread", new int[]{0, tp.tid, -1});
		assertEquals("a reply", back.comments[1].msg);
		assertEquals(2, tp.thread.comments.length);
		run(new Runnable(){ public void run(){ tp.end(); } });
		join(show);
	}
}
