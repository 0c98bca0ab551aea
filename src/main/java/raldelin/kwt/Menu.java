/*
 * A menu entry that holds a lazily created list of child MenuItems, which can include nested Menus
 * and the SEPARATOR entry. Shortcut lookup and containment search go depth-first through the
 * children, asking each child through its own MenuItem methods.
 */
package raldelin.kwt;

import java.util.ArrayList;

import raldelin.kwt.event.KeyEvent;

public class Menu extends MenuItem {

    /**
     * Null until the first addItem, and set back to null by removeAllItems; getItemAt is valid
     * only for 0 <= i < getItemSize().
     */
    ArrayList
        items;

    public Menu(String s){ this(s, null); }

    public Menu(String s, KeyStroke sc){
        super(s, sc);
    }

    public void removeAllItems(){ items = null; }

    public void addItem(MenuItem i){
        if(items == null){ items = new ArrayList(); }
        items.add(i);
    }

    public void addSeparator(){
        addItem(SEPARATOR);
    }

    public MenuItem getItemAt(int i){
        return (MenuItem)items.get(i);
    }

    public int getItemSize(){
        return items != null ? items.size() : 0;
    }

    /**
     * Returns the first match in item order, searching each child's subtree before moving to the
     * next child.
     */
    public MenuItem getShortcutMenu(KeyEvent e){
        if(items == null){ return null; }
        MenuItem i;
        for(int l = 0; l < items.size(); l++){
            if((i = getItemAt(l).getShortcutMenu(e)) != null){
                return i;
            }
        }
        return null;
    }

    /**
     * Compares by identity and returns the menu that directly holds mi, however deeply it is
     * nested.
     */
    public Menu getContainsMenu(MenuItem mi){
        if(items == null){ return null; }
        MenuItem i;
        for(int l = 0; l < items.size(); l++){
            i = getItemAt(l);
            if(i == mi){ return this; }
            if((i = i.getContainsMenu(mi)) != null){
                return (Menu)i;
            }
        }
        return null;
    }

    public int indexOf(MenuItem mi){
        if(items == null){ return -1; }
        for(int l = 0; l < items.size(); l++){
            MenuItem i = getItemAt(l);
            if(i == mi){ return l; }
        }
        return -1;
    }

}
