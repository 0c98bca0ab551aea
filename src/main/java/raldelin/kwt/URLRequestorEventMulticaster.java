/*
 * Chains URL request listeners into an immutable binary tree, so one reference can pass each event
 * on to all of them. add and remove return the new head, and null stands for no listener.
 */
package raldelin.kwt;

/*package*/ class URLRequestorEventMulticaster implements URLRequestListener{

public static URLRequestListener add(URLRequestListener a, URLRequestListener b){
  return addInternal(a, b);
}
public static URLRequestListener remove(URLRequestListener l, URLRequestListener oldl){
  return removeInternal(l, oldl);
}

//-----------------------------------------------------------------------------
protected final URLRequestListener first;
protected final URLRequestListener second;

/**
 * addInternal builds a pair only from two non-null listeners, so neither field is null.
 */
protected URLRequestorEventMulticaster(URLRequestListener a, URLRequestListener b){
  first=a; second=b;
}

/**
 * Calls first and then second, recursing through nested pairs, so listeners hear events in the
 * order they were added.
 */
public void requestDone(){
  first.requestDone();
  second.requestDone();
}

public void requestError(int errorcode){
  first.requestError(errorcode);
  second.requestError(errorcode);
}

public void requestStart(KWTURL kwturl){
  first.requestStart(kwturl);
  second.requestStart(kwturl);
}

/**
 * If oldl is one half of the pair, the other half is returned. Otherwise both halves are searched,
 * and the pair is rebuilt only if one changed. Example: removing b from ((a,b),c) gives (a,c).
 */
protected URLRequestListener remove(URLRequestListener oldl) {
  if (oldl == first) return second;
  if (oldl == second) return first;
  URLRequestListener u1 = removeInternal(first, oldl);
  URLRequestListener u2 = removeInternal(second, oldl);
  if(u1==first && u2==second){
    return this;
  }
  return addInternal(u1, u2);
}

protected static URLRequestListener addInternal(URLRequestListener a, URLRequestListener b) {
  if (a == null) return b;
  if (b == null) return a;
  return new URLRequestorEventMulticaster(a, b);
}

protected static URLRequestListener removeInternal(URLRequestListener l, URLRequestListener oldl) {
  // A match or a null leaf drops out as null, and addInternal then collapses the pair around it.
  if (l == oldl || l == null) {
    return null;
  } else if (l instanceof URLRequestorEventMulticaster) {
    return ((URLRequestorEventMulticaster)l).remove(oldl);
  } else {
    return l;        // it's not here
  }
}
}
