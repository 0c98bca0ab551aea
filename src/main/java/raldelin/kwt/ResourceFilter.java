/*
 * Decides whether a target resource is accepted relative to a base resource.
 */
package raldelin.kwt;

import raldelin.io.Resource;

public interface ResourceFilter{
    public boolean accept( Resource base, Resource target);
}
