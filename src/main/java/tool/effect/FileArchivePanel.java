/*
 * A file chooser panel over a Resource tree, with a location combo of ancestor directories, a
 * sorted list of entries, a name field and an action button. setDir rebuilds the list and combo
 * for a directory. List clicks, typing and combo picks keep the field, the selection and the
 * button label in step. select turns the field into a chosen directory and file name, following
 * rules set by type. The caller reads the result from getSelectedDir/getSelectedFile or writes
 * through saveResource. The last directory is stored in PropertyManager under a key derived from
 * the root resource.
 */
package tool.effect;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import raldelin.io.Resource;
import raldelin.kwt.Button;
import raldelin.kwt.ComboBox;
import raldelin.kwt.ConfirmDialog;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ListPanel;
import raldelin.kwt.MessageWindow;
import raldelin.kwt.Rectangle;
import raldelin.kwt.ResourceFilter;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicConfirmDialog;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicMessageWindow;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.TextEvent;
import raldelin.kwt.event.TextListener;
import raldelin.util.PropertyManager;

public class FileArchivePanel extends Container implements ActionListener, ItemListener, TextListener 
{
	/**
	 * Labels are indexed by type+1, so types 0–3 map to SAVE, LOAD, SELECT and LOAD. Index 0,
	 * OPEN, is used for directories.
	 */
	String[] oklabels = new String[] {"OPEN","SAVE","LOAD","SELECT","LOAD"};

	int type;

	ComboBox location;
	Button updir;
	ScrollPane scroll;
	ListPanel filelist;
	TextInput filename;

	/**
	 * Suffix appended to new file names that lack it, as applied in select.
	 */
	String branch;

	Resource currentdir;
	Resource selecteddir;
	String selectedfile;

	TextFigure title;
	public Button ok;	

	ResourceFilter filter = null;

	Figure backgroundFigure;

	String defpath = "archivedialog.nosource";

	public FileArchivePanel(String title,Resource res, int type) 
	{
		backgroundFigure = createBackgroundFigure();
		this.type = type;

		this.title = new TextFigure(title);
		this.title.setAlignment(4);
		this.title.setRect(0, 0, 280, 16);

		location = createPopupMenu();
		location.setRect(48, 20, 184, 16);
		add(location);

		updir = createUpFolderButton();
		updir.setRect(240, 20, 22, 16);
		add(updir);

		filelist = createListPanel();

		scroll = createScrollPane(true,false);
		scroll.setRect(16, 40, 248, 136);
		scroll.setContent(filelist);
		add(scroll);

		filename = createTextField("");
		filename.setRect(16, 184, 152, 16);
		
		add(filename);

		ok = createButton(oklabels[type+1]);
		ok.setRect(176, 184, 88, 16);
		add(ok);

		ok.addActionListener(this);
		filelist.addActionListener(this);
		filelist.addItemListener(this);
		location.addItemListener(this);


		filename.addActionListener(this);
		filename.addTextListener(this);

		updir.addActionListener(this);
		
		
		// restore the last directory used for this source
		PropertyManager pm = PropertyManager.getManager();
		// The key is per root resource, so each source remembers its own last directory. The
		// stored path is resolved against res, and res is used if the lookup fails.
		defpath = "archivedialog."+ (res!=null?res.getPath():"nosource");
		String respath = pm.getString(defpath);
		Resource newDir = null;
		if (respath != null) newDir = res.getResource(respath);		
		setDir(newDir != null?newDir:res);
	}

	public void updateLayout()
	{
		backgroundFigure.setRect(0, 0, bnd.w, bnd.h);		
		title.setRect(0, 0, bnd.w, 16);
		location.setRect(48, 20, bnd.w - 96, 16);
		updir.setRect(bnd.w - 40, 20, 22, 16);
		// Layout is relative to the bounds; a 280x248 panel reproduces the constructor's fixed
		// positions, for example a scroll height of 248-112 = 136.
		scroll.setRect(16, 40, bnd.w - 32 , bnd.h - 48 - 64);
		filename.setRect(16, bnd.h - 64, bnd.w - 128, 16);

		ok.setRect(bnd.w - 104, bnd.h - 64, 88, 16);
	}
	
	public void setFile(String name)
	{
		filename.setText(name);
		filename.updateLayout();
		Resource f = currentdir.getResource((name));
		filelist.setSelectedItem(f);
	}
	
	public void setResourceFilter(ResourceFilter filter)
	{
		this.filter = filter;
		setDir(currentdir);
	}

	
	public void setBranch(String branch)
	{
		this.branch = branch;
	}

	public Resource getSelectedDir()
	{
		return selecteddir;
	}

	public String getSelectedFile()
	{
		return selectedfile;
	}

	public Resource saveResource(Serializable object)
	throws IOException
	{
		// An existing entry with the selected name is updated in place; otherwise a new one is
		// created in the selected directory. Both require a prior successful select.
		Resource r = selecteddir.getResource(selectedfile);
		if (r!=null)
		{
			r.update(object);
			return r;
		}
		else
		{
			return selecteddir.create(selectedfile, object);
		}
	}

