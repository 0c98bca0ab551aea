/*
 * Keeps the layer bookkeeping for the builder: per-key tables hold each layer's name, visible flag
 * and lock flag, and a separate priority array lists layer keys in display order, with position 0
 * at the top. Adding or inserting a layer shifts the priority entries down to open a slot and then
 * picks the lowest free key. Removing a layer clears its key slot and closes the gap. A separate
 * untyped clip list holds the objects gathered by a layer copy.
 */
package tool.builder.layer;

import java.util.ArrayList;

public class LayerData {
	
	/**
	 * Both key-indexed and position-indexed arrays have this size, so every layer key and every
	 * list position must stay below it.
	 */
	static final int LAYER_MAX = 200;
	
	/**
	 * Indexed by layer key: a slot holds its own key while the layer exists and -1 once it is
	 * free, which is what hasLayerKey and the key search look for.
	 */
	private int[] layerTable = new int[LAYER_MAX];
	private boolean[] lockTable = new boolean[LAYER_MAX];
	private boolean[] visibleTable = new boolean[LAYER_MAX];
	private String[] layernameTable = new String[LAYER_MAX];
	/**
	 * Indexed by list position: each position below layercount holds a layer key, and positions
	 * from layercount up hold -1.
	 */
	private int[] layerpriority = new int[LAYER_MAX];

	private ArrayList clipLayerList = new ArrayList();
	
	private int layercount=0;
	
	/**
	 * The key chosen by the most recent add or insert.
	 */
	private int layerkey = 1;
	
	/**
	 * The lock and visible tables keep their default false here; a layer's own flags are written
	 * when it is added.
	 */
	public LayerData(){
		for(int i=0;i<layernameTable.length;i++){
			layernameTable[i] = null;			
		}
		for(int i=0;i<layerTable.length;i++){
			layerTable[i] = -1;
		}

		for(int i=0;i<layerpriority.length;i++){
			layerpriority[i] = -1;
		}
	}
		
	/**
	 * Places a new layer at list position 0 with the lowest free key, visible and unlocked, and
	 * returns that key.
	 */
	public int addLayer(){
		
		// shift existing priorities down by one
		for(int i=layercount-1;i>=0;i--){
			setLayerPriority(i+1,getLayerPriority(i));
		}
		
		// The search restarts from 1 each time, so freed keys are reused: with keys 1, 2 and 3 in
		// use and 2 removed, the new layer gets key 2.
		layerkey = 1;
		layercount++;
		
		while(true){
			if(hasLayerKey(layerkey)){
				layerkey++;
			}else{
				break;
			}
		}
		
		// name starts with the visible and lock flags
		String name = "10\u30ec\u30a4\u30e4\u30fc"+layerkey;
		// The new key takes the top position freed by the shift above.
		setLayerPriority(0,layerkey);
		layerTable[layerkey] = layerkey;
		layernameTable[layerkey] = name;
		visibleTable[layerkey] = true;
		lockTable[layerkey] = false;
		return layerkey;
	}
	
	/**
	 * Like the no-argument addLayer, except the key search starts at _key, so a taken key moves to
	 * the next free one above it; the chosen key is not returned.
	 */
	public void addLayer(int _key,String name,boolean visible,boolean lock){
				
		// shift existing priorities down by one
		for(int i=layercount-1;i>=0;i--){
			setLayerPriority(i+1,getLayerPriority(i));
		}
		
		layercount++;
		layerkey = _key;
		
		while(true){
			if(hasLayerKey(layerkey)){
				layerkey++;
			}else{
				break;
			}
		}
		
		setLayerPriority(0,layerkey);
		layerTable[layerkey] = layerkey;
		layernameTable[layerkey] = name;
		visibleTable[layerkey] = visible;
		lockTable[layerkey] = lock;
	}
	
