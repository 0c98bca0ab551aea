/*
 * A list panel of color swatches that fires an action only when a press and the following release
 * land on the same item.
 */
package tool.builder.ui;

import raldelin.kwt.ListCellRenderer;
import raldelin.kwt.ListPanel;
import raldelin.kwt.Rectangle;
import raldelin.kwt.event.MouseEvent;

public class ColorListPanel extends ListPanel{

	int pos = -1;

	public ColorListPanel(){
		this(Rectangle.class.getName());
	}
	public ColorListPanel(String clazzName){
		super(clazzName);
	}

	@Override
	public ListCellRenderer createListCellRenderer(String clazzName){
		return new ColorListCellRenderer();
	}

	@Override
	public void mousePressed(MouseEvent e){
		super.mousePressed(e);

		int i = locationToIndex(e.getX(),e.getY());
		if(i >= 0){
			pos = i;
		}
	}

	public void mouseReleased(MouseEvent e){
		super.mouseReleased(e);

		// 押したのと同じ項目で離されたときだけアクションを送る
		int i = locationToIndex(e.getX(),e.getY());
		if(i >= 0 && pos == i){
			// The command is the item index as a decimal string; for example, item 3 sends "3".
			setActionCommand(pos+"");
			postActionEvent(e.getModifiers());
		}
	}
}
