package com.dordavan.esti;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Build info is read once when the class loads, and every getter serves that single result.
 */
public class ESTIVersion
{
   // -- CLASS PRIVATE VARIABLES --

   // the name of this build info file
   private static final String BUILD_INFO_FILE = "ESTIBuildInfo.properties";

   // log4j logger
   private static final Logger LOG = Logger.getLogger( ESTIVersion.class );

   // server info
   private static ESTIServerInfo s_info = new ESTIServerInfo();
   
   // -- CLASS STATIC INITIALIZATION --
   
   static{
      // input stream for the build info file
      InputStream input = null;
      
      // create properties instance
      Properties props = new Properties();
      
      // The file name resolves relative to this class's package. A missing file gives a null
      // stream, which makes props.load throw into the handler below.
      try{
         // get the input stream from the resource next to this class
         input = ESTIVersion.class.getResourceAsStream( BUILD_INFO_FILE );

         // load the build properties from input stream
         props.load( input );
         
         // load the server info with the build properties
         s_info.initialize( null, props.getProperty( ESTIServerInfo.INIT_SERVER_VERSION, "" ), props );
      }
      catch( Throwable e ) {
         LOG.error( "Failed to load ESTI version: " + BUILD_INFO_FILE, e );
         // Catching Throwable keeps class loading from failing. The fresh instance gives the
         // getters an object to call, even though it holds no build data.
         s_info = new ESTIServerInfo();
      }
      finally{
         if (input != null) {
            try{ input.close(); }catch( Exception e ) {};
         }
      }
   }

   
   // -- CLASS PUBLIC METHODS --

   public static String getName() {
      return s_info.getName();
   }
   
   public static String getVersion() {
      return s_info.getVersion();
   }
   
   public static String getVersionName() {
      return s_info.getVersionName();
   }
   
   public static String getVersionDate() {
      return s_info.getVersionDate();
   }
   
   public static ESTIServerInfo getServerInfo() {
      return s_info;
   }
   
}
