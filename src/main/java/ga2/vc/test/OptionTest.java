/*
 * Shows an AWT settings window for the voice-chat client in loopback mode and keeps its controls
 * in step with the ClientVoiceChatManager singleton. setup initialises the library, applies test
 * settings, then copies the manager's current type, threshold, volume and pitch into the controls.
 * After that, item and adjustment events push each control change back into the manager. A
 * background thread repaints about thirty times a second, and paint draws an input level meter
 * with a threshold mark while the manager reports voice sending.
 */
package ga2.vc.test;

import ga2.vc.client.ClientVoiceChatManager;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class OptionTest extends Frame implements Runnable, ItemListener, AdjustmentListener {

	private Thread thread;

	private Checkbox[] selectCheckbox = new Checkbox[3];
	private Scrollbar thresholdSlider;
	private Scrollbar volumeSlider;
	public Checkbox voiceChangerCheckbox;
	public Scrollbar voiceChangerSlider;

	public OptionTest() {

		// Absolute positioning: each component is placed by its own setBounds call.
		setLayout(null);

		// 終了の設定
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {

				release();

				System.exit(0);
			}
		});

		CheckboxGroup group = new CheckboxGroup();
		for (int i = 0; i < selectCheckbox.length; i++) {
			String label;
			if (i == 0) {
				label = "無効";
			}
			else if (i == 1) {
				label = "受信のみ";
			}
			else {
				label = "送受信";
			}
			selectCheckbox[i] = new Checkbox(label);
			selectCheckbox[i].setCheckboxGroup(group);
			add(selectCheckbox[i]);
			// The boxes sit 100 pixels apart starting at x=50, so index 2 lands at x=250. Each
			// box's index is also the voice chat type passed to setVoiceChatType.
			selectCheckbox[i].setBounds(100 * i + 50, 50, 80, 50);
			selectCheckbox[i].addItemListener(this);
		}

		selectCheckbox[0].setState(true);

		thresholdSlider = new Scrollbar(Scrollbar.HORIZONTAL);
		thresholdSlider.setBounds(50, 100, 200, 15);
		thresholdSlider.setMinimum(0);
		thresholdSlider.setMaximum(1000);
		add(thresholdSlider);
		thresholdSlider.addAdjustmentListener(this);

		Label labelThreshold = new Label("マイク閾値");
		add(labelThreshold);
		labelThreshold.setBounds(250, 100, 100, 15);

		volumeSlider = new Scrollbar(Scrollbar.HORIZONTAL);
		volumeSlider.setBounds(50, 180, 200, 15);
		add(volumeSlider);
		volumeSlider.addAdjustmentListener(this);
		volumeSlider.setMinimum(0);
		volumeSlider.setMaximum(1000);

		Label labelVolume = new Label("出力ボリューム");
		add(labelVolume);
		labelVolume.setBounds(250, 180, 100, 15);

		// ボイスチェンジ設定
		voiceChangerCheckbox = new Checkbox("ボイスチェンジ");
		add(voiceChangerCheckbox);
		voiceChangerCheckbox.setBounds(50, 200, 200, 50);
		voiceChangerCheckbox.addItemListener(this);

		voiceChangerSlider = new Scrollbar(Scrollbar.HORIZONTAL);
		voiceChangerSlider.setBounds(50, 250, 200, 15);
		add(voiceChangerSlider);
		voiceChangerSlider.addAdjustmentListener(this);
		voiceChangerSlider.setMinimum(0);
		voiceChangerSlider.setMaximum(1000);


		Label labelPitch = new Label("ボイスチェンジピッチ");
		add(labelPitch);
		labelPitch.setBounds(250, 250, 200, 15);
	}

	public void start() {
		thread = new Thread(this);
		thread.start();
		
	}


	public void setup() {
		setSize(480, 320);

		ClientVoiceChatManager.initLibrary(1);
		ClientVoiceChatManager manager = ClientVoiceChatManager.getInstance();
		manager.init();

		// STUNサーバーを確認してポートを取得
		manager.startCheck("127.0.0.1", 23456);

		// テスト用設定
		int[] settingValues = new int[4];
		settingValues[0] = 2;
		settingValues[1] = 500;
		settingValues[2] = 700;
		settingValues[3] = -1;
		manager.setSettingValues(settingValues);

		manager.beginLoopBackMode();

		// このタイミングでクライアント側の設定情報を取得してチェックボックス・スライダーに反映
		int type = manager.getVoiceChatType();
		// The type read back indexes selectCheckbox directly, so it must be 0, 1 or 2.
		selectCheckbox[type].setState(true);

		int threshold = manager.getThreshold();
		thresholdSlider.setValue(threshold);

		int volume = manager.getVolume();
		volumeSlider.setValue(volume);

		int pitch = manager.getVoiceChangePitch();
		// A negative pitch means the changer is off, matching the -1 that itemStateChanged sends
		// when the box is unchecked.
		voiceChangerCheckbox.setState(pitch >= 0);

		// Runs after the states above are set, because visibility is derived from them.
		updateCompomentVisible();
	}

	/**
	 * Index 0 hides every control. Index 1 shows only the volume slider. Index 2 shows threshold,
	 * volume and the changer box, and shows the pitch slider only while that box is checked.
	 */
	private void updateCompomentVisible() {
		if (selectCheckbox[0].getState()) {
			thresholdSlider.setVisible(false);
			volumeSlider.setVisible(false);
			voiceChangerSlider.setVisible(false);
			voiceChangerCheckbox.setVisible(false);
		}
		else {
			volumeSlider.setVisible(true);
			if (selectCheckbox[1].getState()) {
				thresholdSlider.setVisible(false);
				voiceChangerCheckbox.setVisible(false);
				voiceChangerSlider.setVisible(false);
			}
			else {
				thresholdSlider.setVisible(true);
				voiceChangerCheckbox.setVisible(true);
				voiceChangerSlider.setVisible(voiceChangerCheckbox.getState());
			}
		}
	}

	public void release() {
		ClientVoiceChatManager manager = ClientVoiceChatManager.getInstance();
		// Loopback mode is ended before release, the reverse of the order used in setup.
		manager.endLoopBackMode();
		manager.release();
	}

	public void run() {
		while (true) {
			try {
				repaint();

				// A 33 ms sleep gives about 30 repaints per second; an interrupt is ignored and
				// the loop carries on.
				Thread.sleep(33);
			}
			catch (InterruptedException ie) {

			}
		}
	}

	/**
	 * Calls paint directly and skips the default background clear, since paint covers its area
	 * with the off-screen image.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		ClientVoiceChatManager manager = ClientVoiceChatManager.getInstance();

		Object src = e.getSource();
		if (src != voiceChangerCheckbox) {
			for (int i = 0; i < selectCheckbox.length; i++) {
				// Only a box whose state is now selected changes the type.
				if (src == selectCheckbox[i] && selectCheckbox[i].getState()) {
					manager.setVoiceChatType(i);
				}
			}
		}
		else {
			boolean pitchChangeEnabled = voiceChangerCheckbox.getState();
			voiceChangerSlider.setVisible(pitchChangeEnabled);

			if (pitchChangeEnabled) {
				// ピッチが０になるように
				voiceChangerSlider.setValue(0);

				manager.setVoiceChangePitch(0);
			}
			else {
				manager.setVoiceChangePitch(-1);
			}
		}

		updateCompomentVisible();
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		ClientVoiceChatManager manager = ClientVoiceChatManager.getInstance();

		Object src = e.getSource();
		if (src == thresholdSlider) {
			manager.setThreshold(thresholdSlider.getValue());
		}
		else if (src == volumeSlider) {
			manager.setVolume(volumeSlider.getValue());
		}
		else if (src == voiceChangerSlider) {
			manager.setVoiceChangePitch(voiceChangerSlider.getValue());
		}
	}

	private Image imageOff;
	private Graphics gOff;

	// ０～１０００の整数値
	private int[] displayValues = new int[1];

	public void paint(Graphics g) {

		// The 200x20 off-screen buffer is created on the first paint and reused afterwards.
		if (imageOff == null) {
			imageOff = createImage(200, 20);
			gOff = imageOff.getGraphics();
		}
		gOff.setColor(Color.white);
		gOff.fillRect(0, 0, 200, 20);

		ClientVoiceChatManager manager = ClientVoiceChatManager.getInstance();
		if (manager.isVoiceSending()) {

			int[] displayValues = this.displayValues;
			manager.getSettingDisplayValues(displayValues);

			int input = displayValues[0];

			int threshold = manager.getThreshold();
			if (input > threshold) {
				gOff.setColor(Color.green);
			}
			else {
				gOff.setColor(Color.blue);
			}

			// Input and threshold share the 0 to 1000 scale, mapped onto the 200-pixel bar. For
			// example, input 500 fills 100 pixels, and threshold 700 puts the mark at x=140.
			float inputRate = (float) input / 1000.0f;
			gOff.fillRect(0, 0, (int) (200.0f * inputRate), 20);

			gOff.setColor(Color.black);
			gOff.drawRect(0, 0, 199, 19);

			float thresholdRate = (float) threshold / 1000.0f;
			int pos = (int) (200.0f * thresholdRate);
			// A width of zero makes this a single vertical line across the bar.
			gOff.drawRect(pos, 0, 0, 20);

		}

		// Placed at y=115, directly under the threshold slider, which spans y=100 to 115.
		g.drawImage(imageOff, 50, 115, this);
	}


	public static void main(String[] args) {

		OptionTest app = new OptionTest();
		// setup runs before the frame is shown and before the repaint thread starts, so the first
		// painted frame already reflects the manager's values.
		app.setup();

		app.setVisible(true);

		app.start();

	}
}
