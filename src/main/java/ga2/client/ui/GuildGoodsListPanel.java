/*
 * Shows a shop of guild goods that the guild can buy with its star points, inside an AmpedDialog.
 * The constructor binds the struct's named parts and calls init, which shows the star point total
 * and rebuilds the list. GoodsList stacks one GoodsItem per available good in a scroll pane. Each
 * GoodsItem shows a description on hover and buys its good on click, then closes the dialog.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuildData;
import ga2.data.GuildSetting;
import ga2.data.UserData;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;
import ga2.stage.event.MatchingEvent;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerChild;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class GuildGoodsListPanel extends Container{
	KWTStruct srt;

	UserData ud;
	GuildData gd;

	ScrollPane scroll;
	GoodsList goodslist;

	TextFigure sp;
	RichTextFigure desc;
	Container back;

	/**
	 * Set to the index of the last good bought. 10000 is the value before any purchase.
	 */
	int buyed=10000;

	public GuildGoodsListPanel(){
		srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/guildgoods2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);

		GetAmped2 amped=GetAmped2.getAmped2();
		ud=amped.getUserData();
		gd=amped.getGuildData();

		back=(Container)findNamedComponent("back",this);
		back.addActionListener(this);

		sp = (TextFigure)findNamedFigure("sp", this);
		desc = (RichTextFigure)findNamedFigure("desc",this);

		scroll=(ScrollPane)findNamedComponent("scroll",this);
		goodslist = new GoodsList();
		scroll.setContent( goodslist );

		init();
	}
	void init(){
		sp.setText( RaldelinUtil.getScoreString(gd.starpt) );

		goodslist.updateList();
	}

	/**
	 * The parent must be the AmpedDialog hosting this panel, or the cast fails.
	 */
	void close(){
	  ((AmpedDialog)getParent()).end();
	}

	void setDesc( String s ){
		desc.setText(s);
	}
	
	@Override
  public void actionPerformed(ActionEvent e){
		Object src=e.getSource();
		if( src==back ){
			playSound(1005);
			close();
		}
	}

	class GoodsList extends Container{
		ContainerData mcd;
		/**
		 * The number of rows added so far. It sets both the next row's y position and the list's
		 * preferred height.
		 */
		int curs;

		GoodsList(){
			this.mcd=srt.getLibrary().getPanel("e:item");
		}

		public void clear(){
			super.clear();
			// Resetting curs makes a rebuilt list start again at the top.
			curs=0;
		}

		GoodsItem addGoods( int idx , GuildSetting.Goods g , int st ){
			GoodsItem gi=new GoodsItem(mcd);
			gi.setGoods(idx,g,st);
			// Rows are stacked one template height apart: the third row (curs 2) sits at y = 2 *
			// mcd.bnd.h.
			gi.p.y=curs*mcd.bnd.h;
			gi.updateMatrix();
			add(gi);

			curs++;
			return gi;
		}

		void updateList(){
			GuildSetting gset=GameSetting.getSetting().guild;
			synchronized(KWTManager.PAINT_LOCK){
				this.clear();

				for(int l=0;l<gset.goods.length;l++){
					GuildSetting.Goods g=gset.goods[l];
					// A good is listed only if the guild already owns its required good. The state
					// is 2 if the good is owned, 1 if the guild cannot afford it, and 0 if it can
					// be bought.
					if(g!=null && gd.hasGoods(g.require) ){
						int st=0;
						if(gd.hasGoods(l)){
							st=2;
						}else if(gd.starpt<g.price){
							st=1;
						}
						addGoods(l,g,st);
					}
				}
				// revalidate lets the scroll pane pick up the new height from getPreferredSize.
				revalidate();
			}//sync
		}//updateList

		public Vector2D getPreferredSize(Vector2D buf){
			buf.x=bnd.w;
			buf.y=curs*mcd.bnd.h;
			return buf;
		}

	}


	class GoodsItem extends Container{
		int idx;
		GuildSetting.Goods gg;
		int state;
		TextFigure name;
		TextFigure price;
		ContainerChild sel;

		GoodsItem(ContainerData cd){
			setContainerData(cd , srt.getLibrary() );
			bnd.set(cd.bnd);

			name=(TextFigure)findNamedFigure("name",this);
			price=(TextFigure)findNamedFigure("price",this);
			sel=findNamedEntry("sel",this).getContainerChild();
			sel.setVisible(false);

			setCursor( KWTManager.getLibrary().getCursor("finger") );
		}

		void setGoods( int i , GuildSetting.Goods g , int st ){
			idx=i;
			gg=g;
			state=st;

			name.setText(g.name);
			price.setText( RaldelinUtil.getScoreString(g.price));
			// The state number doubles as the animation frame, so each state has its own look.
			skipFrameTo( st );
		}

		protected boolean processMouseEvent(MouseEvent e){
			switch(e.getID()){
				case 501:
					// Event 501 starts a purchase only for state 0, meaning affordable and not
					// owned. Events 506 and 507 show and hide the highlight and description.
					if(state==0) buy();
					break;
				case 506:synchronized(KWTManager.PAINT_LOCK){
						playSound(1001);
						sel.setVisible(true);
						setDesc(gg.desc);
					}break;
				case 507:synchronized(KWTManager.PAINT_LOCK){
					sel.setVisible(false);
					setDesc(null);
				}break;
			}

			return super.processMouseEvent(e);
		}

		void buy(){
			// The purchase stops unless the confirm popup returns "yes".
			if(!"yes".equals( AmpedPopupWindow.smallConfiemPopup(
				"$guildroom.confiem.buy"
				,this, 1) ) )return;

			GetAmped2 amped=GetAmped2.getAmped2();
			try{
				// The server's reply to "buy_guildgoods" replaces the local user data.
				amped.updateUserData(
					amped.command("buy_guildgoods",new Integer(idx)) );

				buyed=idx;

				// Types 11 to 15 also send a matching event with parameter 1 to 5; for example,
				// type 13 sends 1+(13-11) = 3.
				if( gg.type>=11 && gg.type<=15){
					MatchingEvent e = MatchingEvent.create_3(
						amped.getStageConnector().getPlayer().getID() , 82
						,1+(gg.type-11) );

					amped.getStageConnector().sendToServer( e );
				}

				playSound(1015);
				close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}//buy

	}//GoodsItem

}//GuildGoodsListPanel
