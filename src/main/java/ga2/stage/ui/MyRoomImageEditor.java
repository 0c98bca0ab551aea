/*
 * Opens an editor where the player changes the picture on a my-room furniture piece, then sends
 * the result to the server. The constructor picks a dialog layout and a slot number from
 * furniture.func. It loads the stored picture for that slot, or for the furniture id when the slot
 * is 4, and falls back to the model's own texture image if none is stored. It hands the working
 * and original images to ImageEditor. The OK button compresses the edited image, shrinks it if it
 * is too large, and sends it as a MatchingEvent through the stage panel's connector; both buttons
 * end the parent Window.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.client.ui.ImageEditor;
import ga2.data.MyRoomData;
import ga2.data.MyRoomFurniture;
import ga2.data.PlayerSkinCipherData;
import ga2.stage.ItemViewModel;
import ga2.stage.StageConnector;
import ga2.stage.event.MatchingEvent;

import raldelin.gfx.GLRegistry;
import raldelin.gfx.KGLModel;
import raldelin.gfx.StaticModel;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.RaldelinUtil;

public class MyRoomImageEditor extends Container
{
	ImageEditor editor;
	GLImage img;
	Texture tex;
	
	MyRoomStagePanel sp;
	ItemViewModel item;
	MyRoomFurniture furniture;
	MyRoomData data;
	int uccid;
	Container ok;
	Container cancel;
	
	//////////////////////////////////////////////////////////////////////////////

	public MyRoomImageEditor( MyRoomStagePanel sp, ItemViewModel item, MyRoomFurniture furniture )
	{
		this.sp = sp;
		
		this.item = item;
		this.furniture = furniture;
		
		KWTStruct s;
		// The func value picks the layout and slot: 1 gives layout 2 and slot 1, 2 gives layout 3
		// and slot 2, and 3, 4 or any other value gives slot 4. For example, func 3 uses the
		// guildiconedit2 layout but slot 4, so its picture is keyed by furniture id.
		if( furniture.func == 1 )
		{
			s = LookAndFeel.getLAF().getKWTStruct( "kwtdocs/dlg/guildiconedit2.kwt" );
			uccid = 1;
		}
		else if( furniture.func == 2 )
		{
			s = LookAndFeel.getLAF().getKWTStruct( "kwtdocs/dlg/guildiconedit3.kwt" );
			uccid = 2;
		}
		else if( furniture.func == 3 )
		{
			s = LookAndFeel.getLAF().getKWTStruct( "kwtdocs/dlg/guildiconedit2.kwt" );
			uccid = 4;
		}
		else if( furniture.func == 4 )
		{
			s = LookAndFeel.getLAF().getKWTStruct( "kwtdocs/dlg/guildiconedit3.kwt" );
			uccid = 4;
		}
		else
		{
			s = LookAndFeel.getLAF().getKWTStruct( "kwtdocs/dlg/guildiconedit4.kwt" );
			uccid = 4;
		}
		
		// The named lookups below (title, tool, canvas, ok, cancel) search the parts built from
		// this struct, so the struct must be set first.
		setStruct( s );
		bnd.set( s.bnd );
		((TextFigure)findNamedFigure("title",this)).setText("$myroom.imageedit");
		
		editor = new ImageEditor();
		editor.setContainer
		(
			(Container)findNamedComponent("tool",this),
			(Container)findNamedComponent("canvas",this),
			null
		);

		ok = (Container)findNamedComponent( "ok", this );
		ok.addActionListener( this );
		
		cancel = (Container)findNamedComponent( "cancel", this );
		cancel.addActionListener( this );
		
		data = sp.data;
		
		GLImage img = null;
		GLImage oimg = null;
		{
			KGLModel m;
			m = item.getScriptModel().getModel();
		
			if( m instanceof StaticModel )
			{
				// The original image is the second texture of the first model data; it is found
				// only for a StaticModel, and otherwise oimg stays null.
				Texture tex = ((StaticModel)m).getModelData(0).getTextures()[1];
				oimg = tex.getGLImage();
			}
		}
		
		// uccid 4 images are stored per furniture piece
		if( uccid == 4 )
		{
			byte[] b = (byte[])data.getPicture( furniture.getID() );
			img = (GLImage)RaldelinUtil.uncompress( b );
		}
		else
		{
			byte[] b = (byte[])data.getUCC( uccid );
			img = (GLImage)RaldelinUtil.uncompress( b );
		}

		// When nothing is stored, uncompress yields null here and editing starts from the model's
		// original texture image.
		if( img == null )
		{
			img = oimg;
			System.out.println("no edit");
		}

		// The working image is wrapped in a new texture and registered before the editor receives
		// it together with the original image.
		Texture tex = new GLImageTexture( img );
		GLRegistry.register( tex );
		editor.setImage( tex, img, oimg );

		// Zoom is 3 for func 6 and 5 for every other func value.
		if( furniture.func == 6 )
			editor.setZoom( 3 );
		else
		editor.setZoom( 5 );
	}

	
	//////////////////////////////////////////////////////////////////////////////

	public void actionPerformed( ActionEvent e )
	{
		Object source = e.getSource();
		if( source == cancel )
		{
			close();
		}
		else if( source == ok )
		{
			playSound( 1029 );
			ok.performMethod("blink");
			
			// Only an image the editor reports as changed is uploaded; the dialog closes in both
			// cases.
			if( !editor.isOriginal() )
				updateImage();
			close();
		}
	}
	
	/**
	 * Assumes the dialog's parent is a Window; any other parent makes this cast throw
	 * ClassCastException.
	 */
	void close()
	{
		((Window)getParent()).end();
	}
	
	void updateImage()
	{
		GLImage img = editor.getImage();
		byte[] b = RaldelinUtil.compress( img );

		System.out.println("Image size : "+b.length);

		// For example, a 2000-byte result passes through optimizeImage at 0.95 and is compressed
		// again; that second size is sent even if it is still 1500 or more, because there is no
		// further pass.
		if( b.length >= 1500 )
		{
			img = PlayerSkinCipherData.optimizeImage( img, 0.95f );
			b = RaldelinUtil.compress( img );
			System.out.println("Convert to JPEG..... Image size : "+b.length);
		}
		{	
			StageConnector con = sp.con;
			
			MatchingEvent e = MatchingEvent.create_2
			(
				con.getPlayer().getID(), 74
			);
			// Slot 4 also carries the furniture id, matching the per-piece lookup through
			// getPicture; the other slots send only the slot number and the bytes.
			if( uccid == 4 )
				e.args = new Object[]{ new Integer(uccid), b, furniture.getID() };
			else
				e.args = new Object[]{ new Integer(uccid), b };
		
			con.sendToServer( e );
		}
	}
}
