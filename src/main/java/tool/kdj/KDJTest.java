/*
 * Test application that opens the file named by the first argument with VorbisTool, turns it into
 * a SoundSource and shows it in a WaveMonitor that fills the 800×400 window.
 */
package tool.kdj;

import java.io.File;

import raldelin.app.SoundSource;
import raldelin.kwt.Container;
import raldelin.tool.VorbisTool;

import tool.KWTApp;

public class KDJTest extends KWTApp{
	
	SoundSource ss;
	WaveMonitor wprev;
	
	public KDJTest(){
		setRect(0,0,800,400);
		
		wprev = new WaveMonitor();
		wprev.setRect(0,0,800,400);
		add(wprev);
	}
	
	public boolean isResizable(){ return true; }
	
	protected boolean arguments(String[] args){
		
		try{
			VorbisTool vt = new VorbisTool();
			System.out.println("open...");
			vt.open(new File(args[0]));
			System.out.println("ok!! "+vt.getCommentVendor());
			
			ss = vt.toSoundSource();
			
			wprev.setSoundSource(ss);
			
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	public void init(){}
		
	protected int getWidth(){ return 800; }
	protected int getHeight(){ return 400; }
	
	/**
	 * The application itself serves as the root container.
	 */
	protected Container createRoot(){ return this;  }
}
