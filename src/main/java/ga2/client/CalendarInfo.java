/*
 * Holds one admin message string, null until set.
 */
package ga2.client;

public class CalendarInfo{

	private String adminMessage = null;

	public String getAdminMessage(){
		return this.adminMessage;
	}
	public void setAdminMessage(String msg){
		this.adminMessage=msg;
	}
	
	
}
