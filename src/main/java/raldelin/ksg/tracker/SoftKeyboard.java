/*
 * Turns computer-keyboard keys, MIDI key events and mouse clicks on a drawn piano into note
 * numbers, and plays them through a KSGTrack of its own that is added to the tracker mixer. Every
 * input path goes through key(), which keeps a stack of held notes and writes pitch, gate/velocity
 * and arpeggio/chord values straight into the track's register array. When the canvas is recording
 * with editmode 0, the same notes are also passed to the pattern panel. paint() draws five octaves
 * plus three keys, starting at octbase, and highlights the held keys.
 */
package raldelin.ksg.tracker;

import ga2.setting.GameSetting;

import raldelin.geom.KMath;
import raldelin.ksg.ArpSequence;
import raldelin.ksg.KSGTrack;
import raldelin.ksg.SoundBank;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;

public class SoftKeyboard extends TrackerCanvas.TCContainer
{
  // key codes of the computer keyboard keys mapped to semitones (Z S X D C V G B H N J M , L . ; / \)
  static final int softkey[] =
  { 90, 83, 88, 68, 67, 86, 71, 66, 72, 78, 74, 77, 44, 76, 46, 59, 47,
      92 };

  /**
   * Parallel to velval: level indexes both, giving the label shown in velosel and the velocity
   * written into reg[38] and into recorded notes.
   */
  static final String velstr[] =
  { "ppp", "pp", "p", "mp", "mf", "f", "ff", "fff" };

  static final int velval[] =
  { 40, 70, 100, 130, 160, 200, 230, 255 };

  String arpstr[];

  TrackerCanvas tc;

  TCComponent.Button octup, octdown;
  TextFigure octfig;
  TCComponent.Button rest;

  TCComponent.SelectBox arpsel, velosel;
  TCComponent.Checkbox legato;

  KSGTrack tr;
  /**
   * Alias of tr.reg, so every write here changes the live track directly.
   */
  short reg[];

  /**
   * First octave drawn; octchange keeps it between 0 and 3 so the current octave stays inside the
   * five drawn octaves.
   */
  int octbase = 1;
  int octave = 4;
  int level = 5;
  int arp;
  int legatoon;

  /**
   * Indexed by note number, so every note must stay below 128; the computer keys reach at most
   * 7*12+17 = 101.
   */
  boolean keyon[] = new boolean[128];

  /**
   * Held notes in press order, with the newest at pressbuf[presscurs-1].
   */
  int pressbuf[] = new int[128];
  int presscurs;

  /**
   * -1 whenever the mouse is not holding a key.
   */
  int mousenote = -1;

  /**
   * key0 is the newest pressed note and key1/key2 are the two notes held before it; their
   * differences become chord offsets.
   */
  int key0, key1, key2;

  Stroke oranges = new Stroke(new KWTColor(0xff9900ff), 1f);

  SoftKeyboard(TrackerCanvas c)
  {
    tc = c;
    setRect(0, 576 - 120, 660, 36);

    tr = new KSGTrack();
    reg = tr.reg;
    // The track must be in the mixer for register writes to be heard.
    tc.mixer.addTrack(tr);

    rest = new TCComponent.Button(new String(new char[]
    { '\r' }), 0, -1);
    add(rest, 446, 10, 16, 18);

    GameSetting set = GameSetting.getSetting();

    octdown = new TCComponent.Button("\1", 0, 0xffcc00ff);
    octup = new TCComponent.Button("\2", 0, 0xffcc00ff);
    add(octdown, 10, 14, 24, 20);
    add(octup, 33, 14, 24, 20);

    octfig = label(set.getLocalText("$myroom.kdjp.label.octave") + " 4", -1, 10, 2);
    octfig.setAlignment(0);

    buildArp();
    arpsel = new TCComponent.SelectBox(0, 0xccff66ff);
    arpsel.setList(arpstr);
    add(arpsel, 470, 16, 86, 16);

    velosel = new TCComponent.SelectBox(0, 0xff9900ff);
    velosel.setList(velstr);
    velosel.setValue(level);
    add(velosel, 562, 16, 42, 16);

    legato = new TCComponent.Checkbox(set.getLocalText("$myroom.kdjp.label.legato"), 0, 0xff9900ff);
    add(legato, 610, 4, 44, 28);

    label(set.getLocalText("$myroom.kdjp.label.arp"), 0xccff66ff, 470, 2);
    label(set.getLocalText("$myroom.kdjp.label.vel"), 0xff9900ff, 562, 2);
  }

