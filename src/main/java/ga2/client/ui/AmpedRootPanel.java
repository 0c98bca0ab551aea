package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.laf.amped2.AmpedPopupWindow;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Window;

/**
 * Root container of the client screen. Layer 1 holds the current scene, layer 7 the accept menu.
 * Windows and dialogs are added above the layers.
 */
public class AmpedRootPanel extends Container {

	static final int LAYER_NUM = 8;
	static final int LAYER_NOTICE = 6;
	static final int LAYER_ACCEPTMENU = 7;

	Container.ComponentEntry[] layers = new Container.ComponentEntry[LAYER_NUM];
	AcceptMenuPanel acceptmenu;
	boolean updaterepaint;

	public AmpedRootPanel(){
		Vector2D size = LookAndFeel.getLAF().getSizeDimension();
		bnd.set(0, 0, size.x, size.y);
		// Named, so that add() never reuses an empty layer entry for a window.
		for(int l = 0; l < LAYER_NUM; l++){
			layers[l] = add(null);
			layers[l].setName("layer"+l);
		}
		acceptmenu = new AcceptMenuPanel();
		// Screen-sized, so its invitations (placed down the left edge) take clicks; the rest of it
		// lets clicks through to the layers below.
		acceptmenu.setRect(0, 0, size.x, size.y);
		acceptmenu.setMouseAccessible(false);
		layers[LAYER_ACCEPTMENU].changeComponent(acceptmenu);
	}

	public Container.ComponentEntry layerAt(int i){
		return layers[i];
	}

	/**
	 * Puts c into the layer. The old content of layer 1 moves to layer 0 and stays visible
	 * below the new one until removePanel(0) or the next exchange.
	 */
	public void exchangePanel(Container c,int layer){
		Component old = layers[layer].getComponent();
		if(layer == 1) layers[0].changeComponent(old);
		layers[layer].changeComponent(c);
	}

	public void removePanel(int layer){
		layers[layer].changeComponent(null);
	}

	/**
	 * Back to an empty screen: windows closed, scene and notice layers cleared, invitations
	 * dropped.
	 */
	public void initPanel(){
		closeWindows();
		for(int l = 0; l < LAYER_ACCEPTMENU; l++) layers[l].changeComponent(null);
		updaterepaint = false;
	}

	public void setUpdateRepaint(boolean b){
		updaterepaint = b;
	}

	public boolean needsRepaint(Component buf[], int bc[]){
		if(updaterepaint) repaint();
		return super.needsRepaint(buf, bc);
	}

	/**
	 * Closes what the scene being left still shows, before a stage takes its place.
	 */
	public void finishCurrentScene(){
		closeWindows();
	}

	/**
	 * Server notice banner; method is the banner's method to play ("start", "start2").
	 */
	public void showNotice(String msg,String method){
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/notice2.kwt");
		Container c = srt.createContainer(srt.getLibrary());
		Vector2D size = LookAndFeel.getLAF().getSizeDimension();
		c.p.setPosition(size.x*0.5f, 0);
		c.updateMatrix();
		c.setText("msg", msg);
		// the banner stays over the top menus: a click goes through it to them
		c.setMouseAccessible(false);
		layers[LAYER_NOTICE].changeComponent(c);
		c.performMethod(method);
	}

	public void showConfiemPopup(String msg){
		AmpedPopupWindow.confiemPopup(msg, getKWTManager());
	}

	void closeWindows(){
		// From the end, since a window leaving the root shifts the later ones.
		for(int l = getComponentCount()-1; 0 <= l; l--){
			try{
				Component c = componentAt(l);
				if(c instanceof Window){
					c.disappear();
				}
			}catch(Exception e){ e.printStackTrace(); }
		}
		acceptmenu.clearMenus();
		Component dialog = findComponent("dialog");
		if(dialog instanceof Container){
			((Container)dialog).clear();
		}
	}
}
