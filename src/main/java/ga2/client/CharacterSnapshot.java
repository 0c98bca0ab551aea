/*
 * Renders a character preview layout off-screen, captures it as a half-size image and encodes that
 * image as JPEG for the server, a file or a byte array. The constructor builds the layout and
 * fills its preview panels. perform must then succeed, so that ss is set, before any of the three
 * encoding methods is called.
 */
package ga2.client;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import ga2.data.PlayerSkinCipherData;
import ga2.data.UserInfo;
import ga2.laf.amped2.CharaPreviewPanel;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import raldelin.kwt.ComponentSnapshot;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;

public class CharacterSnapshot{
	Container cnt;
	BufferedImage ss;
	
	public CharacterSnapshot(int sstype,UserInfo ui){
		this(sstype,ui,null);
	}
	
	public CharacterSnapshot(int sstype,UserInfo ui,PlayerSkinCipherData s){
		// The layout file depends on sstype. Each existing panel named p0 to p29 gets the optional
		// skin first, then the user info, and has accessory effects turned off.
		KWTStruct srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/charass"+sstype+".kwt");
		cnt=srt.createContainer(srt.getLibrary());
		
		if(ui!=null){
			for(int l=0;l<30;++l){
				final CharaPreviewPanel p=(CharaPreviewPanel)Container.findNamedComponent("p"+l,cnt);
				if(p !=null){
					if(s !=null) p.setSkin(s);
					
					p.setUserInfo(ui);
					p.setShowAccsEffects(false);
				}
			}
		}
	}
	
	public void perform(KWTManager m) {
	    
		synchronized(KWTManager.PAINT_LOCK){
			// Added hidden to the root container under PAINT_LOCK; the thread then sleeps 100 ms
			// before the capture.
			cnt.setVisible(false);
			m.getRootContainer().add(cnt);
		}
		try{
			Thread.sleep(100);
			final ComponentSnapshot cs=new ComponentSnapshot(cnt);
			cs.perform();
			final BufferedImage snapshot=cs.getSnapshot();
			
		    // Halved with smooth scaling and drawn into a 3-byte BGR image, e.g. 400x300 becomes
		    // 200x150; odd sizes round down.
		    final Image scaled=snapshot.getScaledInstance(snapshot.getWidth()/2,snapshot.getHeight()/2,Image.SCALE_SMOOTH);

            ss=new BufferedImage(snapshot.getWidth()/2,snapshot.getHeight()/2,BufferedImage.TYPE_3BYTE_BGR);
            final Graphics g=ss.getGraphics();
            g.drawImage(scaled,0,0,ss.getWidth(),ss.getHeight(),null);
            g.dispose();
        }catch(final Exception ex){ex.printStackTrace();}
		finally{
			synchronized(KWTManager.PAINT_LOCK){
				m.getRootContainer().remove(cnt);
			}
		}
	}
	
	public void sendToServer(final GetAmped2 ga2) throws Exception{
		final ByteArrayOutputStream baos=new ByteArrayOutputStream();
        final JPEGImageEncoder encoder=JPEGCodec.createJPEGEncoder(baos);
        final JPEGEncodeParam params=encoder.getDefaultJPEGEncodeParam(ss);
        // JPEG quality is 0.92, the same as in write and toByteArray; the bytes are sent as the
        // charashot command.
        params.setQuality(0.92f,false);
        encoder.encode(ss,params);
        baos.close();
        
        ga2.command("charashot",baos.toByteArray());
	}
    
    /**
     * The file is closed even when encoding throws.
     */
    public void write(final File f) throws IOException{
        final FileOutputStream fos=new FileOutputStream(f);
        try{
            final JPEGImageEncoder encoder=JPEGCodec.createJPEGEncoder(fos);
            final JPEGEncodeParam params=encoder.getDefaultJPEGEncodeParam(ss);
            params.setQuality(0.92f,false);
            encoder.encode(ss,params);
        }finally{
            fos.close();
        }
    }
    
    public byte[] toByteArray() throws IOException{
        final ByteArrayOutputStream baos=new ByteArrayOutputStream();
        final JPEGImageEncoder encoder=JPEGCodec.createJPEGEncoder(baos);
        final JPEGEncodeParam params=encoder.getDefaultJPEGEncodeParam(ss);
        params.setQuality(0.92f,false);
        encoder.encode(ss,params);
        baos.close();
        return baos.toByteArray();
    }
    
    public BufferedImage getSnapshot(){
        return ss;
    }
}
