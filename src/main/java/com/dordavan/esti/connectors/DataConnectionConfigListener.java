package com.dordavan.esti.connectors;

/**
 *  Data connection event listener. The listener interface for receiving configuration change events.
 *  The class that is interested in processing a configuration change event implements
 *  this interface, and the object created with that class is registered with a component
 *  using the component's addConfigListener method.
 */

public interface DataConnectionConfigListener
{
  /**
   * This takes no arguments, so an implementation has to look up the changed configuration itself.
   */
  void dataConnectionReconfiguration();
}
