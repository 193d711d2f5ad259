package com.dordavan.esti;

/**
 * This special-case exception should be thrown whenever a data retrieval from the data service
 * times out.
 */
public class DataRetrievalTimeoutException extends ESTIException
{
        private static final long serialVersionUID = 1L;

        /**
         * Base error code. The two-string constructors append a sub-code to it.
         */
        private static final String CODE = "Server.dataRetrievalTimeout";

        /**
         * Create a new instance with the specified description.
         *
         */
        public DataRetrievalTimeoutException(String description)
        {
                super(CODE, description);
        }

        public DataRetrievalTimeoutException(String description, Throwable nested)
        {
                super(CODE, description, nested);
        }

        /**
         * Here the first argument is a sub-code, not a description. For example, "read" gives
         * "Server.dataRetrievalTimeout.read".
         */
        public DataRetrievalTimeoutException(String code, String description)
        {
                super(CODE + "." + code, description);
        }

        public DataRetrievalTimeoutException(String code, String description, Throwable nested)
        {
                super(CODE + "." + code, description, nested);
        }
}
