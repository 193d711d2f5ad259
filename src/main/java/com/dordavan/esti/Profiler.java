package com.dordavan.esti;

/**
 * Appends elapsed milliseconds to a message. For example, start 1000 and stop 1250 give "msg: 250
 * ms".
 */
public class Profiler {

   static public String format( long start, String message ) {
      // return message with time delta (now - start)
      return message + ": " + (System.currentTimeMillis() - start) + " ms";
   }

   static public String format( long start, long stop, String message ) {
      // return message with time delta (stop - start)
      return message + ": " + (stop - start) + " ms";
   }
   
}
