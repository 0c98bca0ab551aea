/*
 * Callbacks for a URL request: its start with the URL, completion, and failure with an error code.
 */
package raldelin.kwt;

public interface URLRequestListener{

abstract public void requestStart(KWTURL u);
abstract public void requestDone();
abstract public void requestError(int errorcode);

}
