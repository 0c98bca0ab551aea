package raldelin.kwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * An ArrayPanel's items and the components that show them.
 */
public class ArrayPanelTest {
	@Test
	public void anItemInsertedBeforeOthersIsShownThereAndTheSelectionStaysOnItsItem() {
		KWTManager.initKWT(new KWTInfo());
		ArrayPanel panel = new ArrayPanel();
		panel.addItem("a");
		panel.addItem("b");
		Component a = panel.getComponentAt(0);
		panel.setSelectedIndex(1);

		panel.addItemAt(0, "c");

		// "a" moved to index 1, and so must the component that shows it
		assertEquals("a", panel.getItemAt(1));
		assertSame(a, panel.getComponentAt(1));
		assertEquals("b", panel.getSelectedItem());
	}
}
