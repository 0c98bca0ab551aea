/*
 * Swing window that shows one frame of a VectorImage, loaded either from a .swf file through
 * VectorMaker or from a serialized file read by ExternalizerInputStream. Each mouse press advances
 * the frame index, wrapping at the frame count, and repaints. paint clears the window to white,
 * renders the current frame at the window size and prints how long rendering took.
 */
package test;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;

import javax.swing.JFrame;

import raldelin.gfx.img.VectorImage;
import raldelin.io.ExternalizerInputStream;
import raldelin.util.Clock;
import raldelin.util.VectorMaker;

public class VecView extends JFrame{
	VectorImage vi;
	int frm;

	public VecView( VectorImage _vi ){
		vi = _vi;
		setSize(vi.width,vi.height);
		addMouseListener(new Mouse());
	}

	public void paint( Graphics _g ){
		Graphics2D g = (Graphics2D)_g;
		g.setColor( new Color(255,255,255,255) );
		g.fillRect( 0,0,getWidth(),getHeight() );
		int t;
		// Clock.time is sampled only around draw, so the printed dt leaves out clearing and
		// blitting.
		t = Clock.time();
		BufferedImage i = vi.draw(getWidth(),getHeight(),frm);
		t = Clock.time()-t;

		g.setComposite( AlphaComposite.SrcOver );
		g.drawImage( i,0,0,null );
		System.out.println( "dt "+t+" w:"+getWidth()+" h:"+getHeight() );
	}

	class Mouse extends MouseAdapter{
		public void mousePressed(MouseEvent e){
			// Example: with framenum 3, successive clicks show frames 1, 2, 0, 1.
			frm = (frm+1)%vi.framenum;
			repaint();
		}
	}

	public static void main(String[] args) throws Exception{
		VectorImage vi = null;

		if( args[0].endsWith(".swf") ){
			VectorMaker vm = new VectorMaker(args[0]);
			vi = vm.getVectorImage();
		}else{
			BufferedInputStream bis = new BufferedInputStream( new FileInputStream(args[0]) );
			ExternalizerInputStream eis = new ExternalizerInputStream( bis );
			vi = (VectorImage)eis.readObject();
			eis.close();
		}
		
		if( vi==null ){
			System.out.println( "vec err" );
			System.exit(0);
		}
		
		VecView vv = new VecView( vi );
		vv.show();
	}
}
