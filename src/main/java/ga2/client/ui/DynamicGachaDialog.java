/*
 * Runs a multi-play gacha from one dialog: a counter picks how many plays the player can afford,
 * and the ok button starts the draw by ticket or by money after a confirm popup. While a run is in
 * progress, the preview panel stays open and each draw is animated on the second canvas. Each draw
 * adds itself to the preview prize list. The atonceplay button sets a flag so the next draw shows
 * every remaining prize at once and later draws are skipped. The preview close button clears those
 * flags, empties the list and recalculates the counter from the current money.
 */
package ga2.client.ui;

import ga2.data.GachaData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.NumberCounter;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.setting.GameSetting;
import ga2.stage.event.PlayerEmotionEvent;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.scp.KScript;

public class DynamicGachaDialog extends GachaDialogBase{
	Container preview;
	Container c_button;
	Container previewclose;
	Container atonceplay;
	KGLCanvas[] kglcanvas = new KGLCanvas[2];
	Container gachatype;
	ScrollPane scroll;
	ScrollPane prizescroll;
	Container ok;
	NumberCounter num;
	TextFigure totalnum;
	TextFigure bonusnum;
	TextFigure remainingnum;
	
	TextFigure prizenum;
	Container price;
	boolean atonceanimation;
	boolean endatonceanimation;
	/**
	 * Both canvases load the script for this gacha id, for example "/item/gacha/gacha7s.scm" when
	 * gid is 7. The machine frame is chosen from the data: frame 1 for a variation gacha,
	 * otherwise frame 4 when moneytype is 0, otherwise the default frame is left alone.
	 */
	public DynamicGachaDialog(GachaData gd, int gid, int gno, int _machineid) {
		super("kwtdocs/shop/dynamicgacha.kwt",gd,gid, gno, _machineid);
		
		kglcanvas[0] = (KGLCanvas)findNamedComponent("s_kglcanvas",this);
		kglcanvas[1] = (KGLCanvas)findNamedComponent("b_kglcanvas",this);
		for (int i = 0; i < kglcanvas.length; i++){
			kglcanvas[i].setKGL("/item/gacha/gacha"+gid+"s.scm");
			kglcanvas[i].startScript("start");
		}
		price = (Container)findNamedComponent("price",this);
		ok = (Container)findNamedComponent("ok",this);
		ok.addActionListener(this);	
		
		preview = (Container)findNamedComponent("preview",this);
		c_button = (Container)findNamedComponent("c_button",preview);
		remainingnum = (TextFigure)findNamedFigure("remainingnum",preview);
		previewclose = (Container)findNamedComponent("close",c_button);
		previewclose.addActionListener(this);
		atonceplay = (Container)findNamedComponent("atonceplay",c_button);
		atonceplay.addActionListener(this);
		totalnum = ((TextFigure)findNamedFigure("totalnum",this));
		bonusnum = (TextFigure)findNamedFigure("bonusnum",this);
		prizenum = (TextFigure)findNamedFigure("prizenum",this);
		num = new NumberCounter();
		Container _c = (Container)findNamedComponent("num",this);
		num.setContainer(_c);
		num.inc.addActionListener(this);
		num.dec.addActionListener(this);
		preview.setVisible(false);
		gachatype = (Container)findNamedComponent("c_gachatype",this);
		int gtype = 0;
		if (data.variation()){
			gtype = 1;
		}else{
			if (data.moneytype == 0){
				gtype = 4;
			}
		}
		if (gtype != 0){
			gachatype.skipFrameTo((float)gtype);
		}
		scroll = (ScrollPane)findNamedComponent("scroll",this);
		scroll.setContent(prize[0]);
		prizescroll = (ScrollPane)findNamedComponent("scroll",preview);
		prizescroll.setContent(prize[1]);
		prizenum.setText(GameSetting.getSetting().getLocalText("$dynamicgacha.label.itemnum", data.getItemLength()));
	}
	
	/**
	 * Caps the counter at what the money buys, limited by maxplaynum. For example, money 1050 with
	 * price1 100 gives 10, and a maxplaynum of 5 cuts that to 5. Money below one price still gives
	 * 1. The value resets to 1, or to 0 when the cap is 0. num is assigned late in the
	 * constructor, so calls made before that are skipped. Calls made while the preview is showing
	 * are also skipped, so money refunds during a run do not reset the counter.
	 */
	void setMoney(){
		super.setMoney();
		if (num != null && !preview.isVisible()){
			int m = getMoney();
			int n = m < data.price1?1:m/data.price1;
			if (n > data.maxplaynum){
				n = data.maxplaynum ;
			}
			num.setMaxNum(n);
			num.setMinNum(n == 0?0:1);
			num.setValue(n == 0?0:1);
			updatePlayNum();
		}
	}
	
