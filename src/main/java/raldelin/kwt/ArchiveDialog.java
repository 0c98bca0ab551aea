/*
 * A modal file chooser over Resource trees: a location box listing the current directory and its
 * ancestors, an up-folder button, a scrolling file list, a name field and OK and Cancel buttons,
 * all built by subclass factory methods. The dialog listens to its own widgets; list picks, typed
 * names and the location box navigate through setDir, while OK resolves the name against the
 * current directory and, depending on type, enters a folder, records selecteddir and selectedfile,
 * or shows a message. For types 1 and 3 the chosen directory is saved in PropertyManager under a
 * key built from the source path and restored on the next construction.
 */
package raldelin.kwt;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import raldelin.io.Resource;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.TextEvent;
import raldelin.kwt.event.TextListener;
import raldelin.util.PropertyManager;

public abstract class ArchiveDialog extends Window implements ActionListener, ItemListener, TextListener{
	/**
	 * OK's label is looked up with type+1, so type runs from -1 to 3; type 0 shows SAVE, type 1
	 * LOAD, and type 2 shows SELECT.
	 */
	String oklabels[]={"OPEN", "SAVE", "LOAD", "SELECT", "LOAD"};

	int type;
	ComboBox location;
	Button updir; 
	ScrollPane	scroll;
	ListPanel	filelist;
	TextInput	filename;
	String branch;
	Resource currentdir;
	Resource selecteddir;
	String selectedfile;

	TextFigure title;
	Button ok;
	Button cancel;

	ResourceFilter filter=null;
	
	public ArchiveDialog(String t, Resource r, int type){
		super();
		this.type=type;
		title=new TextFigure(t);
		title.setAlignment(4);
		title.setRect(0, 0, 280, 16);

		location=createPopupMenu();
		location.setRect(48, 20, 184, 16);
		add(location);

		updir =createUpFolderButton();
		updir.setRect(240, 20, 22, 16);
		add(updir);

		filelist=createListPanel();
		scroll=createScrollPane(true, false);

		scroll.setRect(16, 40, 248, 136);
		scroll.setContent(filelist);
		add(scroll);

		filename=createTextField("");
		filename.setRect(16, 184, 152, 16);
		add(filename);

		ok=createButton(oklabels[type+1]);
		ok.setRect(176, 184, 88, 16);
		add(ok);

		cancel=createButton("CANCEL");
		cancel.setRect(176, 208, 88, 16);
		add(cancel);

		ok.addActionListener(this);
		cancel.addActionListener(this);
		filelist.addActionListener(this);
		filelist.addItemListener(this);
		location.addItemListener(this);
		filename.addActionListener(this);
		filename.addTextListener(this);
		updir.addActionListener(this);

		PropertyManager pm=PropertyManager.getManager();

		// restore the last directory used for this source
		defpath="archivedialog."+((r!=null)?r.getPath():"nosource");
		String respath=pm.getString(defpath);
		Resource newr=(respath!=null)?r.getResource(respath):null;

		setDir((newr!=null)?newr:r);

		setModal(true);

		setRect(0, 0, 280, 320);
	}
	
	protected abstract Button createButton(String label);
	protected abstract Button createUpFolderButton();
	protected abstract TextInput createTextField(String t);
	protected abstract ListPanel createListPanel();
	protected abstract ComboBox createPopupMenu();
	protected abstract ScrollPane createScrollPane(boolean horizontal, boolean vertical);
	protected abstract ConfirmDialog createConfirmDialog(String text);
	protected abstract MessageWindow createMessageWindow(String text);

	/**
	 * Recomputes the layout from the current bounds; at the initial 280 by 320 size the location
	 * box is 184 wide and OK sits at x 176, y 256.
	 */
	public void updateLayout(){
		title.setRect(0, 0, bnd.w, 16);

		// location combo box
		location.setRect(48, 20, bnd.w-96, 16);
		
		// up folder button
		updir.setRect(bnd.w-40, 20, 22, 16);
		
		// file list scrollpane
		scroll.setRect(16, 40, bnd.w-32, bnd.h-112);
		
		// filename text field
		filename.setRect(16, bnd.h-64, bnd.w-128, 16);
		
		ok.setRect(bnd.w-104, bnd.h-64, 88, 16);
		cancel.setRect(bnd.w-104, bnd.h-40, 88, 16);
	}
	
