/*
 * Tracks which Selectable is chosen in a group and deselects the previous one when another is
 * picked. Externalization writes and reads nothing, so no selection is carried through
 * serialization.
 */
package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CheckboxGroup implements Externalizable 
{
	public static final int serialVersionUID=1;

	Selectable selected = null;
	
	boolean status=false;

	public CheckboxGroup() 
	{
	}
	
	public Selectable getSelectedCheckbox() 
	{
		return selected;
	}
	
    public synchronized void setSelectedCheckbox(Selectable box)
	{
		// A box reporting a different group is ignored; null clears the selection and deselects
		// the old box.
		if(box != null && box.getCheckboxGroup() != this)return;

		Selectable oldChoice = selected;
		selected=box;

		if(oldChoice != null && oldChoice != box)
			oldChoice.setSelected(false);	
	}
	
	public String toString() 
	{
		return getClass().getName() + "[selectedCheckbox=" + selected + "]";
	}

	public void readExternal(ObjectInput in)throws IOException, ClassNotFoundException
	{
	}

	public void writeExternal(ObjectOutput out)throws IOException
	{
	}

}
