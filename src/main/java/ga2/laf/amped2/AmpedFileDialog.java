/*
 * Builds a resource browser dialog from a layout file for saving, opening or picking a directory,
 * and records the chosen directory and name for the caller. setDir lists a directory through
 * setFilelist and fills the location combo with its ancestor chain. Typing, list clicks and combo
 * picks come back through the listener methods, which swap the single visible OK button and hand
 * confirmation to select. select fills selecteddir and selectedfile, stores the directory in
 * ClientSetting under pathtype so the next dialog reopens there, and closes the dialog;
 * saveResource reads that result.
 */
package ga2.laf.amped2;

import ga2.client.LookAndFeel;
import ga2.setting.ClientSetting;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.DefaultListCellRenderer;
import raldelin.kwt.Figure;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ListPanel;
import raldelin.kwt.ResourceFilter;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.TextEvent;

public class AmpedFileDialog extends Container
{
	public static final int TYPE_SAVE = 0;
	public static final int TYPE_OPEN = 1;
	public static final int TYPE_SELECT = 2;
	public static final int TYPE_EXSAVE = 4;

	/**
	 * Indexed by type + 1 for the normal case: TYPE_SAVE picks 1 "save", TYPE_OPEN 2 "load",
	 * TYPE_SELECT 3 "select", type 3 picks 4 "create" and TYPE_EXSAVE 5 "save"; index 0 "open" is
	 * shown while a directory is targeted.
	 */
	final static String[] oklabels
	= {
	      "open",
	      "save",
	      "load",
	      "select",
	      "create",
	      "save"
	};

	KWTStruct srt;
	int type;
	int pathtype;
	AmpedComboBox2 location;
	Container updir;
	ScrollPane scroll;
	ListPanel filelist;
	TextInput filename;
	String branch;
	Resource currentdir;
	Resource selecteddir;
	String selectedfile;
	TextFigure title;
	Container ok;
	Container cancel;
	ImageFigure underpanel;
	ResourceFilter filter = null;
	final int offsety = 20;
	AmpedCheckbox2 cb;
	TextFigure extext;
	public boolean check = false;

	public AmpedFileDialog(String title, Resource root, int type, int pathtype)
	{
		this.type = type;
		this.pathtype = pathtype;
		// srt must be set before the renderer below is built, because ResourceListCellRenderer2
		// reads its library for the folder icon.
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/filedialog2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		updateMatrix();

		this.title = (TextFigure)findNamedFigure("title", this);
		this.title.setText(title);
		location = (AmpedComboBox2)findNamedComponent("location", this);
		updir = (Container)findNamedComponent("updir", this);
		filelist = new BasicListPanel();
		filelist.setListCellRenderer(new ResourceListCellRenderer2());
		filelist.setCellHeight(18);
		scroll = (ScrollPane)findNamedComponent("scroll", this);
		scroll.setContent(filelist);
		location.getListPanel().setListCellRenderer(filelist.getListCellRenderer());
		filename = (TextInput)findNamedComponent("filename", this);

		// Every OK variant starts hidden so that _changeOK leaves exactly one visible and
		// listening.
		for (int l = 0; l < oklabels.length; l++)
			findNamedComponent(oklabels[l], this).setVisible(false);
		_changeOK(type + 1);
		cancel = (Container) findNamedComponent("cancel", this);
		underpanel = (ImageFigure)findNamedFigure("underpanel", this);
		
		//拡張セーブ用コンポーネント
		extext = (TextFigure)findNamedFigure("extext", this);
		extext.setVisible(false);
		cb =(AmpedCheckbox2)Container.findNamedComponent("cb", this);
		cb.setVisible(false);
		
		if(type  == TYPE_EXSAVE){
			
			setExsave();
		}
		

		cancel.addActionListener(this);
		filelist.addActionListener(this);
		filelist.addItemListener(this);
		location.addItemListener(this);
		filename.addActionListener(this);
		filename.addTextListener(this);
		updir.addActionListener(this);
		cb.addActionListener(this);

		ClientSetting setting = ClientSetting.getSetting();
		// Reopens in the last directory saved for this pathtype; if no path is stored or it no
		// longer resolves, the root is used.
		String respath = (String)setting.map.get(pathtype);
		Resource newr = (respath != null) ? root.getResource(respath) : null;
		setDir((newr != null) ? newr : root);
	}
	
