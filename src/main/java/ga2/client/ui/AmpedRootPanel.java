package ga2.client.ui;

import raldelin.kwt.Container;

/**
 * Root container of the client screen. Layer 1 holds the current scene, layer 7 the accept menu.
 */
public class AmpedRootPanel extends Container {

	public AmpedRootPanel(){
		throw new UnsupportedOperationException("not written yet");
	}

	public Container.ComponentEntry layerAt(int i){
		throw new UnsupportedOperationException("not written yet");
	}

	public void exchangePanel(Container c,int layer){
		throw new UnsupportedOperationException("not written yet");
	}

	public void removePanel(int layer){
		throw new UnsupportedOperationException("not written yet");
	}

	public void initPanel(){
		throw new UnsupportedOperationException("not written yet");
	}

	public void setUpdateRepaint(boolean b){
		throw new UnsupportedOperationException("not written yet");
	}

	public void finishCurrentScene(){
		throw new UnsupportedOperationException("not written yet");
	}

	public void showNotice(String msg,String method){
		throw new UnsupportedOperationException("not written yet");
	}

	public void showConfiemPopup(String msg){
		throw new UnsupportedOperationException("not written yet");
	}
}
