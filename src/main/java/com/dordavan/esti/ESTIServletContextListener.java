package com.dordavan.esti;

import java.io.FileInputStream;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Servlet context listener that starts the shared ESTI Runtime when the web
 * application starts and stops it when the web application stops. The runtime
 * initialization properties are read from the file named by the
 * "java:/comp/env/esti/initFilePath" JNDI parameter; files ending in ".xml"
 * are loaded as XML properties, all others as plain properties.
 */
public class ESTIServletContextListener extends ESTIServletContextFactory implements ServletContextListener {
   
   // -- CLASS VARIABLES --
   
   // JNDI init parameter path
   public static final String JNDI_INIT_PATH = "java:/comp/env/esti/initFilePath";
   
   // log4j logger
   private static final Logger LOG = Logger.getLogger( ESTIServletContextListener.class );
   
   
   // -- CLASS PUBLIC METHODS --
   
   public void contextInitialized( ServletContextEvent event ) {
      // Any start failure is recorded on the runtime and logged, not rethrown, so the container
      // does not see it. Callers learn of it through the stored init error.
      ServletContext ctx = event.getServletContext();

      if (LOG.isInfoEnabled())
         LOG.info( "Starting web application: " + ctx.getServletContextName() );
      
      try {
         // force API initialization
         startRuntime( ctx );
      }
      catch( ThreadDeath td ) {
         // ThreadDeath is rethrown so a thread stop is not swallowed as a start-up error.
         throw td;
      }
      catch( Throwable error ) {
         // mark error
         s_runtime.setInitError( error );
         // log error
         LOG.fatal( "Failed to start ESTI Runtime", error );
      }
   }

   /**
    * The runtime is stopped unconditionally, including after a failed start.
    */
   public void contextDestroyed( ServletContextEvent event ) {
      ServletContext ctx = event.getServletContext();
      
      if (LOG.isInfoEnabled())
         LOG.info( "Stopping web application: " + ctx.getServletContextName() );
      
      // stop API
      s_runtime.stop();
   }

   
   // -- PRIVATE SUPPORT METHODS --

   /** Gets the path to the ESTI initialization file from the JNDI parameter
    * of the web application, loads the properties from that file and starts
    * the runtime with them.
    */
   private void startRuntime( ServletContext servletCtx ) throws ESTIServerException {
      // Each step wraps its failure in ESTIServerException with the original cause attached.
      Context ctx = null;
      
      // get the initial lookup context
      try {
         ctx = new InitialContext();
      }
      catch( NamingException e ) {
         // throw we could not get an initial naming context
         throw new ESTIServerException( "Failed to get initial JNDI context", e );
      }

      // try to get the configuration file path JNDI parameter for the webapp
      String init_path = null;
      try {
         // If the JNDI entry is not a String, this throws ClassCastException rather than
         // NamingException. contextInitialized then catches it as a general start-up error.
         init_path = (String) ctx.lookup( JNDI_INIT_PATH );
      }
      catch( NamingException e ) {
         // throw we could not get the required JNDI parameter and thus
         // can not start the API Runtime
         throw new ESTIServerException( "Failed to get required JNDI parameter: " + JNDI_INIT_PATH, e );
      }

      // create properties object for normal esti file loading
      Properties init_props = new Properties();
          
      // load properties from file depending on file type
      FileInputStream fis = null;
      try {
         fis = new FileInputStream( init_path );
         // The extension test ignores case, so "init.XML" is read as XML. A null path fails in the
         // FileInputStream constructor and is reported as a load failure.
         if (init_path.toLowerCase().endsWith( ".xml" )) init_props.loadFromXML( fis );
         else                                            init_props.load( fis );
      }
      catch( Exception e ) {
         // throw we could not load properties from path, path may be invalid
         // or file may be corrupted or ill-formed
         throw new ESTIServerException( "Failed to load runtime initialization properties: " + init_path, e );
      }
      finally {
         // Close errors are ignored so they cannot replace the load result or its exception.
         if (fis != null) try{ fis.close(); }catch( Exception err ) {};
      }
      
      // use the parameters read from an init file
      s_runtime.start( init_props );
   }
   
   
}
