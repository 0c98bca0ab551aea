/*
 * Shows the layers of a BuilderLayoutingSheet as a list, top row first, by reading names in
 * priority order from the sheet's layer data. The list actions change that data, then rebuild the
 * rows and reselect the row stored in selectListNo. Canvas children are tied to layers by their
 * layer key: deleting a layer deletes its children, copying one gathers its children into the clip
 * list, and updateLayerPriority reorders the canvas entries to follow the list. Each layer's
 * visible and lock flags are kept both in the layer data tables and as the first two characters of
 * its name, which the cell renderer reads.
 */
package tool.builder.layer;

import java.io.File;
import java.util.ArrayList;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerChild;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.MouseEvent;

import tool.builder.BuilderLayoutingSheet;
import tool.builder.ClipObject;
import tool.builder.ResourceSet;

public class LayerListPanel extends BasicListPanel implements DropTarget{
	private BuilderLayoutingSheet sheet;
	
	private Container canvas;

	/**
	 * Parallel lists filled by addParts: the entry at an index in parents is the container that
	 * held the part at the same index in parts.
	 */
	ArrayList parts;
	ArrayList parents;
	
	/**
	 * Copy of the layer data's count, refreshed by updateLayerList and used to bound position
	 * lookups in this panel.
	 */
	private int layerCount=0;
	/**
	 * List row that updateLayerList selects after rebuilding.
	 */
	private int selectListNo = 0;
	private int createLayerCount = 1;
	
	LayerListPanel(Container canvas){	
		this.canvas = canvas;
		setDropTarget(this);		
		
		parts = new ArrayList();
		parents = new ArrayList();
	}
	
	
	public void setTarget(Container canvas){
		this.canvas = canvas;
	}

	public void setselectModel(BuilderLayoutingSheet sheet){
		this.sheet=sheet;
	}

	/**
	 * Drops carrying a ResourceSet or a file array are refused; any other drop is accepted, so
	 * rows can be dragged within the list.
	 */
	public boolean acceptDrop(DropTargetEvent e) {	
		Object o = e.getData();
		if(o instanceof ResourceSet || o instanceof File[]){
			return false;
		}else{
			return true;
		}
	}
	protected boolean processDropTargetEvent(DropTargetEvent e) {	
		switch (e.getID()) {			
		case 3003:
			changeLayerDrag(e);
			break;
		default:
			break;
		}
		return e.isConsumed();
	}
	protected boolean processMouseEvent(MouseEvent e){
		switch(e.getID()){	
			case 501:
				postItemEvent(1);
				break;	
		}		
		return super.processMouseEvent(e);
	} 	
	
	/**
	 * The dragged row is taken to be the current selection and the target row is the one under the
	 * drop point; dropping a row on itself changes nothing.
	 */
	private void changeLayerDrag(DropTargetEvent e){
		e.getData();		
		int dropNo = getSelectedIndex();
		int conectNo = locationToIndex(e.getX(),e.getY());
		if(dropNo==conectNo){
			return;
		}
		changeLayer(dropNo,conectNo);
	}
	
	/**
	 * Exchanges the keys at the two positions instead of moving one row: dragging row 0 onto row 2
	 * swaps those two layers and leaves row 1 in place.
	 */
	private void changeLayer(int dragno,int selectno){
		
		// swap the priorities of the two list entries
		int now =sheet.layerdata.getLayerPriority(dragno);
		sheet.layerdata.setLayerPriority(dragno, sheet.layerdata.getLayerPriority(selectno));
		sheet.layerdata.setLayerPriority(selectno, now);
		
		selectListNo = selectno;
		// The list is rebuilt before the canvas is reordered, so the canvas follows the updated
		// priorities.
		updateLayerList();
		
		updateLayerPriority();
	}
	
	private void layerConect(DropTargetEvent e){	
		e.getData();		
		int dropNo = getSelectedIndex();
		int conectNo = locationToIndex(e.getX(),e.getY());
		if(dropNo==conectNo){
			return;
		}
		conectLayer(dropNo,conectNo);
	}
	
	public void conectLayer(int droplistNo,int conectlistNo){
				
	}
	
