package ga2.laf.amped2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;

/**
 * The shared popups open with their layouts over MAIN's screen, show the text they are given, and
 * hand the caller the button pressed; the countdown popup answers by itself when its time is up.
 */
public class AmpedPopupWindowTest {
	static LobbyClient client;

	@BeforeClass
	public static void start() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		client = new LobbyClient();
	}

	interface Until extends LobbyClient.Until {
	}

	/** runs the window loop until the condition holds */
	static void loop(Until u) throws Exception {
		client.loop(u);
	}

	static final String[] answer = new String[1];

	/** opens the popup in its own thread, as a screen's event handler does, and waits until it shows:
	 * it is in the tree, hidden, before its start makes it visible, and a hidden popup takes no press */
	static Thread open(final Runnable r) throws Exception {
		answer[0] = null;
		Thread t = new Thread(r);
		t.start();
		loop(new Until(){ public boolean done(){ return popup() != null && popup().isVisible(); } });
		return t;
	}

	static Window popup() {
		Container root = client.getKWTManager().getRootContainer();
		for(int i = root.getComponentCount()-1; 0 <= i; i--) {
			if(root.componentAt(i) instanceof Window) return (Window)root.componentAt(i);
		}
		return null;
	}

	/** presses the popup's button as a click does: its action goes up from the button */
	static void press(Window w, String name, final Thread t) throws Exception {
		Component b = Container.findNamedComponent(name, w);
		assertNotNull(name, b);
		ActionEvent e = new ActionEvent(ActionEvent.ACTION_PERFORMED, 0);
		e.setSource(b);
		b.postEvent(e);
		loop(new Until(){ public boolean done(){ return !t.isAlive() && popup() == null; } });
	}

	static String text(Window w, String name) {
		return ((TextFigure)Container.findNamedFigure(name, w)).getText();
	}

	@Test
	public void theConfirmPopupAnswersWithTheButtonPressed() throws Exception {
		Thread t = open(new Runnable(){ public void run(){
			answer[0] = AmpedPopupWindow.confiemPopup("Clear the cart?", client.getKWTManager());
		} });
		assertEquals("Clear the cart?", text(popup(), "text"));
		press(popup(), "no", t);
		assertEquals("no", answer[0]);

		t = open(new Runnable(){ public void run(){
			answer[0] = AmpedPopupWindow.confiemPopup("Clear the cart?", client.getKWTManager());
		} });
		press(popup(), "yes", t);
		assertEquals("yes", answer[0]);
	}

	@Test
	public void theInfoPopupsCloseWithOk() throws Exception {
		Thread t = open(new Runnable(){ public void run(){
			answer[0] = AmpedPopupWindow.infoPopup("Ready?", client.getKWTManager().getRootContainer(), 1);
		} });
		assertEquals("Ready?", text(popup(), "text"));
		press(popup(), "ok", t);
		assertEquals("ok", answer[0]);

		t = open(new Runnable(){ public void run(){
			AmpedDialog.showInfoDialog("Server stopped", client.getKWTManager());
		} });
		assertEquals("Server stopped", text(popup(), "message"));
		press(popup(), "ok", t);
	}

	@Test
	public void theCountdownPopupRefusesWhenItsTimeIsUp() throws Exception {
		Thread t = open(new Runnable(){ public void run(){
			answer[0] = AmpedPopupWindow.confiemPopupCountdown("Continue?", 30, client.getKWTManager());
		} });
		press(popup(), "yes", t);
		assertEquals("yes", answer[0]);

		t = open(new Runnable(){ public void run(){
			answer[0] = AmpedPopupWindow.confiemPopupCountdown("Continue?", 1, client.getKWTManager(), true);
		} });
		final Window w = popup();
		assertTrue(!Container.findNamedComponent("yes", w).isVisible());
		loop(new Until(){ public boolean done(){ return "0".equals(text(w, "count")); } });
		final Thread th = t;
		loop(new Until(){ public boolean done(){ return !th.isAlive(); } });
		assertTrue(!"yes".equals(answer[0]));
	}
}