	public void setDir(Resource dir) 
	{
		// A null directory leaves the panel unchanged, and a file is replaced by its parent
		// directory.
		if (dir == null) return;
		if (!dir.isDirectory())
		{
			dir = dir.getParent();
		}

		dir.sync(1);
		
		Resource[] res = dir.getList();
		filelist.removeAllItems();		


		// Sorting happens before filtering, so accepted entries keep directory-first, name order.
		Arrays.sort(res, new ResourceComparator());
		for (int i = 0; i < res.length; i++) 
		{
			if(filter == null || filter.accept(dir, res[i]))
			{
				filelist.addItem(res[i]);
			}
		}
		filelist.revalidate();

		location.removeAllItems();		

		currentdir = dir;

		
		// The combo is filled from the current directory up to the root, so its first item is the
		// current directory.
		while(dir != null)
		{
			location.addItem(dir);
			dir = dir.getParent();
		}
		location.repaint();
		
		
		if (type == 2)
		{
			ok.setText(oklabels[3]);
		}
		else
		{
			ok.setText(oklabels[type+1]);	
		}
		// The up button is disabled at the root so that updir cannot move above it.
		updir.setEnabled(currentdir.getParent() != null);
	}

	public void paint(KWTGraphics g)
	{		
		if (backgroundFigure!=null)
		{
			backgroundFigure.paint(g);
		}
		title.paint(g);
		super.paint(g);
	}	

	public void actionPerformed( ActionEvent e )
	{
		if(e.getSource() == filelist || e.getSource() == filename || e.getSource() == ok)
		{			
			synchronized( KWTManager.PAINT_LOCK ) 
			{
				// Clicks and Enter in the list or field count as list clicks; only the button
				// passes false, which matters for directories when type is 2.
				select(e.getSource()!=ok,e);
			}
		}else if(e.getSource() == updir)
		{			
			synchronized( KWTManager.PAINT_LOCK ) 
			{
				if(currentdir.getParent()!=null)
				{
					setDir(currentdir.getParent());			
				}
			}
		}
	}
	
	protected void postActionEvent(int modif)
	{	
		ActionEvent e = new ActionEvent(33024,modif, "");
		e.setSource(this);

		KWTManager.getEventQueue().postEvent( e );
	}

	void select(boolean listclick,ActionEvent e) 
	{
		// An empty name is accepted only by type 2, which then selects the current directory
		// itself with no file.
		if(filename.getText().length()==0)
		{
			if (type == 2)
			{
				selecteddir = currentdir;
				selectedfile = "";
				e.consume();
				return;
			}else
			{			
				e.consume();
				return;
			}
		}
		
		
		Resource f = currentdir.getResource((filename.getText()));
		// Typing or clicking a directory name navigates into it. With type 2, pressing the button
		// on a directory falls through, so the directory becomes the selection instead.
		if(f != null && f.isDirectory() && (type != 2 || listclick))
		{
			synchronized( KWTManager.PAINT_LOCK ) 
			{
				setDir(f);
				filename.setText("");
				selectedfile = "";
				
				e.consume();
			}
			return;
		}
		
		if(type == 1 || type == 3)
		{
			// Type 1 requires an existing entry, while type 3 also accepts new names. Only these
			// two types save the directory for the next time the panel opens.
			if(f == null && type == 1)
			{
				info("FILE NOT FOUND");
				return;
			}
			
			try {Thread.sleep(200);} catch (Exception e1) {}
			String s = filename.getText();
			if(f == null)
			{
				// This applies to new names only: with branch ".eff", "fire" becomes "fire.eff",
				// while "fire.eff" is left alone.
				if (branch!=null&&!s.endsWith(branch))
				{
					s += branch;
				}
			}
			selecteddir = currentdir;
			selectedfile = s;
			PropertyManager pm = PropertyManager.getManager();
			pm.put(defpath, selecteddir.getPath());
			return;
			
		}else if (type == 2)
		{
			if (f == null){
				info("FILE NOT FOUND");
				return;
			}
			try {Thread.sleep(200);} catch (Exception e1) {}
			// A directory is selected as itself; a file selects its containing directory. In both
			// cases no file name is recorded.
			if (f.isDirectory()) 
			{
				String s = f.getName();
				selecteddir = f;
				selectedfile = "";
				return;
			}
			else
			{
				String s = f.getName();
				selecteddir = currentdir;
				selectedfile = "";
				return;
			}
		}else
		{
			String s = filename.getText();
			// In every other type an existing entry must be confirmed before it is overwritten; if
			// confirmation is declined, the previous selection is kept.
			if(f != null)			
			{
				if (!confirm("REPLACE FILE"))
				{
					return;
				}
			}
			else
			{	
				if (branch!=null&&!s.endsWith(branch))
				{	
					s += branch;
				}
			}
			try {Thread.sleep(200);} catch (Exception e1) {}
			
			selecteddir = currentdir;
			selectedfile = s;
			
			return;
		}
	}

