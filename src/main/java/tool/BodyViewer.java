/*
 * KWT tool that previews test bodies, textures and heads on a local test-play stage. init
 * registers each testbody resource as a body style at IDs from BODYID0 upward, collects that
 * body's .agi textures, and builds the combo boxes and a head field. setStage starts a local
 * StageServer and logs a player in. Each selection rewrites the style in GameSetting and pushes
 * the ID into the player's UserInfo, and updateFrame advances the stage every frame.
 */
package tool;

import ga2.data.StyleData;
import ga2.data.UserInfo;
import ga2.gfx.PlayerAvatorView;
import ga2.setting.GameSetting;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.StageServerRunner;

import java.util.ArrayList;
import java.util.Random;

import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.net.ConnectionEngine;
import raldelin.util.ResourceManager;

import tool.motion.KeyFrameBar;

public class BodyViewer extends KWTApp{
	public static final int	BODYID0=2222;
	public static final int	HEADID0=2222;

	StageConnector con;
	StageServerRunner ssr;

	KeyFrameBar	keyframe;
	
	
	BasicComboBox bodybox;
	ArrayList bodytex = new ArrayList();
	int	texidx;
	
	ResourceField headres;
	
	BasicComboBox texbox;

	public	void	init(){
		super.init();
		try{
			ResourceManager.addPath( "resource" );
		}catch(Exception e){ e.printStackTrace(); };


		ssr = new StageServerRunner.Basic( new ConnectionEngine( "" ) );



		/***********************************************************************
		 * Body
		 **********************************************************************/


		TextFigure bl = new TextFigure( "BODY" );
		bl.setRect( 16,6,60,20 );
		addFigure( bl );


		bodybox = new BasicComboBox();
		Resource[] list = ResourceManager.getResource( "testbody" ).getList();
		StyleData.Body[] b0 = GameSetting.getSetting().body;
		// The body table grows so that slot BODYID0+l exists for every test body, and existing
		// game entries keep their indices.
		StyleData.Body[] bb = new StyleData.Body[ Math.max( b0.length,BODYID0+list.length ) ];
		System.arraycopy( b0,0,bb,0,b0.length );
		for( int l=0;l<list.length;l++ ){
			Resource r = list[l];
			StyleData.Body b = new StyleData.Body();
			b.name = r.getName();
			b.path = r.getPath();
			// Build comes from the first letter of the name: l or L gives "l", s or S gives "s",
			// anything else gives "m".
			if( b.name.startsWith("l") || b.name.startsWith("L") ){
				b.build="l";
			}else if(b.name.startsWith("s") || b.name.startsWith("S")){
				b.build="s";
			}else b.build="m";
			bb[BODYID0+l] = b;
			
			// bodytex holds one texture list per combo item, in the same order, so one combo index
			// picks both the body ID and its textures.
			bodytex.add( gatherTex( r,new ArrayList() ) );
			
			bodybox.addItem( b.name );
		}
		bodybox.setRect( 60,2,150,20 );
		add( bodybox );
		bodybox.addActionListener(this);
		bodybox.addItemListener(this);

			texbox = new BasicComboBox();
			texbox.setRect( 220,2,150,20 );
			add( texbox );
			texbox.addActionListener(this);
			texbox.addItemListener(this);



		/***********************************************************************
		 * Head
		 **********************************************************************/

		TextFigure hl = new TextFigure( "HEAD" );
		hl.setRect( 380,6,60,20 );
		addFigure( hl );


		StyleData.Head[] h0 = GameSetting.getSetting().head;
		// The enlarged head table is installed here so that selectHead can write slot HEADID0.
		StyleData.Head[] hh = new StyleData.Head[ Math.max( b0.length,HEADID0+1 ) ];
		System.arraycopy( h0,0,hh,0,h0.length );
		GameSetting.getSetting().head = hh;

		headres = new ResourceField( ResourceManager.getResource( "testhead" ),1 );
		headres.setRect( 420,2,280,20 );
		add( headres );
		headres.addActionListener(this);


		/***********************************************************************/

		GameSetting.getSetting().body = bb;

		setStage("/stage/ruin/ruin.sd2");
		
		
		// Shows the first body with its first texture. This needs at least one testbody entry, and
		// con must already be set by setStage.
		selectBody(0,0);
	}
	ArrayList gatherTex(Resource r,ArrayList a){
		Resource[] list = r.getList();
		for(int l=0;l<list.length;l++){
			if(list[l].isDirectory()) gatherTex(list[l],a);
			else if(list[l].getName().endsWith(".agi")){
				a.add(list[l]);
				
			}
		}
		return a;
	}
	protected Container createRoot(){
		return this;
	}


