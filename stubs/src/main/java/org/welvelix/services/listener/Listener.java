// Stand-in for the platform's listener: what ListenerService calls with each signal of the name it is registered under.
package org.welvelix.services.listener;

public abstract class Listener<S, D> {

  public abstract void onEvent(Event<S, D> event) throws Exception;
}
