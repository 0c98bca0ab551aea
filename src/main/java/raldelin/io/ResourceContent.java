package raldelin.io;

/**
 * Content object that wants to know the Resource it was loaded from.
 * Event 1: the content has been bound to resource r.
 */
public interface ResourceContent {
	public void contentUpdate(int event, Resource r);
}
