/*
 * A checked exception that adds nothing to Exception; its four constructors pass the message and
 * cause straight to the superclass.
 */
package raldelin.kwt;

public class KWTServerException extends Exception 
{
  public KWTServerException() 
  {
    super();
  }

  public KWTServerException(String message) 
  {
    super(message);
  }

  public KWTServerException(String message, Throwable cause) 
  {
    super(message, cause);
  }

  public KWTServerException(Throwable cause) 
  {
    super(cause);
  }

}
