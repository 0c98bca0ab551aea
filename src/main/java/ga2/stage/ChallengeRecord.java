/*
 * Score for one challenge: the sum of its time points, life points and techbonus.
 */
package ga2.stage;

public class ChallengeRecord {
	public int challengeid;
	public int timepoint,lifepoint,techbonus;		//point element
	
	public int getScore(){
		return timepoint+lifepoint+techbonus;
	}				
}
