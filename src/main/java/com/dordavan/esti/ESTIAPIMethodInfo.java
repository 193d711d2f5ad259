package com.dordavan.esti;

import com.dordavan.esti.types.APIDataType;

/**
 *
 * This interface defines the attributes of an API exported from the
 * DMS.
 *
 *
 */
public interface ESTIAPIMethodInfo {

        /**
         * Returns the name of the ESTIComponent that this API is part of.
         *
         * @return the name of the ESTIComponent that this API is part of.
         */
        public String getBLCName();

        /**
         * Returns the local name of the API. This is the name
         * of the API, without any other qualifiers. To get the fully
         * qualified name, use the getFullAPIName method.
         *
         * @return the unqualified name of the API.
         */
        public String getLocalAPIName();

        /**
         * Returns the fully qualified name of the API, in the format
         * <blc name> "." <api name>
         *
         * @return the fully qualified name of the API.
         */
        public String getFullAPIName();

        /**
         * Returns an array describing the components of the API interface. This is an array containing the
         * data types that make up the interface of this API. The first element (element 0) is the return data
         * type of this API. The rest of the entries correspond to the parameters of the API, in the order that
         * they appear in the handler method for the API.
         *
         * @return an APIDataType[] describing the elements in the API inteface.
         */
        public APIDataType[] getInterface();

        /**
         * Returns a count of the number of times that this API has been invoked.
         *
         * @return The number of times the API has been called.
         */
        public int getInvokeCount();

        /**
         * Returns a true if this API requires an ESTISession object to be passed
         * to the API handler.
         *
         * @return true if this API requires a session.
         */
        public boolean needsSession();

        /**
         * Returns a true if this API requires an underlying streaming data source.
         *
         * @return true if this API requires a streaming data source.
         */
        public boolean needsStreaming();
}