	public void show(Container rc, Container.Entry fr){
		// Centres the dialog inside rc before showing it; a 280 by 320 dialog in a 640 by 480
		// container lands at (180, 80).
		setRect( (rc.bnd.w-bnd.w)*.5f,  (rc.bnd.h-bnd.h)*.5f, bnd.w, bnd.h);
		
		super.show(rc, fr);
	}
	
	public void start(){
		filename.requestFocus();		
		super.start();
	}

	public void end(){
		disappear();
	}

	public void setFile(String s){
		filename.setText(s);
		filename.updateLayout();

		Resource f=currentdir.getResource(s);
		filelist.setSelectedItem(f);
	}

	public void setResourceFilter(ResourceFilter filter){
		this.filter=filter;
		setDir(currentdir);
	}

	public void setBranch(String b){
		branch=b;
	}

	public Resource getSelectedDir(){
		return selecteddir;
	}

	public String getSelectedFile(){
		return selectedfile;
	}

	public Resource saveResource(Serializable s) throws IOException{
		Resource r=selecteddir.getResource(selectedfile);
		if(r!=null){
			r.update(s);
			return r;
		}else{
			return selecteddir.create(selectedfile, s);
		}
	}

	/**
	 * A file argument is replaced by its parent directory. The list is rebuilt sorted and
	 * filtered, currentdir is set, and the location box is refilled from the current directory up
	 * to the root, so its first item is the current directory and picking a later item jumps to
	 * that ancestor. Up is disabled at the root.
	 */
	public void setDir(Resource dir){
		if(dir==null) return;

		if(!dir.isDirectory()){
			dir=dir.getParent();
		}
		dir.sync(1);
		Resource res[]=dir.getList();

		filelist.removeAllItems();

		Arrays.sort(res, new ResourceComparator());
		for(int l=0; l<res.length; l++){
			if(filter!=null) if(!filter.accept(dir, res[l])) continue;
			filelist.addItem(res[l]);
		}

		filelist.revalidate();

		location.removeAllItems();
		currentdir=dir;
		while(dir!=null){
			location.addItem(dir);
			dir=dir.getParent();
		}

		location.repaint();

		if(type==2){
			ok.setText(oklabels[3]);
		}else{
			ok.setText(oklabels[type+1]);
		}

		updir.setEnabled(currentdir.getParent()!=null);
	}

	/**
	 * Directories sort before files and each group by name; objects that are not both Resources
	 * compare by their string form.
	 */
	public static class ResourceComparator implements Comparator{
		public int compare(Object o1, Object o2){
			if(o1 instanceof Resource&&o2 instanceof Resource){
				Resource f1=(Resource)o1;
				Resource f2=(Resource)o2;
				boolean d1=f1.isDirectory();
				boolean d2=f2.isDirectory();
				if(d1!=d2) return (d1)?-1:1;
				return f1.getName().compareTo(f2.getName());
			}else{
				return o1.toString().compareTo(o2.toString());
			}
		}
	}
	
	public void paint(KWTGraphics g){
		title.paint(g);
		
		super.paint(g);
	}

	String defpath="archivedialog.nosource";

	public void actionPerformed(ActionEvent e){
		if(e.getSource()==cancel){
			end();
		}else if(e.getSource()==filelist||e.getSource()==filename||e.getSource()==ok){
			select(e.getSource()!=ok);
		}else if(e.getSource()==updir){
			if(currentdir.getParent()!=null)
				setDir(currentdir.getParent());
		}
	}

