/*
 * Opens a 400x400 window using the first listed pixel format, makes its GL context current and
 * allocates one 512x512 texture. It then loops forever: each frame it updates the console, drains
 * pending events, clears to a random color and draws three vertices in a random color, then swaps
 * buffers and yields. vorbisDo separately prints the comment block of stereo.ogg, appends one
 * comment, writes the file back and plays it.
 */
package test;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import raldelin.app.AudioConstants;
import raldelin.app.AudioManager;
import raldelin.app.Console;
import raldelin.app.Sound;
import raldelin.app.SoundSource;
import raldelin.gfx.GLGraphics;
import raldelin.kwt.event.Event;
import raldelin.tool.VorbisTool;

public class KDJTest implements AudioConstants{
	
	public static void main(String[] args) throws Exception{
		Console c = Console.getConsole();
		c.createWindow(
			"unco", 400, 400,
			1
		);
		c.createGraphics(
			c.getPixelFormatList()[0]
		);
		c.makeCurrent();
		GLGraphics g = c.getGLGraphics();
		int t = g.kglCreateTexture();
		g.kglTexImage2D(t, 3553, 0, 6410, 512, 512,
			0, 6408, 5121, null);
		Random r = new Random();
		while(true){
			c.update();
			Event e;
			// Events are read and discarded until the queue is empty.
			while((e=c.peekEvent())!=null){}
			g.kglClearColor((float)Math.random(), (float)Math.random(),
				(float)Math.random(), 1);
			g.kglClear(16384);
			g.kglLoadIdentity();
			g.kglColor1ui(r.nextInt());
			g.kglMatrixMode(5888);
			g.kglLoadIdentity();
			// With a view of -2..2 on each axis, the vertices at 0.2..0.4 cover only 0.2/4, or 5%,
			// of the width, just off centre.
			g.kglOrtho(-2, 2, -2, 2, -100, 100);
			g.kglBegin(4);
			g.kglVertex2f(.2f, .2f);
			g.kglVertex2f(.4f, .2f);
			g.kglVertex2f(.4f, .4f);
			g.kglEnd();
			c.swapBuffers();
			c.yield();
		}
	}
	
	static void pressed(AudioManager am, int c){}
	
	static void vorbisDo() throws IOException{
		VorbisTool vt = new VorbisTool();
		vt.open(new File("stereo.ogg"));
		System.out.println("vendor : "+vt.getCommentVendor());
		System.out.println("comments : "+vt.getCommentNum());
		for(int l=0; l<vt.getCommentNum(); l++){
			System.out.println(l+" : "+new String(vt.getCommentAt(l)));
		}
		// The key carries the count taken before adding, so a file with 3 comments gains
		// "raldelin3=aaaa".
		vt.addComment(
			("raldelin"+vt.getCommentNum()+"=aaaa").getBytes()
		);
		SoundSource ss = vt.toSoundSource();
		vt.save("stereo.ogg");
		System.out.println("ss!! "+ss);
		ss.initContext();
		Sound s = ss.createSound();
		s.setParamv(1012, new int[]{100000});
		s.play(false);
	}
}
