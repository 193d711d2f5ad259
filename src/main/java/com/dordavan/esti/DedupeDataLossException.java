package com.dordavan.esti;

/**
 * Indicates a detection of some data loss in the de-duplication service.
 */
public class DedupeDataLossException extends ESTIException
{
        private static final long serialVersionUID = 1L;

        /**
         * Base error code. The two-string constructors extend it with a sub-code.
         */
        private static final String CODE = "Server.dedupeDataLoss";

        /**
         * Create a new instance with the specified description.
         *
         */
        public DedupeDataLossException(String description)
        {
                super(CODE, description);
        }

        public DedupeDataLossException(String description, Throwable nested)
        {
                super(CODE, description, nested);
        }

        /**
         * The first argument is appended as a sub-code. For example, "merge" gives
         * "Server.dedupeDataLoss.merge".
         */
        public DedupeDataLossException(String code, String description)
        {
                super(CODE + "." + code, description);
        }

        public DedupeDataLossException(String code, String description, Throwable nested)
        {
                super(CODE + "." + code, description, nested);
        }
}
