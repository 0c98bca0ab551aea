/*
 * Shows a fixed-size, non-resizable modal dialog titled "Compile error", with the message in a
 * label inside a scroll pane. A Close button below the message disposes the dialog when the mouse
 * is released on it. The constructor builds the whole component tree through lazy getters, so
 * callers call setLabel after constructing it and before making it visible.
 */
package raldelin.tool.scp;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CompileErrorDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JPanel jContentPane = null;

	private JButton jButton = null;

	private JScrollPane jScrollPane = null;

	private JLabel jLabel = null;

	public CompileErrorDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(394, 116);
		this.setTitle("Compile error");
		this.setModal(true);
		this.setResizable(false);
		this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJButton(), BorderLayout.SOUTH);
			// The scroll pane fills the centre, so a long message scrolls instead of widening the
			// fixed-size dialog.
			jContentPane.add(getJScrollPane(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setName("");
			jButton.setText("Close");
			jButton.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					dispose();
				}
			});
		}
		return jButton;
	}

	/**
	 * jLabel is created by getJScrollPane during construction, so this works on any constructed
	 * dialog.
	 */
	public void setLabel(String msg) {
		jLabel.setText(msg);
	}

	/**
	 * This method initializes jScrollPane
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			// The label is created under the same null check as the scroll pane, so both exist
			// together and the label is built only once.
			jLabel = new JLabel();
			jLabel.setText("JLabel");
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(jLabel);
		}
		return jScrollPane;
	}

}
