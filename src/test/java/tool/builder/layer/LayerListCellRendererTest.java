package tool.builder.layer;

import org.junit.Test;

import raldelin.app.Console;
import raldelin.gfx.GLConstants;
import raldelin.gfx.font.BufferedFont;
import raldelin.kwt.KWTInfo;
import raldelin.kwt.KWTManager;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.util.ResourceManager;

/**
 * A row of the builder's layer list, laid out with the shipped eye and lock icons.
 */
public class LayerListCellRendererTest {
	@Test
	public void laysOutALayerRowWithItsIcons() throws Exception {
		Console.getConsole();
		ResourceManager.addPath("resource");
		KWTInfo info = new KWTInfo();
		info.font("gothic").set("Sans", 12, 0, BufferedFont.BUFFER_SMALL, GLConstants.GL_ALPHA);
		KWTManager.initKWT(info);
		LayerListCellRenderer r = new LayerListCellRenderer();
		r.getListCellRendererFigure(new BasicListPanel(), "11Layer1", 0, 0);
		r.setRect(0, 0, 120, 16);
	}
}
