/*
 * Toggle button with a selected flag that can act as a radio button through a CheckboxGroup. The
 * group is either given directly or named by a label, and a named group is looked up with
 * getSymbolObject on first need and cached until the label changes. A press toggles a box that has
 * no group, but a grouped box can only be selected, and the group deselects the previous member.
 * The state is also exposed as a one-element boolean array for parameters, document data and form
 * data.
 */
package raldelin.kwt;

import raldelin.kwt.event.MouseEvent;

public class Checkbox extends AbstractButton
	implements Selectable
{
	public static final int PARAM_GROUPLABEL=12;
	public static final int PARAM_SELECTED=14;
	
	static ParamDesc groupdesc=new ParamDesc("GROUP",PARAM_GROUPLABEL,2,true,true);
	static ParamDesc selecteddesc=new ParamDesc("SELECTED",PARAM_SELECTED,3,true,true);

	boolean selected=false;
	
	CheckboxGroup group;
	String grouplabel="";

	/**
	 * Sound id played when a press turns the box from unselected to selected.
	 */
	public int selectsnd=1022;

	public Checkbox()
	{
		this(null);
	}
	
	public Checkbox(CheckboxGroup g)
	{
		this.group=g;
	}

	public CheckboxGroup getCheckboxGroup()
	{
		if(group==null && grouplabel!=null && grouplabel.length()>0)
			group=(CheckboxGroup)getSymbolObject(grouplabel,CheckboxGroup.class);
		return group;
	}
 
	public void setCheckboxGroup(CheckboxGroup g)
	{
		this.group=g;
	}
	
	public boolean isSelected()
	{
		return selected;
	}
	
	public void setSelected(boolean b)
	{
		// Setting the current value returns early, with no repaint and no group call.
		if(this.selected!=b)
		{
			this.selected=b;

			repaint();

			if(group==null && grouplabel!=null && grouplabel.length()>0)
				group=(CheckboxGroup)getSymbolObject(grouplabel,CheckboxGroup.class);
			
			// Only selecting tells the group, which then deselects the old member; deselecting
			// leaves the group's record unchanged.
			if(b && group!=null) group.setSelectedCheckbox(this);
		}
	}
    
	public void setParam(int id,Object o)
 	{

		switch(id)
		{
			case PARAM_GROUPLABEL:
				this.grouplabel=(String)o;
				// Dropping the cached group makes the next lookup resolve the new label.
				this.group=null;
				break;
			case PARAM_SELECTED:setSelected(((boolean[])o)[0]);break;
			
			default:super.setParam(id,o);break;
		}
	}
 
	public Object getParam(int id)
 	{
		switch(id)
		{
			case PARAM_GROUPLABEL: return grouplabel;
			case PARAM_SELECTED: return new boolean[]{isSelected()};

			default: return super.getParam(id);
		}
	}

	public int getParamDescList(ParamDesc[] buf)
	{
		int c=super.getParamDescList(buf);
		buf[c++]=groupdesc;
		buf[c++]=selecteddesc;
		return c;
	}

	public void setDocumentData(Object o)
	{
		this.setSelected(((boolean[])o)[0]);
	}

    public Object getDocumentData()
    {
		return new boolean[]{selected};
    }
	


    public Object getFormData()
    {
		return new boolean[]{selected};
    }

	protected boolean processMouseEvent(MouseEvent e)
	{
		if(e.getSource()==this)
		switch(e.getID())
		{
			case 501: // pressed

				if(group==null && grouplabel!=null && grouplabel.length()>0)
					group=(CheckboxGroup)getSymbolObject(grouplabel,CheckboxGroup.class);
				
				boolean b=this.selected;
				
				if(group!=null) 
				{
					setSelected(true);
					// In a group, pressing a box that is already selected posts no event and plays
					// no sound.
					if(b==false)
					{
						playSound(selectsnd);
						postActionEvent(getActionCommand(),e.getModifiers());						
					}
					
				}
				else
				{
					// Without a group the box flips and an event is always posted, but the sound
					// plays only when it becomes selected.
					setSelected(!b);
					if(b==false) playSound(selectsnd);
					postActionEvent(getActionCommand(),e.getModifiers());
				}
				break;

		}
		return super.processMouseEvent(e);
		
	}

}
