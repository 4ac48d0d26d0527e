package com.melnodor.sb.dataclass.activevoice;

/**
 * Maps a data class of one schema onto a data class of another.
 */
public interface FieldTransformer {
	
	DataClassBase transform(final DataClassBase inputDC);
	
	DataClassBase transform(final DataClassBase inputDC, DataClassBase outputDC);
	
	DataClassBase newOutputDataClass();
	
	DataClassBase newInputDataClass();
	
	// JSON rep for later de-rep back in system with same dataclasses
	Object toJSON();
	
	// Lets us inspect if a transformer does nothing.
	boolean isNoop();


}
