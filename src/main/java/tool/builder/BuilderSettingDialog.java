/*
 * Modal settings window in which the user picks which panel is visible, method or script, with two
 * grouped checkboxes, an OK button and a CANCEL button. Two fields carry the state. panel_type
 * follows each checkbox click. initial_panel_type holds the value that CANCEL restores and that OK
 * overwrites. The constructor seeds both fields before building the checkboxes, so the matching
 * box starts selected. A caller reads getSelectedPanelType once the dialog has ended.
 */
package tool.builder;

import java.util.Hashtable;

import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;

import tool.ELabel;

public class BuilderSettingDialog extends Window implements ActionListener{


	/**
	 * Panel type codes; PANEL_MAX is one past the last valid code and is the bound checked by
	 * setSeletedPanel.
	 */
	public static final int PANEL_METHOD = 0;
	public static final int PANEL_SCRIPT = 1;
	public static final int PANEL_MAX = 2;

	TextFigure titleFigure;
	BasicCheckbox method;
	BasicCheckbox script;
	FlatButton ok;
	FlatButton cancel;

	Fill backfill = new Fill(160,160,160,255);

	/**
	 * Inner and outer frame strokes, passed together to setStroke in paint.
	 */
	Stroke dialogframei  =
		new Stroke(2, new KWTColor(150,150,150), 2, 1);
	Stroke dialogframeo  =
		new Stroke(1, new KWTColor(0,0,0), 1, 1);

	boolean b_end;
	int cpsize = 0;

        Hashtable motionmap = new Hashtable();

	/**
	 * panel_type is the live choice; initial_panel_type is the value CANCEL falls back to.
	 */
	int panel_type = PANEL_METHOD;
	int initial_panel_type = PANEL_METHOD;


	/**
	 * The window is fixed at 340 by 120 at (340, 370), and type seeds both the live and the
	 * initial panel type.
	 */
	public BuilderSettingDialog(int type){
		float x = 340, y = 370, w = 340, h = 120;
		String titleMessage = "SETTING DIALOG";
		setRect(x, y, w, h);

		if(titleMessage != null && titleMessage.length() > 0){
			titleFigure = new TextFigure(titleMessage);
			titleFigure.setRect(80, 12, 200, 40);
			titleFigure.setColor(CosmicStyle.black);
			titleFigure.setFont(KWTManager.getLibrary().getFont("C21wide"));
			addFigure(titleFigure);
			setRect(x, y, w, h);
		}

		String okMsg = "OK";
		String cancelMsg = "CANCEL";
		String panelMsg = "VISIBLE PANEL";
		ok = new FlatButton(okMsg);
		// The two 84-wide buttons sit either side of the centre with an 8-unit gap: for w = 340,
		// OK starts at x = 82 and CANCEL at x = 174, both 40 above the bottom edge taken from
		// bnd.h.
		ok.setRect(w/2 - 88, bnd.h-40, 84, 22);
		cancel = new FlatButton(cancelMsg);
		cancel.setRect(w/2 + 4, bnd.h-40, 84, 22);

		ELabel panelLabel = new ELabel(panelMsg);
		panelLabel.setRect(25, 38, 68, 16);
		add(panelLabel);


		// Both fields must be set before createPanelCheckBox, whose switch reads panel_type to
		// preselect a box.
		panel_type = type;
		initial_panel_type = type;
		createPanelCheckBox();

		add(ok);
		add(cancel);
		ok.addActionListener(this);
		cancel.addActionListener(this);

		setModal(true);
	}

	private void createPanelCheckBox()
	{
		// Both checkboxes share one CheckboxGroup and this dialog as listener; a panel_type other
		// than 0 or 1 leaves neither box selected.
		CheckboxGroup group = new CheckboxGroup();
		method = new BasicCheckbox("Method",  group);
		method.setRect(150,38,78,16);
		method.addActionListener(this);
		add(method);
		script = new BasicCheckbox("Script",  group);
		script.setRect(236,38,78,16);
		script.addActionListener(this);
		add(script);

		switch(panel_type){
		case PANEL_METHOD:
			method.setSelected(true);
			break;
		case PANEL_SCRIPT:
			script.setSelected(true);
			break;
		}
	}

	public int getSelectedPanelType(){
		return panel_type;
	}

	public void updateLayout(){
		super.updateLayout();

	}


	/**
	 * このメソッドは<code>ActionListener</code>インターフェースのメソッドです。
	 * OKとCANCELボタンでダイアログを閉じ、チェックボックスでパネルの種類を選びます。
	 */
	public void actionPerformed(ActionEvent e){
		// OK commits the live choice as the new initial value before end(). CANCEL restores the
		// initial value and reselects its checkbox, so the boxes match the restored state. A
		// checkbox click only updates panel_type.
		Object src = e.getSource();
		if(src == ok){
			initial_panel_type = panel_type;
			end();
		} else if(e.getSource() == cancel){
			panel_type = initial_panel_type;
			// Any value other than PANEL_SCRIPT selects the method box.
			if(panel_type == PANEL_SCRIPT)
				script.setSelected(true);
			else
				method.setSelected(true);
			end();
		} else if(src == method){
			panel_type = PANEL_METHOD;
		} else if(src == script){
			panel_type = PANEL_SCRIPT;
		}
	}

	/**
	 * Values at or above PANEL_MAX fall back to PANEL_METHOD (2 becomes 0), and the result also
	 * becomes the value CANCEL restores.
	 */
	public void setSeletedPanel(int type){
		if(type < PANEL_MAX)
			panel_type = type;
		else
			panel_type = PANEL_METHOD;
		initial_panel_type = panel_type;

	}

    public void paint(KWTGraphics g){
    	// The background is filled first and the frame drawn over it, then super.paint draws the
    	// child widgets on top.
    	g.setFill(backfill);
    	g.fillRect(0, 0, bnd.w, bnd.h, 4);

		g.setStroke(dialogframei, dialogframeo);
		g.drawRect(0, 0, bnd.w, bnd.h, 4);

        super.paint(g);
    }
}
