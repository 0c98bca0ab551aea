/*
 * A dialog that lists a user's records, first one row per style group and then one row per game
 * mode, inside a scroll pane. The two `show` entry points differ in how style groups are chosen.
 * With a `UserData`, only groups the user owns a non-private item of are listed. With records
 * alone, only groups that have a record and at least one public style are listed. `setUserData`
 * adds the headers and rows in display order and passes each row a running index that alternates
 * the stripe. The close button ends the parent `Window`.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.ItemFilter;
import ga2.data.StyleData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.UserRecords;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.RaldelinUtil;

import tool.ComponentList;

public class UserRecordsDialog extends Container {
	/**
	 * The field initializer loads the layout before the constructor body runs, so `setStruct` and
	 * `bnd.set` can use it.
	 */
	KWTStruct	srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/userrecords2.kwt");
	Container	close;
	ScrollPane	scroll;
	ComponentList		list;
	UserData	ud;
	UserRecords		rec;

	public static void show(UserData ud, KWTManager m) {
		UserRecordsDialog d = new UserRecordsDialog();
		d.setUserData(ud, ud.rec);
		AmpedDialog.showAmpedDialog(d, m);
	}

	public static void show(UserRecords ur, KWTManager m) {
		UserRecordsDialog d = new UserRecordsDialog();
		d.setUserData(null, ur);
		AmpedDialog.showAmpedDialog(d, m);
	}

	public UserRecordsDialog() {
		setStruct(srt);
		bnd.set(srt.bnd);

		close = (Container)findNamedComponent("close", this);
		close.addActionListener(this);
		scroll = (ScrollPane)findNamedComponent("scroll", this);
		list = new ComponentList();
		scroll.setContent(list);
	}

	public void setUserData(UserData d, UserRecords ur) {
		ud = d;
		rec = ur;
		Library lib = srt.getLibrary();
		Container	h = lib.getPanel("e:styleheader").createContainer(lib);
		// Each row takes its own height from its bounds.
		list.addList(h, (int)h.bnd.h);

		StyleData.Group[] sg = GameSetting.getSetting().stylegroup;
		int c = 0;
		if(ud != null) {
			// The items are those of kind 0 that are not private.
			UserItems.Item[]	uii = ud.items.getList(
				new ItemFilter.And(new ItemFilter.Kind(0),
								ItemFilter.Privately.not()));
			for(int l = 0;l < sg.length;l ++) {
				// Groups that are null or have no owned item are skipped; a missing record becomes
				// an empty `Record`, so an owned group always gets a row.
				if(sg[l] == null || !hasStyleGroup(l, uii)) continue;
				UserRecords.Record r = (UserRecords.Record)rec.stylerec.get(l);
				if(r == null) r = new UserRecords.Record();
				// `c` rises only for rows that are added, so the stripes alternate without gaps.
				StyleRecord srec = new StyleRecord(srt, sg[l], r, c ++);
				list.addList(srec, (int)srec.bnd.h);
			}
		} else {
			for(int l = 0;l < sg.length;l ++) {
				UserRecords.Record r = (UserRecords.Record)rec.stylerec.get(l);
				// Without user data, a group needs an existing record and must not be entirely
				// private.
				if(sg[l] == null || r == null || isPrivatelyGroup(l)) continue;
				StyleRecord srec = new StyleRecord(srt, sg[l], r, c ++);
				list.addList(srec, (int)srec.bnd.h);
			}
		}

		h = lib.getPanel("e:gameheader").createContainer(lib);
		list.addList(h, (int)h.bnd.h);

		// The total row uses game id 0 and index 0, and `c` restarts at 1 so the mode rows
		// continue the stripe pattern.
		GameRecord grec = new GameRecord(srt, 0, rec.totalrec, 0);
		list.addList(grec, (int)grec.bnd.h);
		c = 1;
		GameSetting	set = GameSetting.getSetting();
		// Four modes are always listed, plus one for duel and two for dogfight; with both on,
		// seven rows follow in the order 1, 2, 10, 11, 3, 4, 5.
		int size = 4;
		if( set.duelenabled ) size++;
		if( set.dogfightenabled ) size+=2;
		byte[] rtype = new byte[size];
		int		idx = 0;
		rtype[idx++] = 1;
		rtype[idx++] = 2;
		if( set.dogfightenabled ) {
			rtype[idx++] = 10;
			rtype[idx++] = 11;
		}
		rtype[idx++] = 3;
		rtype[idx++] = 4;
		if( set.duelenabled ) rtype[idx++] = 5;
		for(int l = 0; l < rtype.length; l ++) {
			UserRecords.Record r = (UserRecords.Record)rec.gamerec.get(rtype[l]);
			if(r == null) r = new UserRecords.Record();
			GameRecord grec1 = new GameRecord(srt, rtype[l], r, c ++);
			list.addList(grec1, (int)grec1.bnd.h);
		}
		list.revalidate();
	}

	public static boolean hasStyleGroup(int g, UserItems.Item[] uii) {
		for(int l = 0;l < uii.length;l ++) {
			StyleData sd = (StyleData)uii[l].getAmpedItem();
			// This cast expects every item from the kind-0 filter to be a `StyleData`. An empty
			// array returns false.
			if(sd.group == g) return true;
		}
		return false;
	}

	public static boolean isPrivatelyGroup(int g) {
		StyleData[] st = GameSetting.getSetting().style;
		for(int l = 0;l < st.length;l ++) {
			// The method returns false at the first public style in group g. It returns true when
			// none is found, which includes a group with no styles at all.
			if(st[l] != null && st[l].group == g && !st[l].isPrivately()) return false;
		}
		return true;
	}

	void close() {
		((Window)getParent()).end();
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		Object src = e.getSource();
		if(src == close)
			close();
	}

	public static class StyleRecord extends Container {
		StyleRecord(KWTStruct srt, StyleData.Group sg, UserRecords.Record r, int idx) {
			ContainerData	cd;
			cd = srt.getLibrary().getPanel("e:stylerec");
			setContainerData(cd, srt.getLibrary());

			int g = sg.getLevelGauge(r.exp);

			boolean kr = GameSetting.getSetting().isLanguage("kr");
			setText("name", sg.name);
			// The level name is indexed by half the gauge; for example, gauge 5 reads `lvname[2]`.
			setText("lvname", sg.lvname[g/2]);
			setText("score", RaldelinUtil.getScoreString(r.score));
			setText("killpt", Integer.toString(r.killpt));
			setText("diept", Integer.toString(r.diept));
			// `winpt` is halved before dividing by games, so `winpt` 6 over 4 games shows 75.0,
			// with "%" except in Korean. With no games the text is "---%", or "---" in Korean.
			setText("winrate", r.gamecount==0? (!kr?"---%":"---") : String.format("%3.1f",(double)r.winpt/2/(double)r.gamecount*100d)+(!kr?"%":""));
			{
				Container stylelv = (Container)findNamedComponent("exp", this);
				if( stylelv != null ) {
					// Both script arguments must be set before "set" runs, since the layout's
					// method reads them.
					stylelv.setScriptArgument(0, new Integer(r.exp));
					stylelv.setScriptArgument(1, new Integer(g));
					stylelv.performMethod("set");
				}
			}
			// Even indexes show the stripe, so the rows alternate.
			findNamedFigure("stripe", this).setVisible((idx&0x1)==0);
		}
	}

	public static class GameRecord extends Container {
		GameRecord(KWTStruct srt, int gid, UserRecords.Record r, int idx) {
			ContainerData	cd;
			cd = srt.getLibrary().getPanel("e:gamerec");
			setContainerData(cd, srt.getLibrary());

			// The mode name is a localized key built from the id, for example "$records.game10".
			setText("name", GameSetting.getSetting().getLocalText("$records.game"+gid));
			setText("score", RaldelinUtil.getScoreString(r.score));
			setText("exp", Integer.toString(r.gamecount));
			setText("killpt", Integer.toString(r.killpt));
			setText("diept", Integer.toString(r.diept));
			setText("atkpt", Integer.toString(r.atkpt));
			setText("dmgpt", Integer.toString(r.dmgpt));

			boolean kr = GameSetting.getSetting().isLanguage("kr");
			// Mode 4 shows `atkpt` as a share of `atkpt` plus `dmgpt`, so 3 and 1 give 75.0. Mode
			// 5 divides the halved `winpt` by `exp`. In Korean, modes other than 0 and 3 scale the
			// rate as (rate*0.7+0.3)*100 with no "%", so `winpt` 4 over 4 games gives 65.0. All
			// other cases show the plain halved win rate.
			if( gid==4)
				setText("winrate", r.gamecount==0 || r.dmgpt+r.atkpt==0? ".---" : String.format("%3.1f", (float)r.atkpt/(r.dmgpt+r.atkpt)*100)+(!kr?"%":""));
			else if( gid == 5)
				setText("winrate", r.gamecount==0? ".---" : String.format("%3.1f", (double)r.winpt/2/(double)r.exp*100)+(!kr?"%":""));
			else if(kr && gid != 0 && gid != 3) setText("winrate", r.gamecount==0? ".---" : String.format("%3.1f", ((double)r.winpt/2/(double)r.gamecount*0.7f+0.3f)*100));
			else setText("winrate", r.gamecount==0? ".---" : String.format("%3.1f", (double)r.winpt/2/(double)r.gamecount*100)+(!kr?"%":""));
			findNamedFigure("stripe", this).setVisible((idx&0x1)==0);
		}
	}
}
