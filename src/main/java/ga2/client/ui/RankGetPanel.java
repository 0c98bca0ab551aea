/*
 * Shows one rank that the user has just gained: its icon, its name and its description. setData
 * fills these parts and plays a sound, and the close button ends the enclosing dialog.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.RankData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.ItemIconBoard2;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;

public class RankGetPanel extends Container {
	/**
	 * The layout loads as a field initializer, so it is ready before the constructor calls
	 * setStruct.
	 */
	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/rankget.kwt");
	Container close;
	public RankGetPanel(){
		setStruct(srt);
		bnd.set(srt.bnd); updateMatrix();
		(close = (Container)findNamedComponent("close",this)).addActionListener(this);
	}
	void setData(RankData.Rank rank){
		ItemIconBoard2 iib = (ItemIconBoard2)findNamedComponent("icon",this);
		iib.setItems(new UserItems.Item[]{ new UserItems.Item((byte)17, rank.idx) });
		TextFigure name = (TextFigure)findNamedFigure("name",this);
		name.setText(rank.getName());
		// reduceStrWidth is applied after the name is set, so it acts on the new text.
		name.reduceStrWidth();
		((RichTextFigure)findNamedFigure("desc",this)).setText(rank.getDesc());
		playSound(1032);
	}
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src==close){
			Component p = getParent();
			// Ends the dialog only when the direct parent is an AmpedDialog.
			if(p instanceof AmpedDialog){ ((AmpedDialog)p).end(); }
		}
	}
}