	/**
	 * listclick is true for Enter in the name field or a list activation and false for the OK
	 * button; in type 2 only the former opens a typed folder, while OK selects it. An empty name
	 * only acts in type 2, where it picks the current directory.
	 */
	void select(boolean listclick){
		if(filename.getText().length()==0){
			if(type==2){
				selecteddir=currentdir;
				selectedfile="";
				end();
			}
		}else{
			Resource f=currentdir.getResource(filename.getText());
			if(f!=null&&f.isDirectory()&&(type!=2||listclick)){
				synchronized(KWTManager.PAINT_LOCK){
					setDir(f);
					filename.setText("");
				}
			}else if(type==1||type==3){
				if(f==null&&type==1){
					info("FILE NOT FOUND");
				}else{
					try{
						Thread.sleep(200);
					}catch(Exception ex){
					}
					String s=filename.getText();
					if(f==null&&branch!=null&&!s.endsWith(branch)) s+=branch;
					selecteddir=currentdir;
					selectedfile=s;
					PropertyManager pm=PropertyManager.getManager();
					pm.put(defpath, selecteddir.getPath());
					end();
				}

			}else if(type==2){
				if(f==null){
					info("FILE NOT FOUND");
				}else{
					try{
						Thread.sleep(200);
					}catch(Exception ex){
					}
					if(f.isDirectory()){
						f.getName();
						selecteddir=f;
						selectedfile="";
					}else{
						f.getName();
						selecteddir=currentdir;
						selectedfile="";
					}
					end();
				}
			}else{
				String s=filename.getText();
				if(f!=null){
					if(!confirm("REPLACE FILE")) return;
				}else{
					if(branch!=null&&!s.endsWith(branch)) s+=branch;
				}
				try{
					Thread.sleep(200);
				}catch(Exception ex){
				}
				selecteddir=currentdir;
				selectedfile=s;
				end();
			}
		}
	}
	
	/**
	 * Copies the picked entry's name into the field and relabels OK: folders show OPEN, or SELECT
	 * in type 2; files show the type's own label, or LOAD in type 2.
	 */
	public void itemStateChanged(ItemEvent e){
		if(e.getSource()==filelist){
			Resource f=(Resource)filelist.getSelectedItem();
			filename.setText(f.getName());
			filename.updateLayout();
			if(type==2){
				ok.setText((f.isDirectory())?oklabels[3]:oklabels[2]);
			}else{
				ok.setText((f.isDirectory())?oklabels[0]:oklabels[type+1]);
			}
		}else if(e.getSource()==location){
			Resource f=(Resource)location.getSelectedItem();
			// The list and location box are rebuilt while holding the same lock KWTManager exposes
			// for painting.
			synchronized(KWTManager.PAINT_LOCK){
				setDir(f);
			}
		}
	}

	/**
	 * Keeps the list selection in step with the typed name; an unmatched name leaves the OK label
	 * unchanged except in type 3, where it reads CREATE.
	 */
	public void textValueChanged(TextEvent e){
		if(e.getSource()==filename){
			Resource f=currentdir.getResource(filename.getText());
			filelist.setSelectedItem(f);
			if(f!=null){
				if(type==2){
					ok.setText((f.isDirectory())?oklabels[3]:oklabels[2]);
				}else{
					ok.setText((f.isDirectory())?oklabels[0]:oklabels[type+1]);
				}
			}else{
				if(type==3){
					ok.setText("CREATE");
				}
			}
		}
	}

	protected void info(String msg){
		MessageWindow w=createMessageWindow(msg);
		w.setRect((bnd.w-240)*.5f, (bnd.h-60)*.5f, 240, 60);
		w.show(this, null);
	}

	/**
	 * Shows a 240 by 60 dialog centred in this window and returns the state read from it right
	 * after show returns.
	 */
	protected boolean confirm(String msg){
		ConfirmDialog w=createConfirmDialog(msg);
		w.setRect((bnd.w-240)*.5f, (bnd.h-60)*.5f, 240, 60);
		w.show(this, null);
		return w.getState();
	}
}
