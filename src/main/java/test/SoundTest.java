/*
 * Plays a generated noise sound once on a background thread after opening a small console window,
 * then exits the whole process after two seconds whether or not playback has finished.
 */
package test;

import raldelin.app.Console;
import raldelin.app.Sound;
import raldelin.app.SoundSource;

public class SoundTest{
	public static void main(String[] args){
		Console cons = Console.getConsole();
		cons.createWindow("a",100,100,0);
		SoundSource ss = SoundSource.getNoiseWave(440*0.5f,1.0f);
	
		ss.initContext(0,2);
		
		final Sound sound = ss.createSound();
		
		new Thread(){ public void run(){
			sound.play(false);
			try{ Thread.sleep(2000); }catch(Exception e){}
		}}.start();
		
		

		try{
			Thread.sleep(2000);
		}catch(Exception e){}
		System.exit(0);
	}
}