	/**
	 * Removes the selected layer from the layer data, deletes every canvas child that carries its
	 * key, then selects a neighbouring layer and refreshes the list, the selection and the sheet.
	 */
	public void deleteLayer(){
		
		selectListNo = getSelectedIndex();
		
		if(selectListNo == -1){
			return;
		}
		
		int selectLayer = sheet.layerdata.getLayerPriority(selectListNo);	
		
		
		ArrayList deleteParts = new ArrayList();			
			
		// Children still hold the removed key, so they can be found by it after the layer data
		// drops it.
		sheet.layerdata.removeLayer(selectLayer);
			
		deleteParts.clear();	

		// Matching children are collected first and deleted in a second pass, so the scan over
		// canvas entries does not run while entries are being deleted.
		for(int i=0;i<canvas.getEntryCount();i++){
			Container.Entry entry = canvas.entryAt(i);
			ContainerChild child = entry.getContainerChild();
			int key = child.getLayerKey();
			if(key==selectLayer){
				deleteParts.add(child);
			}
		}
			
		for(int i=0;i<deleteParts.size();i++){
			sheet.selected.dodelete(deleteParts.get(i));
		}
	
		layerCount--;
	
			
		// Keeps the selection inside the shortened list: deleting row 2 of 3 leaves 2 layers and
		// selects row 1.
		if(selectListNo >=layerCount){selectListNo=layerCount-1;}
		sheet.setSelectLayerID(sheet.layerdata.getLayerPriority(selectListNo));
			
		updateLayerList();
		updateSelectionObject();		
		sheet.want_repaint();
	}
	
	/**
	 * Callers set selectListNo before calling, since the rebuilt list selects that row; with a
	 * single layer it is forced to 0.
	 */
	public void updateLayerList(){
		removeAllItems();

		layerCount = sheet.layerdata.getLayerCount();
		if(layerCount==1){
			selectListNo=0;
		}
		
		for(int i=0;i<layerCount;i++){
			Object obj = sheet.layerdata.getLayerName(sheet.layerdata.getLayerPriority(i));
			if(obj!=null){
				addItem(obj);
			}
		}
		
		revalidate();
		setSelectedIndex(selectListNo);
	}
	
	/**
	 * Bubble pass over the canvas entries from back to front: when an entry's layer sits further
	 * down the list than the layer of the entry before it, canvas.toLower is called on that entry.
	 */
	public void updateLayerPriority(){
		int ecnt = canvas.getEntryCount();
		int setEntry = ecnt-1;
		
		for(int i=0; i<ecnt-1; i++){
			for(int j=ecnt-1; j>i; j--){

				ContainerChild  c1,c2;
				c1 = canvas.entryAt(j).getContainerChild();
				c2 = canvas.entryAt(j-1).getContainerChild();
								
				int key1 = c1.getLayerKey();				
				int key2 = c2.getLayerKey();
								
				// Both values are list positions, where a larger number means further down the
				// list; a key not in the list gives -1.
				if(getLayerPriority(key1)>getLayerPriority(key2)){
					canvas.toLower(canvas.entryAt(j));
				}				
			}
		}	
		
		sheet.selected.updateCanvas();	
	}
	
	/**
	 * Converts a layer key to its list position by a linear search over the cached count,
	 * returning -1 if the key is not shown.
	 */
	private int getLayerPriority(int layerNo){
	
		for(int i=0;i<layerCount;i++){
			if(sheet.layerdata.getLayerPriority(i)==layerNo){
				return i;
			}
		}
		return -1;
	}
	
	public int getSelectLayerNo(){	
		return sheet.layerdata.getLayerPriority(getSelectedIndex());		
	}
	
	/**
	 * Takes a layer key and selects its row; with no layers the stored row becomes -1 and the list
	 * selection is not changed.
	 */
	public void setSelectLayerNo(int selectNo){
		if(sheet.layerdata.getLayerCount()!=0 ){
			selectListNo = sheet.layerdata.getLayerEntryNo(selectNo);		
			setSelectedIndex(selectListNo);		
		}else{
			selectListNo = -1;
		}
	}
	
	public void setTargetCanvas(Container canvas){
		this.canvas =canvas;
		setTarget(canvas);
	}
	
	/**
	 * The layer data puts the new layer at row 0 and returns its key.
	 */
	public int addLayer(){
		
		int addkey = sheet.layerdata.addLayer();		
				
		if(sheet.layerdata.getLayerCount()==0){
			selectListNo = 0;	
		}else{
			// Every existing row moved down by one, so adding 1 keeps the same layer selected:
			// selected row 2 becomes row 3, and with nothing selected (-1) the new row 0 is
			// selected.
			selectListNo = getSelectedIndex() + 1;			
		}
		updateLayerList();
	
		return addkey;
	}
	
	
	
