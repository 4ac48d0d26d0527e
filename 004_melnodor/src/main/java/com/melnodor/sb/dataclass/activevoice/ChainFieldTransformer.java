/*
 * Runs a fixed sequence of field transformers as one, feeding each stage's output into the next.
 * Intermediate results go into fresh data classes from each stage's newOutputDataClass, and only
 * the last stage writes into the caller's output, so the input and output types come from the
 * first and last stages.
 */
package com.melnodor.sb.dataclass.activevoice;

import java.util.ArrayList;
import java.util.List;

class ChainFieldTransformer implements FieldTransformer {

	private final FieldTransformer transformers[];
	
	ChainFieldTransformer(List<FieldTransformer> subTransformers) {
		this.transformers = subTransformers.toArray(new FieldTransformer[subTransformers.size()]);
	}
	
	ChainFieldTransformer(FieldTransformer ...trans) {
		this.transformers = trans;
	}
	
	@Override
	public DataClassBase transform(final DataClassBase inputDC) {
		return this.transform(inputDC, newOutputDataClass());
	}

	@Override
	public DataClassBase transform(final DataClassBase inputDC,
			final DataClassBase outputDC) {
		DataClassBase current = inputDC;
		// Requires at least one stage; with exactly one, the loop is skipped and that stage maps
		// the input straight into outputDC.
		for (int i = 0; i < this.transformers.length - 1; i++) {
			current = transformers[i].transform(current, this.transformers[i].newOutputDataClass());
		}
		return this.transformers[this.transformers.length - 1].transform(current, outputDC);
	}

	@Override
	public DataClassBase newOutputDataClass() {
		return this.transformers[this.transformers.length - 1].newOutputDataClass();
	}
	
	@Override
	public boolean isNoop() {
		return false;
	}

	@Override
	public DataClassBase newInputDataClass() {
		return this.transformers[0].newInputDataClass();
	}
	
	@Override
	public Object toJSON() {
		List<Object> ret = new ArrayList<>();
		for (FieldTransformer ft : this.transformers) {
			ret.add(ft.toJSON());
		}
		return ret;
	}
	
}