  void buildArp()
  {
    // Each entry reads as "index name", e.g. slot 5 becomes "005 " followed by its name; empty
    // slots show dashes.
    arpstr = new String[64];
    for (int l = 0; l < 64; l++)
    {
      ArpSequence seq = SoundBank.arp[l];
      arpstr[l] = String.format("%03d %s", l, seq == null ? "-----" : seq.name);
    }
  }

  static final int wk[] =
  { 0, 2, 4, 5, 7, 9, 11 };

  public void paint(KWTGraphics g)
  {
    // Each octave is 70 px wide with white keys every 10 px and black keys offset by 5; with
    // octbase 1, the first key drawn is note 12.
    int x0 = 64;
    for (int l = 0; l < 5; l++)
    {
      int note = (octbase + l) * 12;
      drawWhiteKey(x0 + l * 70, note, g);
      drawWhiteKey(x0 + 10 + l * 70, note + 2, g);
      drawWhiteKey(x0 + 20 + l * 70, note + 4, g);
      drawWhiteKey(x0 + 30 + l * 70, note + 5, g);
      drawWhiteKey(x0 + 40 + l * 70, note + 7, g);
      drawWhiteKey(x0 + 50 + l * 70, note + 9, g);
      drawWhiteKey(x0 + 60 + l * 70, note + 11, g);

      drawBlackKey(x0 + 5 + l * 70, note + 1, g);
      drawBlackKey(x0 + 15 + l * 70, note + 3, g);
      drawBlackKey(x0 + 35 + l * 70, note + 6, g);
      drawBlackKey(x0 + 45 + l * 70, note + 8, g);
      drawBlackKey(x0 + 55 + l * 70, note + 10, g);
    }

    // Three more white keys after the fifth octave end the range at (octbase+5)*12+4.
    drawWhiteKey(x0 + 350, (octbase + 5) * 12, g);
    drawWhiteKey(x0 + 10 + 350, (octbase + 5) * 12 + 2, g);
    drawWhiteKey(x0 + 20 + 350, (octbase + 5) * 12 + 4, g);

    drawBlackKey(x0 + 5 + 350, (octbase + 5) * 12 + 1, g);
    drawBlackKey(x0 + 15 + 350, (octbase + 5) * 12 + 3, g);

    g.setFill(0xffcc00ff);
    // Small marker drawn at the position of octave 4, shifted left as octbase grows.
    g.fillRect(x0 + (4 - octbase) * 70 + 1, 27, 6, 6, 2);

    g.setStroke(null, oranges);
    // Frame starting at the current octave and 98 px wide, roughly the 18 semitones the computer
    // keys reach.
    g.drawRect(x0 + (octave - octbase) * 70, 2, 98, 32, 0);

    super.paint(g);
  }

  public void drawWhiteKey(int x, int k, KWTGraphics g)
  {
    if (keyon[k])
    {
      g.setFill(0xff6600ff);
      g.fillRect(x, 2, 8, 32, 0);
    }
    else
    {
      g.kglColor1ui(0xffffffff);
      TrackerCanvas.whitekey.draw(x, 2, g);
    }
  }

  public void drawBlackKey(int x, int k, KWTGraphics g)
  {
    if (keyon[k])
    {
      g.setFill(0xcc3300ff);
      g.fillRect(x, 0, 8, 24, 0);
    }
    else
    {
      g.kglColor1ui(0xffffffff);
      TrackerCanvas.blackkey.draw(x, 0, g);
    }
  }

  void load()
  {
    // For any trtype other than 0, the keyboard is hidden and the low byte of reg[38] is cleared
    // so no note stays gated.
    setVisible(tc.trtype == 0);
    if (tc.trtype != 0)
      reg[38] &= 0xff00;
    short vd[] = SoundBank.voice[tc.seltrack.voiceid];
    if (vd != null)
      System.arraycopy(vd, 0, reg, 0, 36);

    KSGTrackerData.PatternTrack pt = tc.seltrack;
    // Packs volume and pan, e.g. trvol 200 and pan 64 give 200 | 64<<8 = 16584.
    reg[40] = (short) (pt.trvol & 255 | (pt.pan << 8));
    reg[41] = (short) (pt.efxsend & 255);
  }

  void removePressBuf(int k)
  {
    // Removes only the first match and shifts the rest down by one; does nothing if k is not held.
    for (int l = 0; l < presscurs; l++)
    {
      if (pressbuf[l] == k)
      {
        System.arraycopy(pressbuf, l + 1, pressbuf, l, presscurs - l - 1);
        presscurs--;
        break;
      }
    }
  }

