/*
 * Lists the UDP adapter's data formats, pairing each display name with the fully qualified class
 * name of the socket transformer that handles it.
 */
package com.melnodor.sb.adapter.udp;

public class UDPDataType {
	public static enum DataType {
        /**
         * STRING and CUSTOM carry a null transformer class name, so getDataTransformer returns
         * null for them and callers must handle that case.
         */
        STRING("String", null),                                                     
        BLOB("Blob", "com.melnodor.sb.adapter.bidirectionalsocket.transform.BLOBDataTransformer"),
        CUSTOM("Custom", null),                                            
        LENGTH_BASED("Length Based", "com.melnodor.sb.adapter.bidirectionalsocket.transform.LengthBasedDataTransformer"),
        CSV("CSV", "com.melnodor.sb.adapter.bidirectionalsocket.transform.CSVDataTransformer"),                                                                  
        JSON("JSON", "com.melnodor.sb.adapter.bidirectionalsocket.transform.JSONDataTransformer"),
        SERIALIZE_TUPLE("Serialized Tuple", "com.melnodor.sb.adapter.bidirectionalsocket.transform.SerializedTupleDataTransformer");
        private final String name;
        private final String dataTransformer;

        private DataType(String name, String dataTransformer) {
          this.name = name;
          this.dataTransformer = dataTransformer;
        }

        /**
         * Returns the display name rather than the constant name, e.g. "Length Based" for
         * LENGTH_BASED, so valueOf on this text fails for multi-word formats.
         */
        public String toString() {
           return name;
        }
        
        public String getDataTransformer() {
            return dataTransformer;
         }
     }
}