	protected int getWidth(){ return 800; }
	protected int getHeight(){ return 624; }


	public void paint( KWTGraphics g ){
		
		g.setFill( 0x666666ff );
		g.fillRect( 0,0,800,24,0 );
		super.paint( g );
	}

	public void updateFrame(){
		try{
			con.updateStage();
		}catch(Exception e){ System.err.println( "ER R" );e.printStackTrace();System.exit( 0 ); }
		super.updateFrame();
	}

	void setStage( String stagepath ){
		if( con!=null ) remove( con.getContainer() );

		StageServer ss = new StageServer( new StageClient() );
		ss.bindServer( ssr );
		ss.setupTestPlay( stagepath );


		int npcid = (int)(Math.random()*22);
		// Entity ID: npcid (0 to 21) in the low 15 bits, random bits 15 to 23 from the shifted
		// random int, and bits 24 to 31 forced to 1 by 0xff<<24.
		int eid = (new Random().nextInt()<<15)|(npcid & 0x7fff) | (0xff<<24);
		StageConnector.Local lcon = new StageConnector.Local();
			lcon.updateUserData( ss.getUserData(eid) );
			lcon.setContainerRect( 0,0,800,600 );
			lcon.setStageServer( ss );
			lcon.setLoginInfo( eid );

			lcon.login(true);
		con = lcon;


		Container c = con.getContainer();
			c.setRect( 0,24,800,600 );
			add( c );
	}

	/**
	 * 指定ボディとテクスチャをプレイヤーに適用する
	 */
	void selectBody(int i,int texidx){
// Holding KWTManager.PAINT_LOCK for the whole update makes any code that synchronizes on the same
// lock wait until the body change is complete.
synchronized(KWTManager.PAINT_LOCK){
			ArrayList a = (ArrayList)bodytex.get(i);
			texbox.removeAllItems();
			for(int l=0;l<a.size();l++) texbox.addItem( ((Resource)a.get(l)).getName() );

			StyleData.Body b = GameSetting.getSetting().getBody( BODYID0+i );
			// texidx must index this body's texture list; a body with no .agi files has an empty
			// list, so get throws.
			b.texture = ((Resource)a.get(texidx)).getPath();
			// Drops the last four characters, which are the .agi extension gatherTex matched, e.g.
			// "a/b.agi" becomes "a/b".
			b.texture = b.texture.substring(0,b.texture.length()-4);
			b.init();
			
			texbox.setSelectedIndex(texidx);
			
			PlayerViewModel p = con.getPlayer();
			UserInfo ui = p.getUserInfo();
			ui.body = (short)(BODYID0+i);
			p.setUserInfo( ui );
}
	}
	
	void selectHead(Resource r){
		StyleData.Head h = new StyleData.Head();
		// Each call replaces the style at HEADID0 with a new one pointing at the chosen resource,
		// so only one test head exists at a time.
		h.name = "";
		h.path = r.getPath();

		GameSetting.getSetting().head[HEADID0] = h;

synchronized(KWTManager.PAINT_LOCK){
			PlayerViewModel p = con.getPlayer();
			UserInfo ui = p.getUserInfo();
			ui.head = (short)HEADID0;
			p.setUserInfo( ui );
			((PlayerAvatorView)p.getPlayerViewKGL().getModel()).setHead( HEADID0 );
}
	}

	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();

		// Action and item events are routed the same way; choosing a new body resets the texture
		// index to 0.
		if( src==bodybox ){
			selectBody(bodybox.getSelectedIndex(),0);
		}else if( src==texbox ){
			selectBody(bodybox.getSelectedIndex(),texbox.getSelectedIndex());
		}else if( src==headres ){
			selectHead(headres.getResource());
		}

	}
	public void itemStateChanged(ItemEvent e){
		Object src = e.getSource();

		if( src==bodybox ){
			selectBody(bodybox.getSelectedIndex(),0);
		}else if( src==texbox ){
			selectBody(bodybox.getSelectedIndex(),texbox.getSelectedIndex());
		}
	}

}