	/**
	 * Fills the clip list with the selected layer's children, adds a new top layer, has the sheet
	 * copy the clipped children into it, and then selects those copies both on the canvas and in
	 * the list.
	 */
	public void copyLayer(){
			sheet.layerdata.clearClipList();
		
			selectListNo = getSelectedIndex();					
			int selectLayer = sheet.layerdata.getLayerPriority(selectListNo);	
		
			for(int i=0;i<canvas.getEntryCount();i++){
				ContainerChild obj;	
				Container.Entry entry = canvas.entryAt(i);
				obj = entry.getContainerChild();
			
				if(obj!=null){
					if(obj.getLayerKey()==selectLayer){
										
						ClipObject cobj = new ClipObject();
						cobj.obj = obj;
											
						// Component children also record the motion and the name from their
						// container entry for the copy.
						if(obj instanceof Component){
							Container.ComponentEntry centry = (Container.ComponentEntry)((Component)cobj.obj).getEntry();
							cobj.motion = centry.motion;
													
							cobj.name = centry.getName();
						}
						sheet.layerdata.addClipList(cobj);
					}
				}	
			}
				
			// The new layer goes to row 0, the position used for the copy and the selection below.
			addLayer();			
			// createLayerCount stays 1 in this class, so position 0, where the new layer sits, is
			// passed.
			sheet.selected.doCopyLayer(createLayerCount-1);	
				
			sheet.selected.selectionList.clear();
										
			// Only children whose key is the top row's key, the new layer after the copy, are
			// selected.
			for(int i=canvas.getEntryCount()-1;i>=0;i--){
				
				Container.Entry entry = canvas.entryAt(i);
				ContainerChild child = entry.getContainerChild();
				
                if(child!=null){
				Object name = sheet.layerdata.getLayerName(child.getLayerKey());	
				int key = child.getLayerKey();	
				if(name != null && key==sheet.layerdata.getLayerPriority(0))
					sheet.selected.select(canvas,child);
        		}
			}
			setSelectedIndex(0);					
	}

	/**
	 * Swaps the selected row with the one above and moves the stored selection with it; at the top
	 * row nothing is swapped. The list and canvas are not refreshed here.
	 */
	public void uplayerPriority(){
		if(getSelectedIndex()<0)return;
		
		if(getSelectedIndex()>0){				
			int now = sheet.layerdata.getLayerPriority(getSelectedIndex()-1);
					
					
			sheet.layerdata.setLayerPriority(getSelectedIndex()-1,sheet.layerdata.getLayerPriority(getSelectedIndex()));
			sheet.layerdata.setLayerPriority(getSelectedIndex(),now);

			selectListNo =  getSelectedIndex()-1;					
		}else{
			selectListNo = 0;				
		}
	}
	
	/**
	 * Swaps the selected row with the one below, or keeps the last row selected when it is already
	 * at the bottom; the list and canvas are not refreshed here.
	 */
	public void downlayerPriority(){
		if(getSelectedIndex()<0)return;
		if(getSelectedIndex()<sheet.layerdata.getLayerCount()-1){							
			int now = sheet.layerdata.getLayerPriority(getSelectedIndex()+1);
					
					
			sheet.layerdata.setLayerPriority(getSelectedIndex()+1,sheet.layerdata.getLayerPriority(getSelectedIndex()));
			sheet.layerdata.setLayerPriority(getSelectedIndex(),now);
			selectListNo =  getSelectedIndex()+1;
		}else{				
			selectListNo = sheet.layerdata.getLayerCount()-1;					
		}
	}
	
	/**
	 * Toggles the lock flag in both places it is kept: the second character of the name and the
	 * lock table. For example "10abc" becomes "11abc". The current selection is then cleared.
	 */
	public void lockLayer(){
		int layerNo = sheet.layerdata.getLayerPriority(getSelectedIndex());
		selectListNo =  getSelectedIndex();				
		
		// toggle the lock flag stored in the second character of the name
		String layerName = sheet.layerdata.getLayerName(layerNo);			
		String newname = layerName.substring(0,1);			
		if(layerName.substring(1,2).equals("0")){
			// Appending an int adds its digit, so this writes the character '1'.
			newname +=1;
		}else{				
			newname +=0;
		}
		
		newname += layerName.substring(2,layerName.length());
		sheet.layerdata.setLayerName(layerNo,newname);
		
		boolean lock = sheet.layerdata.isLockLayer(layerNo);	
		sheet.layerdata.setLockLayer(layerNo,!lock);
		
		
		sheet.selected.selectionList.clear();
	}
	
