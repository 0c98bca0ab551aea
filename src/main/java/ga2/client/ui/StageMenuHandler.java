/*
 * Drives a menu panel in which a back button and a tab strip report choices to the stage panel and
 * a named slot holds the content currently shown. setContent swaps the slot at once while the
 * panel is shown, and otherwise show() swaps it in after the panel's own show animation. Contents
 * that implement Menu are told when they are shown and when they are closed. While the quest tab
 * setting is on, tab positions are mapped to menu numbers and back.
 */
package ga2.client.ui;

import ga2.laf.amped2.AmpedTab;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.StagePanel;

import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;

/**
 * メニュータブの表示を受け持つクラス。
 */
public class StageMenuHandler implements ActionListener {
	Container cnt;
	StageConnector con;
	StagePanel sp;

	AmpedTab tab;
	Container back;
	Container.ComponentEntry centry;
	Container content;
	Menu menu;
	
	/**
	 * True from show() until hide(), and it decides whether setContent swaps immediately.
	 */
	boolean shown;
	
	public StageMenuHandler(StagePanel p, Container c) {
		sp = p;
		cnt = c;
		con = sp.con;
		
		back = (Container) Container.findNamedComponent("back", c);
		back.addActionListener(this);
		centry = (Container.ComponentEntry) Container.findNamedEntry("content", c);
		tab = (AmpedTab) Container.findNamedComponent("tab", c);
		tab.addActionListener(this);
	}
	
	public void setContent(Container c) {
		// The outgoing menu gets its closing call before the field is replaced.
		closeCheck();
		
		content = c;
		if (c instanceof Menu) {
			menu = (Menu) c;
			menu.showing();
		} else {
			menu = null;
		}
		
		if (shown) swapContent();
	}
	
	public Container getContent() {
		return(content);
	}
	
	public void closeCheck() {
		if (menu!=null) {
			// An exception from closing is printed, and the replacement or hide still goes ahead.
			try {
				menu.closing();
			} catch(Exception e) {
				e.printStackTrace();
				System.err.println("StageMenu closing canceled...");                
			}
		}
	}
	
	public void setTabs(String tabs) {
		if (tabs==null) {
			tab.setVisible(false);
		} else {
			tab.setVisible(true);
			tab.setItemsString(tabs);
		}
	}
	
	public void setSelectedIndex(int i) {
		if (tab != null) tab.setSelectedIndex(returnSelectIndex(i));
	}
	
	/**
	 * The slot changes under the paint lock. An old component that has the hide method for the
	 * current vertcompress setting is inserted back into cnt at the slot to run it. The new
	 * content's show runs and is waited for after the lock is released.
	 */
	void swapContent() {
		Container c;
    String hide;
    hide = ClientSetting.getSetting().disp.vertcompress ? "hide" : "hide2";
		c = (Container) centry.getComponent();
		synchronized (KWTManager.PAINT_LOCK) {
			centry.changeComponent(content);
			if (c != null && c.getMethod(hide)!=null) {
				cnt.insert(c, centry);
				c.performMethod(hide);
			}
		}
		if (content != null) {
			content.performMethodAndWait("show");
		}
	}
	
  public void show() {
    String show;
    show = ClientSetting.getSetting().disp.vertcompress ? "show" : "show2";
    cnt.playSound(1010);
    cnt.performMethodAndWait(show);
    swapContent();
    shown = true;
  }
  
  public void hide() {
    String hide;
    hide = ClientSetting.getSetting().disp.vertcompress ? "hide" : "hide2";
    closeCheck();
    cnt.playSound(1011);
    cnt.performMethodAndWait(hide);
    shown = false;
    // Clearing menu and content stops a later closeCheck from closing the same menu again.
    menu = null;
    content = null;
    synchronized (KWTManager.PAINT_LOCK) {
      centry.changeComponent(null);
    }
  }
	
	public void enableMenu(boolean b) {
		if (tab != null) tab.setEnabled(b);
		if (back != null) back.setEnabled(b);
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();

		if (src == back) {
			sp.selectMenu(-1);
		} else if (src == tab && "changetab".equals(e.getActionCommand())) {
			sp.stageMenuTabSelected(convertSelectedIndex(tab.getSelectedIndex()));
		}
	}

	/**
	 * With the quest tab on, tab 2 means menu 6 and later tabs shift down by one, so tab 4 gives
	 * 3.
	 */
	int convertSelectedIndex(int idx) {
		if (GameSetting.getSetting().questmenutabenabled) {
			if (idx <= 1) return(idx);
			if (idx == 2) return(6);
			return(idx - 1);
		}
		
		return(idx);
	}
	
	public int returnSelectIndex(int idx) {
		if (GameSetting.getSetting().questmenutabenabled) {
			// Parameter 50 is read as a comma list of tabs, and i is the first entry that contains
			// quest, or the list length if none does. With quest at position 2, menu 6 gives tab
			// 2, menu 1 stays 1 and menu 3 gives tab 4.
			Object o = tab.getParam(50);
			
			if (o instanceof String) {
				String[] s = ((String) o).split(",");
				
				int i;
				for (i = 0; i < s.length; ++i) {
					if (s[i].contains("quest")) break;
				}
				
				if (idx < i) return(idx);
				if (idx == 6) return(i);
				return(idx + 1);
			}
		}

		return(idx);
	}
	
	public interface Menu {
		void showing();
		void closing() throws Exception;
	}

  /**
   * Unlike setSelectedIndex, the index is passed to the tab unchanged.
   */
  public void setTabIndex(int i) {
    tab.setSelectedIndex(i);
  }
	
}
