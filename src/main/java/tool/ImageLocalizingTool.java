/*
 * Runs a resizable window for browsing image resources of the /lang/ja tree and exporting them.
 * Picking an entry in the directory list refills the file list with that directory's non-directory
 * entries, and picking a file loads it into the upper canvas; both run under the paint lock. Each
 * ImageCanvas keeps the loaded resource, its texture and image, and shows the texture with a white
 * outline. Of its four buttons only EXPORT is handled, writing the image as a PNG to a place
 * chosen in a file dialog.
 */
package tool;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ListPanel;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextField;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.util.PNGExporter;
import raldelin.util.ResourceManager;

public class ImageLocalizingTool extends KWTApp{
	TextField lang;
	ScrollPane dirscroll;
	ListPanel dirlist;
	ScrollPane filescroll;
	ListPanel filelist;
	ImageCanvas orgcanvas,loccanvas;
	
	protected String getTitle(){return "ImageLocalizing Tool";}
	protected int getWidth(){return 700;}
	protected int getHeight(){return 500;}
	protected boolean isResizable(){return true;}
	public Container createRoot(){return this;}
	public void init(){
		TextFigure l=new TextFigure("Language:");
		l.setRect(8,8,16,80);
		addFigure(l);
		lang=new BasicTextField("cn");
		add(lang);
		dirscroll=new BasicScrollPane(true,false);
		dirlist=new BasicListPanel();
		dirlist.setListCellRenderer(dirlist.createListCellRenderer(Resource.class.getName()));
		dirscroll.setContent(dirlist);
		add(dirscroll);
		filescroll=new BasicScrollPane(true,false);
		filelist=new BasicListPanel();
		filelist.setListCellRenderer(filelist.createListCellRenderer(Resource.class.getName()));
		filescroll.setContent(filelist);
		add(filescroll);
		orgcanvas=new ImageCanvas("Original Image");
		orgcanvas.paste.setEnabled(false);
		add(orgcanvas);
		loccanvas=new ImageCanvas("Localized Image");
		add(loccanvas);
		dirlist.addItemListener(this);
		filelist.addItemListener(this);
		Resource dir=ResourceManager.getResource("/lang/ja");
		dirlist.addAllItems(dir.getList());
		dirlist.setSelectedIndex(0);
		// The file list starts with the files of the kwtamped2 folder inside the same /lang/ja
		// directory.
		setDir(dir.getResource("kwtamped2"));
	}
	public void updateLayout(){
		super.updateLayout();
		lang.setRect(88,8,100,18);
		dirscroll.setRect(8,48,180,168);
		// Lists and canvases follow the window size: at 700x500 the file list is 252 high and each
		// canvas 492 wide and 234 high, the lower one starting at y 258.
		filescroll.setRect(8,240,180,bnd.h-240-8);
		orgcanvas.setRect(200,8,bnd.w-200-8,(int)(bnd.h/2-16));
		loccanvas.setRect(200,8+(int)(bnd.h/2),bnd.w-200-8,(int)(bnd.h/2-16));
	}

	public void setDir(Resource dir){
		filelist.removeAllItems();
		Resource[] list=dir.getList();
		for(int l=0;l<list.length;l++)
			if(!list[l].isDirectory())
				filelist.addItem(list[l]);
		filelist.revalidate();
	}
	public void setImage(Resource r){
		orgcanvas.setImage(r);
	}
	
	public void itemStateChanged(ItemEvent e){
		Object src=e.getSource();
		if(src==dirlist){
			synchronized(KWTManager.PAINT_LOCK){
				setDir((Resource)dirlist.getSelectedItem());
			}
		}
		else if(src==filelist){
			synchronized(KWTManager.PAINT_LOCK){
				setImage((Resource)filelist.getSelectedItem());
			}
		}
	}
	public static class ImageCanvas extends Container{
		TextFigure size;
		GLImage img;
		Texture tex;
		Resource res;
		File file;
		ImageFigure imgfig;
		Container copy;
		Container paste;
		Container exp;
		Container imp;
		ImageCanvas(String title){
			TextFigure l=new TextFigure(title);
			l.setRect(8,8,100,16);
			addFigure(l);
			imgfig=new ImageFigure();
			imgfig.alignment=0;
			imgfig.setBlend(1);
			imgfig.setRect(8,24,100,100);
			addFigure(imgfig);
			copy=new BasicButton("COPY");
			add(copy);
			paste=new BasicButton("PASTE");
			add(paste);
			exp=new BasicButton("EXPORT");
			add(exp);
			imp=new BasicButton("IMPORT");
			add(imp);
			copy.addActionListener(this);
			paste.addActionListener(this);
			exp.addActionListener(this);
			imp.addActionListener(this);
		}
		public void updateLayout(){
			super.updateLayout();
			copy.setRect(8,bnd.h-26,104,22);
			paste.setRect(122,bnd.h-26,104,22);
			exp.setRect(236,bnd.h-26,104,22);
			imp.setRect(350,bnd.h-26,104,22);
		}
		/**
		 * The loaded texture is kept with its image and source resource; a texture whose id is
		 * still 0 is registered with GLRegistry before the figure is given it.
		 */
		void setImage(Resource r){
			Texture t=Texture.fromResource(r);
			tex=t;
			img=t.getGLImage();
			res=r;
			if(t.getID()==0)
				GLRegistry.register(t);
			imgfig.setTexture(t);
		}
		Stroke os=new Stroke(new KWTColor(0xFFFFFFFF),1);
		public void paint(KWTGraphics g){
			g.setFill(0x696899FF);
			g.fillRect(0,0,bnd.w,bnd.h,0);
			if(tex!=null){
				g.setStroke(null,os);
				// The outline sits at 8,24 like the image figure and takes the texture's rect
				// size; super.paint after it draws the figures on top.
				g.drawRect(8,24,tex.getRectWidth(),tex.getRectHeight(),0);
			}
			super.paint(g);
		}
		public void actionPerformed(ActionEvent e){
			Object src=e.getSource();
			if(src==exp)
				exportImage();
		}
		public void exportImage(){
			// A canvas without an image has nothing to export, so no file is asked for.
			if(img==null)
				return;
			Frame frm=new Frame();
			FileDialog fd=new FileDialog(frm,"Export Image",FileDialog.SAVE);
			if(file!=null){
				fd.setDirectory(file.getParent());
				fd.setFile(file.getName());
			}
			// A resource name overrides the last file: its text up to the last dot gets .png, so
			// title.gif suggests title.png and a name without a dot just gains .png.
			if(res!=null){
				String n=res.getName();
				int dot=n.lastIndexOf(".");
				if(dot>=0)
					n=n.substring(0,dot);
				fd.setFile(n+".png");
			}
			// show blocks until the dialog closes; the helper frame exists only to own it and is
			// disposed right after.
			fd.show();
			frm.dispose();
			// Cancelling leaves the directory or file null, and nothing is written.
			if(fd.getDirectory()==null||fd.getFile()==null)
				return;
			try{
				File f=new File(fd.getDirectory()+fd.getFile());
				PNGExporter.export(img,f);
			} catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
	}
}
