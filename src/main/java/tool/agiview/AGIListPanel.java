/*
 * Shows a scrollable list of AGIField entries supplied by an AGIListCellRenderer, which also draws
 * them, and passes a selected entry to the AGIContainerCanvas given to the constructor. reload
 * reads a file into the renderer, sorts it and rebuilds the list, so the renderer is the only
 * source of list contents.
 */
package tool.agiview;

import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;

public class AGIListPanel extends Container{
	ToggleButton uis, panels, images, figures, fonts, sounds, styles, library, embeded;
	BasicScrollPane sp = new BasicScrollPane(true,false);
	BasicListPanel list  = new BasicListPanel();
	AGIListCellRenderer agillcr;
	AGIField selectagi;
	Container target;
	AGIContainerCanvas agicanvas2;
	KWTStruct kwtstruct;
	
	public AGIListPanel(AGIContainerCanvas agicanvas) {
		super();
		
		// Each row is 32 + 4 = 36 pixels tall.
		list.setCellHeight(32+4);
		sp.setContent(list);
		add(sp);
		list.setDragSource(list.getListItemDragSource());
		
		agillcr = new AGIListCellRenderer();
		list.setListCellRenderer(agillcr);
		
		selectagi = new AGIField();
		agicanvas2 = new AGIContainerCanvas();
		agicanvas2 = agicanvas;
		
		// The list is filled before listeners are attached, so this first fill raises no events to
		// this panel.
		updateAgiList();
		
		list.addActionListener(this);
		list.addItemListener(this);

	}
	
@Override
	public void updateLayout() {
		// The pane starts 10 pixels down and its height drops those 10, so a 200-high panel gives
		// a 190-high pane.
		sp.setRect(8, 10, bnd.w+1, bnd.h-10);
	}
	public void paint(KWTGraphics g) {
		super.paint(g);
	}
	
	
	/**
	 * The file must be read before sorting, and the list is rebuilt last so it shows the sorted
	 * entries.
	 */
	public void reload(String f, int tag){
		agillcr.readAGIFile(f);
		agillcr.AGIsort(tag);
		updateAgiList();
	}
	
	public int getAGITotalSize(){
		return agillcr.getAgiTotalSize();
	}
	 public void setTarget(Container target) {
		 this.target = target;
	 }
	 public void updateAgiList(){
		 // Holding the paint lock stops painting from seeing the list half-emptied while items are
		 // removed and re-added.
		 synchronized (KWTManager.PAINT_LOCK) {
				
		 
			list.removeAllItems();
			for(int l = 0; l < agillcr.getAgiFileCount(); l++ ) {
				AGIField agifiled = agillcr.getAGIFiled(l);
				list.addItem(agifiled);
			}
			
			
			 list.revalidate();

		 }
	 }
	 
	public void actionPerformed(ActionEvent e)
	{	
		Object s = e.getSource();
		if(s == uis|| s == panels || s ==images || s == figures || s == fonts
				|| s == sounds || s == styles || s == library || s == embeded) updateList();
		s = e.getSource();
	}
	
	public void itemStateChanged(ItemEvent e)
	{
		// Only state change 1 is handled, and the selected item is cast to AGIField.
		if(e.getSource() == list && e.getStateChange()==1){
			selectagi = (AGIField) list.getSelectedItem();
			// The entry is set on the canvas before the "SELECT" command arrives.
			agicanvas2.setSelectAgi(selectagi);
			agicanvas2.setCanvasData("SELECT");
		}
	}
	
	void updateList()
	{
	}
	
	// pairs of GL pixel format and GL data type
	static int[] imgfmt = {
		  /*GL_RGB,GL_UNSIGNED_BYTE*/                  6407, 5121
		, /*GL_RGBA,GL_UNSIGNED_INT_8_8_8_8*/          6408, 32821
		, /*GL_RGB,GL_UNSIGNED_SHORT_5_6_5*/           6407, 33635
		, /*GL_RGBA,GL_UNSIGNED_SHORT_5_5_5_1*/        6408, 32820
		, /*GL_RGBA,GL_UNSIGNED_SHORT_4_4_4_4*/        6408, 32819
		, /*GL_ALPHA,GL_UNSIGNED_BYTE*/                6406, 5121
		, /*GL_LUMINANCE,GL_UNSIGNED_BYTE*/            6409, 5121
		, /*GL_LUMINANCE_ALPHA,GL_UNSIGNED_BYTE*/      6410, 5121
	}; 
}
