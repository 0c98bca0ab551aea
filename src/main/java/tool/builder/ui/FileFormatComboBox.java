/*
 * A combo box offering three save formats, converting between the shown name and an int code:
 * SERIALIZED is 2, BINARY is 3 and GZIP is 4.
 */
package tool.builder.ui;

import raldelin.kwt.basic.BasicComboBox;

public class FileFormatComboBox extends BasicComboBox{

	public FileFormatComboBox(){
		this.addItem("SERIALIZED");
		this.addItem("GZIP");
		this.addItem("BINARY");
	}

	public int getSelectedFormat(){
		Object sel = this.getSelectedItem();
		//only the following string must be accepted.
		int format = 2;
		if("GZIP".equals(sel)){
			format = 4;
		}else if("SERIALIZED".equals(sel)){
			format = 2;
		}else if("BINARY".equals(sel)){
			format = 3;
		}
		return format;
	}

	public void setSelectedFormat(int format){
		switch(format){
		case 3:this.setSelectedItem("BINARY");break;
		case 4:this.setSelectedItem("GZIP");break;
		case 2:this.setSelectedItem("SERIALIZED");break;
		// Unknown codes select GZIP, unlike getSelectedFormat, which falls back to 2.
		default:this.setSelectedItem("GZIP");break;
		}
	}
}
