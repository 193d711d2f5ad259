package com.dordavan.esti.jdbc;

import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.components.ESTIComponentBase;
import com.dordavan.esti.components.ESTIServiceHandler;
import com.dordavan.esti.services.ConfigStreamListener;

import java.io.InputStream;
import java.util.Map;

public class JDBCComponent extends ESTIComponentBase implements ConfigStreamListener {
  
  private ESTI_JDBC_PoolManagerImpl m_JDBC_PoolManager;
  private static final String COMPONENT_NAME = "JDBCComponent";
  private static final String STATUS_PREFIX = "JDBCComponent.";
  /** Creates a new instance of JDBCComponent */
  public JDBCComponent() {
    
  }

  /**
   * Creates and configures the pool manager only on the first call. Later calls keep the existing
   * manager and never read confData.
   */
  public void initializeComponent(InputStream confData) throws ESTIServerException {
    if (m_JDBC_PoolManager == null) {
      m_JDBC_PoolManager = new ESTI_JDBC_PoolManagerImpl();
      m_JDBC_PoolManager.updateConfig(confData);
    }
  }
    
  /**
   * Ignored until initializeComponent has created the manager.
   */
  public void updateConfig(InputStream confData) throws ESTIServerException {
    if (m_JDBC_PoolManager != null) {
      m_JDBC_PoolManager.updateConfig(confData);
    }
  }
  
  public String getComponentName() {
    return COMPONENT_NAME;
  }
  
  /**
   *  This method will be called when the ESTI server is going to be shuts down.
   */
  public synchronized void destroyComponent() {
    if (m_JDBC_PoolManager != null)
      m_JDBC_PoolManager.shutdown();
  }
  
  /**
   * Returns an array of service handlers.
   * Each component must implements this method. It will be called during
   * the initialization phase.
   * @return  Service Handler array,
   *           it is possible the array size is zero.
   */
  public ESTIServiceHandler[] getServiceHandlers() {
    ESTIServiceHandler[] services = new ESTIServiceHandler[1];
    services[0] = new ESTIServiceHandler(ESTI_JDBC_PoolManager.class, m_JDBC_PoolManager);
    return services;
  }

  /**
   * The component must implements this method. It will be called when
   * the status of Component is requested.
   * @return  the map contains all status data items, where key is the status item name
   *           while the value is the status item value.
   */
  public Map getComponentStatus() {
    // Status keys come back prefixed with "JDBCComponent.", and the result is null before
    // initialization.
    if (m_JDBC_PoolManager == null)return null;
    return m_JDBC_PoolManager.getStatus(STATUS_PREFIX);
  }

}
