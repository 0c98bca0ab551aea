/*
 * Drives the party pop-up menu on the top panel: creating a party, listing and applying to
 * parties, enabling or disabling party invites, calling members and leaving. setContainer must run
 * first because it builds every container the other methods use. Clicks go to actionPerformed in
 * priority order: an open make dialog takes the click first, then an open party list, then the
 * menu button and its items. The items are stored with free-player commands first and member
 * commands after them, and each command goes to GetAmped2.command. updateFrame, called repeatedly,
 * shows or hides the whole menu from the stage panel's state and refreshes the other members'
 * names on a timer.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.ui.TopPanel;
import ga2.data.UserInfo;
import ga2.data.net.ChatMessage;
import ga2.data.net.PartyInfo;
import ga2.setting.GameSetting;

import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextField;
import raldelin.kwt.TextFigure;
import raldelin.kwt.basic.BasicRadioButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;

/**
 *	Party menu on the top panel: create, list, enable/disable, call and leave a party.
 */
public class PartyMenu 
	implements ActionListener
{
	private KWTStruct kwtParty;
	private TopPanel tp;
	private Container cntParty;
	private Container cntMenu;
	private Container[] list;
	private Container cntMake;
	private Container[] memberlist;
	/**
	 * Starts empty. When the make dialog opens with an empty name, this becomes the player's name
	 * plus a suffix; after that it keeps the last name typed.
	 */
	public String partyname="";
	/**
	 * Index of the selected apply-limit radio button r0 to r3; the initial 3 preselects r3.
	 */
	private byte partyapplylimit=3;
	private boolean shoping=false;

	/**
	 * Passing true hides the menu, and updateFrame then returns early. Passing false only clears
	 * the flag, and the menu comes back when updateFrame next shows it.
	 */
	public void shopping(boolean b){
		shoping=b;
		if(shoping==true){
			this.setVisible(false);
		}
	}
	private boolean visible=true;

	public void setVisible(boolean b){
		visible=b;
		setVisible();
		
	}
	
	private static final String menu="$menu.item.party_";
	
	/**
	 * Indices 0 to 3 of list line up with M_MAKE_PANEL to M_ENABLE; list_member entries follow at
	 * 4 to 7 and line up with M_VS to M_LEAVE.
	 */
	private static final String[] list_free =
	{
	"make", "list","disable","enable"
	};
	
	private static final String[] list_member =
	{
	"vs", "traning", "call","leave"
	};

	private static final int
		M_MAKE_PANEL	= 0,
		M_LIST			= 1,
		M_DISABLE		= 2,
		M_ENABLE		= 3,
		M_VS			= 4,
		M_TRANING		= 5,
		M_CALL			= 6,
		M_LEAVE			= 7;
	
	//--------------------------------------------------------------------------
	UserInfo ui;
	/**
	 * Flips on every click that reaches the menu section, item clicks included, and decides
	 * whether a menu-button click shows or hides the items.
	 */
	private boolean open;	
	private Container[] partylist;	
	/**
	 * Holds party ids in the same order as partylist, so index i of one matches index i of the
	 * other.
	 */
	private short[] partyidlist;

	/**
	 * Member names are refreshed every 7000 stage-time units; updateTime holds the next time a
	 * refresh is due.
	 */
	private static final int updateCounter=1000*7;
	private int updateTime;

	public void setContainer( TopPanel tp )
	{
		this.tp = tp;
		
		kwtParty = LookAndFeel.getLAF().getKWTStruct( "kwtdocs/party2.kwt" );
		
		cntParty = kwtParty.createContainer( kwtParty.getLibrary() );
		tp.add( cntParty );

		// Menu items and member rows are placed relative to this position.
		cntParty.setPosition(620.0f,180.0f);
		
			
		cntMenu = (Container)Container.findNamedComponent
		(
			"party_menu", cntParty
		);
		cntMenu.addActionListener( this );
		
		ContainerData libMenu = kwtParty.getLibrary().getPanel("e:select_menu");
		
		list = new Container[ list_free.length + list_member.length ];
		int num_f = list_free.length;
		// Each item sits at y = cntParty.y + 60 + 60*slot, and the last free item uses slot 0.
		// With four items, make, list and disable take slots 0, 1 and 2, and enable shares slot 0
		// with make.
		for( int i=0; i<num_f; i++ )
		{
			list[i] = createListItem( libMenu, menu+list_free[i] );		
			list[i].setPosition((cntParty).p.x+0,(cntParty).p.y+60+60.0f*(i!=num_f-1?i:0));
		}
		
		int num_m = list_member.length;
		
		for( int i=0; i<num_m; i++ )
		{
			list[num_f+i] = createListItem( libMenu, menu+list_member[i] );
			list[num_f+i].setPosition((cntParty).p.x+0,(cntParty).p.y+60+60.0f*(i));
		}


		entryParty();
		
		ui = tp.con.getUserData().info;
		// Replaces the connection's user info with the player-list entry for the same entry id; if
		// that lookup yields null, updateFrame returns at once.
		ui = getUserInfo( ui.entryid );	//ユーザーと同期				
	}
	private Container createListItem( ContainerData libMenu, String text)
	{
		Container cntList = (Container)libMenu.createContainer( kwtParty.getLibrary() );
		tp.add( cntList );

		// Every item starts hidden and reports its clicks to this menu.
		cntList.addActionListener( this );
		cntList.setVisible( false );
		
		TextFigure txt = (TextFigure)Container.findNamedFigure("command",cntList);
		txt.setText( text );
		return cntList;
	}
	//--------------------------------------------------------------------------
	
	public void actionPerformed( ActionEvent e )
	{
		
		Object src = e.getSource();
		GetAmped2 amped = GetAmped2.getAmped2();
		// While the make dialog exists, it consumes every click, and every click except a
		// radio-button click closes it.
		if(cntMake!=null)
		{
			
			for(int i=0;i<4;i++)
			{
				if(src==Container.findNamedComponent(("r"+i),(cntMake)))
				{
					return;
				}
			}
			if(src==Container.findNamedComponent("make",(cntMake)))
			{
				UserInfo ui = this.ui;

				partyname = (cntMake).getText("name");
				
				// The first selected button's index becomes the limit; if none is selected, the
				// previous limit stays.
				for(byte i=0;i<4;i++)
				{
					BasicRadioButton b =(BasicRadioButton)Container.findNamedComponent(("r"+i),(cntMake));
					if(b.isSelected())
					{
						partyapplylimit = (byte) i;
						break;
					}
				}
				
				int pid=-1;
				try
				{
					Object[] ret = (Object[])amped.command( "make_party",
					new Object[]{ new Integer( ui.entryid ), partyname,new Byte(partyapplylimit) } );
					pid = ((Short)ret[0]).shortValue();
					// A party id above 0 means success, and ret[1] is put into the chat message.
					if( pid > 0 )
					{
						ChatMessage msg = ChatMessage.info
						(
							GameSetting.getSetting().getLocalText("$chatinfo.info.party_make",ret[1])
						);
						tp.chat.receiveChat( msg );
					}
				}
				catch( Exception ex )
				{
					System.out.println("make_party・・・"+ex);
				}
			}

			else
			{
				cntMake.findComponent( "cancel" );
				
			}	
			cntMake.removeActionListener(this);
			tp.remove(cntMake);
			cntMake = null;

			return;
		}
		// While the party list is shown, a click on an entry applies to that party; any click then
		// removes every entry and clears the list.
		if( partylist != null )
		{
			for( int i = 0; i < partylist.length; i++ )
			{
				if( src == partylist[i] )
				{
					partylist[i].playSound( 1029 );
					partylist[i].performMethodAndWait("blink");
					try
					{
						Object obj = amped.command( "entry_party",
						new Object[]{ new Short( partyidlist[i] ), new Integer( ui.entryid ) } );
						// A Number reply counts as a failed application; any other reply is taken
						// as a String and put into the chat message.
						if( obj instanceof Number )
						{
							System.out.println("参加申請失敗・・・");
							break;
						}
						else //申請中
						{
							ChatMessage msg = ChatMessage.info
							(
								GameSetting.getSetting().getLocalText("$chatinfo.info.party_apply", (String)obj)
							);
							tp.chat.receiveChat( msg );	
						}
					}
					catch( Exception ex )
					{
						System.out.println("entry_party・・・"+ex);
					}
					break;
				}						
			}
			for( int l=0;l<partylist.length;l++)
			{
					
				tp.remove((partylist[l]));			
				partylist[l].removeActionListener(this);
				partylist[l] = null;
				
			}
			partylist = null;
			return;
		}

		int start = 0;
		int count = 0;
		// A partyid above 0 selects the member half of list; zero or below selects the free half.
		boolean member = ui.partyid > 0;
		if( !member )
		{
			start = 0;
			count = list_free.length;
		}
		else
		{
			start = list_free.length;
			count = list_member.length;
		}	

		open = !open ;

		// An item click looks only in the current half, passes the absolute index to selectMenu,
		// then hides every item.
		if( src != cntMenu )
		{
			for( int i = 0; i < count; i++ )
			{
				if( src == list[start+i] )
				{
					list[start+i].playSound( 1029 );
					list[start+i].performMethodAndWait("blink");
					selectMenu( e, start+i );	
					break;
				}
			}
			for( int i=0;i<list.length;i++)
			{
				list[i].setVisible( false );
			}
			return;
		}
		else
		{
			cntMenu.playSound( 1029 );
			if( open )
			{
				// Free players with partyid 0 see count-1 = 3 items (make, list, disable), and
				// members see all four. A negative partyid shows only index start+3, which is
				// enable, since start is 0 then.
				if(ui.partyid>=0)
				{
					for( int i = 0; i < count + (member ? 0 : -1); i++ )
					{
						list[start+i].setVisible( open );
					}
				}
				else
				{
					list[start+3].setVisible( open );
				}
				
			}
			else
			{
				cntMenu.performMethodAndWait("blink");
				for( int i=0;i<list.length;i++)
				{
					list[i].setVisible( false );
				}
			}
		}
	}



	/**
	 * Builds the three member-name rows once; later calls return at once. The rows use the same
	 * slot positions as the menu items.
	 */
	public void entryParty()
	{
		if(memberlist!=null)
		{
			return;
		}
		
		int membermax=3;
		memberlist = new Container[membermax];
		ContainerData libMenu = kwtParty.getLibrary().getPanel("e:select_menu");
		for(int i=0;i<membermax;i++)
		{
			memberlist[i] = createListItem( libMenu, "");
			memberlist[i].setPosition((cntParty).p.x+0,(cntParty).p.y+60+60.0f*(i));
		
			tp.toLower(memberlist[i].getEntry());
			tp.toLower(memberlist[i].getEntry());
			tp.toLower(memberlist[i].getEntry());
			tp.toLower(memberlist[i].getEntry());
			tp.toLower(memberlist[i].getEntry());
			
			((TextFigure)Container.findNamedFigure("command",memberlist[i])).setText("");
		}
		
	}
	//--------------------------------------------------------------------------

	private void selectMenu( ActionEvent e, int selectid )
	{
		// selectid is the absolute index into list, compared against the M_ constants.
		if(selectid==-1)
		{
			return;
		}
		ChatMessage msg;
		GetAmped2 amped = GetAmped2.getAmped2();
		
		switch( selectid )
		{
		case M_MAKE_PANEL:
			ContainerData libMake = kwtParty.getLibrary().getPanel("e:party_make");
			cntMake = (Container)libMake.createContainer( kwtParty.getLibrary() );
//init
			CheckboxGroup group = new CheckboxGroup();
			// The four buttons share one group so that only one is selected, and the stored limit
			// is preselected.
			for(byte i=0;i<4;i++)
			{
				BasicRadioButton b =(BasicRadioButton)Container.findNamedComponent("r"+i,cntMake);
			
				b.setCheckboxGroup(group);
				if(i==partyapplylimit)
				{
					b.setSelected(true);
				}
			}
			if(partyname==null||partyname.equals(""))
			{
				partyname = tp.con.getUserData().info.name+"のパーティー";
			}
			((TextField)Container.findNamedComponent("name",cntMake)).setText(partyname);
			tp.add( cntMake );
			cntMake.addActionListener( this );
			cntMake.setPosition( 300,200 );

			break;

			case M_LIST:
			PartyInfo[] infos;
			try
			{
				// If the request fails, no list is built and no chat message is shown.
				infos = (PartyInfo[])amped.command( "list_party", null );
			}
			catch( Exception ex )
			{
				infos = (PartyInfo[])null;
				System.out.println("M_LIST・・・"+ex);
				break;
			}
			
			if( infos != null && infos.length > 0 )
			{			
				// Entries are visible at once, and a non-null partylist makes the next click go to
				// the list branch of actionPerformed.
				partylist = new Container[infos.length];
				partyidlist = new short[infos.length];
				ContainerData libMenu = kwtParty.getLibrary().getPanel("e:select_menu");
				for( int i=0;i<infos.length;i++ )
				{
					partylist[i] = createListItem( libMenu, infos[i].name );
					partylist[i].setVisible(true);
					partylist[i].setPosition( (cntParty).p.x+0,(cntParty).p.y+60+60.0f*(i) );
					partyidlist[i] = (short)infos[i].id;					
				}
			}
			else
			{
				msg = ChatMessage.info
				(
					GameSetting.getSetting().getLocalText("$chatinfo.info.party_no_list")
				);

				tp.chat.receiveChat( msg );
			}
			break;
			case M_DISABLE:
			case M_ENABLE:		
			try
			{
				// Both items send the same command: -1 when partyid is 0, otherwise 0. The reply
				// becomes the new partyid, and the message says enable when it is 0 or more. For
				// example, partyid 0 sends -1; a reply of -1 gives the disable message.
				Object obj = amped.command( "enable_party", new Object[]
					{ new Integer( ui.entryid ), new Short( (short)(ui.partyid == 0 ? -1 : 0) ) } );
				ui.partyid = (Short)obj;
				amped.updateUserData( ui );
				
				msg = ChatMessage.info
				(
					GameSetting.getSetting().getLocalText
					(
					"$chatinfo.info.party_"+( ui.partyid >= 0 ? "enable" : "disable") )
				);
				tp.chat.receiveChat( msg );
			}
			catch( Exception ex )
			{
				Object obj = null;
			
				System.out.println("M_ENABLE/DISABLE・・・"+ex);
			}
			break;

			case M_VS:
			break;
			
			case M_TRANING:
			break;
			
			case M_CALL:
			// Sends entry id, party id and stage server id without waiting for a reply;
			// ui.condition == 1 picks which call message is shown.
			amped.onewayCommand(null,"call_party", new int[]{ui.entryid,ui.partyid,amped.getStageServerID()});
			if(ui.condition==1)
			{
				msg = ChatMessage.info
				(
				GameSetting.getSetting().getLocalText("$chatinfo.info.party_call")
				);
			}
			else
			{
				msg = ChatMessage.info
				(
				GameSetting.getSetting().getLocalText("$chatinfo.info.party_call_lounge")
				);
			}

			
			tp.chat.receiveChat( msg );
			break;

			case M_LEAVE:
			try
			{
				Object obj = amped.command( "leave_party",
				new Integer( ui.entryid ) );
				int i = (Integer)obj;
				// A reply of 0 or more means the player left: partyid is reset to 0, and the
				// message is leave for 0 and break for any other value.
				if( i >= 0 )
				{
					ui.partyid = 0;
					amped.updateUserData( ui );

					msg = ChatMessage.info
					(
					GameSetting.getSetting().getLocalText("$chatinfo.info.party_"+( i == 0 ? "leave" : "break" ) )
					);

					tp.chat.receiveChat( msg );
				}
			}
			catch( Exception ex )
			{
				System.out.println("M_LEAVE・・・"+ex);
			}
			break;
		}
	}
	
	private UserInfo getUserInfo( int entryid_, GetAmped2 amped )
	{
		// Returns null when there is no GetAmped2 instance.
		if( amped == null )
			return null;
		return amped.getPlayerList().getByEntryID( entryid_ );
	}

	private UserInfo getUserInfo( int entryid_ )
	{
		return getUserInfo( entryid_, GetAmped2.getAmped2() );
	}


	/**
	 * Acts only when the panel's visibility actually changes. Hiding also disables each visible
	 * item, and showing re-enables and shows only the disabled ones, so the items that were open
	 * come back. Member rows are hidden here but are shown again only by updateFrame.
	 */
	void setVisible()
	{
	System.out.println("paertyMenue setVisible "+visible);
		if(visible==false)
		{
			if(cntParty.isVisible())
			{
				cntParty.setVisible(false);
				cntMenu.setVisible(false);
				for( int i=0; i<list.length; i++ )
				{
					if( list[i].isVisible())
					{
						list[i].setVisible(false);
						list[i].setEnabled(false);
					}
				}
				if(cntMake!=null)
				{
					cntMake.setVisible(false);
				}
				if(partylist!=null)
				{
					for( int i = 0; i < partylist.length; i++ )
					{
						partylist[i].setVisible( false ) ;			
						
					}
				}
				for( int i = 0; i < memberlist.length; i++ )
				{
					memberlist[i].setVisible( false ) ;				
				}
			}
		}
		else 
		{
			if(cntParty.isVisible()==false)
			{
				cntParty.setVisible(true);
				cntMenu.setVisible(true);
				for( int i=0; i<list.length; i++ )
				{
					if( list[i].isEnabled()==false)
					{
						list[i].setEnabled(true);
						list[i].setVisible(true);
					}
				}
				if(cntMake!=null)
				{
					cntMake.setVisible(true);
				}
				if(partylist!=null)
				{
					for( int i = 0; i < partylist.length; i++ )
					{
						partylist[i].setVisible(true);
					}
				}
			}
		}
	}
	private boolean disp_member;
	public void updateFrame()
	{
		int membermax=3;
		GetAmped2 amped;
		if(ui == null) return; //null guard..
		if(tp.con.getStage()==null) return; //null guard..
		if(tp.con.getStagePanel()==null) return; //null guard..
		if(shoping) return;
		
		// The menu is hidden while the stage panel's currentmenuid is 0 or more, and shown again
		// otherwise.
		if(((StagePanel)tp.con.getStagePanel()).currentmenuid>=0)
		{
			if(visible) setVisible(false);
		}
		else
		{
			if(visible==false)
			{
				setVisible(true);
			}
		}
		if(!visible)return;
		boolean member = ui.partyid > 0;
		if( member )
		{
			if(memberlist!=null)
			{
				// Polls only once stage time passes updateTime. A null reply returns before the
				// deadline moves, so the poll repeats next frame; an exception still moves the
				// deadline.
				if(updateTime<(tp.con.getStage().getTime()))
				{		
					amped = GetAmped2.getAmped2();
					try
					{	
						Object obj = amped.command( "get_member_party", new Short(ui.partyid) );
						if(obj==null)
						return;
		
					Object[] members = (Object[])obj;
					int no=0;
					if(members!=null&&members.length>0)
					{
						for( int i=0;i<members.length;i++)
						{
							// Each member entry is an array whose first element is the entry id.
							// The player's own id and ids missing from the player list are
							// skipped, and the remaining names fill rows in order.
							Object[] memberInfo = (Object[])members[i];
							int entryid = ((Number)memberInfo[0]).intValue();
							if(entryid==ui.entryid)
							{
								continue;
							}
							UserInfo ui = null;
							ui = getUserInfo( entryid, amped );				
							if( ui == null )
							{
								System.out.println("メンバーにいるるのにplayerlistに登録されていない！？");
								continue;
							}
							
								((TextFigure)Container.findNamedFigure("command",memberlist[no])).setText(ui.name);
								memberlist[no].setVisible(true);
								no++;						
						}
					}
					
					// Leftover rows are hidden; for example, two other members leave row 2 hidden.
					for(;no<membermax;no++) memberlist[no].setVisible(false);
					
					disp_member=true;
				}
					catch( Exception ex )
					{				
						Object obj=null;
						System.out.println("GET_MEMBER_PARTY・・・"+ex);
						ex.printStackTrace();
					}
					updateTime=(tp.con.getStage().getTime()+updateCounter);					
				}
			}			
		}
		else
		{
			// After leaving a party, the rows are hidden once, and disp_member stops this from
			// repeating every frame.
			if(disp_member!=false)
	//右上のリストをけす
			{
				for(int no=0;no<membermax;no++) 
					memberlist[no].setVisible(false);
				disp_member = false;
			}
		}
	}
}
