package tool;

import java.util.ArrayList;

import raldelin.kwt.Container;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.ItemListener;

public class FlatList extends Container implements ActionListener,ItemListener{
	ArrayList list = new ArrayList();
	ELabel label;
	BasicTextField text;
	FlatButton left;
	FlatButton right;

	int selectNo=-1;
	String log;

	public FlatList(String name){
		label = new ELabel(name);
		label.setRect(0,8,60,20);
		add(label);

		text = new BasicTextField("");
		text.setRect(94,8,150,20);
		text.setEditable(false);
		add(text);

		left = new FlatButton("\u0002");
		left.setRect(248,8,20,20);
		add(left);

		right = new FlatButton("\u0001");
		right.setRect(272,8,20,20);
		add(right);

		text.addActionListener(this);
		left.addActionListener(this);
		right.addActionListener(this);
	}

	public void addItem(Object o){
		if(list.size()==0){
			text.setText(o.toString());
			selectNo=0;
		}
		list.add(o);
	}

	public void removeAllItems(){
		for(int i=list.size()-1;i>=0;i--){
			list.remove(i);
		}
		selectNo=-1;
		text.setText("");
	}

	public int getSelectListNo(){
		return selectNo;
	}

	public void setBeforeSelectItem(){
		String name=null;
		log="";
		if(selectNo>0){
			int now=selectNo;
			selectNo--;
			for(int i=selectNo;i>=0;i--){
				name=list.get(i).toString();
				if(!name.equals("noname")){
					selectNo=i;
					break;
				}
			}
			if(name==null){
				selectNo=0;
			}else if(name.equals("noname")){
				selectNo=now;
				log = "これより前のパーツはありません";
			}
			text.setText(list.get(selectNo).toString());
		}else{
			log = "これより前のパーツはありません";
		}
	}

	public void setAfterSelectItem(){
		String name=null;
		int now=0;
		log="";
		if(selectNo<list.size()-1){
			now=selectNo;
			selectNo++;
			for(int i=selectNo;i<list.size();i++){
				name=list.get(i).toString();
				if(!name.equals("noname")){
					selectNo=i;
					break;
				}
			}
			if(name==null||name.equals("noname")){
				selectNo=now;
				log = "これより後のパーツはありません";
			}
			text.setText(list.get(selectNo).toString());
		}else{
			log = "これより後のパーツはありません";
		}
	}
	@Override
	public void actionPerformed(ActionEvent e){
		Object o = e.getSource();

		if(o==left){
			setBeforeSelectItem();
			e.setArgument(log);
			e.setSource(this);
			super.actionPerformed(e);
		}else if(o==right){
			setAfterSelectItem();
			e.setArgument(log);
			e.setSource(this);
			super.actionPerformed(e);
		}
	}
}
