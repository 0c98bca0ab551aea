/*
 * Holds the state of an image editor: a GL texture, the working image and an undo history of image
 * snapshots with a cursor, plus ToolPanel and Canvas bound to KWT containers. pushUndoBuffer
 * records snapshots and trims the history. Undo and redo buttons are enabled from the cursor
 * position through ToolPanel.updateEnables. updateTexture uploads a whole image into the bound
 * texture.
 */
package ga2.client.ui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Vector;

import raldelin.gfx.GLGraphics;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.ArchiveDialog;
import raldelin.kwt.Container;
import raldelin.kwt.ExtResourceFilter;
import raldelin.kwt.basic.BasicArchiveDialog;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.util.RaldelinUtil;

public class PaintTool{

	/**
	 * Upper bound used by pushUndoBuffer to cap the number of snapshots kept.
	 */
	static final int UNDO_NUM = 20;

	Texture						tex;
	BufferedImage				img;
	BufferedImage				backup;
	BufferedImage				clip;
	int							undocurs;
	Vector<BufferedImage>		undobuf = new Vector<BufferedImage>();
	ToolPanel					toolpanel;
	Canvas						canvas;

	/**
	 * Registers the listener only when the named component exists; returns null otherwise, so
	 * callers must check before using the result.
	 */
	static Container _find(ActionListener listener, Container cnt, String tag){
		Container ret = (Container)Container.findNamedComponent(tag, cnt);
		if(ret != null){
			ret.addActionListener(listener);
		}
		return ret;
	}

	void updateTexture(BufferedImage img, GLGraphics gr){
		tex.bind(gr);
		// img must be backed by a DataBufferInt, for example TYPE_INT_ARGB, or this cast
		// throws.
		int[] pix = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();

		// GL_TEXTURE_2D, GL_RGBA, GL_UNSIGNED_BYTE
		gr.kglUnpackMode(0, 0, 0, 1);
		// The region starts at 0,0 and spans the full image, so the texture must be at least as
		// large as img.
		gr.kglTexSubImage2D(3553, 0, 0, 0, img.getWidth(), img.getHeight(), 
			6408, 5121, pix);
	}

	/**
	 * Works like a browser history: once the cursor reaches UNDO_NUM the oldest entry is dropped
	 * and the cursor moves back one; any entries after the cursor are then discarded. Example:
	 * size 5, cursor 2 removes indices 3 and 4, appends, giving size 4 and cursor 3.
	 */
	void pushUndoBuffer(BufferedImage img){
		if(undocurs >= UNDO_NUM){
			undocurs --;
			undobuf.remove(0);
		}
		while(undocurs + 1 < undobuf.size()){
			undobuf.remove(undocurs + 1);
		}
		// Stores the result of byteClone rather than img itself, so later edits to img are kept
		// apart from the history.
		undobuf.add((BufferedImage)RaldelinUtil.byteClone(img));
		undocurs = undobuf.size() - 1;

		// toolpanel must be set before the first push.
		toolpanel.updateEnables();
	}
	void processUndo(){
		// A cursor at 0 means there is no earlier snapshot.
		if(undocurs <= 0){
			toolpanel.updateEnables();
			return;
		}
		toolpanel.updateEnables();
	}
	void processRedo(){
		// A cursor on the last index means there is nothing after it to redo.
		if(undocurs >= undobuf.size() - 1){
			toolpanel.updateEnables();
			return;
		}
		toolpanel.updateEnables();
	}

	void exportImage(BufferedImage img){
		ArchiveDialog bad = new BasicArchiveDialog("EXPORT IMAGE FILE", Resource.open("/"), 0);
		// Only .png files are listed; nothing happens unless both a directory and a file are
		// chosen.
		bad.setResourceFilter(new ExtResourceFilter(new String[]{".png"}));
		bad.setBranch(".png");
		bad.show((Container)toolpanel.cnt.getRootContainer(), null);
		if(bad.getSelectedDir()  == null) return;
		if(bad.getSelectedFile() == null) return;

		// The path joins the selected directory and file name with "/".
		String save = bad.getSelectedDir().getPath() + "/" + bad.getSelectedFile();
	}

	BufferedImage importImage(BufferedImage tar){
		ArchiveDialog bad = new BasicArchiveDialog("IMPORT IMAGE FILE", Resource.open("/"), 1);
		// Lists png, gif, jpg and bmp files; returns null when no directory or file is chosen.
		bad.setResourceFilter(new ExtResourceFilter(new String[]{".png", ".gif", ".jpg", ".bmp"}));
		bad.show((Container)toolpanel.cnt.getRootContainer(), null);
		if(bad.getSelectedDir()  == null) return null;
		if(bad.getSelectedFile() == null) return null;

		String save = bad.getSelectedDir().getPath() + "/" + bad.getSelectedFile();

		return null;
	}

	public class ToolPanel implements ActionListener{
		Container				cnt;
		Container				undo, redo;
		Container				copy, paste;
		Container				importimg, exportimg;
		Container				reset;
		Container[] 			tools = new Container[10];
		Container[] 			pensize = new Container[4];
		Container				fillmode;
		Container				aamode;
		Container				colormode;
		Container				drawuv;
		Container				drawgrid;

		/**
		 * Names missing from the layout leave the field null through _find; updateEnables
		 * dereferences undo and redo, so the layout needs both.
		 */
		void setContainer(Container cnt){
			this.cnt			= cnt;
			undo				= _find(this, cnt, "undo");
			redo				= _find(this, cnt, "redo");

			copy				= _find(this, cnt, "copy");
			paste				= _find(this, cnt, "paste");

			importimg			= _find(this, cnt, "importimg");
			exportimg			= _find(this, cnt, "exportimg");

			reset				= _find(this, cnt, "reset");


		}


		public void actionPerformed(ActionEvent e){
		}
		private void updateEnables(){
			// Example: size 3 with cursor 2 turns undo on and redo off; cursor 0 turns undo off.
			undo.setEnabled(undocurs > 0);
			redo.setEnabled(undocurs < undobuf.size() - 1);

		}

	}

	public class Canvas implements ActionListener{
		Container cnt;

		int pensize;
		int color;

		boolean selmoving;
		int selx, sely, selw, selh;
		boolean firstmove;
		int oldx, oldy;

		void setContainer(Container cnt){
			this.cnt = cnt;

		}


		public void actionPerformed(ActionEvent e){

		}

	}
}
