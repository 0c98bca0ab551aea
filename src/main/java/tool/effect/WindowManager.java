/*
 * Keeps an ordered registry of named windows over a root Container and tracks which one counts as
 * active. add, start, remove and end register and unregister windows and hand focus to the newest
 * window, or back to the root once none are left. end unregisters and ends a window while holding
 * KWTManager.PAINT_LOCK. The small-state effect windows are laid out from a base point taken from
 * the root: each small EffectWindow gets a running index in registration order, and
 * updateSmallWindow places it from that index.
 */
package tool.effect;

import java.util.ArrayList;
import java.util.Hashtable;

import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Window;

/**
 * KWT用に最適化されたウインドウマネージャ。
 *
 */
public class WindowManager{

    /**
     * Registration order; after a removal the last entry becomes the active window.
     */
    ArrayList windowlist = new ArrayList();
    /**
     * Maps each registered window to the name given to add.
     */
    Hashtable windowname = new Hashtable();
    Window activeWindow = null;
    
    Container root;
    
    float base_x,base_y;

    public WindowManager(Container root){
    	this.root = root;
    }
    
    /**
     * 新しく登録する。すでに登録されている場合はfalseを返す。
     * @param w
     * @return
     */
    public boolean add(Window w, String name){
    	// A window already registered is left as it is, with no change to the active window or
    	// focus.
    	if(windowlist.contains(w))return false;
    	windowlist.add(w);
    	windowname.put(w,name);
    	// A newly added window becomes active and takes focus, but is not moved to the top here.
    	activeWindow = (Window)w;
    	activeWindow.requestFocus();
    	return true;
    }
    
    public void remove(Window w){
    	windowlist.remove(w);
    	windowname.remove(w);
    	if(windowlist.size()==0){
    		activeWindow = null;
    		root.requestFocus();
    	}
    	else{
	    	// Fallback is the most recently registered window still present, not the one below it
	    	// on screen.
	    	activeWindow = (Window)windowlist.get(windowlist.size()-1);
	    	activeWindow.requestFocus();
    	}
    }
    
    public void start(Window w){
    	if(windowlist.contains(w))
    		w.start();
    	else{
    		// An unregistered window is registered as "noname" first, which also makes it active
    		// and focused before it starts.
    		add(w,"noname");
    		w.start();
    	}
    }
    
    public void end(Window w){
    	if(windowlist.contains(w)){
    		//描画スレッドとの排他
    		synchronized(KWTManager.PAINT_LOCK){
			    // Unregistering comes before w.end(), so focus has already moved to another window
			    // or the root when the window ends.
			    remove(w);
			    w.end();
    		}
    	}
    }
    
    public int getWindowCount(){
    	return windowlist.size();
    }
    
    /**
     * 登録されているエフェクトウインドウのうち、
     * 小さい状態のエフェクトの数を返す
     * @return
     */
    public int getSmallWindowCount(){
    	int size = windowlist.size();
    	int count = 0;
    	// Only EffectWindow entries are counted; other Window types are skipped.
    	for(int i =0;i < size;i++){
    		Object o = windowlist.get(i);
    		if(o instanceof EffectWindow){
    			EffectWindow w = (EffectWindow)o;
    			if(w.isSmallWidow()){
    				count++;
    			}
    		}
    	}
    	return count;
    }
    
    /**
     * このメソッドはエフェクトウインドウの
     * 小さな状態の基準位置Xを返す。
     * @return
     */
    public float getSmallBasePositionX(){
    	return ((Container)root).p.x;
    }
    
    /**
     * このメソッドはエフェクトウインドウの
     * 小さな状態の基準位置Yを返す。
     * @return
     */
    public float getSmallBasePositionY(){
    	// The Y is measured from the bottom of the root: with bnd.h 400 and p.y 10 it gives 400 -
    	// 10 - 26 = 364.
    	return ((Container)root).bnd.h-((Container)root).p.y - 26;
    }
    
    /**
     * 最前面に移動する。
     * @param w
     */
    public void setActiveWindow(Window w){
    	if(windowlist.contains(w)){
	    	root.toTop(w.getEntry());
	    	w.requestFocus();
	    	activeWindow = w;
    	}
    }
    
    /**
     * 最後面に移動する
     * @param w
     */
    public void setNonActiveWindow(Window w){
    	if(windowlist.contains(w)){
    		// With a single entry in the root there is nothing to go under, so no change is made.
    		if(root.getEntryCount() == 1)return;
    		root.toBottom(w.getEntry());
    		// The focus goes to the entry that is now last in the root, taken as the topmost.
    		Window activewindow =(Window)root.entryAt(root.getEntryCount()-1).getContainerChild();
    		activewindow.requestFocus();
    	}
    }
    
    /**
     * 指定したものが最前面に移動しているかを調べる
     * @param w
     * @return
     */
    public boolean isActiveWindow(Window w){
    	if(activeWindow != null && activeWindow.equals(w))
    		return true;
    	return false;
    }
    
    /**
     * 小さい状態のウインドウの位置を並べ直す。
     * @param w
     */
    public void backWindow(Window w){
    	int count = 0;
    	// Gives the small windows the indices 0, 1, 2… in registration order, so the gaps left by
    	// windows that are no longer small are closed.
    	for(int i =0;i < windowlist.size();i++){
    		Object o = windowlist.get(i);
    		if(o instanceof EffectWindow){
    			EffectWindow fw = (EffectWindow)o;
    			if(fw.isSmallWidow()){
    				fw.updateSmallWindow(count);
    				count++;
    			}
    		}
    	}
    }
    
    /**
     * エフェクトウインドウの小さい状態の基準位置を更新する。
     * 通常はこのメソッドに
     * getSmallBasePositionX(),getSmallBasePositionY()
     * で得られる値を渡して位置を更新する。
     * @param x
     * @param y
     */
    public void setSmallBasePosition(float x, float y){
    	int count = 0;
    	for(int i =0;i < windowlist.size();i++){
    		Object o = windowlist.get(i);
    		if(o instanceof EffectWindow){
    			EffectWindow fw = (EffectWindow)o;
    			// The base point is set on every EffectWindow, even ones not currently small, so a
    			// window that becomes small later already has it.
    			fw.setSmallBasePos(x,y);
    			if(fw.isSmallWidow()){
    				fw.updateSmallWindow(count);
    				count++;
    			}
    		}
    	}
    }
    
    /**
     * 小さい状態のウインドウの位置を更新
     */
    public void updateSmallPosition(){
    	setSmallBasePosition(getSmallBasePositionX(),getSmallBasePositionY());
    }
}
