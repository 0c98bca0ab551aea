package raldelin.kwt.event;

/**
 * Receives ApplicationEvents; unlike the other listeners here, it does not extend EventListener.
 */
public interface ApplicationListener{
  public void performApplicationEvent(ApplicationEvent e);
}
