/*
 * Draws a player's weapon-stock strip from the "wp2" library panel. It keeps eight slot
 * containers, nine weapon icons, a separate "use" icon and a count label. Incoming events go
 * through processAmpedEvent, which queues them in ebuf. Each update call takes at most one queued
 * event, and only while no panel method is running, so the charge, use and clear animations play
 * one after another. Charges shift icons right from index 0 and uses shift them left. When the
 * front icon empties, the reload, empty and reloadEnd animations run, tracked by the reloading
 * flag.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.data.WeaponData;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackEvent;

import java.util.ArrayList;
import java.util.Iterator;

import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.TextFigure;

public class TechStatePanel extends Container {
    ContainerData panelData;
    /**
     * Number of icon positions in use and slots shown; the icon shifts read icon[wpnum], so it
     * must stay between 1 and 8.
     */
    int wpnum = 1;
    /**
     * Starts from pm.wpnum and drops by one on each charge; it is the figure shown in the num
     * label.
     */
    int totalnum;
    Icon use = new Icon();
    /**
     * One icon more than there are slots, so a right shift in charge can push the last weapon into
     * icon[wpnum] without overrunning the array.
     */
    Icon[] icon = new Icon[9];
    Container[] slots = new Container[8];
    PlayerModel pm;
    /**
     * Pending events, handled first in first out by update; charge requests are BasicAmpedEvents
     * with id 36.
     */
    ArrayList ebuf = new ArrayList();
    TextFigure num;
    KGLCanvas canvas;
    /**
     * Set when a use or decrease empties the front icon while pm.wpnum is still above zero; the
     * next charge runs "reloadEnd" and clears it.
     */
    boolean reloading;

    public TechStatePanel() {
        panelData = KWTManager.getLibrary().getPanel("wp2");
        setContainerData(panelData, KWTManager.getLibrary());
        for(int i = 0;i < 9;i++) {
            icon[i] = new Icon();
            // Icons bind to the child containers named "i0" to "i8" and start empty.
            icon[i].setContainer((Container)findNamedComponent("i" + i, this));
            icon[i].setWeapon(0);
        }
        for(int i = 0; i < 8; i++) {
            slots[i] = (Container)findNamedComponent(i + "", this);
        }
        use.setContainer((Container)findNamedComponent("use", this));
        use.setWeapon(0);
        num = (TextFigure)findNamedFigure("num", this);
        canvas = (KGLCanvas)findNamedComponent("canvas", this);
        if(canvas != null)
            canvas.setVisible(false);
    }

    /**
     * Sets the slot count and label from the player model, then queues one charge per filled stock
     * entry so the icons fill one by one.
     */
    public void init(PlayerModel pm) {
        this.pm = pm;
        wpnum = pm.countWeapons();
        GetAmped2 amped = GetAmped2.getAmped2();
        // In LAN play only one slot is shown and the count label stays blank.
        if(amped != null && amped.isLanPlay()) {
            wpnum = 1;
        }
        for(int i = 0; i < wpnum; i++) {
            slots[i].setVisible(true);
        }
        for(int i = wpnum; i < 8; i++) {
            slots[i].setVisible(false);
        }
        totalnum = pm.wpnum;
        if(amped != null && amped.isLanPlay()) {
            num.setText("");
        }else{
        if(pm.wpnum == 0)
            num.setText("");
        else
            num.setText(Integer.toString(pm.wpnum));
        }
        // While this wait runs, update returns at once, so the queued charges begin after a delay
        // of 800 ms.
        performMethod(new KWTMethod().wait(800));
        for(int i = 0; i < wpnum; i++) {
            // Stock entries are read in order up to the first zero, so a gap ends the refill.
            if(pm.wpstock[i] == 0) break;
            ebuf.add(BasicAmpedEvent.create(pm.getID(), 36, pm.wpstock[i]));
        }
    }

    /**
     * Unlike init, this clears every icon first; with charge false the icons stay empty until
     * later events fill them.
     */
    public void reset(PlayerModel pm, boolean charge) {
        this.pm = pm;
        wpnum = pm.countWeapons();
        for(int i = 0; i < wpnum; i++) {
            slots[i].setVisible(true);
        }
        for(int i = wpnum; i < 8; i++) {
            slots[i].setVisible(false);
        }
        for(int i = 0;i < 9;i++) {
            icon[i].setWeapon(0);
        }
        use.setWeapon(0);
        totalnum = pm.wpnum;
        GetAmped2 amped = GetAmped2.getAmped2();
        if(amped != null && amped.isLanPlay()) {
            num.setText("");
        }else{
        if(pm.wpnum == 0)
            num.setText("");
        else
            num.setText(Integer.toString(pm.wpnum));
        }
        performMethod(new KWTMethod().wait(800));
        if(charge) {
            for(int i = 0; i < wpnum; i++) {
                if(pm.wpstock[i] == 0) break;
                ebuf.add(BasicAmpedEvent.create(pm.getID(), 36, pm.wpstock[i]));
            }
        }
    }

    /**
     * Nothing is taken from the queue while a method animation runs, which paces the queue. An id
     * 36 event whose first argument is a one-element int[] removes that many weapons. An id 36
     * event with no int[] first argument charges the weapon id in argi. An int[] of any other
     * length is dropped. Every other event counts as a use.
     */
    public void update(PlayerModel pm) {
        if(isMethodRunning())
            return;
        if(ebuf.size() > 0) {
            AmpedEvent event = (AmpedEvent)ebuf.remove(0);
            if(event.id == 36) {
                BasicAmpedEvent e2 = (BasicAmpedEvent)event;
                if(e2.args != null && e2.args[0] instanceof int[]) {
                    int[] ids = (int[])e2.args[0];
                    if(ids.length == 1)
                        decrease(ids[0]);
                }else
                    charge(e2.argi);
            }else
                use(event);
        }
    }

    public void canvasScript(String scr) {
        canvasScript(scr, true);
    }
    
    /**
     * The expand flag has no effect here; without a "canvas" child the call does nothing.
     */
    public void canvasScript(String scr, boolean expand) {
    	if(canvas == null) return;
        canvas.setVisible(true);
        canvas.startScript(scr);
    }

    /**
     * Does nothing until init or reset has set pm.
     */
    public void processAmpedEvent(AmpedEvent event) {
        if(pm == null)
            return;
        GetAmped2 amped = GetAmped2.getAmped2();
        switch(event.id) {
            // A full restock: it drops queued charge events, clears the icons, cancels the running
            // method so update can drain at once, then queues one charge per filled stock entry.
            case 55:
            case 111:
                totalnum = pm.wpnum;
                for(Iterator it = ebuf.iterator();it.hasNext();) {
                    Object o = it.next();
                    if(o instanceof BasicAmpedEvent)
                        if(((BasicAmpedEvent)o).id == 36)
                            it.remove();
                }
                // The slot count comes from the maxstock of the weapon at the head of the stock,
                // or 1 in LAN play.
                int wid = pm.wpstock[0];
                WeaponData wpd = GameSetting.getSetting().getWeapon(wid);
                pm.countWeapons();
                if(amped != null && amped.isLanPlay()) {
                    wpnum = 1;
                }else{
                if(wpd != null) wpnum = wpd.maxstock;
                }
                for(int i = 0; i < 9; i++)
                    icon[i].setWeapon(0);
                cancelMethod();
                int i = 0;
                for(; i < wpnum;i++) {
                    if(pm.wpstock[i] == 0) break;
                    ebuf.add(BasicAmpedEvent.create(pm.getID(), 36, pm.wpstock[i]));
                    slots[i].setVisible(true);
                }
                for(; i < 8; i++)
                    slots[i].setVisible(false);
                break;
            // Queued unless in LAN play; update later handles it through use.
            case 41:
                if(amped != null && amped.isLanPlay()) {
                    break;
                }
                ebuf.add(event);
                break;
            case 36:
                if(amped != null && amped.isLanPlay()) {
                    break;
                }
                if(event instanceof BasicAmpedEvent) {
                    BasicAmpedEvent e2 = (BasicAmpedEvent)event;
                    // a two-element argument asks to refill the stock by the given amount (-1 means full)
                    if(e2.args != null && e2.args[0] instanceof int[] && ((int[])e2.args[0]).length == 2) {
                        int num = ((int[])e2.args[0])[0];
                        // If the stock head holds a weapon other than pm.wpid, the refill uses the
                        // stock head weapon; otherwise it uses pm.wpid.
                        boolean spwp = (pm.wpstock[0] != 0) && pm.wpid != 0 && pm.wpstock[0] != pm.wpid;
                        int _wid = spwp ? pm.wpstock[0] : pm.wpid;
                        WeaponData _wpd = GameSetting.getSetting().getWeapon(_wid);
                        if(_wpd == null)
                            break;
                        if(num == -1)
                            num = _wpd.maxstock;
                        for(i = 0; i < _wpd.maxstock; i++) {
                            slots[i].setVisible(true);
                        }
                        for(i = _wpd.maxstock; i < 8; i++) {
                            slots[i].setVisible(false);
                        }
                        // Counts this panel's filled icons, not the model's stock.
                        int count = countWeapons();

                        // Example: maxstock 3, one icon filled, num -1 becomes 3 and is cut to 2,
                        // so wpnum becomes 3 and two charges are queued.
                        if(_wpd.maxstock - count < num)
                            num = _wpd.maxstock - count;
                        wpnum = count + num;
                        for(i = 0; i < num; i++)
                            ebuf.add(BasicAmpedEvent.create(pm.getID(), 36, _wid));
                        break;
                    }
                }
                ebuf.add(event);
                break;
            // Resizes the slots and queues charges for the model's weapon count without clearing
            // icons or the queue.
            case 37:
                int wid2 = pm.wpstock[0];
                WeaponData wpd2 = GameSetting.getSetting().getWeapon(wid2);
                int count = pm.countWeapons();
                if(amped != null && amped.isLanPlay()) {
                    wpnum = 1;
                }else{
                if(wpd2 != null) wpnum = wpd2.maxstock;
                }
                for(i = 0; i < wpnum; i++) {
                    slots[i].setVisible(true);
                }
                for(i = wpnum; i < 8; i++) {
                    slots[i].setVisible(false);
                }
                for(i = 0;i < count; i++) {
                    ebuf.add(BasicAmpedEvent.create(pm.getID(), 36, pm.wpstock[i]));
                }
                break;
        }
    }

    /**
     * Moves each icon one place to the right, pushes the last into icon[wpnum] with a "clear"
     * animation, and puts wid at the front. Example: wpnum 2 and icons [a,b] give icons [wid,a]
     * with icon[2] = b.
     */
    void charge(int wid) {
        if(reloading) {
            performMethod("reloadEnd");
            reloading = false;
        }
        icon[wpnum].setWeapon(icon[wpnum - 1].wid);
        icon[wpnum].counter.performMethod("clear");
        for(int i = wpnum - 1; i >= 1; i--) {
            icon[i].setWeapon(icon[i - 1].wid);
            icon[i].counter.performMethod(i == 1 ? "rshift1" : "rshift2");
        }
        icon[0].setWeapon(wid);
        icon[0].counter.performMethod("charge");
        performMethod("charge");
        totalnum--;
        GetAmped2 amped = GetAmped2.getAmped2();
        if(amped != null && amped.isLanPlay()) {
            num.setText("");
        }else{
        // The count shows only while charges remain and the equipped weapon matches the stock
        // head.
        if(totalnum > 0 && pm.wpid == pm.wpstock[0])
            num.setText(Integer.toString(totalnum));
        else
            num.setText("");
        }
        playSound(419);
    }

    /**
     * A PlayerAttackEvent with comboidx 15 leaves the strip unchanged. Otherwise the front weapon
     * moves to the "use" icon and the rest shift left, with icon[wpnum] emptied first so the last
     * position becomes empty.
     */
    void use(AmpedEvent e) {
        if(e instanceof PlayerAttackEvent && ((PlayerAttackEvent)e).comboidx == 15)
            return;
        use.setWeapon(icon[0].wid);
        use.counter.performMethod("clear");
        icon[wpnum].setWeapon(0);
        for(int i = 0; i < wpnum; i++) {
            icon[i].setWeapon(icon[i + 1].wid);
            icon[i].counter.performMethod(i == 0 ? "lshift1" : "lshift2");
        }
        // An empty front icon plays "clear", then "reload" if the model still has stock, or
        // "empty" if not; otherwise "remove" plays.
        if(icon[0].wid == 0) {
            performMethod("clear");
            if(pm.wpnum > 0) {
                performMethod("reload");
                reloading = true;
            }else
                performMethod("empty");
        }else
            performMethod("remove");
    }

    /**
     * Empties up to num filled icons, starting from the highest index, without shifting; -1 means
     * all. Example: wpnum 3, icons [a,b,0] and num 1 clear b, a stays in front, and "remove"
     * plays.
     */
    void decrease(int num) {
        if(num == -1)
            num = wpnum;
        int clr = 0;
        for(int i = wpnum - 1; i >= 0; i--) {
            if(icon[i].wid != 0) {
                icon[i].wid = 0;
                icon[i].counter.performMethod("clear");
                clr++;
                if(clr >= num)
                    break;
            }
        }
        if(clr == 0)
            return;
        if(icon[0].wid == 0) {
            performMethod("clear");
            if(pm.wpnum > 0) {
                performMethod("reload");
                reloading = true;
            }else
                performMethod("empty");
        }else
            performMethod("remove");
    }

    /**
     * Counts over all nine icons, including the overflow icon at index wpnum.
     */
    int countWeapons() {
        int cnt = 0;
        for(int i = 0; i < icon.length; i++) {
            if(icon[i].wid != 0)
                cnt++;
        }
        return cnt;
    }

    class Icon {
        Container counter;
        ImageFigure image;
        ImageFigure shadow;
        int wid;

        void setContainer(Container cont) {
            counter = cont;
            image = (ImageFigure)findNamedFigure("i", cont);
            shadow = (ImageFigure)findNamedFigure("s", cont);
        }

        /**
         * Id 0 hides the image and its shadow; any other id loads that weapon's icon, with a
         * "res:" prefix, into both.
         */
        void setWeapon(int id) {
            wid = id;
            if(wid == 0) {
                image.setVisible(false);
                shadow.setVisible(false);
            }else{
                WeaponData wp = GameSetting.getSetting().getWeapon(wid);
                image.setVisible(true);
                shadow.setVisible(true);
                image.setImageName("res:" + wp.getIcon());
                shadow.setImageName("res:" + wp.getIcon());
            }
        }
    }

	@Override
	public boolean isControllerTarget() {
		return true;
	}
}
