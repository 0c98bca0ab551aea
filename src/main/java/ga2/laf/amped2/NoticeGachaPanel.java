/*
 * Shows queued gacha notices one at a time in a window with a character preview. setInfo queues
 * entries, and updateFrame pops one every 5000 ms to set the message, the preview NPC and an
 * emotion, and to forward a line to the chat handler. Since nextcheck starts at 0, the first frame
 * already pops an entry. An empty queue at any check ends the window, so entries must be queued
 * before it is first updated.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.ui.TopPanel;
import ga2.data.QuestData;
import ga2.data.net.ChatMessage;
import ga2.data.net.NoticeGachaInfo;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.Window;
import raldelin.util.Clock;

public class NoticeGachaPanel extends Window
{
	final int interval = 5000;
	
	int nextcheck = 0;
	int nowemoid = -1;
	int[] emolist = new int[]
	{
		-604,
		-605,
		-606,
		-603
	};
	int defnpcid = 900;
	int npcid;
	boolean firstEmotion = false;
	
	ArrayList playerlist = new ArrayList();
	RichTextFigure msg;
	Container c_preview;
	CharaPreviewPanel preview;
	KWTStruct srt;
	TopPanel.ChatHandler chat;

	public NoticeGachaPanel( TopPanel.ChatHandler _chat )
	{
		chat = _chat;

		LookAndFeel laf = LookAndFeel.getLAF();
		srt = laf.getKWTStruct( "kwtdocs/notice_gacha.kwt" );
		
		add( ( srt.createContainer( srt.getLibrary() ) ) );
		c_preview = (Container)findNamedComponent( "c_preview", this );
		c_preview.skipFrameTo( 0 );
		
		preview = (CharaPreviewPanel)findNamedComponent( "preview", this );
		preview.setNPCID( defnpcid );
		preview.stage.setStageMode( 3 );
		
		msg = (RichTextFigure)findNamedFigure( "msg", this );
		
		opensid = 1037;
	}
	
	private void updateText()
	{
		if( msg==null )return;
		
		if( playerlist.size() == 0 ){
			end();
			return;
		}

		GameSetting set = GameSetting.getSetting();
		NoticeGachaInfo player = (NoticeGachaInfo)playerlist.get( 0 );
		playerlist.remove( 0 );
		// One random index picks both the message variant and the emotion, so text and emotion
		// always come from the same slot. A quest's message list therefore needs at least
		// emolist.length entries.
		int index = KMath.rndi( emolist.length );

		int _npcid = defnpcid;
		String itemname = set.getAmpedItem( player.itemkind, player.itemid ).getName();

		GetAmped2 ga2 = GetAmped2.getAmped2();
		// While quest 278 is being challenged, the text and NPC come from that quest's data
		// instead of the local texts.
		if( ga2.getUserQuest().getChallenging( 278 ) != null )
		{
			QuestData q = set.getQuest( 278 );
			String[] msglist = (String[])q.arg;
			_npcid = q.presenter;
			msg.setText( String.format( msglist[ index ], player.playername, itemname ).toString() );
		}
		else
		{

			String s = set.getLocalText( "$notice.gacha.msg" + index );
			s += String.format(
				set.getLocalText( "$notice.gacha.msg" ),
				player.playername,
				itemname ).toString();
			msg.setText( s );
		}
		// The preview's NPC is reset only when it differs from the one set for the previous
		// notice.
		if( npcid != _npcid )
		{
			npcid = _npcid;
			preview.setNPCID( npcid );
		}
		nowemoid = emolist[ index ];
		performEmotion();

		if( chat != null )
		{
			ChatMessage chatmsg = ChatMessage.info(
				String.format( set.getLocalText( "$notice.gacha.msg.chat" ),
					player.playername,
					itemname ).toString() );
			chat.receiveChat( chatmsg );
		}
	}
	
	public void setInfo( NoticeGachaInfo player )
	{
		playerlist.add( player );
	}

	public void updateFrame(){
		if ( Clock.time() > nextcheck )
		{
			nextcheck = Clock.time() + interval;
			updateText();
		}
		if ( !firstEmotion )
		{
			if ( preview.player != null && preview.player.isEmotionRunning() )
				firstEmotion = true;
			else if ( nowemoid != -1 )
				performEmotion();
		}
		super.updateFrame();
	}
	
	private void performEmotion()
	{
		c_preview.skipFrameTo( nowemoid == -603 ? 1 : 0 );
		preview.performEmotion( nowemoid );
	}
}
