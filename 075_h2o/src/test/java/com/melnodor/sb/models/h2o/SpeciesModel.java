/*
 * A hand-written binomial classifier with one feature, petal, and the response species, whose
 * classes are setosa and versicolor. score0 fills preds with the label, then the setosa
 * probability, then the versicolor probability.
 */
package com.melnodor.sb.models.h2o;

import hex.ModelCategory;
import hex.genmodel.GenModel;

/**
 * A compiled binomial model: versicolor with probability 1 / (1 + exp(2.5 - petal)), else setosa.
 */
public class SpeciesModel extends GenModel {
    private static final long serialVersionUID = 1L;

    public SpeciesModel() {
        // petal has a null domain because it is numeric.
        super(new String[] { "petal", "species" }, new String[][] { null, { "setosa", "versicolor" } }, "species");
    }

    @Override
    public ModelCategory getModelCategory() {
        return ModelCategory.Binomial;
    }

    @Override
    public String getUUID() {
        return "species";
    }

    @Override
    public boolean isSupervised() {
        return true;
    }

    @Override
    public int nfeatures() {
        return 1;
    }

    @Override
    public int nclasses() {
        return 2;
    }

    @Override
    public double[] score0(double[] data, double[] preds) {
        double versicolor = 1 / (1 + Math.exp(2.5 - data[0]));
        // Because the comparison is strict, petal 2.5 gives exactly 0.5 and is labelled setosa, 0;
        // petal 1.5 gives about 0.269, also 0.
        preds[0] = versicolor > 0.5 ? 1 : 0;
        preds[1] = 1 - versicolor;
        preds[2] = versicolor;
        return preds;
    }
}
