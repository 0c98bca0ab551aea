/*
 * Shows a modal summary of a sale: the starting cash, sales, tax, and the game money now in the
 * bag. It closes when finish is pressed.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedPopupWindow;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;

class RotenResultPopup extends AmpedPopupWindow
{
	Container finish;
	TextFigure cash;
	TextFigure sales;
	TextFigure tax;
	TextFigure result;

	RotenResultPopup(int orgcash, int sales, int tax, UserItems bag)
	{
		KWTStruct crs;
		
		crs = LookAndFeel.getLAF().getKWTStruct("kwtdocs/roten_result2.kwt");
		// Loads the layout and copies its bounds before updateMatrix, so the transform uses the
		// layout size.
		setContainerData(crs, crs.getLibrary());
		bnd.set(crs.bnd);
		updateMatrix();
		setModal(true);
		
		finish = (Container)findNamedComponent("finish", this);
		finish.addActionListener(this);

		this.cash = (TextFigure)findNamedFigure("cash", this);
		this.cash.setText(""+orgcash);
		this.sales = (TextFigure)findNamedFigure("sales", this);
		this.sales.setText(""+sales);
		this.tax = (TextFigure)findNamedFigure("tax", this);
		this.tax.setText(""+tax);
		this.result = (TextFigure)findNamedFigure("result", this);
		// The result is read from the bag at construction, so it is not orgcash + sales - tax
		// computed here.
		this.result.setText(""+bag.getGameMoney());
	}
	
	//
	// ActionListener
	//
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		e.consume();
		
		if (source == finish)
		{
			end();
		}
	}
}