	/**
	 * The first argument is a list position: entries from there down shift one place and the new
	 * layer fills that position, with its key searched upward from _Key.
	 */
	public int insertLayer(int insert_Key, int _Key,String name,boolean visible,boolean lock){
		
		// shift priorities from the insert position down by one
		for(int i=layercount-1;i>=insert_Key;i--){
			setLayerPriority(i+1,getLayerPriority(i));
		}
		
		layercount++;
		layerkey = _Key;
		
		while(true){
			if(hasLayerKey(layerkey)){
				layerkey++;
			}else{
				break;
			}
		}
		
		setLayerPriority(insert_Key,layerkey);
		layerTable[layerkey] = layerkey;
		layernameTable[layerkey] = name;
		visibleTable[layerkey] = visible;
		lockTable[layerkey] = lock;
		return layerkey;
	}
	
	/**
	 * -1 marks free slots, so it is never reported as a key in use; any other value is found by a
	 * scan of the whole key table.
	 */
	public boolean hasLayerKey(int layerKey){
		if(layerKey==-1){
			return false;
		}
		for(int i=0;i<layerTable.length;i++){
			if(layerKey == layerTable[i]){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finds the lowest free key from 1 without reserving it, so a later add may take the same key.
	 */
	public int getNotLayerKey(){
		int key=1;
		while(true){
			if(hasLayerKey(key)){
				key++;
			}else{
				break;
			}
		}		
		return key;
	}
	
	/**
	 * Stored names carry two flag characters before the text and are returned trimmed; a negative
	 * key or an empty slot gives null.
	 */
	public String getLayerName(int layerkey){
		if(layerkey<0){
			return null;
		}
		if(layernameTable[layerkey] != null){
			return layernameTable[layerkey].trim();						
		}else{
			System.out.println("layer error  "+layerkey);
			return null;
		}
	}
	
	public void setLayerName(int layerkey,String name){
		layernameTable[layerkey] = name;
	}
	
	public int getLayerCount(){
		return layercount;
	}
	
	/**
	 * The key must still be in the priority list, since its position is looked up and used as the
	 * start of the shift loop.
	 */
	public void removeLayer(int layerKey){
		
		layerTable[layerKey] = -1;
		layernameTable[layerKey] = null;
		
		lockTable[layerKey] = false;
		visibleTable[layerKey] = true;
		
		
		// shift following priorities up by one
		int entryno = getLayerEntryNo(layerKey);
		// Each entry moves up one place and the -1 held at position layercount moves into the last
		// live position: with keys 4, 7, 9 and 7 removed, positions 0 to 2 become 4, 9, -1.
		for(int i=entryno;i<layercount;i++){
			setLayerPriority(i,getLayerPriority(i+1));
		}
		
		layercount--;
		
	}
	
	public boolean isLockLayer(int layerKey){
		return lockTable[layerKey];		
	}
	
	public void setLockLayer(int layerKey,boolean b){
		lockTable[layerKey] = b;
	}

	public boolean isVisibleLayer(int layerKey){
		return visibleTable[layerKey];
	}
	
	public void setVisibleLayer(int layerKey,boolean b){		
		visibleTable[layerKey] = b;
	}
	
	public int getLayerPriority(int No){
		return layerpriority[No];
	}	
	
	public void setLayerPriority(int entryNo,int pri){		
		layerpriority[entryNo] = pri;		
	}

	/**
	 * Only live positions are searched; a key not in the list gives -1.
	 */
	public int getLayerEntryNo(int layerKey){
		for(int i=0;i<layercount;i++){
			if(layerKey == layerpriority[i]){
				return i;
			}			
		}
		return -1;
	}
	
	// clip list
	public void addClipList(Object o){
		clipLayerList.add(o);
	}
	public void removeClipList(Object o){
		clipLayerList.remove(o);
	}
	public void clearClipList(){
		clipLayerList.clear();
	}
	public int getClipListSize(){
		return clipLayerList.size();
	}	
	/**
	 * ArrayList.toArray fills the given array if it is large enough and returns it, or otherwise
	 * returns a new array of the same type.
	 */
	public Object[] toArrayClipList(Object[] objs){
		return clipLayerList.toArray(objs);
	}
	/**
	 * The given list replaces the current one, so later clip-list calls act on the caller's list.
	 */
	public void setClipList(ArrayList a){
		clipLayerList = a;
	}
	public boolean isEmptyClipList(){
		return clipLayerList.isEmpty();
	}
}
