/*
 * Installs a method table on a container through the builder accessor, then tells the user in a
 * message box whether a table or null was set. The table is held by reference, not copied.
 */
package tool.builder.undo;

import java.util.Hashtable;

import javax.swing.JOptionPane;

import raldelin.kwt.Container;
import raldelin.kwt.ContainerAccessorForBuilder;

import tool.builder.LayoutingSheet;

public class OP_SetMethod extends AbstractOperation  {
	Container owner;
	Hashtable methodtab;

	public OP_SetMethod(LayoutingSheet sheet, Container owner, Hashtable methodtab){
		super(sheet);
		this.owner = owner;
		this.methodtab = methodtab;
	}

	public void execute(){
		ContainerAccessorForBuilder.setMethods(owner, methodtab);
		if( methodtab != null ){
			sheet.messageBox("method replaced", JOptionPane.INFORMATION_MESSAGE);
		}else{
			sheet.messageBox("method set to null !", JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
