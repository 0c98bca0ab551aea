package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import org.junit.Test;

/** The Edit menu of the undo/redo test program, as its items are chosen. */
public class EditorTestTest {
	static void choose(EditorTest t, String item) {
		t.actionPerformed(new ActionEvent(item.equals("Undo") ? t.undomenu : t.redomenu, ActionEvent.ACTION_PERFORMED, item));
	}

	@Test
	public void undoEnablesRedoAndRedoEnablesUndo() {
		EditorTest t = new EditorTest();
		try {
			t.text.append("abc");
			assertTrue(t.undomenu.isEnabled());
			assertFalse(t.redomenu.isEnabled());

			choose(t, "Undo");
			assertEquals("", t.text.getText());
			assertFalse(t.undomenu.isEnabled());
			assertTrue(t.redomenu.isEnabled());

			choose(t, "Redo");
			assertEquals("abc", t.text.getText());
			assertTrue(t.undomenu.isEnabled());
			assertFalse(t.redomenu.isEnabled());
		} finally {
			t.dispose();
		}
	}
}
