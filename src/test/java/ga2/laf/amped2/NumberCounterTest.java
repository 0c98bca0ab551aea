package ga2.laf.amped2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ga2.data.TournamentData;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Container;
import raldelin.kwt.KWTInfo;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextInput;

/**
 * A counter built on a container as a layout gives it: buttons "inc" and "dec" and a text input.
 */
public class NumberCounterTest {

	@BeforeClass
	public static void initKWT() {
		// text inputs measure their text with the library font "gothic", as in the client
		Console.getConsole();
		KWTInfo info = new KWTInfo();
		info.font("gothic").set("gothic", 12, 0, 256, 0);
		KWTManager.initKWT(info);
	}

	static Container counter(boolean withText) {
		Container c = new Container();
		c.add(new Container()).setName("inc");
		c.add(new Container()).setName("dec");
		if(withText) {
			Container box = new Container();
			box.add(new TextInput("99"));
			c.add(box);
		}
		return c;
	}

	@Test
	public void valueStaysInRangeThroughButtonsAndTyping() {
		NumberCounter n = new NumberCounter();
		n.setContainer(counter(true), 3);
		TextInput t = n.getTextArea();
		assertEquals("the layout's text is replaced", "0", t.getText());
		assertFalse(n.getUpdated());

		n.setMinNum(1);
		assertEquals(1, n.val);
		assertTrue(n.getUpdated());
		assertFalse("an update is reported once", n.getUpdated());

		for(int i = 0; i < 4; i++) n.incValue();
		assertEquals(3, n.val);
		assertEquals("3", t.getText());
		for(int i = 0; i < 4; i++) n.decValue();
		assertEquals(1, n.val);
		n.getUpdated();

		t.setText("250");
		assertTrue(n.getUpdated());
		assertEquals(3, n.val);
		assertEquals("3", t.getText());
		assertFalse(n.getUpdated());

		t.setText("");
		assertTrue(n.getUpdated());
		assertEquals(1, n.val);
		assertEquals("1", t.getText());
	}

	@Test
	public void typedTextCountsBeforeAStep() {
		NumberCounter n = new NumberCounter();
		n.setContainer(counter(true), 10);
		n.getTextArea().setText("6");
		n.incValue();
		assertEquals(7, n.val);
		n.getTextArea().setText("2");
		n.decValue();
		assertEquals(1, n.val);
	}

	@Test
	public void tournamentRangeClampsAndEmptyRangeKeepsTheMinimum() {
		NumberCounter n = new NumberCounter();
		n.setContainer(counter(true), 8);
		n.setValue(8);
		TournamentData td = new TournamentData();
		td.minplayers = 2;
		td.maxplayers = 4;
		n.setRange(td);
		assertEquals(4, n.val);
		n.setValue(0);
		assertEquals(2, n.val);

		n.setMaxNum(0);
		assertEquals(2, n.val);
	}

	@Test
	public void worksWithoutATextInput() {
		NumberCounter n = new NumberCounter();
		n.setContainer(counter(false), 2);
		assertNull(n.getTextArea());
		n.incValue();
		n.incValue();
		n.incValue();
		assertEquals(2, n.val);
		assertTrue(n.getUpdated());
		assertFalse(n.getUpdated());
	}
}
