/*
 * Read-only accessors for an item's privacy flag, name, description, icon and icon effect.
 */
package ga2.data;

public interface AmpedItem {
	public boolean isPrivately();
	public String getName();
	public String getDesc();
	public String getIcon();
	public int getIconEffect();
}