  public void valueChanged(TCComponent comp, int value)
  {
    if (comp == velosel)
    {
      level = velosel.getValue();
    }
    else if (comp == octup)
    {
      int old = octave;
      // At the upper bound the delta is 0, so held notes are not shifted.
      octave = Math.min(octave + 1, 7);
      GameSetting set = GameSetting.getSetting();
      octfig.setText(set.getLocalText("$myroom.kdjp.label.octave") + " " + octave);
      octchange(octave - old);
    }
    else if (comp == octdown)
    {
      int old = octave;
      octave = Math.max(octave - 1, 0);
      GameSetting set = GameSetting.getSetting();
      octfig.setText(set.getLocalText("$myroom.kdjp.label.octave") + " " + octave);
      octchange(octave - old);
    }
    else if (comp == arpsel)
    {
      arp = arpsel.getValue();
      // Keeps the chord-offset bits above bit 5 and replaces the low 6 bits with the arpeggio
      // index.
      reg[36] = (short) ((reg[36] & 0xffc0) | (arp & 63));
    }
    else if (comp == legato)
    {
      // getValue is multiplied by 128, so a value of 1 sets bit 7, which is ORed into recorded
      // note numbers.
      legatoon = legato.getValue() * 128;
    }
    else if (comp == rest && tc.editmode == 0 && tc.recording)
    {
      tc.patternpanel.record(127, -1, -1, true);
    }
  }

  void octchange(int delta)
  {
    // Shifting by one step is enough because octave changes by at most one per call; e.g. octave
    // going 5→6 with octbase 1 gives octbase 2.
    if (octave < octbase && octbase > 0)
      octbase--;
    if (octave > octbase + 4 && octbase < 3)
      octbase++;

    // Held notes are transposed with the octave so that their later releases, computed from the
    // new octave, find them in pressbuf and keyon.
    if (presscurs != 0 && delta != 0)
    {
      if (mousenote >= 0)
        mousenote += delta * 12;
      for (int l = 0; l < presscurs; l++)
      {
        keyon[pressbuf[l]] = false;
        pressbuf[l] += delta * 12;
        keyon[pressbuf[l]] = true;
      }
      reg[39] = pitchReg(pressbuf[presscurs - 1]);
    }
  }

  boolean processKey(KeyEvent e)
  {
    // 401 = key pressed, 402 = key released
    if (e.getID() == 401 || e.getID() == 402)
    {
      int code = e.getKeyCode();
      for (int l = 0; l < softkey.length; l++)
      {
        if (code == softkey[l])
        {
          boolean pressed = e.getID() != 402;
          // E.g. octave 4 and S (index 1) give note 49.
          int k = octave * 12 + l;

          // Ignores auto-repeat of the newest held key.
          if (pressed && presscurs > 0 && k == pressbuf[presscurs - 1])
          {
            return true;
          }

          key(k, pressed);

          // Records on a press, or on a release only once no keys are held; setting key0 to -1
          // afterwards stops a second release from recording again.
          if (tc.recording && tc.editmode == 0 && (pressed || presscurs == 0) && key0 >= 0)
          {
            int dk1 = key1 - key0, dk2 = key2 - key0;
            // The low 6 bits hold the arp index, with key1 and key2 offsets from key0 in 5-bit
            // fields at bits 6 and 11; negative offsets wrap, so -4 is stored as 28.
            tc.patternpanel.record(key0 | legatoon, velval[level], (arp & 63) | ((dk1 & 31) << 6) | ((dk2 & 31) << 11), !pressed);
            if (!pressed)
            {
              key0 = -1;
            }
          }

          return true;
        }
      }

      // R: insert a rest
      if (code == 82 && e.getID() == 401)
      {
        rest.blink();
        if (tc.recording && tc.editmode == 0)
        {
          tc.patternpanel.record(127, -1, -1, true);
        }
        return false;
      }

      // A / ]: octave down / up
      if ((code == 65 || code == 93) && e.getID() == 401)
      {
        int old = octave;
        octave = KMath.clamp(octave + (code == 65 ? -1 : 1), 0, 7);
        GameSetting set = GameSetting.getSetting();
        octfig.setText(set.getLocalText("$myroom.kdjp.label.octave") + " " + octave);
        octchange(octave - old);
        repaint();
        return false;
      }

      return false;
    }
    else
    {
      return false;
    }
  }

