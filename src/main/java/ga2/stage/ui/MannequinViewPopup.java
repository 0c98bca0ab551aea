/*
 * Shows a preview of a room mannequin item: accessory, skin, deco and body ids are read from the
 * item's layout, a fixed character is built from them, and the pose of the player model attached
 * to the item is copied. An emotion board plays one of eight emotions, and a frame after one ends
 * the copied pose is restored.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.data.MyRoomData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.gfx.PlayerView;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.stage.ItemViewModel;
import ga2.stage.PlayerViewModel;

import raldelin.geom.Vector2D;
import raldelin.gfx.Animation;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;

public class MannequinViewPopup extends AmpedPopupWindow
{
	ItemViewModel im;
	MyRoomData.Layout lo;

	CharaPreviewPanel preview;
	ItemIconBoard2 emotion;
	/**
	 * Emotion ids offered on the board, each shown as an item of kind 8.
	 */
	static int[] emoid = {3, 4, 7, 14, 16, 21, 6, 8};

	int accsid, skinid, decoid, bodyid;

	boolean runningemo;

	public MannequinViewPopup(ItemViewModel itemModel)
	{
		this(LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/mannequinview.kwt"), itemModel);
	}
	protected MannequinViewPopup(KWTStruct kwt, ItemViewModel itemModel)
	{
		super(kwt);

		im = itemModel;
		lo = itemModel.getMyRoomLayout();
		preview = (CharaPreviewPanel)findNamedComponent("preview", this);
		emotion = (ItemIconBoard2)findNamedComponent("emotion", this);
		emotion.addActionListener(this);
		emotion.setSelectSound(1016);

		// layoutextから取得
		accsid = skinid = decoid = 0;
		bodyid = 0x26C;
		// ext is used only when it is an int array of at least four entries; otherwise the ids
		// keep the defaults, 0 and 0x26C for body.
		if(lo.ext == null || !(lo.ext instanceof int[]) || ((int[])lo.ext).length < 4)
		{ ; }
		else
		{
			accsid = ((int[])lo.ext)[0];
			skinid = ((int[])lo.ext)[1];
			decoid = ((int[])lo.ext)[2];
			bodyid = ((int[])lo.ext)[3];
		}

		preview.getStage().setStageMode(9);
		updatePreview();

		UserItems.Item[] uii = new UserItems.Item[emoid.length];
		for(int l=0;l<emoid.length;l++)
			uii[l] = new UserItems.Item((byte)8, emoid[l]);
		emotion.setItems(uii);
	}

	protected void updatePreview()
	{
		UserInfo ui = new UserInfo();
		// Style, head and face are fixed; only the four stored ids vary.
		ui.style = 0;
		ui.head = 0;
		ui.face = 213;
		ui.body = (short)bodyid;
		ui.deco = (short)decoid;
		ui.accs = (short)accsid;
		ui.skin = skinid;
		preview.setUserInfo(ui);
		setDefaultPose();
	}

	protected void setDefaultPose()
	{
		KGLScriptModel scm = im.getScriptModel();
		// Only the first connected model whose view is a PlayerView is copied; if none exists the
		// preview pose is left unchanged.
		for(int l=0;l<scm.dstconnnum;l++)
		{
			KGLScriptModel d = scm.dstconns[l].dst;
			if(!(d.getModel() instanceof PlayerView)) continue;

			String mot = ((PlayerView)d.getModel()).getBodyMotion();
			Animation a = d.getModel().getAnimation();
			PlayerView pv = preview.getPlayerView();
			pv.setBodyMotion(mot);
			pv.startAnimation(a.starttime, a.endtime, a.speed, a.loop);
			break;
		}
	}

	public void show2(KWTManager manager)
	{
		Vector2D v0 = manager.getCursorPos(new Vector2D());
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		setMotion(v0, clipPosition(new Vector2D((int)(v.x*0.5f),(int)(v.y*0.5f)-100), v));
		show(manager);
	}

	public void updateFrame()
	{
		PlayerViewModel pvm = preview.getPlayer();
		if(pvm != null)
		{
			// runningemo is set when an emotion starts and cleared on the first frame after it
			// stops, so the default pose is restored once; the preview player is pinned to the
			// origin every frame.
			if(runningemo && !pvm.isEmotionRunning())
			{
				runningemo = false;
				setDefaultPose();
			}
			pvm.pos.set(0.0f, 0.0f, 0.0f);
			pvm.updateMatrix();

		}
		super.updateFrame();
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		String cmd = e.getActionCommand();
		if(src==emotion)
		{
			if("select".equals(cmd))
			{
				UserItems.Item uii = emotion.getSelectedItem();
				if(uii!=null)
				{
					playSound(1001);
					synchronized(KWTManager.PAINT_LOCK)
					{
						preview.performEmotion(uii.id);
						runningemo = true;
					}
				}
			}
		}
	}

	protected boolean checkEnd(Event e)
	{
		// Only event id 16385 ends the popup.
		switch(e.getID())
		{
			case 16385:
				return true;
		}
		return false;
	}
}
