/*
 * Gacha machine dialog that plays its draw through a KGL script file chosen by gacha id.
 * showAnimation plays the rank's a_ script and then its b_ script. It then sends the player an
 * emotion by rank, shows the won item in a treasure panel and adds money prizes to the balance. It
 * sleeps while the scripts run, so it blocks the thread that calls it.
 */
package ga2.client.ui;

import ga2.data.GachaData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.setting.GameSetting;
import ga2.stage.event.PlayerEmotionEvent;

import raldelin.app.Console;
import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;

public class GachaDialog extends GachaDialogBase{
	
	KGLCanvas kglcanvas;
	
	public GachaDialog(GachaData gd,int gid,int gno,int _machineid){
		super("kwtdocs/shop/gacha2.kwt",gd,gid,gno,_machineid);
		
		kglcanvas=(KGLCanvas)findNamedComponent("kglcanvas",this);
		kglcanvas.setKGL("/item/gacha/gacha"+gid+"s.scm");
		kglcanvas.startScript("start");
	}
	
	void showAnimation(GachaData.Item i,int playnum,int idx[][]){
		try{
			kglcanvas.startScript("a_"+i.rank);
			Console cons=Console.getConsole();
			// Only a new press of modifier bit 0x40 skips the animation; if the bit is already set
			// at the start, it must be released first.
			boolean pressed=(cons.getModifiers()&0x40)!=0;
			while(kglcanvas.isScriptRunning()){
				boolean b=(cons.getModifiers()&0x40)!=0;
				if(b!=pressed && b==true){
					kglcanvas.stopScript();
					break;
				}
				else{
					pressed=b;
				}
				Thread.sleep(50);
			}
			if(GameSetting.getSetting().announcegacha){
				Container rank=(Container)findNamedComponent("rank"+i.rank,this);
				// Bumps the displayed count for the rank. Text that is not a number throws, and
				// the catch below then skips every later step.
				int num=Integer.parseInt(count[i.rank].getText())+1;
				count[i.rank].setText(num+"");
				count[i.rank].reduceStrWidth();
				rank.performMethod("show");
			}
			kglcanvas.startScript("b_"+i.rank);
			
			Thread.sleep(500);
			
			synchronized(KWTManager.PAINT_LOCK){
				int emoid=10;
				// Ranks 0 to 4 get their own emotion; any other rank uses 10.
				switch(i.rank){
				case 0:
					emoid=31;
					break;
				case 1:
					emoid=18;
					break;
				case 2:
					emoid=14;
					break;
				case 3:
					emoid=3;
					break;
				case 4:
					emoid=25;
					break;
				}
	
				con.getPlayer().sendEvent(PlayerEmotionEvent.create(con.getPlayer(),emoid));
			}

			TreasureGetPanel2 t=new TreasureGetPanel2();
			t.setup(0,0,new UserItems.Item[]{i});
			
			AmpedDialog.showAmpedDialog(t,getKWTManager());
			
			// Kinds 22 and 23 carry their amount in id, which is added to gameMoney or realMoney
			// before setMoney.
			if(i.kind==22||i.kind==23){
				if(i.kind==22)gameMoney+=i.id;
				else realMoney+=i.id;
				setMoney();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	void stopGachaEffect(){
		kglcanvas.startScript("stop");
	}
}