  void processMidiKey(int k, int velo, boolean b)
  {
    // Same path as processKey but without the key0 guard, so every release that empties the stack
    // records.
    if (b && presscurs > 0 && k == pressbuf[presscurs - 1])
      return;
    key(k, b);

    if (tc.recording && tc.editmode == 0 && (b || presscurs == 0))
    {
      int dk1 = key1 - key0, dk2 = key2 - key0;
      tc.patternpanel.record(key0 | legatoon, velval[level], (arp & 63) | ((dk1 & 31) << 6) | ((dk2 & 31) << 11), !b);
    }
  }

  void key(int k, boolean b)
  {
    keyon[k] = b;
    repaint();

    removePressBuf(k);
    if (b)
    {
      // Read before k is pushed: with 48 and 52 held, pressing 55 gives key2 48, key1 52 and key0
      // 55, so reg[36] gets offsets (52-55)&31=29 and (48-55)&31=25.
      key2 = presscurs > 1 ? pressbuf[presscurs - 2] : k;
      key1 = presscurs > 0 ? pressbuf[presscurs - 1] : k;
      key0 = k;
      pressbuf[presscurs++] = k;

      // Low byte 1 gates the note and the high byte holds the velocity; a release that empties the
      // stack clears only the gate byte.
      reg[38] = (short) (1 | (velval[level] << 8));
      reg[36] = (short) ((arp & 63) | (((key1 - k) & 31) << 6) | (((key2 - k) & 31) << 11));
      reg[39] = pitchReg(k);
    }
    else
    {
      if (presscurs == 0)
        reg[38] &= 0xff00;
      else
      {
        // Falls back to the newest still-held note, keeping key1/key2 from the last press.
        reg[39] = pitchReg(pressbuf[presscurs - 1]);
        reg[36] = (short) ((arp & 63) | (((key1 - pressbuf[presscurs - 1]) & 31) << 6) | (((key2 - pressbuf[presscurs - 1]) & 31) << 11));
      }
    }
  }

  private short pitchReg(int note)
  {
    // Uses 96 units per semitone plus a tune offset centred on 128, e.g. note 60 with tune 160
    // gives 5760 + 32*96/256 = 5772, clamped to the short range.
    return (short) KMath.clamp(note * 96 + ((tc.seltrack.tune - 128) * 96 / 256), -32768, 32767);
  }

  protected boolean processMouseEvent(MouseEvent e)
  {
    boolean prs = (e.getModifiers() & 0x40) != 0;
    switch (e.getID())
    {
    case 501:
    case 504:
      keymouse(e.getX(), e.getY());
      if (tc.recording && tc.editmode == 0 && mousenote >= 0)
      {
        // Mouse notes record only the arp index, with no chord offsets.
        tc.patternpanel.record(mousenote | legatoon, velval[level], arp, false);
      }
      break;
    case 502:
      if (mousenote >= 0)
      {
        key(mousenote, false);
        if (tc.recording && tc.editmode == 0)
          tc.patternpanel.record(mousenote | legatoon, velval[level], arp, true);
      }
      mousenote = -1;
      break;
    }

    return super.processMouseEvent(e);
  }

  void keymouse(int x, int y)
  {
    int k;
    // The top 24 px hit black keys first, and other x positions fall to the white key under ox/10;
    // e.g. x=100 gives ox 36 and o 0, so y<24 selects note 6 plus octbase*12.
    if (y >= 0 && y <= 36 && x >= 64 && x <= 444)
    {
      int ox = (x - 64) % 70;
      int o = (x - 64) / 70;
      if (y < 24)
      {
        if (ox >= 5 && ox < 15)
        {
          k = 1;
        }
        else if (ox >= 15 && ox < 25)
        {
          k = 3;
        }
        else if (ox >= 35 && ox < 45)
        {
          k = 6;
        }
        else if (ox >= 45 && ox < 55)
        {
          k = 8;
        }
        else if (ox >= 55 && ox < 65)
        {
          k = 10;
        }
        else
        {
          k = wk[ox / 10];
        }
      }
      else
      {
        k = wk[ox / 10];
      }
      k += (octbase + o) * 12;
    }
    else
    {
      k = -1;
    }
    // Acts only when the note under the pointer changes, so dragging across keys releases the old
    // note before pressing the new one.
    if (k != mousenote)
    {
      if (mousenote >= 0)
      {
        key(mousenote, false);
      }
      if (k >= 0)
      {
        key(k, true);
      }
      mousenote = k;
    }
  }

}
