/*
 * Runs material crafting: Info names a core material plus extra materials, checkValid tests
 * whether an inventory can pay for and satisfy them, alchemy rolls the outcome, and apply charges
 * the cost and exchanges the materials for the result. Force totals the materials' stats, capacity
 * and success rate, starting from the core's rate scaled to a per-mille value. alchemy seeds its
 * Random with the given time, so the same time and inputs always give the same result. alchemy
 * reads the core without null checks and apply checks nothing itself, so both depend on checkValid
 * having passed.
 */
package ga2.data;

import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Random;

import raldelin.geom.KMath;
import raldelin.util.Inttable;

public class AlchemyMachine{
    public static class Info implements Externalizable{
	private static final Material[] EMPTY_MATERIALS=new Material[0];
        public int coreid;
        public Material[] material;
    	public Info(){
            material=EMPTY_MATERIALS;
	}
        /**
         * Lists the items a run consumes: the core with count 1 first, then each material with its
         * own count, all in item category 12, the one that checkValid counts and apply removes.
         */
        public UserItems.Item[] getUseItems(){
            UserItems.Item[] items=new UserItems.Item[material.length+1];
            int c=0;
            items[c++]=new UserItems.Item((byte)12, coreid, 1, 0, 0L, 0);
            for(int i=0;i<material.length;i++)
                items[c++]=new UserItems.Item((byte)12, material[i].id, material[i].num, 0, 0L, 0);
            return items;
        }
        /**
         * coreid is read as a short, while material comes through readObject and may be null.
         */
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
            coreid=in.readShort();
            material=(Material[])in.readObject();
        }
        public void writeExternal(ObjectOutput out) throws IOException{
            out.writeShort(coreid);
            out.writeObject(material);
        }
    }

    public static class Material implements Externalizable{
        public int id;
        public int num;
        public MaterialData getMaterialData(){
            return GameSetting.getSetting().getMaterial(id);
        }
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
            id=in.readShort();
            num=in.readShort();
        }
        public void writeExternal(ObjectOutput out) throws IOException{
            out.writeShort(id);
            out.writeShort(num);
        }
    }

    public static class Force{
        /**
         * capacity starts at 200 and grows with each material's alchemycap, but getCapacity never
         * reports more than 500.
         */
        public static final int DEFAULT_CAPACITY=200;
        public static final int MAX_CAPACITY=500;

        public int power, trick, life;
        public int capacity;
        public int successrate;

        public Force(){
            reset();
        }

        public Force(MaterialData.AlchemyData core){
            this();
            setCore(core);
        }

        public void reset(){
            power=trick=life=0;
            capacity=DEFAULT_CAPACITY;
            successrate=0;
        }

        /**
         * Multiplies the core rate by 10 to put it on the 0..999 roll used in alchemy; e.g. 30
         * becomes 300, a 30% chance before limits apply.
         */
        public void setCore(MaterialData.AlchemyData core){
            if(core!=null){
                successrate=core.successrate*10;
            }
        }

        public void add(Material material){
            if(material!=null)
                add(material.getMaterialData(), material.num);
        }

        /**
         * Each total grows by the material's value times num; a null material adds nothing.
         */
        public void add(MaterialData md, int num){
            if(md!=null){
                power+=md.power*num;
                trick+=md.trick*num;
                life+=md.life*num;
                capacity+=md.alchemycap*num;
                successrate+=md.alchemyrate*num;
            }
        }

        /**
         * Keeps the rate between 5 and the capped capacity; e.g. a rate of 300 with capacity 200
         * gives 200, a 20% chance.
         */
        public int getSuccessRate(){
            return KMath.clamp(successrate, 5, getCapacity());
        }

        public int getCapacity(){
            return Math.min(capacity, MAX_CAPACITY);
        }
    }

    /**
     * Fails unless the player has the alchemy cost and owns a core that exists and has alchemy
     * data. Counts are summed per id with the core counted once, so a core id also listed as a
     * material needs more; e.g. core 5 with material {5,2} needs three. Each total must be
     * positive and owned, and the materials' summed power, trick and life, core excluded, must
     * reach the core's requirements.
     */
    public static boolean checkValid(Info info, UserItems items){
        GameSetting set=GameSetting.getSetting();
        if(items.getGameMoney()<set.alchemycost)
            return false;
        MaterialData md=set.getMaterial(info.coreid);
        if(md!=null && md.alchemy!=null){
            if(items.hasItems(12, info.coreid)<1)
                return false;
            Inttable mat=new Inttable();
            mat.put(info.coreid, 1);
            for(int i=0;i<info.material.length;i++){
                int id=info.material[i].id;
                int num=info.material[i].num;
                if(set.getMaterial(id)==null){
                    return false;
                }
                Integer c=(Integer)mat.get(id);
                if(c==null){
                    c=num;
                }else{
                    c=c+num;
                }
                mat.put(id, c);
            }
            Inttable.Iterator itr=mat.iterator();
            while(itr.next()){
                int mc=items.hasItems(12, itr.key());
                // every required count must be positive and covered by the owned items
                if(((Integer)itr.value()).intValue()<=0 ||
                   mc < ((Integer)itr.value()).intValue())
                    return false;
            }
            {
                int power=0;
                int trick=0;
                int life=0;
                for(int i=0;i<info.material.length;i++){
                    int id=info.material[i].id;
                    MaterialData m=set.getMaterial(id);
                    if(m==null){
                        return false;
                    }
                    power+=m.power*info.material[i].num;
                    trick+=m.trick*info.material[i].num;
                    life+=m.life*info.material[i].num;
                }
                md=set.getMaterial(info.coreid);
                if(md!=null && md.alchemy!=null){
                    if(power < md.alchemy.reqpower ||
                       trick < md.alchemy.reqtrick ||
                       life < md.alchemy.reqlife){
                        return false;
                    }
                }else{
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns {item, code}: code 0 when the success item can be obtained, 1 when a sub-success
     * item is used instead, and 2 for a failure item. The success pick ignores what the inventory
     * can accept, while the fallback lists offer only obtainable items. The item may be null if no
     * candidate remains.
     */
    public static Object alchemy(
        String makername, UserItems items, Info info, long time)
    {
        GameSetting set=GameSetting.getSetting();
        MaterialData.AlchemyData core=set.getMaterial(info.coreid).alchemy;
        Force force=new Force(core);
        for(int i=0;i<info.material.length;i++){
            force.add(info.material[i]);
        }
        // The roll and each create call take numbers from this generator in turn, so reordering
        // those calls changes the outcome for a given time.
        Random r=new Random(time);
        
        UserItems.Item get;
        int serif;
        if(r.nextInt(1000)<force.getSuccessRate()){
            //success
            UserItems.Item tmp=create(null, core.success, r);
            if(items.isGetable(tmp)){
                get=tmp;
                serif=0;
            }else{
                tmp = null;
                if(core.subsuccess!=null){
                    tmp=create(items, core.subsuccess, r);
                }
                if(tmp!=null){
                    serif=1;
                }else{
                    tmp=create(items, core.failure, r);
                    serif=2;
                }
                get=tmp;
            }
        }else{//failure
            UserItems.Item tmp=create(items, core.failure, r);
            get=tmp;
            serif=2;
        }
        if(get!=null){
            AmpedItem ai=get.getAmpedItem();
            // Only accessories with a uniqname record the maker's name.
            if(ai instanceof AccessoryData && ((AccessoryData)ai).uniqname!=null)
                get.makername=makername;
            get.gettype=20;
            get.gettime=time;
        }
        return new Object[]{get, serif};
    }
    
    /**
     * Weighted pick: when an inventory is given, only obtainable entries stay in the list; a roll
     * in 0..max-1 is then reduced by each rate until it goes negative. E.g. rates 10 and 30 give
     * max 40, and a roll of 25 leaves 15 and then -15, choosing the second. Returns a clone, or
     * null when no entry or no positive total remains.
     */
    private static UserItems.Item create(
        UserItems items, MaterialData.AlchemyData.Item[] list, Random r)
    {
        int max=0;
        MaterialData.AlchemyData.Item[] tmplist=new MaterialData.AlchemyData.Item[list.length];
        int c=0;
        for(int i=0;i<list.length;i++){
            if(items==null || items.isGetable(list[i])){
                max+=list[i].rate;
                tmplist[c++]=list[i];
            }
        }
        if(max>0){
            int tmp=r.nextInt(max);
            for(int i=0;i<c;i++){
                tmp-=tmplist[i].rate;
                if(tmp<0){
                    return (UserItems.Item)tmplist[i].clone();
                }
            }
            return null;
        }
        return null;
    }
    
    /**
     * Charges the cost, removes the core and each material, and adds the result, with no checks of
     * its own; returns the cost charged.
     */
    public static int apply(UserItems items, UserItems.Item get, Info info) throws AmpedException{
        GameSetting set=GameSetting.getSetting();
        int cost=set.alchemycost;
        items.addGameMoney(-cost);
        items.removeItem(12, info.coreid, 1);
        for(int i=0;i<info.material.length;i++)
            items.removeItem(12, info.material[i].id, info.material[i].num);
        items.addItem(get);
        return cost;
    }
}
