/*
 * Child components are stacked vertically at full container width, each below the previous one
 * with a gap of margin pixels, while cursy tracks their summed height. addList appends at the
 * current bottom, and updateLayout repositions each ComponentEntry using its existing height.
 * getPreferredSize runs the layout again and reports the parent's width together with the stacked
 * height.
 */
package tool;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;

/**
 * コンポーネントをProperty風に表示するパネルクラス。
 */
public class ComponentList extends Container{
  
  // 一つのセルの高さ
  int cellheight = 16;
  // コンポーネント間の隙間
  int margin = 2;
  // 一つ前のコンポーネント表示終了位置
  int nexty;
  // 現在の高さの計算結果
  int cursy = 0;
  
  @Override
  public void updateLayout(){
    // With margin 2 and heights 16 and 20, the first child lands at y 2, the second at 2+2+16=20,
    // and the preferred height is 2+2*2+36=42.
    cursy = 0;
    for(int i=0;i<getComponentCount();i++){
      Entry e = entryAt(i);
      if(e instanceof ComponentEntry){
	Component c = ((ComponentEntry)e).getComponent();
	c.setRect(0,margin+i*margin+cursy,bnd.w,c.bnd.h);
	cursy+=c.bnd.h;
      }
    }
  }
  @Override
  public void clear(){
    super.clear();
    cursy=0;
  }
  public void setCellHeight(int h){
    cellheight=h;
  }
  public void setCellMargin(int m){
    margin=m;
  }
  public void addList(Component c){
    addList(c,cellheight);
  }
  public void addList(Component c,int h){
    c.setRect(0,margin+getComponentCount()*margin+cursy,bnd.w,h);
    cursy+=h;
    add(c);
  }
  public void insertList(Component c,int h,int i){
    c.setRect(0,margin+(i+1)*margin+h*(i+1),bnd.w,h);
    cursy+=h;
    insert(c,i+1);
  }
  // レイアウトを更新してから推奨サイズを算出する。
  @Override
  public Vector2D getPreferredSize(Vector2D buf){
    updateLayout();
    // The parent's width is used when a parent exists, so the list matches its container.
    float w = getParent()!=null?((Container)getParent()).bnd.w:bnd.w;
    float h = margin + getComponentCount()*margin+cursy;
    return buf.set(w,h);
  }
  public Vector2D getPreferredSize2(Vector2D buf){
    updateLayout();
    float w = getParent()!=null?((Container)getParent()).bnd.w:bnd.w;
    float h = margin + getComponentCount()*margin+cursy;
    return buf.set(w,h);
  }
}