	/**
	 * Shows the bonus plays and the total plays for the counter value. totalnum must stay a plain
	 * integer because actionPerformed parses it. The price is val times price1, so 3 plays at 200
	 * shows "600". Cases 0 and 2 write the gmprice slot and case 1 writes rmprice, and then the
	 * price container jumps to the frame numbered by moneytype.
	 */
	void updatePlayNum(){
		if (num == null){
			return;
		}
		int bonus = 0;
		if (num.val > 0){
			bonus = data.getBonus(num.val);
		}
		bonusnum.setText(bonus+"");
		totalnum.setText((num.val+bonus)+"");
		switch(data.moneytype){
		case 0:
			price.setText("gmprice",""+(num.val*data.price1));	
			break;
		case 1:
			price.setText("rmprice",""+(num.val*data.price1));
			break;
		case 2:
			price.setText("gmprice",""+(num.val*data.price1));
			break;
		}
		price.skipFrameTo((float)data.moneytype);
	}
	
	protected Container initPrizeContainer(){
		return null;
	}
	
	/**
	 * Disables the controls and opens the preview on button frame 1 before asking the base class
	 * to play, passing 0 as the extra argument. The preview stays open on success until the close
	 * button is pressed. On failure it is hidden again and the controls come back.
	 */
	boolean performGacha(int type,int ticket,int num){
		enabled(false);
		remainingnum.setText(totalnum.getText());
		preview.setVisible(true);
		c_button.skipFrameTo(1);
		preview.performMethod("show");
		boolean b =  super.performGacha(type,ticket,num,0);
		if (!b){
			preview.setVisible(false);
			enabled(true);
		}
		return b;
	}
	
	void showGetGacha(){
	}
	
	/**
	 * playnum counts the plays still left after this one, so the label shows playnum+1 during the
	 * animation and playnum afterwards. The capsule is 3 or 4 with equal odds. If the canvas
	 * reports animating after "a_" plus the capsule number starts, the normal sequence runs;
	 * otherwise the three-stage sequence runs. atonceanimation is checked again afterwards because
	 * the button can be pressed during the animation.
	 */
	void showAnimation(GachaData.Item i,int playnum,int[][] idx){
		if (endatonceanimation){
			return;
		}
		if (atonceanimation){
			showAtOnceAnimation(playnum+1,idx);
			return;				
		}
		boolean isnormalgacha = false;
		int capsule = KScript.rndf() >= 0.5f?3:4;
		kglcanvas[1].startScript("a_"+capsule);
		isnormalgacha = kglcanvas[1].isAnimating();
		remainingnum.setText((playnum+1)+"");
		if (isnormalgacha){
			showGachaAnimation(i,capsule, playnum, idx);
		}else{
			showMagaGachaAnimation(i,capsule, playnum, idx);
		}
		remainingnum.setText(playnum+"");
		if (atonceanimation){
			showAtOnceAnimation(playnum,idx);
			return;
		}
	}
	
	/**
	 * play ends up as idx.length minus playnum, and addPrizeIcon(0,idx) lists every draw, so item
	 * holds the last playnum prizes. For example, with 5 draws and playnum 3, prizelist[2..4] is
	 * shown. More than 9 prizes are split into dialogs, so 20 gives 9, 9 and 2. endatonceanimation
	 * then turns later showAnimation calls into no-ops.
	 */
	void showAtOnceAnimation(int playnum,int[][] idx){
		int play = idx.length-1-playnum;
		play++;
		GachaData.Item[] prizelist = addPrizeIcon(0,idx);
		remainingnum.setText("0");
		if (prizelist != null && idx.length-play > 0){
			GachaData.Item[] item = new GachaData.Item[prizelist.length-play];
			for (int i = 0; i < item.length; i++){
				item[i] = prizelist[play+i];
			}
			// show the remaining prizes in pages of at most 9
			if(item.length>9){
				for (int n = 0; n < item.length; n+=9){
					GachaData.Item[] lis = new GachaData.Item[n+9<item.length?9:item.length-n];
					for (int i = 0; i < lis.length; i++){
						lis[i] = item[n+i];
					}
					TreasureGetPanel2 t = new TreasureGetPanel2();
					t.setup(0,0,lis);
					AmpedDialog.showAmpedDialog(t,getKWTManager());
				}
			}else{
				TreasureGetPanel2 t = new TreasureGetPanel2();
				t.setup(0,0,item);
				AmpedDialog.showAmpedDialog(t,getKWTManager());
			}
		}
		endatonceanimation = true;
	}
	
