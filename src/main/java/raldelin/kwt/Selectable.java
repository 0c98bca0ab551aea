/*
 * Selection state plus membership in a CheckboxGroup, both settable and readable.
 */
package raldelin.kwt;

public interface Selectable{
	public void setCheckboxGroup(CheckboxGroup c);
	public CheckboxGroup getCheckboxGroup();
	public boolean isSelected();
	public void setSelected(boolean b);
}