	/**
	 * Grows the dialog and its backing panel by 20 and moves the buttons down to make room for the
	 * checkbox row. Only the current OK button ("save" for TYPE_EXSAVE) and "open" are shifted,
	 * which are the two buttons an extended save switches between.
	 */
	public void setExsave(){
		bnd.h = bnd.h + 20;
		Rect2D r2d = new Rect2D();
		underpanel.getRect(r2d) ;
		r2d.h = r2d.h + 20 ;
		underpanel.setParam(0,r2d);
		((Container)ok).bnd.y = ((Container)ok).bnd.y + 20;
		Container t =  (Container) findNamedComponent(oklabels[0], this);
		t.bnd.y  =  t.bnd.y + 20 ;
		((Container)cancel).bnd.y = ((Container)cancel).bnd.y + 20;
		

		// Recomputes the transform after the bounds changes so the moved buttons are placed
		// correctly.
		updateMatrix();
		extext.setVisible(true);
		cb.setVisible(true);
	}

	/**
	 * Removing the listener from the old button matters because actionPerformed treats any event
	 * whose source is ok as a confirm.
	 */
	void _changeOK(int type)
	{
		if(ok != null)
		{
			ok.setVisible(false);
			ok.removeActionListener(this);
		}
		ok = (Container) findNamedComponent(oklabels[type], this);
		ok.setVisible(true);
		ok.addActionListener(this);
	}

	/**
	 * Requires currentdir, so it is only usable after the constructor's setDir has run.
	 */
	public void setFile(String name)
	{
		filename.setText(name);
		filename.updateLayout();
		Resource f = currentdir.getResource(name);
		filelist.setSelectedItem(f);
	}

	public void setResourceFilter(ResourceFilter filter)
	{
		this.filter = filter;
		setDir(currentdir);
	}

	public void setBranch(String branch) { this.branch = branch; }
	public Resource getSelectedDir() { return selecteddir; }
	public String getSelectedFile() { return selectedfile; }

	/**
	 * Precondition: select must have completed a save, which set selecteddir and selectedfile; an
	 * existing resource is overwritten in place, otherwise a new one is created.
	 */
	public Resource saveResource(Serializable data) throws IOException
	{
		Resource r = selecteddir.getResource(selectedfile);
		if(r != null)
		{
			r.update(data);
			return r;
		}

		return selecteddir.create(selectedfile, data);
	}

	public void setDir(Resource dir)
	{
		// A file is replaced by its parent, so passing a file opens the directory that contains
		// it.
		if (dir == null)
			return;
		if (!dir.isDirectory())
			dir = dir.getParent();
		dir.sync(0001);
		setFilelist(dir);

		location.removeAllItems();
		currentdir = dir;
		// The combo lists the directory first and then each ancestor; for /a/b the items are b, a,
		// then the root.
		while (dir != null)
		{
			location.addItem(dir);
			dir = dir.getParent();
		}
		location.repaint();
		if (type == TYPE_SELECT)
			_changeOK(3);
		else
			_changeOK(type + 1);
		// At the root there is no parent, so the up button is disabled.
		updir.setEnabled(currentdir.getParent() != null);
	}

	/**
	 * Entries are sorted directories first, then kept only if the filter accepts them and their
	 * name contains the typed text, ignoring case; typing "map" keeps both "mymap.dat" and "MAPS".
	 */
	public void setFilelist(Resource dir)
	{
		Resource[] res = dir.getList();
		filelist.removeAllItems();
		Arrays.sort(res, new ResourceComparator());
		String search = filename.getText();
		for (int l = 0; l < res.length; l++)
		{
			if (filter == null || filter.accept(dir, res[l]))
			{
				String target = res[l].getName().toLowerCase();
				if (search == null
				        || search.equals("")
				        || (search != null && target.indexOf(
				                                search.toLowerCase()) >= 0))
				{
					filelist.addItem(res[l]);
				}
			}
		}
		filelist.revalidate();
	}