	public void updateFrame(){
		if (num != null && num.getUpdated()){
			updatePlayNum();
		}
		super.updateFrame();
	}

	/**
	 * Waits for the "a_" script that showAnimation started, polling every 50 ms, then plays "b_"
	 * and waits 500 ms. The player emotion id depends on rank, with 10 for any rank outside 0 to
	 * 4. It is sent under PAINT_LOCK. A prize of kind 22 adds its id to gameMoney and kind 23 adds
	 * it to realMoney, and setMoney then refreshes the display.
	 */
	void showGachaAnimation(GachaData.Item i,int capsule,int playnum, int[][] idx){
		try{
			Console cons = Console.getConsole();
			// a fresh press of the 0x40 modifier skips the running animation
			boolean pressed = (cons.getModifiers() & 0x40) != 0;			
			while(kglcanvas[1].isScriptRunning()){
				boolean b = (cons.getModifiers() & 0x40) != 0;
				if (b != pressed && b){
					kglcanvas[1].stopScript();
					break;
				}
				pressed = b;
				Thread.sleep(50);
			}
			kglcanvas[1].startScript("b_"+capsule);
			Thread.sleep(500);
			synchronized(KWTManager.PAINT_LOCK){
				int emoid = 10;
				switch(i.rank){
				case 0:
					emoid = 31;
					break;
				case 1:
					emoid = 18;
					break;
				case 2:
					emoid = 14;
					break;
				
				case 3:
					emoid = 3;
					break;
				case 4:
					emoid = 25;
					break;
				}
				con.getPlayer().sendEvent(PlayerEmotionEvent.create(con.getPlayer(),emoid));
			}
			TreasureGetPanel2 t = new TreasureGetPanel2();
			t.setup(0,0,new UserItems.Item[]{i});
			AmpedDialog.showAmpedDialog(t,getKWTManager());
			addPrizeIcon(playnum,idx);
			if (i.kind != 22 && i.kind != 23){
				return;
			}
			if (i.kind == 22){
				gameMoney += i.id;
			}else{
				realMoney += i.id;
			}
			setMoney();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Same result handling as showGachaAnimation, but it plays the show, wait and open scripts for
	 * the capsule in turn. The skip key can cut each stage short on its own.
	 */
	void showMagaGachaAnimation(GachaData.Item i,int capsule,int playnum, int[][] idx){
		try{
			kglcanvas[1].startScript("show_c"+capsule+"_r4");			
			Console cons = Console.getConsole();
			boolean pressed = (cons.getModifiers() & 0x40) != 0;			
			while(kglcanvas[1].isScriptRunning()){
				boolean b = (cons.getModifiers() & 0x40) != 0;
				if (b != pressed && b){
					kglcanvas[1].stopScript();
					break;
				}
				pressed = b;
				Thread.sleep(50);
			}
			
			kglcanvas[1].startScript("wait_c"+capsule+"_r4");			
			pressed = (cons.getModifiers() & 0x40) != 0;			
			while(kglcanvas[1].isScriptRunning()){
				boolean b = (cons.getModifiers() & 0x40) != 0;
				if (b != pressed && b){
					kglcanvas[1].stopScript();
					break;
				}
				pressed = b;
				Thread.sleep(50);
			}
			
			kglcanvas[1].startScript("open_c"+capsule+"_r4");			
			pressed = (cons.getModifiers() & 0x40) != 0;			
			while(kglcanvas[1].isScriptRunning()){
				boolean b = (cons.getModifiers() & 0x40) != 0;
				if (b != pressed && b){
					kglcanvas[1].stopScript();
					break;
				}
				pressed = b;
				Thread.sleep(50);
			}
			
			synchronized(KWTManager.PAINT_LOCK){
				int emoid = 10;
				switch(i.rank){
				case 0:
					emoid = 31;
					break;
				case 1:
					emoid = 18;
					break;
				case 2:
					emoid = 14;
					break;
				
				case 3:
					emoid = 3;
					break;
				case 4:
					emoid = 25;
					break;
				}
				con.getPlayer().sendEvent(PlayerEmotionEvent.create(con.getPlayer(),emoid));
			}
			TreasureGetPanel2 t = new TreasureGetPanel2();
			t.setup(0,0,new UserItems.Item[]{i});
			AmpedDialog.showAmpedDialog(t,getKWTManager());
			addPrizeIcon(playnum,idx);
			if (i.kind != 22 && i.kind != 23){
				return;
			}
			if (i.kind == 22){
				gameMoney += i.id;
			}else{
				realMoney += i.id;
			}
			setMoney();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Puts the first idx.length-playnum draws into the preview list and returns them. With 5 draws
	 * and playnum 3 that is draws 0 and 1. It returns null when that count is not positive.
	 */
	GachaData.Item[] addPrizeIcon(int playnum,int[][] idx){
		int play = idx.length-1-playnum;
		if (++play > 0){
			GachaData.Item[] item = new GachaData.Item[play];
			for (int n = 0; n < play; n++){
				item[n] = data.getItem(idx[n][0],idx[n][1]);
			}
			prize[1].setItems(item);
			return item; 
		}
		return null;
	}
		
	/**
	 * Button frame 2 follows frame 1, which performGacha sets, and frame 0 is restored by the
	 * close button.
	 */
	void stopGachaEffect(){
		kglcanvas[1].startScript("stop");
		c_button.skipFrameTo(2);
	}

	public void actionPerformed(ActionEvent e){
		super.actionPerformed(e);
		Object src = e.getSource();
		String cmd = e.getActionCommand();
		boolean typeticket = (data.moneytype == 2);
		if (src == ok){
			GameSetting set = GameSetting.getSetting();
			int ticketid = 48;
			// A ticket with id 48 is checked against the chosen play count. In navi mode the draw
			// is refused while playgacha is set, or when there is neither a ticket nor the "navi"
			// command.
			boolean hasticket = ticketCheck(ticketid, num.val) ;
			int total = Integer.parseInt(totalnum.getText());
			if (navimode){
				if (this.playgacha || !(hasticket || "navi".equals(cmd))){
					return;
				}
				if ("yes".equals(AmpedPopupWindow.smallConfiemPopup(set.getLocalText("$shop.confirm.ticket.dynamicgacha",total),ok,1))){
					playSound(1029);
					performGacha(4,ticketid,num.val);
				}
			}else{
				playSound(1029);
				// A ticket is used only when the player owns one and answers yes. Otherwise the
				// money check with type 3 must pass before any money confirm is shown.
				boolean useticket = hasticket && "yes".equals(AmpedPopupWindow.smallConfiemPopup(set.getLocalText("$shop.confirm.ticket.dynamicgacha",total),ok,1));
				if (!useticket){
					if (!moneyCheck(3,num.val)){
						String s = typeticket?"$shop.err.lessticket":"$shop.err.lessmoney";
						AmpedPopupWindow.smallInfoPopup(s,ok,1);
						return;
					}
				}
				if (useticket){
					performGacha(4,ticketid,num.val);
				}else{
					if (data.moneytype == 0){
						if ("yes".equals(AmpedPopupWindow.smallConfiemPopup(set.getLocalText("$shop.confirm.dynamicgacha",total),ok,1))){
							performGacha(3,-1,num.val);
						}
					}else{
						if ("ok".equals(confirmBuyPopup())){
							performGacha(3,-1,num.val);
						}
					}
				}
			}
		}else if (src == num.inc){
			num.incValue();
			updatePlayNum();
		}else if (src == num.dec){
			num.decValue();
			updatePlayNum();
		}else if (src == previewclose){
			atonceanimation = false;
			endatonceanimation = false;
			preview.setVisible(false);
			c_button.skipFrameTo(0);
			atonceplay.setEnabled(true);
			enabled(true);
			prize[1].setCapacity(4,1);
			prize[1].setItems(null);
			setMoney();
		}else if (src == atonceplay){
			atonceplay.setEnabled(false);
			atonceanimation = true;
		}
	}
	
	void enabled(boolean enable){
		ok.setEnabled(enable);
		prize[0].setEnabled(enable);
		num.inc.setEnabled(enable);
		num.dec.setEnabled(enable);
	}
	/**
	 * The popup is placed relative to ok: ok's parent position plus ok's position, shifted left by
	 * 40% and up by 20% of the popup size. It moves in from the mouse. A "terms" answer opens the
	 * web page and is returned as is, so callers waiting for "ok" do not play.
	 */
	String confirmBuyPopup(){
		KWTManager m = ok.getKWTManager();
		AmpedPopupWindow p = new ConfirmBuyPopup(srt,data,num.val,"$shop.confirm.gachaname");
		int x = (int)(((Container)ok.getParent()).p.x + ((Container)ok).p.x - p.bnd.w*0.4);
		int y = (int)(((Container)ok.getParent()).p.y + ((Container)ok).p.y - p.bnd.h*0.2);
		p.setMotion(m.getMousePosition(null,new Vector2D()), new Vector2D(x,y));
		p.show(m);
		String action = p.getActionName();
		if ("terms".equals(action)){
			ConfirmBuyPopup.gotoWeb();
		}
		return action;
	}
	
}