	/**
	 * Toggles the visible flag in both the first character of the name and the visible table:
	 * "10abc" becomes "00abc". Every canvas child is then checked for this layer's key, so each
	 * child must be non-null.
	 */
	public void visibleLayer(){
		int layerNo = sheet.layerdata.getLayerPriority(getSelectedIndex());
		String newname ="";	
		selectListNo =  getSelectedIndex();
		ContainerChild c=null;
		
		// toggle the visible flag stored in the first character of the name
		String layerName = sheet.layerdata.getLayerName(layerNo);			
		
		if(layerName.substring(0,1).equals("0")){
			newname += "1";
		}else{				
			newname += "0";
		}
		
		newname += layerName.substring(1,layerName.length());
		sheet.layerdata.setLayerName(layerNo,newname);
		
		boolean visible = sheet.layerdata.isVisibleLayer(layerNo);
		sheet.layerdata.setVisibleLayer(layerNo,!visible);
		
		for(int i=0;i<canvas.getEntryCount();i++){
			ContainerChild  obj;
		
			Container.Entry entry = canvas.entryAt(i);
			obj = entry.getContainerChild();
			
			int key = obj.getLayerKey();			
			if(key==layerNo){
				sheet.layerdata.setVisibleLayer(key,!visible);
			}
		}
	}
	
	/**
	 * Walks a container's entries from back to front and records each child in parts with its
	 * container in parents, calling updateLayerPriority after each child and descending into
	 * nested containers.
	 */
	public void addParts(Container c,int level){
		ContainerChild  obj;
			
		int ecnt = c.getEntryCount();		
		for(int i=ecnt-1; i>=0; i--){
			Container.Entry entry = c.entryAt(i);
			obj = entry.getContainerChild();
			ContainerChild cobj = (ContainerChild)obj;									
			String nm = entry.getDisplayName();
			if(nm!=null && nm.length()>0){
				if(nm.length()>30){
					nm = nm.substring(0,30);	
				}
			}else{
				nm = "(noname)";
			}
			// Children inside a nested container take that container's layer key; direct children
			// of the canvas keep their own.
			if(c != canvas){
				cobj.setLayerKey(c.getLayerKey());
			}
			parts.add(cobj);
			parents.add(c);
			updateLayerPriority();
			
			if(obj instanceof Container){
				Container cont = (Container)obj;
				Component.CreatorInfo info = cont.getCreatorInfo();
				if(info!=null){
					boolean showsub;
					// A container whose creator info reports 2 from getMadeFrom is recorded itself
					// but its children are not.
					if(info.getMadeFrom()==2){
						showsub = false;
					}
					else showsub = true;
					if(showsub)
						addParts((Container)obj,level+1);
				}
			}
		}
		
	}
	
	/**
	 * Replaces the selection with the canvas children on the selected row's layer, scanning
	 * entries from back to front.
	 */
	public void updateSelectionObject(){
		
		int n = getSelectedIndex();
		
		sheet.selected.selectionList.clear();
		
		for(int i=canvas.getEntryCount()-1;i>=0;i--){			
			
			Container.Entry entry = canvas.entryAt(i);
			ContainerChild child = entry.getContainerChild();
			
			int key = child.getLayerKey();			
			Object name = sheet.layerdata.getLayerName(key);	
			
			// A null name means the child's key has no layer, such as -1, so that child is
			// skipped.
			if(name != null && key==sheet.layerdata.getLayerPriority(n))
				sheet.selected.select(canvas,child);
		}
	}
	
	/**
	 * Reads the flag from the name rather than from the visible table; any first character other
	 * than '0' counts as visible.
	 */
	public boolean isVisibleLayer(int layerno){
		String name = sheet.layerdata.getLayerName(layerno);
        String visible = name.substring(0,1);
        
		if (visible.equals("0")){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Reads the flag from the second character of the name; anything other than '0' counts as
	 * locked.
	 */
	public boolean isLockLayer(int layerno){
		String name = sheet.layerdata.getLayerName(layerno);		

		String lock = name.substring(1,2);
		
		if (lock.equals("0")){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Reads up to 30 parameter descriptions from the child, and for the first one with type id 3
	 * sends the child's visibility to the sheet's selection, marked changeable unless that
	 * description is static.
	 */
	public void updateParam(ContainerChild c){
	
		sheet.selected.setEnable();
		
	
		ParamDesc[] pc = new ParamDesc[30];	
		c.getParamDescList(pc);		
					
		int no=-1;
		
		for(int j = 0; j < pc.length; j++){
		
			if(pc[j] != null && pc[j].getTypeID() == 3){
		
				sheet.selected.setEnable();
				
				sheet.selected.setParam(pc[j].getParamID(),new boolean[]{c.isVisible()}, false,!pc[j].isStatic());
                
                break;
			}			
		}
	}
	
	
}
