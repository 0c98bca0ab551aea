/*
 * Combo box of sort choices that reorders the icon array of an ItemIconBoard2. addItem stores one
 * sort id for each entry and shows its name from GameSetting. sort reads the id of the selected
 * entry and either sorts board.icons in place with IconsSort or, for id 0, restores the icon
 * copies taken when the board was set. When the board is swapable and swapped, save writes the
 * current icon order back into the board's items and takes fresh copies. A board and addItem are
 * needed before sort, which reads board, icons and sortids.
 */
package ga2.laf.amped2;

import ga2.data.UserItems;
import ga2.setting.GameSetting;

import java.util.Arrays;
import java.util.Comparator;

public class AmpedSortComboBox extends AmpedComboBox2 {

	int selected;
	int[] sortids;
	/**
	 * Each icon is cloned, not just the array. Sorting board.icons therefore leaves these in the
	 * order they had when the board was set.
	 */
	ItemIconBoard2.Icon[] icons;
	ItemIconBoard2 board;


	public AmpedSortComboBox(ItemIconBoard2 iib) {
		if(iib==null)return;
		icons = new ItemIconBoard2.Icon[iib.icons.length];
		for(int i=0;i<iib.icons.length;i++){
			icons[i] = iib.icons[i].clone();
		}
		board = iib;
		selected = (super.getSelectedIndex()>=0)?sortids[super.getSelectedIndex()]:0;
	}

	public void setItemIconBoard(ItemIconBoard2 iib){
		if(iib==null)return;
		icons = new ItemIconBoard2.Icon[iib.icons.length];
		for(int i=0;i<iib.icons.length;i++){
			icons[i] = iib.icons[i].clone();
		}
		board = iib;
	}


	public void setSelectedIndex(int idx){
		// Indices outside the sort-id list are ignored, and both the stored and the displayed
		// selection stay as they were.
		if(idx>=0 && idx < sortids.length){
			selected = idx;
			super.setSelectedIndex(idx);
		}else{
			return;
		}
	}

	public int getSelected(){return selected;}


	public void addItem(int[] sd){
		// Each call replaces the id list. Id l pairs with the l-th name added in this loop.
		sortids = new int[sd.length];
		for(int l=0;l<sd.length;l++){
			super.addItem(GameSetting.getSetting().getSortName(sd[l]));
			sortids[l] = sd[l];
		}
	}


	public void sort() {
		if(board==null)return;
		selected = super.getSelectedIndex();
		if(sortids[selected]==0){
			defaultsort();
		}else{
			// Arrays.sort on objects is stable, so icons that compare equal keep their current
			// relative order.
			Arrays.sort(board.icons,new IconsSort(sortids[selected]));
		}
	}

	public void defaultsort(){
		if(board==null||icons==null)return;
		board.icons = (ItemIconBoard2.Icon[])icons.clone();
		save();
	}


	public void save() {
		if(board.swapable&&board.swaped){
			UserItems items = board.items.clone();
			// Position of the first stored icon's item, looked up in a copy of the items. It is
			// the base slot: the i-th icon on the board is placed at idx+i.
			int idx = items.itemIndexOf(icons[0].item.kind,icons[0].item.id);
			for(int i=0;i<board.getItemSize(true);i++){
				board.items.swapPlacement(board.itemAt(i).kind,board.itemAt(i).id,idx+i);
			}
			icons = new ItemIconBoard2.Icon[board.icons.length];
			for(int i=0;i<icons.length;i++){
				icons[i] = board.icons[i].clone();
			}
		}
	}


	/**
	 * True for the nine kinds listed and no others. outRank uses it to send their id-0 item to the
	 * front.
	 */
	public static boolean outCheck(byte kind){
		if(kind==1||
			kind==4||
			kind==5||
			kind==7||
			kind==8||
			kind==18||
			kind==9||
			kind==12||
			kind==16) return true;
		return false;
	}