	public void paint(KWTGraphics g)
	{
		title.paint(g);
		// Keyboard focus is pulled back to the name field on every repaint, so typing always goes
		// there.
		if (!filename.isFocused())
			filename.requestFocus();
		super.paint(g);
	}

	public void show(KWTManager manager) { AmpedDialog.showAmpedDialog(this, manager); }

	public void end() { ((AmpedDialog)getParent()).end(); }

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == cancel)
		{
			end();
		}
		else if (e.getSource() == filelist  ||
		         e.getSource() == filename ||
		         e.getSource() == ok)
		{
			
			
			// Enter in the name field and activation in the list count as list clicks; only the OK
			// button passes false, which lets TYPE_SELECT choose a directory rather than enter it.
			select(e.getSource() != ok);
			
		}
		else if (e.getSource() == updir)
		{
			if (currentdir.getParent() != null)
			{
				filename.setText("");
				setDir(currentdir.getParent());
			}
		}else if(e.getSource() == cb){
			

			// Only mirrors the checkbox into the public check field for the caller to read after
			// the dialog ends.
			selectCheck(cb.isSelected());

			
		}
	}
	void dialogEnable(boolean enabled)
	{
		setEnabled(enabled);
	}
	
	void selectCheck(boolean box)
	{

		if(box)check = true;

		else check = false ;

	}
	
	void select(boolean listclick)
	{
		// With an empty name, TYPE_SELECT selects the current directory itself; every other type
		// ignores the request.
		if (filename.getText().length() == 0)
		{
			if (type == TYPE_SELECT)
			{
				selecteddir = currentdir;
				selectedfile = "";
				end();
			}
			return;
		}
		Resource f = currentdir
		             .getResource(filename.getText());
		// A typed or clicked directory is entered instead of chosen, except when TYPE_SELECT
		// confirms it with the OK button.
		if (f != null && f.isDirectory() &&
		    (type != TYPE_SELECT || listclick))
		{
			synchronized (KWTManager.PAINT_LOCK)
			{
				filename.setText("");
				setDir(f);
			}
		}
		else
		{
			ClientSetting setting = ClientSetting.getSetting();

			// Type 3 accepts a name that does not exist yet, while TYPE_OPEN requires an existing
			// resource.
			if (type == TYPE_OPEN || type == 3)
			{
				if (f == null && type == TYPE_OPEN)
				{
					info("FILE NOT FOUND", null);
					// ファイルが見つかりませんでした
					return;
				}
				try
				{
					Thread.sleep(200);
				}
				catch (Exception ex) {}
				String s = filename.getText();
				// The branch suffix is added only for a new name that lacks it: with branch
				// ".dat", "track" becomes "track.dat" and "track.dat" is left as is.
				if (f == null && branch != null && !s.endsWith(branch))
					s += branch;
				selecteddir = currentdir;
				selectedfile = s;
				setting.map.put(pathtype, selecteddir.getPath());
				end();
			}
			else if (type == TYPE_SELECT)
			{
				if (f == null)
				{
					info("FILE NOT FOUND", null);
					// ファイルが見つかりませんでした
				}
				else
				{
					try
					{
						Thread.sleep(200);
					}
					catch (Exception ex) {}
					// Either way selectedfile is empty; a chosen directory becomes selecteddir,
					// and for a file its containing directory does.
					if(f.isDirectory())
					{
						String filename = f.getName();
						selecteddir = f;
						selectedfile = "";
					}
					else
					{
						String filename = f.getName();
						selecteddir = currentdir;
						selectedfile = "";
					}
					end();
				}
			}
			else
			{
				String s = filename.getText();
				// Overwriting needs a confirmation; confirm disables the dialog, so a declined
				// replace must enable it again before returning.
				if (f != null)
				{
					if (!confirm("REPLACE FILE")) // ファイルが存在します。置き換えますか?
					{
						dialogEnable(true);
						return;
					}
				}
				else if (branch != null && !s.endsWith(branch))
					s += branch;
				try
				{
					Thread.sleep(200);
				}
				catch (Exception ex) {}
				selecteddir = currentdir;
				selectedfile = s;
				setting.map.put(pathtype, selecteddir.getPath());
				end();
			}
		}
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getSource() == filelist)
		{
			Resource f = (Resource)filelist.getSelectedItem();
			filename.setText(f.getName());
			filename.updateLayout();
			// For TYPE_SELECT, a directory shows "select" and a file shows "load"; other types
			// show "open" for a directory and their own button for a file.
			if (type == TYPE_SELECT)
				_changeOK(f.isDirectory() ? 3 : 2);
			else
			_changeOK(f.isDirectory() ? 0 : type + 1);
		}
		else if (e.getSource() == location)
		{
			// Choosing an ancestor in the combo navigates there and clears the typed name.
			Resource f = (Resource)location.getSelectedItem();
			synchronized (KWTManager.PAINT_LOCK)
			{
				filename.setText("");
				setDir(f);
			}
		}
	}

	public void textValueChanged(TextEvent e)
	{
		if (e.getSource() == filename)
		{
			// Only an exact name match is selected; with no match, type 3 offers "create" and
			// other types keep their current button.
			Resource f = currentdir.getResource(filename.getText());
			filelist.setSelectedItem(f);
			if (f != null)
			{
				if (type == TYPE_SELECT)
					_changeOK(f.isDirectory() ? 3 : 2);
				else
				_changeOK(f.isDirectory() ? 0 : type + 1);
			}
			else
				if (type == 3)
					_changeOK(4);
			// Refiltering after every keystroke narrows the list to names containing the typed
			// text.
			setFilelist(currentdir);
		}
	}

	protected void info(String s, Object errobj)
	{
		AmpedDialog.showCautionDialog(s, errobj, getKWTManager());
	}

	/**
	 * Returns true only for a "yes" answer; the dialog stays disabled afterwards, so the caller
	 * must re-enable it on refusal.
	 */
	protected boolean confirm(String s)
	{
		dialogEnable(false);
		return "yes".equals(AmpedPopupWindow.confiemPopup(s, getKWTManager()));
	}

	/**
	 * Directories come before files, then names are compared case-sensitively, so directory "zeta"
	 * precedes file "alpha" and "B.txt" precedes "a.txt"; objects that are not both resources are
	 * compared by toString.
	 */
	public static class ResourceComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Resource && o2 instanceof Resource)
			{
				Resource f1 = (Resource)o1, f2 = (Resource)o2;
				boolean d1 = f1.isDirectory(), d2 = f2.isDirectory();
				if (d1 != d2)
				{
					return (d1 ? -1 : 1);
				}
				return f1.getName().compareTo(f2.getName());
			}
			return o1.toString().compareTo(o2.toString());
		}
	}

	/**
	 * Shows a resource's name, or "/" for a root, with a folder icon for directories tinted in the
	 * text color of the cell's view state.
	 */
	public class ResourceListCellRenderer extends DefaultListCellRenderer
	{
		Texture diricon;
		Texture icon = null;
		KWTColor iconc = new KWTColor(0xffffffff);

		public ResourceListCellRenderer()
		{
			diricon = srt.getLibrary().getImage("e:folder");
			setIntercellSpacing(new Vector2D(20, 0));
			setTextStyle(new TextStyle("gothic", null, new KWTColor(255)));
			setTextAlignment(3);
			setTextColor(0, new KWTColor(0xddddddff));
			setTextColor(1, new KWTColor(0xffffff80));
			setTextColor(2, new KWTColor(0xffffffff));
			setTextColor(3, new KWTColor(0xffffffff));
			setTextColor(4, new KWTColor(0xffffffff));
			setBackgroundFill(0, null);
			setBackgroundFill(1, null);
			setBackgroundFill(2, CosmicStyle.orangefill);
			setBackgroundFill(3, CosmicStyle.gray2fill);
			setBackgroundFill(4, CosmicStyle.orangefill);
		}

		public Figure getListCellRendererFigure(ListPanel list, Object val,
		                                        int index, int viewstate)
		{
			if (val instanceof Resource)
			{
				Resource f = (Resource)val;
				// icon and iconc are shared fields, so paint draws what the latest
				// getListCellRendererFigure call chose for its cell.
				icon = f.isDirectory() ? diricon : null;
				iconc = getTextColor(viewstate);
				return super.getListCellRendererFigure(list, f.getParent() == null ? "/" :
				                                       f.getName(), index, viewstate);
			}
			return super.getListCellRendererFigure(list, val, index, viewstate);
		}

		public void paint(KWTGraphics g)
		{
			super.paint(g);
			if (icon != null)
			{
				// 3042 = GL_BLEND
				g.kglSetEnable(3042, true);
				g.kglSetBlend(1);
				g.setColor(iconc);
				icon.draw(x + 2, y + 2, g);
				g.kglSetEnable(3042, false);
			}
		}
	}
	
	/**
	 * Variant used by the dialog's file list and location combo: it paints a tinted panel image as
	 * the cell background instead of a fill, then the text and the folder icon.
	 */
	public class ResourceListCellRenderer2 extends DefaultListCellRenderer
	{
		Texture diricon;
		Texture icon = null;
		KWTColor iconc = new KWTColor(0xffffffff);
		Texture back;
		KWTColor bgColor[]=new KWTColor[5];

		public ResourceListCellRenderer2()
		{
			diricon = srt.getLibrary().getImage("e:folder");
			setIntercellSpacing(new Vector2D(20, 0));
			setTextStyle(new TextStyle("gothic", null, new KWTColor(255)));
			setTextAlignment(3);
			setTextColor(0, new KWTColor(0xeeeeeeff));
			setTextColor(1, new KWTColor(0xffffff80));
			setTextColor(2, new KWTColor(0xffffffff));
			setTextColor(3, new KWTColor(0xffffffff));
			setTextColor(4, new KWTColor(0xffffffff));
			setBGColor(0,null);
			setBGColor(1,null);
			setBGColor(2,CosmicStyle.orange);
			setBGColor(3,CosmicStyle.gray2);
			setBGColor(4, CosmicStyle.orange);
			
			back = KWTManager.getLibrary().getImage("panel_4");
		}
		
		public void paint(KWTGraphics g){
			// 3042 = GL_BLEND
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);
			// States 0 and 1 have no background color and draw only text and icon.
			if(getBGColor(state)!=null){
				g.setColor(getBGColor(state));
				// The panel image is stretched over the cell, inset by one pixel on each side.
				back.draw(x + 1 , y + 1 , w - 2, h - 2 , g);
			}
			g.setColor(new KWTColor(0xffffffff));
			g.kglSetEnable(3042, false);
			textFigure.paint(g);
			if (icon != null)
			{
				g.kglSetEnable(3042, true);
				g.kglSetBlend(1);
				g.setColor(iconc);
				icon.draw(x + 2, y + 2, g);
				g.kglSetEnable(3042, false);
			}
			
			
		}
		
		/**
		 * States are stored in permuted slots (1 to 4, 2 to 2, 3 to 1, 4 to 3, anything else to
		 * 0); getBGColor applies the same mapping, so setBGColor(3, c) stores slot 1 and
		 * getBGColor(3) reads it back.
		 */
		public void setBGColor(int state,KWTColor color){
			switch(state){
			case 1:
				bgColor[4] = color;
				break;
			case 2:
				bgColor[2] = color;
				break;
			case 3:
				bgColor[1] = color;
				break;
			case 4:
				bgColor[3] = color;
				break;
			default:
				bgColor[0] = color;
				break;
			}
		}
		
		/**
		 * States outside 1 to 4 share slot 0 and return the same color.
		 */
		public KWTColor getBGColor(int state){
			switch(state){
			case 1:
				return bgColor[4];
			case 2:
				return bgColor[2];
			case 3:
				return bgColor[1];
			case 4:
				return bgColor[3];
			default:
				return bgColor[0];
			}
		}
		
		public Figure getListCellRendererFigure(ListPanel list, Object val,
				int index, int viewstate){
			if (val instanceof Resource)
			{
				Resource f = (Resource)val;
				icon = f.isDirectory() ? diricon : null;
				iconc = getTextColor(viewstate);
				return super.getListCellRendererFigure(list, f.getParent() == null ? "/" :
				    f.getName(), index, viewstate);
			}
			return super.getListCellRendererFigure(list, val, index, viewstate);
		}
	}
}
