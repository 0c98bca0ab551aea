/*
 * Extends the mannequin view with accessory and skin pickers that edit the displayed room item.
 * Each selection updates the ids inherited from MannequinViewPopup, rebuilds that picker's list,
 * sends the new layout to the server and refreshes the preview.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.client.SkinManager;
import ga2.data.MyRoomData;
import ga2.data.PlayerSkinCipherData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.laf.amped2.EquipButton;
import ga2.stage.ItemViewModel;
import ga2.stage.StageConnector;
import ga2.stage.event.MatchingEvent;

import raldelin.geom.Vector2D;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;

public class MannequinPopup extends MannequinViewPopup
{
	StageConnector con;
	UserData ud;
	UserItems items;
	MyRoomData roomdata;

	EquipButton accs;
	EquipButton skin;

	public MannequinPopup(UserData userData, StageConnector conn, MyRoomData md, ItemViewModel itemModel)
	{
		super(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/mannequin.kwt"), itemModel);

		con = conn;
		ud = userData;
		items = userData.items;
		roomdata = md;

		this.accs = (EquipButton)findNamedComponent("accs", this);
		accs.addActionListener(this);
		this.skin = (EquipButton)findNamedComponent("skin", this);
		skin.addActionListener(this);

		_setItems(accs, 5, accsid);
		_setItems(skin, 9, skinid);
	}

	public void show2(KWTManager manager)
	{
		Vector2D v0 = manager.getCursorPos(new Vector2D());
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		setMotion(v0, clipPosition(new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)-100), v));
		show(manager);
	}

	private void _setItems(EquipButton button, int kind, int id)
	{
		// Kind 5 is used for accessories and 9 for skins; the item matching the current id is
		// passed to setItems with the list, and expired items are disabled.
		UserItems.Item[] b = items.getList(kind);
		// 先頭に「なし」(id 0) を入れる
		UserItems.Item[] a = new UserItems.Item[b.length+1];
		System.arraycopy(b, 0, a, 1, b.length);
		UserItems.Item item = new UserItems.Item();
		item.kind = (byte)kind;
		item.id = 0;
		a[0] = item;

		UserItems.Item ei = ud.items.getItem(kind, id);
		button.popuppos = 3;
		button.popupposy = 2;
		button.setItems(ei, a, null);
		button.disableExpiredItem(ud.items.getItemAdditionalData());

	}

	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);

		Object src = e.getSource();
		String cmd = e.getActionCommand();
		if(src==accs)
		{
			if("select".equals(cmd))
			{
				synchronized(KWTManager.PAINT_LOCK)
				{
					accsid = ((UserItems.Item)e.getArgument()).id;
					_setItems(accs, 5, accsid);
					send();
				}
				updatePreview();
			}
		}
		else if(src==skin)
		{
			if("select".equals(cmd))
			{
				{
					// Choosing a skin resets deco and body to 0 and 0x26C, the defaults the view
					// also uses; only a skin that loads as PlayerSkinCipherData supplies its own
					// ids.
					skinid = ((UserItems.Item)e.getArgument()).id;
					decoid = 0;
					bodyid = 0x26C;
					if(skinid!=0)
					{
						PlayerSkinCipherData psd = (PlayerSkinCipherData)SkinManager.getManager().loadAndLock(skinid);
						if(psd!=null)
						{
							decoid = psd.decoid();
							bodyid = psd.bodyid();
						}
					}
					synchronized(KWTManager.PAINT_LOCK)
					{
						_setItems(skin, 9, skinid);
						send();
					}
					updatePreview();
				}
			}
		}
	}

	public void send()
	{
		lo = im.getMyRoomLayout();
		// The four ids are stored in ext in the order the view constructor reads them back; the
		// update goes out only when the layout is found in the room's layouts, as a clone with its
		// index and code 62, and the item script then restarts.
		lo.ext = new int[]{accsid,skinid, decoid, bodyid};
		int idx = roomdata.layouts.indexOf(lo);
		if(idx>=0)
		{
			{
				MyRoomData.Layout _lo = lo.clone();
				con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(), 62, new Object[]{new Integer(idx),_lo}));
				im.startScript("start");
			}
		}
	}
}