	public class IconsSort implements Comparator {

		public static final int ASC = 1;

		public static final int DESC = -1;

		private int sort = ASC;
		private int kind  = -1;
	
		public IconsSort(int _kind){
			kind = _kind;
		}
	
		public int compare(Object first, Object second) {
			// Kinds 1 to 10 split first by outRank. An empty slot against an item gives 1-0=1, so
			// the empty one sorts after. Two empty slots give 0 and never reach the item
			// comparisons, which read the item.
			if(kind>=1&&kind<=10){
				int out0 = outRank(first), out1 = outRank(second);
				if(out0!=out1||out0!=0) return out0-out1;
			}
			switch(kind){
				case 1:
					return namesort(first,second);
				case 2:
					// Even kinds set the direction to DESC, which multiplies the base comparison
					// by -1. Odd kinds leave the field as it is.
					sort = DESC;
					return namesort(first,second);
				case 3:
					return timesort(first,second);
				case 4:
					sort = DESC;
					return timesort(first,second);
				case 5:
					return numsort(first,second);
				case 6:
					sort = DESC;
					return numsort(first,second);
				case 7:
					return attrsort(first,second);
				case 8:
					sort = DESC;
					return attrsort(first,second);
				case 9:
					return idsort(first,second);
				case 10:
					sort = DESC;
					return idsort(first,second);
				default:
					return 0;
			}
		}
	
		// Empty slots sort last and the none item (id 0, or a negative id) first, whichever icon
		// comes first in the call, so every sort keeps one order.
		private int outRank(Object o){
			ItemIconBoard2.Icon icon = (ItemIconBoard2.Icon)o;
			if(icon.getItem()==null) return 1;
			if(AmpedSortComboBox.outCheck(icon.getItem().kind)&&icon.getItem().id==0) return -1;
			return icon.getItem().kind!=9&&icon.getItem().id<0?-1:0;
		}
	
		private int namesort(Object first, Object second){
	
			String name0 = ((ItemIconBoard2.Icon)first).getItem().getName();
			String name1 = ((ItemIconBoard2.Icon)second).getItem().getName();
			return name0.compareTo(name1)*sort;
		}
	
		private int timesort(Object first, Object second){
	
			long time0 = ((ItemIconBoard2.Icon)first).getItem().gettime;
			long time1 = ((ItemIconBoard2.Icon)second).getItem().gettime;
			int r = 1;
			if(time0 == time1) {
				r = 0;
			} else if(time0 < time1) {
				r = -1;
			}
			return r * sort;
	
		}
	
		private int numsort(Object first, Object second){
	
			int num0 = ((ItemIconBoard2.Icon)first).getItem().num;
			int num1 = ((ItemIconBoard2.Icon)second).getItem().num;
			int r = 1;
			if(num0 == num1) {
				r = 0;
			} else if(num0 < num1) {
				r = -1;
			}
			return r * sort;
	
		}
	
		private int attrsort(Object first, Object second){
	
			GameSetting set = GameSetting.getSetting();
	
			// Compares the attribute strings of the accessory entries looked up by each item's id.
			String name0 = set.getAccs(((ItemIconBoard2.Icon)first).getItem().id).getAttr();
			String name1 = set.getAccs(((ItemIconBoard2.Icon)second).getItem().id).getAttr();
			return name0.compareTo(name1)*sort;
		}
	
		private int idsort(Object first, Object second){
	
			int id0 = ((ItemIconBoard2.Icon)first).getItem().id;
			int id1 = ((ItemIconBoard2.Icon)second).getItem().id;
	
			// r becomes -1, 0 or 1 and is then multiplied by sort. Comparing directly instead of
			// subtracting avoids int overflow.
			int r = 1;
			if(id0 == id1) {
				r = 0;
			} else if(id0 < id1) {
				r = -1;
			}
			return r * sort;
		}
	}
}
