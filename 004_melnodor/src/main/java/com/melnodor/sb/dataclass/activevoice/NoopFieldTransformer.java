/*
 * Passes data through unchanged for one schema, copying into a distinct output only when one is
 * given; isNoop returning true lets combineTransformers drop it.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.Schema;

public class NoopFieldTransformer implements FieldTransformer {

	private final Schema schema;

	public NoopFieldTransformer(Schema s) {
		this.schema = s;
	}

	@Override
	public DataClassBase transform(final DataClassBase inputDC) {
		return inputDC;
		
	}

	@Override
	public DataClassBase transform(final DataClassBase inputDC,
			final DataClassBase outputDC) {
		// Same object or no output means nothing to copy; otherwise assignThis copies the input's
		// fields into the output.
		if (inputDC == outputDC) {
			return outputDC;
		}
		if (outputDC == null) {
			return inputDC;
		}
		outputDC.assignThis(inputDC);
		return outputDC;
	}

	@Override
	public DataClassBase newOutputDataClass() {
		return DataClassFactories.getDataClass(schema);
	}
	
	@Override
	public boolean isNoop() {
		return true;
	}

	@Override
	public DataClassBase newInputDataClass() {
		return DataClassFactories.getDataClass(schema);
	}

	@Override
	public Object toJSON() {
		return null;
	}
	
}
