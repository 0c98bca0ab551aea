/*
 * Lets the player pick a base accessory, an optional mix accessory and up to six materials for a
 * mix, shows the resulting min/max bars, and enables OK only when an accessory and at least one
 * material are chosen. setData must run after construction and before any interaction, since most
 * methods read info and items. Selections flow from EquipButton actions through setMaterial,
 * filterSkillLevel and setMaterials, which redraws the buttons and ForcePanel. When mix slots are
 * enabled, StockHandler keeps per-slot material lists in the items parameter 18 map, keyed by slot
 * index. The caller reads the outcome through getEvent, getResult and getMatList.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.AccessoryData;
import ga2.data.MaterialData;
import ga2.data.MixMachine;
import ga2.data.SkillData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.EquipButton;
import ga2.setting.GameSetting;

import java.util.HashMap;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;

public class MixSelectPanel extends Container{

    /**
     * Six markers, each hidden until it is set to a non-zero value.
     */
    class ForcePanel{
        Container cnt;
        Container pmin;
        Container pmax;
        Container tmin;
        Container tmax;
        Container lmin;
        Container lmax;

        void setContainer(Container c){
            cnt=c;
            pmin=(Container)findNamedComponent("pmin",c);
            pmax=(Container)findNamedComponent("pmax",c);
            tmin=(Container)findNamedComponent("tmin",c);
            tmax=(Container)findNamedComponent("tmax",c);
            lmin=(Container)findNamedComponent("lmin",c);
            lmax=(Container)findNamedComponent("lmax",c);
            pmin.setVisible(false);
            pmax.setVisible(false);
            tmin.setVisible(false);
            tmax.setVisible(false);
            lmin.setVisible(false);
            lmax.setVisible(false);
        }

        /**
         * pow[0..2] feed the min markers and pow[3..5] the max markers, in p, t, l order.
         */
        void set(int[] pow){
            set(pmin,pow[0]);
            set(tmin,pow[1]);
            set(lmin,pow[2]);
            set(pmax,pow[3]);
            set(tmax,pow[4]);
            set(lmax,pow[5]);
        }

        void set(Container c,int pow){
            // A zero value slides the marker back to 0 before hiding it. Otherwise the marker is
            // shown first and then moved to pow*0.1 capped at 10, e.g. 72 gives 7.2.
            if(pow==0){
                KWTMethod km=new KWTMethod().moveTo(0,7,true).setVisible(false);
                c.performMethod(km);
            }else{
                KWTMethod km=new KWTMethod().setVisible(true).moveTo(Math.min(10,pow*0.1f),7,true);
                c.performMethod(km);
            }
        }
    }

    /**
     * Drives up to nine stock slot buttons; sel is the selected slot or -1. The frames used are 0
     * for empty, 1 for stocked, 2 for hover and 3 for selected.
     */
    class StockHandler extends MouseAdaptor{

        Container cnt;
        Container[] st=new Container[9];
        int sel=-1;

        void setContainer(Container c){
            cnt=c;
            for(int l=0;l<st.length;l++){
                Container s=(Container)findNamedComponent("st"+l,c);
                if(s==null)continue;
                st[l]=s;
                // Only the first mixslotnum slots are clickable and numbered from 1. The rest are
                // hidden, and slots missing from the layout stay null.
                if(GameSetting.getSetting().mixslotnum>l){
                    s.setCursor(KWTManager.getLibrary().getCursor("finger"));
                    s.addMouseListener(this);
                    ((TextFigure)findNamedFigure("num",s)).setText(""+(l+1));
                }else{
                    st[l].setVisible(false);
                }
            }
        }

        void updateButton(HashMap m){
        	// Skips the selected slot so its selected frame stays. Slots with no saved list are
        	// left unchanged.
        	for (int i=0; i<GameSetting.getSetting().mixslotnum; i++) {
        		if(i!=sel && m.get(i)!=null){
                    st[i].skipFrameTo(isStock((int[])m.get(i)) ? 1 : 0);
                }
        	}
        }
        
        /**
         * Returns true only when slot i is unselected, has a saved list and still holds stock, so
         * mouseExited knows the frame is already set.
         */
        boolean updateButton(int i, HashMap m){
            if(i!=sel && m.get(i)!=null){
                if(isStock((int[])m.get(i))){
                    st[i].skipFrameTo(1);
                    return true;
                }
                else{
                    st[i].skipFrameTo(0);
                }
            }
            return false;
        }

        /**
         * A list counts as stocked if any non-zero id is still held as a kind 12 item with num
         * above 0.
         */
        boolean isStock(int[] id){
        	for (int i=0; i<id.length; i++) {
        		if(id[i]==0) continue;
        		UserItems.Item item=items.getItem(12,id[i]);
                if(item!=null && item.num>0) return true;
        	}
            return false;
        }

        void updateStocks(int id){
            select(id);
            setStock();
        }

        /**
         * A negative index does nothing. Clicking the selected slot again goes to cancel, which
         * returns true only if the player confirms clearing that slot's stock.
         */
        boolean select(int s){
            if(s<0)return false;
            if(sel==s){
                return cancel(s);
            }
            if(sel>=0)st[sel].skipFrameTo(0);
            st[s].skipFrameTo(3);
            sel=s;
            return true;
        }

        /**
         * A missing map or entry counts as no stock.
         */
        boolean isStock(int id){
            Object o=items.getParam(18);
            if(!(o instanceof HashMap))return false;
            HashMap m=(HashMap)o;
            if(m.get(id)!=null){
            	return isStock((int[])m.get(id));
            }
            return false;
        }

        /**
         * setMaterial runs while sel still equals s, so all six ids are zeroed both in mat and in
         * that slot's saved list.
         */
        boolean cancel(int s){
            if(!isStock(s))return false;
            if(!"yes".equals(AmpedPopupWindow.smallConfiemPopup("$mixmachine.confirm.stock.clear",stock.st[0],0)))return false;
            for(int i=0;i<6;i++){
                setMaterial(i,0);
            }
            return true;
        }

        /**
         * With no slot selected the list is six zeros, which clears every material. A saved list
         * is cloned so getStockID's zeroing leaves the stored entry intact.
         */
        void setStock(){
            int[] id=new int[6];
            if(sel!=-1){
                Object o=items.getParam(18);
                if(o instanceof HashMap){
                    HashMap m=(HashMap)o;
                    o=m.get(sel);
                    if(o instanceof int[]){
                        id=getStockID(12,(int[])((int[])o).clone());
                    }
                }
            }
            setMaterialList(id);
        }

        /**
         * Counts repeats of each id and zeros any occurrence beyond the number held, e.g. {7,7,7}
         * with two of item 7 held becomes {7,7,0}.
         */
        int[] getStockID(int kind,int[] id){
            HashMap m=new HashMap();
            for(int i=0;i<id.length;i++){
            	if(id[i]==0) continue;
                Object o=m.get(id[i]);
                int num= o==null ? 1 : ((Integer)o).intValue()+1;
                if(num>items.hasItems(kind,id[i])){
                    id[i]=0;
                }
                m.put(id[i],num);
            }
            return id;
        }

        int indexOf(Object src){
            if(src==null)return -1;
            for(int l=0;l<st.length;l++){
                if(st[l]==src){
                    return l;
                }
            }
            return -1;
        }

        /**
         * old is captured before select changes sel, so the previously selected slot can be
         * redrawn with its stock state.
         */
        public void mousePressed(MouseEvent e){
            int old=sel;
            if(select(indexOf(e.getSource()))){
            	playSound(1029);
                setStock();
                MixSelectPanel.this.updateStockButton(old);
            }
        }


        public void mouseEntered(MouseEvent e){
            int i=indexOf(e.getSource());
            if(sel==i)return;
            playSound(1003);
            st[i].skipFrameTo(2);
        }

        public void mouseExited(MouseEvent e){
            int i=indexOf(e.getSource());
            if(sel==i)return;
            // Leaving an unselected slot shows frame 1 if it has stock, else frame 0.
            if(!updateStockButton(i))
            	st[i].skipFrameTo(0);
        }
    }
    
    KWTStruct srt;
    Container ok;
    Container cancel;
    UserInfo info;
    UserItems items;
    EquipButton accs;
    /**
     * Material buttons; index l matches mat[l].
     */
    EquipButton[] mix=new EquipButton[6];
    EquipButton mixaccs;
    TextFigure accspow;
    UserItems.Item ai; //accs
    UserItems.Item mixai; //mix accs
    int[] mat=new int[6]; //6 material_item.id
    int event=-1; //-1=unselected 0=post 1=cancel
    ForcePanel force;
    StockHandler stock;

    public MixSelectPanel(){
    }

    /**
     * mix54 picks one of two layouts. mixaccs may be absent from the chosen layout and is
     * null-checked on each use.
     */
    public MixSelectPanel(boolean mix54){
        this();
        srt=LookAndFeel.getLAF().getKWTStruct(mix54 ? "kwtdocs/dlg/mix22.kwt" : "kwtdocs/dlg/mix12.kwt");
        setStruct(srt);
        bnd.set(srt.bnd);
        ok=(Container)findNamedComponent("ok",this);
        ok.addActionListener(this);
        cancel=(Container)findNamedComponent("cancel",this);
        cancel.addActionListener(this);
        accs=(EquipButton)findNamedComponent("accs",this);
        accs.addActionListener(this);
        accs.popuppos=3;
        for(int l=0;l<mix.length;l++){
            mix[l]=(EquipButton)findNamedComponent("mix"+l,this);
            mix[l].addActionListener(this);
            if(l==2 || l==5){
                mix[l].popuppos=4;
            }else{
                mix[l].popuppos=3;
            }
            mix[l].popupposy=2;
        }
        mixaccs=(EquipButton)findNamedComponent("mixaccs",this);
        if(mixaccs!=null){
            mixaccs.addActionListener(this);
            mixaccs.popuppos=3;
            mixaccs.popupposy=2;
        }
        accspow=(TextFigure)findNamedFigure("accspow",this);
        ok.setEnabled(false);
        force=new ForcePanel();
        force.setContainer((Container)findNamedComponent("force",this));
        // With mix slots enabled, the panel switches to frame 1 and grows 20 taller for the stock
        // row. Otherwise stock stays null, and callers check it or mixslotenabled before using it.
        if(GameSetting.getSetting().mixslotenabled){
            skipFrameTo(1);
            bnd.h+=20;
            stock=new StockHandler();
            stock.setContainer(this);
        }
    }

    /**
     * When a stock slot is selected, the value is mirrored into that slot's six-entry list in
     * parameter 18. The map or list is created on first use, and the map is put back so a new map
     * gets stored.
     */
    void setMaterial(int idx,int val){
        mat[idx]=val;
        if(stock!=null && stock.sel!=-1){
            Object o=items.getParam(18);
            if(!(o instanceof HashMap)){
                o=new HashMap();
            }
            HashMap m=(HashMap)o;
            o=m.get(stock.sel);
            int[] id;
            if(o==null){
                id=new int[6];
            }else{
                id=(int[])o;
            }
            id[idx]=val;
            m.put(stock.sel,id);
            items.putParam(18,m);
        }
    }
    
    /**
     * A null id starts from the equipped accessory and the current materials. Otherwise id
     * restores a getMatList triple.
     */
    public void setData(UserInfo ui,UserItems i,int[] id){
        info=ui;
        items=i;
        if(id==null){
            changeAccessory(ui.accs==0 ? null : i.getItem(5,ui.accs));
            changeMixAccessory(null);
            setMaterials();
        }else{
            setSelectList(id);
        }
        if(GameSetting.getSetting().mixslotenabled){
            updateStockButton();
        }
    }

    void updateStockButton(){
        Object o=items.getParam(18);
        if(!(o instanceof HashMap))return;
        stock.updateButton((HashMap)o);
    }
    
    boolean updateStockButton(int i){
        Object o=items.getParam(18);
        if(!(o instanceof HashMap))return false;
        return stock.updateButton(i, (HashMap)o);
    }

    /**
     * Returns accessory id, mix accessory id and selected stock slot, each 0 when absent, so no
     * slot and slot 0 both give 0.
     */
    public int[] getMatList(){
        return new int[]{
            ai==null ? 0 : ai.id,
            mixai == null ? 0 : mixai.id,
            stock==null ? 0 : 
            (stock.sel==-1 ? 0 : stock.sel)
        };
    }

    void setSelectList(int[] id){
        // An id of 0 falls back to the equipped accessory, or null when none is equipped.
        ai = id[0]==0 ? ( info.accs==0 ? null : items.getItem(5,info.accs)) : items.getItem(5,id[0]) ;
        mixai = id[1]==0 ? null : items.getItem(5,id[1])  ;
        changeAccessory(ai);
        changeMixAccessory(mixai);
        if(stock!=null){
            // -1 is treated as 0. updateStocks selects that slot, or cancels it if already
            // selected, then loads its saved materials.
            stock.updateStocks(id[2]==-1 ? 0 : id[2]);
        }
    }

    /**
     * Ids no longer held are stored as 0 before the buttons are redrawn.
     */
    void setMaterialList(int[] id){
        if(id==null)return;
        for(int i=0;i<6;i++){
        	if(!items.hasItem(new int[]{12,id[i]})){
        		setMaterial(i, 0);
        	} else {
        		setMaterial(i, id[i]);
        	}
        }
        setMaterials();
    }

    public int getRare(){
        return getRare(mat);
    }

    /**
     * Sums rare over the materials. Ids without MaterialData add nothing, and a null array gives
     * 0.
     */
    public static int getRare(int[] mixmat){
        int rare=0;
        if(mixmat!=null){
            for(int i=0;i<mixmat.length;i++){
                MaterialData data=GameSetting.getSetting().getMaterial(mixmat[i]);
                if(data!=null){
                    rare+=data.rare;
                }
            }
            return rare;
        }
        return rare;
    }

    public int getEvent(){
        return event;
    }

    /**
     * Drops zero entries and keeps order, e.g. {3,0,5,0,0,0} becomes {3,5}.
     */
    public int[] getMaterials(){
        //not include null item
        Inttable matlist=new Inttable();
        for(int i=0;i<mat.length;i++){
            if(mat[i]!=0) matlist.put(matlist.size(),mat[i]);
        }
        int[] _mat=new int[matlist.size()];        
        for(int i=0;i<matlist.size();i++){
            _mat[i]=((Integer)matlist.get(i)).intValue();
        }
        return _mat;
    }

    public UserItems.Item getAccs(){
        return ai;
    }

    /**
     * Both potential getters require ai to be set.
     */
    public int getAccsPotentialExp(){
        return items.getItemAdditionalData().getPotentialExp(ai.id);
    }

    public int getAccsPotentialSkillPow(){
        return ai.getPotentialSkillPow();
    }


    public UserItems.Item getMixAccs(){
        return mixai;
    }

    /**
     * Rebuilds the picker from all kind 5 items, marks the equipped one and reduces the mix
     * accessory on the board. ai is assigned before changeEnabled so OK reflects the new pick.
     */
    void changeAccessory(UserItems.Item i){
        accs.setItems(i,items.getItemList(5,false),null);
        accs.getIconBoard().equip(items.getItem(5,info.accs));
        accs.getIconBoard().reduce(mixai);
        ai=i;
        changeEnabled();
    }

    void changeMixAccessory(UserItems.Item i){
        if(mixaccs==null)return;
        mixaccs.setItems(i,items.getItemList(5,true),null);
        mixaccs.disableExpiredItem(items.getItemAdditionalData());
        mixaccs.getIconBoard().equip(items.getItem(5,info.accs));
        mixaccs.getIconBoard().reduce(ai);
        mixai=i;
        changeEnabled();
        if(mixai!=null){
            AccessoryData a=GameSetting.getSetting().getAccs(mixai.id);
            if(a!=null && a.mixskill!=null){
                // Difficulty is the sum of the mix skill's three requirements, e.g. 10+20+5 shows
                // 35.
                int pow=a.mixskill.reqpower+a.mixskill.reqtrick+a.mixskill.reqlife;
                accspow.setText(GameSetting.getSetting().getLocalText("$challenge.label.difficulty")+pow);
            }else{
                accspow.setText("");
            }
        }else{
            accspow.setText("");
        }
    }

    public Object getResult(){
        UserItems.Item accs=getAccs();
        UserItems.Item mixaccs=getMixAccs();
        int[] materials=getMaterials();
        if(accs!=null && materials!=null){
            // getMaterials never returns null, so only a missing accessory yields null.
            return new Object[]{0,accs.id,mixaccs!=null ? mixaccs.id : 0,materials};
        }
        return null;
    }

    /**
     * Every material button lists all held materials and reduces all six chosen ones. OK and the
     * force bars are then refreshed.
     */
    void setMaterials(){
        UserItems.Item i[]=new UserItems.Item[mix.length];
        for(int l=0;l<i.length;l++){
            i[l]=mat[l]>0 ? items.getItem(12,mat[l]) : null;
        }
        for(int l=0;l<mix.length;l++){
            mix[l].setItems(i[l],items.getItemList(12,true),null);
            for(int j=0;j<i.length;j++){
                mix[l].getIconBoard().reduce(i[j]);
            }
        }
        changeEnabled();
        MixMachine mm=GameSetting.getSetting().mixmachine;
        int[] pow=mm.getMinMax(mat,mixai==null ? 0 : mixai.id);
        // The bars are updated under PAINT_LOCK so a repaint does not see them half changed.
        synchronized(KWTManager.PAINT_LOCK) {
            force.set(pow);
        }
    }

    void changeEnabled(){
        ok.setEnabled(ai!=null && (mat[0]>0 || mat[1]>0 || mat[2]>0 || mat[3]>0 || mat[4]>0 || mat[5]>0));
    }
    public void actionPerformed(ActionEvent e){
        Object src=e.getSource();
        String cmd=e.getActionCommand();
        if(src==ok){
            // Disabling the parent blocks further input. event then reports 0 for OK or 1 for
            // cancel.
            getParent().setEnabled(false);
            playSound(1005);
            ok.performMethod("blink");
            event=0;
        }else if(src==cancel){
            getParent().setEnabled(false);
            playSound(1005);
            event=1;
        }else if(src==accs){
            if(cmd.equals("select")){
                changeAccessory((UserItems.Item)e.getArgument());
                // Each picker reduces the other's item, so the other one is rebuilt with its
                // current selection.
                changeMixAccessory(mixai);
            }
        }else if(mixaccs!=null && src==mixaccs){
            if(cmd.equals("select")){
                changeMixAccessory((UserItems.Item)e.getArgument());
                changeAccessory(ai);
            }
        }else{
            for(int l=0;l<mix.length;l++){
                if(src==mix[l]){
                    if(cmd.equals("select")){
                        int id=((UserItems.Item)e.getArgument()).id;
                        // The material is stored first so filterSkillLevel sees it, and
                        // setMaterials redraws from the filtered mat.
                        setMaterial(l,id);
                        filterSkillLevel(l);
                        setMaterials();
                    }
                }
            }
        }
    }

    /**
     * When invalidSkillLevel reports a level, a card of that level in another slot wins and the
     * new pick is cleared. Otherwise every other material whose card skill has that level is
     * cleared. A popup names which case applied.
     */
    private void filterSkillLevel(int sel){
        int level=MixMachine.invalidSkillLevel(mat);
        if(level!=-1){
            boolean setCard=false;
            GameSetting set=GameSetting.getSetting();
            for(int i=0;i<mat.length;i++){
                MaterialData m=set.getMaterial(mat[i]);
                if(m==null || i==sel)continue;
                SkillData sd=set.getSkill(m.cardskill);
                if(sd!=null && level==sd.skilllevel && m.isCard()){
                    setCard=true;
                    break;
                }
            }
            String key="$alchemy.skillcard.samelevel."+(setCard ? "card" : "material");
            AmpedPopupWindow.smallInfoPopup(key, mix[sel], 1);
            if(setCard){
                setMaterial(sel,0);
                return;
            }
            for(int i=0;i<mat.length;i++){
                MaterialData m=set.getMaterial(mat[i]);
                if(m==null || i==sel)continue;
                SkillData sd=set.getSkill(m.cardskill);
                if(sd!=null && level==sd.skilllevel){
                    setMaterial(i,0);
                }
            }
        }
    }

    /**
     * Ends the dialog only when the parent is an AmpedDialog.
     */
    public void close(){
        Component p=getParent();
        if(p instanceof AmpedDialog){
            ((AmpedDialog)p).end();
        }
    }
}
