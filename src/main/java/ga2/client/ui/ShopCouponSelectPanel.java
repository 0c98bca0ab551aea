/*
 * Builds a coupon picker from a KWT layout and shows the shop prices with the chosen coupon
 * applied. The icon board holds one "no coupon" slot followed by nine coupon slots, each with the
 * count the user owns. Pressing the board updates the shared selection, the description and both
 * prices. The OK button asks for confirmation and then ends the enclosing AmpedDialog. Callers
 * read the result through getCouponID.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.EquipButton;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class ShopCouponSelectPanel extends Container {

	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/shopcouponselect.kwt");
	ItemIconBoard2 selecticon;
	Container ok;
	EquipButton event;
	RichTextFigure name;
	TextFigure gm, rm;
	UserItems.Item selectevent;
	int gmprice, rmprice;
	public ShopCouponSelectPanel(UserItems items, int _gm, int _rm) {
		setStruct(srt);
		bnd.set(srt.bnd);

		gmprice  = _gm;
		rmprice  = _rm;
		
		selecticon = (ItemIconBoard2)findNamedComponent("selecticon", this);
		selecticon.addMouseListener(this);
		selecticon.setBalloonHelp(true);
		selecticon.showClock(false);
		UserItems.Item[] _item = new UserItems.Item[10];
		// Slot 0 has id -1 and no count; selecting it clears the coupon and restores the original
		// prices.
		_item[0] = new UserItems.Item((byte) 15, -1);
		for(int i = 1; i <= 9; i++) {
			// Slots 1 to 9 map to kind 15, ids 91 to 99; an id the user lacks gets a count of 0
			// instead of failing.
			int num = (items.getItem(15, 90+i) == null) ? 0 : (int)items.getItem(15, 90+i).num;
			_item[i] = new UserItems.Item((byte) 15, 90+i, num);
		}
		selecticon.setItems(_item);
		name = (RichTextFigure) findNamedFigure("name", this);
		name.setText("$shopcoupon.noselect");
		gm = (TextFigure) findNamedFigure("gm", this); 
		gm.setText(RaldelinUtil.getScoreString(gmprice));
		rm = (TextFigure) findNamedFigure("rm", this);
		rm.setText(RaldelinUtil.getScoreString(rmprice));
		ok = (Container)findNamedComponent("ok", this);
		ok.addActionListener(this);

		event = (EquipButton) findNamedComponent("event", this);
		// The panel starts with no coupon, so the event button is empty and the default prices are
		// shown.
		selectevent = null;
		event.setItems(selectevent, null, null);
		event.addActionListener(this);
	}

	public void close() {
		Component p = getParent();
		if(p instanceof AmpedDialog) {
			((AmpedDialog)p).end();
		}
	}
	@Override
	public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
		if(src == ok) {
			String s = (selectevent == null) ? "$shopcoupon.confirm.noselect" : "$shopcoupon.confirm.select";
			// Returns without closing unless the popup answers "yes"; the prompt text depends on
			// whether a coupon is chosen.
			if(!("yes".equals(AmpedPopupWindow.smallConfiemPopup(s, ok, 1)))) return;	
			close();
		}
	}
	@Override
	public void mousePressed(MouseEvent e) {
		Object src = e.getSource(); 
		if(src == selecticon) {
			GameSetting set = GameSetting.getSetting();
			int s = selecticon.getSelectedIndex();
			if(s == 0) {
				selectevent = null;
				event.setItems(selectevent, null, null);
				name.setText("$shopcoupon.noselect");
				gm.setText(RaldelinUtil.getScoreString(gmprice));
				rm.setText(RaldelinUtil.getScoreString(rmprice));
			} else {
				// Pressing a slot with a zero count changes nothing, so the previous selection and
				// prices stay.
				if(s > 0 && selecticon.getSelectedItem().num > 0) {					
					selectevent = selecticon.getSelectedItem();
					event.setItems(selectevent, null, null);
					name.setText(set.getEventItem(selectevent.id).desc);
					// The first int of the event item's arg is taken as a percent off; for
					// example, 30 gives a rate of 0.7.
					float couponrate = (100 - ((int[])set.getEventItem(selectevent.id).arg)[0]) / (float)100.0; // 適用
					// A zero price stays 0, and a discounted price that truncates to 0 shows as 1.
					// For example, 1000 at 0.7 gives 700, and 1 at 0.7 gives 0.7, which truncates
					// to 0 and then shows as 1.
					gm.setText(RaldelinUtil.getScoreString((gmprice  == 0 ? 0 : ((int)(gmprice * couponrate)  <= 0 ? 1 : (int)(gmprice * couponrate)))));
					rm.setText(RaldelinUtil.getScoreString((rmprice  == 0 ? 0 : ((int)(rmprice * couponrate)  <= 0 ? 1 : (int)(rmprice * couponrate)))));
				}
			}
		
		}	
	}
	/**
	 * A result of 0 means no coupon was chosen.
	 */
	public int getCouponID() {
		return (selectevent == null) ? 0 : selectevent.id;
	}
}