   public void itemStateChanged( ItemEvent e )
	{
	    if(e.getSource() == filelist)
	    {
	        Resource f = (Resource) filelist.getSelectedItem();
	        filename.setText(f.getName());
	        filename.updateLayout();
			if (type == 2)
			{
				// Type 2 offers SELECT for directories and LOAD for files; other types show OPEN
				// for a directory and their own label for a file.
				ok.setText(f.isDirectory() ? oklabels[3] : oklabels[2]);
			}
			else
			{
				ok.setText(f.isDirectory() ? oklabels[0] : oklabels[type+1]);
			}
	    }
	    else if(e.getSource() == location)
	    {
	        Resource f = (Resource) location.getSelectedItem();
	        synchronized( KWTManager.PAINT_LOCK ) 
	        {
	            // Picking an ancestor in the combo navigates there, which also rebuilds the combo
	            // itself.
	            setDir(f);
	        }
	    }
	}

   public void textValueChanged(TextEvent e)
   {
	   if (e.getSource() == filename)
	   {
		    // Each edit looks the typed name up in the current directory, so the list highlight
		    // and the button label follow the text.
		    Resource f = currentdir.getResource((filename.getText()));
			filelist.setSelectedItem(f);
			if (f != null)
			{
				if (type == 2)
				{
					ok.setText(f.isDirectory() ? oklabels[3] : oklabels[2]);
				}
				else
				{			
					ok.setText(f.isDirectory() ? oklabels[0] : oklabels[type+1]);
				}
			}
			else
			{
				// For type 3 an unknown name means a new entry, so the button reads CREATE.
				if (type == 3)
				{
					ok.setText("CREATE");
				}
			}
	   }
   }
   

	protected void info( String text )
	{
		MessageWindow w = createMessageWindow(text);
		// The 240x60 message is centered in the panel; a 280x240 panel places it at (20,90).
		w.setRect((bnd.w-240)*0.5f, (bnd.h-60)*0.5f, 240, 60);
		w.show(this,null);		
	}

	protected boolean confirm(String text)
	{
		ConfirmDialog w = createConfirmDialog(text);
		w.setRect((bnd.w-240)*0.5f, (bnd.h-60)*0.5f, 240, 60);
		w.show(this,null);		
		return w.getState();	
	}

	public static class ResourceComparator implements Comparator
	{
		public int compare(Object o1, Object o2) 
		{			
			// Directories sort before files, and entries of the same kind sort by name.
			// Non-Resource values fall back to comparing their string forms.
			if(o1 instanceof Resource && o2 instanceof Resource)
			{
				Resource f1 = (Resource)o1;
				Resource f2 = (Resource)o2;
				boolean d1 = f1.isDirectory();
				boolean d2 = f2.isDirectory();
				if(d1 != d2){
					return d1 ? -1 : 1;
				}
				else
				{
					return f1.getName().compareTo(f2.getName());
				}
			}
			else
			{
				return o1.toString().compareTo(o2.toString());
			}
		}               
	}
	
    protected Button createButton( String text ){
        return new FlatButton( text );
    }
    
    protected Button createUpFolderButton()
    {
        BasicButton button = new BasicButton(String.valueOf((char)4));
        button.setTextStyle(new TextStyle("C21wide"));
        return button;
    }
	
	protected TextInput createTextField( String text ){
		return new BasicTextField( text );
	}

	protected ListPanel createListPanel()
	{
		ListPanel listPanel = new BasicListPanel(Resource.class.getName());
		return listPanel;
	}
	
    protected ComboBox createPopupMenu(){
        BasicComboBox popup = new BasicComboBox();
        popup.getListPanel().setListCellRenderer(new BasicListPanel.ResourceListCellRenderer());
        return popup;    
    }
	
	protected ScrollPane createScrollPane(boolean vsb, boolean hsb){
		return new BasicScrollPane(vsb,hsb);
	}
	
	private Figure createBackgroundFigure()
	{
		DrawingFigure drawingFigure = new DrawingFigure();
		// The zero-size rectangle is resized to the panel bounds in updateLayout.
		drawingFigure.setDrawingObject(new Rectangle(0,0,0,0,2));
		drawingFigure.setFill(new Fill( 147,141,124, 255));
		drawingFigure.setInnerStroke(new Stroke(2, new KWTColor( 147, 141, 124,102),1, 0.785f));
		drawingFigure.setOuterStroke(new Stroke(1, new KWTColor( 0, 0, 0,255),1, 0.0f));
		return drawingFigure;
	}
	   
	protected ConfirmDialog createConfirmDialog( String text )
	{
		return new BasicConfirmDialog( text );
	}
	
	protected MessageWindow createMessageWindow( String text ){
		return new BasicMessageWindow( text );
	}
}
