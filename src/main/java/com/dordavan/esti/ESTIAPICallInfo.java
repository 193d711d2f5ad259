package com.dordavan.esti;

/**
 *
 * This interface defines an object that represents information about an API call
 * that is pending execution.
 *
 *
 */

public interface ESTIAPICallInfo {

        /**
         * Returns the fully qualified name of the call, using the syntax
         * <blc name> "." <api name>
         *
         * @return The name of the API call in the format described above.
         */
        public String getFullAPIName();

        /**
         * Returns the time that the current invocation of this API was started. The returned value is the same
         * as the getStartTime() method for the ESTIContext where this API method is being called.
         *
         * @return the start time of this API call in milliseconds.
         */
        public long getStartTime();

        /**
         * Returns the context for the current API call.
         *
         * @return the current ESTIContext object.
         */
        public ESTIContext getESTIContext();

        /**
         * Returns the thread that is executing this API call.
         *
         * @return the thread executing the call.
         */
        public Thread getThread();

        /**
         * Returns an array of string arrays containing the parameter types
         * and values. Each element in the returned array is a two-element
         * array where the first element is the name of the parameter type
         * as a string, and the second element is the value as a string. The
         * arrays are ordered such that the first element of the array is the
         * first parameter in the API method being called, and the last element
         * is the last parameter. If the API doesn't take any parameters than
         * null may be returned. Also the value in the array may be null
         * depending on the parameter type, or there may not be any value
         * available.
         *
         * @return a String[][] containing the parameter types and values, or null.
         */
        public String[][] getParameterInfo();
}
