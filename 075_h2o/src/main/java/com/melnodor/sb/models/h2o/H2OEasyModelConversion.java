/*
 * Converts StreamBase tuples into H2O RowData for scoring, and H2O predictions back into
 * StreamBase tuples. Each build method checks a schema once. It logs a warning for any field it
 * cannot map, skips that field, and gathers one step per usable field. The Function it returns
 * then makes a fresh RowData or output tuple on every call and runs all the steps in order through
 * applyAll. buildPredsToTuple picks the prediction builder that matches the model's category. The
 * logger is the only instance state, and it is used only while building. The step lists are
 * captured by the returned lambdas and never changed after the build method returns.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import hex.genmodel.easy.EasyPredictModelWrapper;
import hex.genmodel.easy.RowData;
import hex.genmodel.easy.prediction.AbstractPrediction;
import hex.genmodel.easy.prediction.AutoEncoderModelPrediction;
import hex.genmodel.easy.prediction.BinomialModelPrediction;
import hex.genmodel.easy.prediction.ClusteringModelPrediction;
import hex.genmodel.easy.prediction.DimReductionModelPrediction;
import hex.genmodel.easy.prediction.MultinomialModelPrediction;
import hex.genmodel.easy.prediction.OrdinalModelPrediction;
import hex.genmodel.easy.prediction.RegressionModelPrediction;
import hex.genmodel.easy.prediction.Word2VecPrediction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class H2OEasyModelConversion {

    /**
     * Used only while a converter is being built, to report fields that are skipped; the returned
     * conversion functions never log.
     */
    private final Logger logger;

    // Functional interfaces whose methods may throw StreamBaseException
    private interface StreamBaseConsumer<T> {
        public void accept(T value) throws StreamBaseException;
    }

    private interface StreamBaseBiConsumer<T, U> {
        public void accept(T value1, U value2) throws StreamBaseException;
    }

    private interface StreamBaseFunction<T, R> {
        public R apply(T t) throws StreamBaseException;
    }

    private interface StreamBaseRunnable {
        public void run() throws StreamBaseException;
    }

    /**
     * Visits elements in iteration order, and the first StreamBaseException stops the loop and
     * propagates, so later elements are never visited.
     */
    private static <T> void forEach(Iterable<T> i, StreamBaseConsumer<T> c) throws StreamBaseException {
        for (T t : i) {
            c.accept(t);
        }
    }

    /**
     * Runs the block at once. A plain return inside the lambda ends only that one field's checks,
     * while a StreamBaseException from a schema lookup still reaches the caller.
     */
    private static void exec(StreamBaseRunnable r) throws StreamBaseException {
        r.run();
    }

    /**
     * Makes one new target from the supplier, gives every step the same (source, target) pair in
     * list order, and returns the filled target. java.util.function.Function cannot throw checked
     * exceptions, so a StreamBaseException is rethrown wrapped in a RuntimeException, and the
     * partly filled target is dropped.
     */
    private static <T, U> U applyAll(T t, Supplier<U> s, Iterable<StreamBaseBiConsumer<T, U>> i) {
        try {
            U u = s.get();
            forEach(i, c -> { c.accept(t, u); });
            return u;
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        }
    }

    public H2OEasyModelConversion(Logger logger) {
        this.logger = logger;
    }

    /**
     * The field name is read once at build time. When the tuple field is null, the RowData gets no
     * key at all rather than a null value.
     */
    private static StreamBaseBiConsumer<Tuple, RowData> setFieldNotNull(Schema.Field f, StreamBaseFunction<Tuple, Object> c) {
        final String n = f.getName();
        return (Tuple t, RowData r) -> {
            if (t.isNull(f)) {
                return;
            }
            r.put(n, c.apply(t));
        };
    }

    /**
     * Reads a list of (name, value) tuples and puts one RowData entry per element, keyed by the
     * element's name string rather than by the schema field's name. For example, [{name:"age",
     * value:42}] with an int value gives "age" -> 42.0. A null list adds nothing, and an element
     * whose name or value is null is skipped.
     */
    private StreamBaseBiConsumer<Tuple, RowData> setNameValuesNotNull(Schema.Field f, Schema.Field fn, Schema.Field fv, StreamBaseFunction<Tuple, Object> c) {
        return (Tuple t, RowData r) -> {
            if (t.isNull(f)) {
                return;
            }
            List<Tuple> tuples = t.getList(f);
            forEach(tuples, (Tuple t2) -> {
                if (t2.isNull(fn)) {
                    return;
                }
                if (t2.isNull(fv)) {
                    return;
                }
                r.put(t2.getString(fn), c.apply(t2));
            });
        };
    }

    /**
     * Walks the input schema once and keeps one step per supported field, so supported fields that
     * are null add no key. Numbers are widened to double and strings are passed through unchanged.
     * A list of name/value tuples becomes several named entries, and any other type is logged and
     * left out.
     */
    public Function<Tuple, RowData> buildTupleToRowData(Schema schema) throws StreamBaseException {

        List<StreamBaseBiConsumer<Tuple, RowData>> steps = new LinkedList<>();

        for (Schema.Field f : schema) {

            switch (f.getDataType()) {
                case BLOB:
                    // The blob's contents go in as a byte array, not as the buffer object.
                    steps.add(setFieldNotNull(f, t -> t.getBlobBuffer(f).copyBytes()));
                    continue;
                case BOOL:
                    // Booleans are encoded numerically: true gives 1.0 and false gives 0.0.
                    steps.add(setFieldNotNull(f, t -> t.getBoolean(f) ? 1.0 : 0.0));
                    continue;
                case INT:
                    steps.add(setFieldNotNull(f, t -> (double)t.getInt(f)));
                    continue;
                case DOUBLE:
                    steps.add(setFieldNotNull(f, t -> t.getDouble(f)));
                    continue;
                case LONG:
                    // A long above 2^53 in magnitude can lose precision when it is widened to
                    // double.
                    steps.add(setFieldNotNull(f, t -> (double)t.getLong(f)));
                    continue;
                case STRING:
                    steps.add(setFieldNotNull(f, t -> t.getString(f)));
                    continue;
                // Every shape check below must pass: a list of tuples with a string 'name' field
                // and a 'value' field of a supported type. Any failed check drops the whole list
                // field with a single warning.
                case LIST:
                    if (f.getCompleteDataType().getElementType().getDataType() != DataType.TUPLE) {
                        logger.warn("The list in field " + f.getName() + " should have tuple elements; ignoring...");
                        continue;
                    }
                    Schema entrySchema = f.getCompleteDataType().getElementType().getSchema();
                    if (!entrySchema.hasField("name")) {
                        logger.warn("The tuples in list field " + f.getName() + " should have 'name' field; ignoring...");
                        continue;
                    }
                    if (!entrySchema.hasField("value")) {
                        logger.warn("The tuples in list field " + f.getName() + " should have 'value' field; ignoring...");
                        continue;
                    }

                    Schema.Field fn = entrySchema.getField("name");
                    Schema.Field fv = entrySchema.getField("value");

                    if (fn.getDataType() != DataType.STRING) {
                        logger.warn("The tuple in list field " + f.getName() + " should have 'name' field of type string; ignoring...");
                        continue;
                    }

                    // Every case here ends in continue. That continue moves the enclosing for loop
                    // to the next field, so control never falls through to the outer default
                    // warning.
                    switch (fv.getDataType()) {
                        case BLOB:
                            steps.add(setNameValuesNotNull(f, fn, fv, t -> t.getBlobBuffer(fv).copyBytes()));
                            continue;
                        case BOOL:
                            steps.add(setNameValuesNotNull(f, fn, fv, t -> t.getBoolean(fv) ? 1.0 : 0.0));
                            continue;
                        case INT:
                            steps.add(setNameValuesNotNull(f, fn, fv, t -> (double)t.getInt(fv)));
                            continue;
                        case DOUBLE:
                            steps.add(setNameValuesNotNull(f, fn, fv, t -> t.getDouble(fv)));
                            continue;
                        case LONG:
                            steps.add(setNameValuesNotNull(f, fn, fv, t -> (double)t.getLong(fv)));
                            continue;
                        case STRING:
                            steps.add(setNameValuesNotNull(f, fn, fv, t -> t.getString(fv)));
                            continue;
                        default:
                            logger.warn("The tuple in list field " + f.getName() + " should have 'value' field of supported type; ignoring...");
                            continue;
                    }

                // Reached for any outer data type not listed above. That field gets no step, so it
                // never appears in the RowData.
                default:
                    logger.warn("Unsupported field type for " + f.getName() + "; ignoring...");
            }

        }

        // The steps list is shared by every call but only read, and each call gets its own new
        // RowData.
        return t -> applyAll(t, () -> new RowData(), steps);
    }

    /**
     * Dispatches on the model's category to the builder for that prediction class. The returned
     * function casts its argument to that class, so it must be given predictions from the same
     * model. A category with no builder here throws at build time.
     */
    public Function<AbstractPrediction, Tuple> buildPredsToTuple(EasyPredictModelWrapper model, Schema schema) throws StreamBaseException {
        switch (model.getModelCategory()) {
            case Regression:
                return buildRegressionPredsToTuple(model, schema);
            case Binomial:
                return buildBinomialPredsToTuple(model, schema);
            case Multinomial:
                return buildMultinomialPredsToTuple(model, schema);
            case Ordinal:
                return buildOrdinalPredsToTuple(model, schema);
            case AutoEncoder:
                return buildAutoEncoderPredsToTuple(model, schema);
            case Clustering:
                return buildClusteringPredsToTuple(model, schema);
            case DimReduction:
                return buildDimReductionPredsToTuple(model, schema);
            case WordEmbedding:
                return buildWord2VecPredsToTuple(model, schema);
            default:
                throw new RuntimeException("Unsupported model category: " + model.getModelCategory());
        }
    }

    /**
     * Only an output field named 'prediction' of type double is filled, from the regression value.
     * Every other field stays as schema.createTuple left it.
     */
    public Function<AbstractPrediction, Tuple> buildRegressionPredsToTuple(EasyPredictModelWrapper model, Schema schema) throws StreamBaseException {

        List<StreamBaseBiConsumer<RegressionModelPrediction, Tuple>> steps = new LinkedList<>();

        if (schema.hasField("prediction")) {
            Schema.Field f = schema.getField("prediction");
            if (f.getDataType() != DataType.DOUBLE) {
                logger.warn("The 'prediction' field should be double; ignoring...");
            } else {
                steps.add((RegressionModelPrediction p, Tuple t) -> t.setDouble(f, p.value));
            }
        }

        return preds -> applyAll((RegressionModelPrediction) preds, () -> schema.createTuple(), steps);
    }

    /**
     * Fills any of 'class', 'score', 'probability' and 'probabilities' that exist with the
     * expected type. Each one is checked on its own, so a bad field drops only itself.
     */
    public Function<AbstractPrediction, Tuple> buildBinomialPredsToTuple(EasyPredictModelWrapper model, Schema schema) throws StreamBaseException {

        List<StreamBaseBiConsumer<BinomialModelPrediction, Tuple>> steps = new LinkedList<>();

        if (schema.hasField("class")) {
            exec(() -> {
                Schema.Field f = schema.getField("class");
                if (f.getDataType() != DataType.STRING) {
                    logger.warn("The 'class' field should be double; ignoring...");
                    return;
                }
                steps.add((BinomialModelPrediction p, Tuple t) -> t.setString(f, p.label));
            });
        }
        if (schema.hasField("score")) {
            exec(() -> {
                Schema.Field f = schema.getField("score");
                if (f.getDataType() != DataType.DOUBLE) {
                    logger.warn("The 'score' field should be double; ignoring...");
                    return;
                }
                // Score is always the probability at index 1, whatever label was chosen. With
                // classProbabilities {0.3, 0.7}, score is 0.7 even when labelIndex is 0.
                steps.add((BinomialModelPrediction p, Tuple t) -> t.setDouble(f, p.classProbabilities[1]));
            });
        }
        if (schema.hasField("probability")) {
            exec(() -> {
                Schema.Field f = schema.getField("probability");
                if (f.getDataType() != DataType.DOUBLE) {
                    logger.warn("The 'probability' field should be double; ignoring...");
                    return;
                }
                // Unlike score, this follows the chosen label. With {0.3, 0.7} and labelIndex 0 it
                // gives 0.3, and with labelIndex 1 it gives 0.7.
                steps.add((BinomialModelPrediction p, Tuple t) -> t.setDouble(f, p.classProbabilities[p.labelIndex]));
            });
        }
        if (schema.hasField("probabilities")) {
            exec(() -> {
                Schema.Field f = schema.getField("probabilities");
                if (f.getDataType() != DataType.LIST) {
                    logger.warn("The 'probabilities' field should be list; ignoring...");
                    return;
                }
                if (f.getElementType().getDataType() != DataType.TUPLE) {
                    logger.warn("The 'probabilities' field should be list of tuples; ignoring...");
                    return;
                }
                // The element schema is kept so that each call can create the per-class tuples.
                Schema probabilitySchema = f.getElementType().getSchema();
                if (!probabilitySchema.hasField("class")) {
                    logger.warn("The 'probabilities' list should have field 'class'; ignoring...");
                    return;
                }
                Schema.Field fc = probabilitySchema.getField("class");
                if (fc.getDataType() != DataType.STRING) {
                    logger.warn("The 'probabilities' list should have field 'class' of type string; ignoring...");
                    return;
                }
                if (!probabilitySchema.hasField("probability")) {
                    logger.warn("The 'probabilities' list should have field 'probability'; ignoring...");
                    return;
                }
                Schema.Field fp = probabilitySchema.getField("probability");
                if (fp.getDataType() != DataType.DOUBLE) {
                    logger.warn("The 'probabilities' list should have field 'probability' of type double; ignoring...");
                    return;
                }

                // Builds one (class, probability) tuple per response domain value, pairing domain
                // label i with classProbabilities[i]. With domain {"no","yes"} and probabilities
                // {0.3, 0.7} the list is [{no,0.3},{yes,0.7}].
                steps.add((BinomialModelPrediction p, Tuple t) -> {
                    List<Tuple> probabilities = new ArrayList<>(p.classProbabilities.length);
                    for (int i = 0; i < model.getResponseDomainValues().length; ++i) {
                        Tuple x = probabilitySchema.createTuple();
                        x.setString(fc, model.getResponseDomainValues()[i]);
                        x.setDouble(fp, p.classProbabilities[i]);
                        probabilities.add(x);
                    }
                    t.setList(f, probabilities);
                });
            });
        }

        return preds -> applyAll((BinomialModelPrediction) preds, () -> schema.createTuple(), steps);
    }

    /**
     * Same field handling as the binomial builder, except there is no 'score' field, since several
     * classes have no single positive index.
     */
    public Function<AbstractPrediction, Tuple> buildMultinomialPredsToTuple(EasyPredictModelWrapper model, Schema schema) throws StreamBaseException {

        List<StreamBaseBiConsumer<MultinomialModelPrediction, Tuple>> steps = new LinkedList<>();

        if (schema.hasField("class")) {
            exec(() -> {
                Schema.Field f = schema.getField("class");
                if (f.getDataType() != DataType.STRING) {
                    logger.warn("The 'class' field should be double; ignoring...");
                    return;
                }
                steps.add((MultinomialModelPrediction p, Tuple t) -> t.setString(f, p.label));
            });
        }
        if (schema.hasField("probability")) {
            exec(() -> {
                Schema.Field f = schema.getField("probability");
                if (f.getDataType() != DataType.DOUBLE) {
                    logger.warn("The 'probability' field should be double; ignoring...");
                    return;
                }
                // Gives the probability of the label the model chose, at index labelIndex.
                steps.add((MultinomialModelPrediction p, Tuple t) -> t.setDouble(f, p.classProbabilities[p.labelIndex]));
            });
        }
        if (schema.hasField("probabilities")) {
            exec(() -> {
                Schema.Field f = schema.getField("probabilities");
                if (f.getDataType() != DataType.LIST) {
                    logger.warn("The 'probabilities' field should be list; ignoring...");
                    return;
                }
                if (f.getElementType().getDataType() != DataType.TUPLE) {
                    logger.warn("The 'probabilities' field should be list of tuples; ignoring...");
                    return;
                }
                Schema probabilitySchema = f.getElementType().getSchema();
                if (!probabilitySchema.hasField("class")) {
                    logger.warn("The 'probabilities' list should have field 'class'; ignoring...");
                    return;
                }
                Schema.Field fc = probabilitySchema.getField("class");
                if (fc.getDataType() != DataType.STRING) {
                    logger.warn("The 'probabilities' list should have field 'class' of type string; ignoring...");
                    return;
                }
                if (!probabilitySchema.hasField("probability")) {
                    logger.warn("The 'probabilities' list should have field 'probability'; ignoring...");
                    return;
                }
                Schema.Field fp = probabilitySchema.getField("probability");
                if (fp.getDataType() != DataType.DOUBLE) {
                    logger.warn("The 'probabilities' list should have field 'probability' of type double; ignoring...");
                    return;
                }

                // One tuple per response domain value, in domain order, with the probability at
                // the same index.
                steps.add((MultinomialModelPrediction p, Tuple t) -> {
                    List<Tuple> probabilities = new ArrayList<>(p.classProbabilities.length);
                    for (int i = 0; i < model.getResponseDomainValues().length; ++i) {
                        Tuple x = probabilitySchema.createTuple();
                        x.setString(fc, model.getResponseDomainValues()[i]);
                        x.setDouble(fp, p.classProbabilities[i]);
                        probabilities.add(x);
                    }
                    t.setList(f, probabilities);
                });
            });
        }

        return preds -> applyAll((MultinomialModelPrediction) preds, () -> schema.createTuple(), steps);
    }

    /**
     * Maps each name in model.m._names to the output field of the same name, if there is one. The
     * field type chooses the conversion: double for numeric columns, string for the most likely
     * category, or a list of (class, probability) tuples. A null entry in model.m._domains is
     * treated as numeric, and a non-null entry as categorical.
     */
    public Function<AbstractPrediction, Tuple> buildAutoEncoderPredsToTuple(EasyPredictModelWrapper model, Schema schema) throws StreamBaseException {

        List<StreamBaseBiConsumer<AutoEncoderModelPrediction, Tuple>> steps = new LinkedList<>();

        for (String name : model.m._names) {
            if (!schema.hasField(name)) {
                logger.warn("Feature '" + name + "' does not have corresponding field; ignoring...");
                continue;
            }

            Schema.Field f = schema.getField(name);

            // A negative index stops the whole loop, not just this name, so every later name in
            // model.m._names gets no step either.
            final int idx = model.m.getColIdx(name);
            if (idx < 0) {
                break;
            }

            switch (f.getDataType()) {
                case DOUBLE:
                    exec(() -> {
                        if (model.m._domains[idx] != null) {
                            logger.warn("Categorical feature '" + name + "' expected to have string or list(tuple(class, probability)) field; ignoring...");
                            return;
                        }
                        // The reconstructed value for a numeric column is read from the map by
                        // column name and cast to Double.
                        steps.add((AutoEncoderModelPrediction p, Tuple t) -> t.setDouble(f, (Double)p.reconstructedRowData.get(name)));
                    });
                    break;
                case STRING:
                    exec(() -> {
                        if (model.m._domains[idx] == null) {
                            logger.warn("Numerical feature '" + name + "' expected to have double field; ignoring...");
                            return;
                        }
                        // Writes the category whose reconstructed value is the highest, as chosen
                        // by getLabel.
                        steps.add((AutoEncoderModelPrediction p, Tuple t) -> t.setString(f, getLabel((Map<String, Double>)p.reconstructedRowData.get(name))));
                    });
                    break;
                case LIST:
                    exec(() -> {
                        if (model.m._domains[idx] == null) {
                            logger.warn("Numerical feature '" + name + "' expected to have double field; ignoring...");
                            return;
                        }
                        if (f.getElementType().getDataType() != DataType.TUPLE) {
                            logger.warn("Categorical feature '" + name + "' expected to have string or list(tuple(class, probability)) field; ignoring...");
                            return;
                        }
                        Schema entrySchema = f.getElementType().getSchema();
                        if (!entrySchema.hasField("class")) {
                            logger.warn("Categorical feature '" + name + "' expected to have string or list(tuple(class, probability)) field; ignoring...");
                            return;
                        }
                        Schema.Field fc = entrySchema.getField("class");
                        if (fc.getDataType() != DataType.STRING) {
                            logger.warn("Categorical feature '" + name + "' expected to have string or list(tuple(class, probability)) field; ignoring...");
                            return;
                        }
                        if (!entrySchema.hasField("probability")) {
                            logger.warn("Categorical feature '" + name + "' expected to have string or list(tuple(class, probability)) field; ignoring...");
                            return;
                        }
                        Schema.Field fp = entrySchema.getField("probability");
                        if (fp.getDataType() != DataType.DOUBLE) {
                            logger.warn("Categorical feature '" + name + "' expected to have string or list(tuple(class, probability)) field; ignoring...");
                            return;
                        }
                        // One tuple per map entry, in the map's iteration order, each holding the
                        // category and its reconstructed value.
                        steps.add((AutoEncoderModelPrediction p, Tuple t) -> {
                            Map<String, Double> m = (Map<String, Double>)p.reconstructedRowData.get(name);
                            List<Tuple> tuples = new ArrayList<>(m.size());
                            for (Map.Entry<String, Double> kv : m.entrySet()) {
                                Tuple kvt = entrySchema.createTuple();
                                kvt.setString(fc, kv.getKey());
                                kvt.setDouble(fp, kv.getValue());
                                tuples.add(kvt);
                            }
                            t.setList(f, tuples);
                        });
                    });
                    break;
                // Other field types are skipped without a warning, unlike the mismatches above.
                default:
                    break;
            }
        }

        return preds -> applyAll((AutoEncoderModelPrediction) preds, () -> schema.createTuple(), steps);
    }

    /**
     * Fills 'cluster' as an int with the assigned cluster, and 'distances' as a list of doubles.
     * Each field is added only if its type matches.
     */
    public Function<AbstractPrediction, Tuple> buildClusteringPredsToTuple(EasyPredictModelWrapper model, Schema schema) throws StreamBaseException {

        List<StreamBaseBiConsumer<ClusteringModelPrediction, Tuple>> steps = new LinkedList<>();

        if (schema.hasField("cluster")) {
            exec(() -> {
                Schema.Field f = schema.getField("cluster");
                if (f.getDataType() != DataType.INT) {
                    logger.warn("The 'cluster' field should be int; ignoring...");
                    return;
                }
                steps.add((ClusteringModelPrediction p, Tuple t) -> t.setInt(f, p.cluster));
            });
        }
        if (schema.hasField("distances")) {
            exec(() -> {
                Schema.Field f = schema.getField("distances");
                if (f.getDataType() != DataType.LIST) {
                    logger.warn("The 'distances' field should be list(double); ignoring...");
                    return;
                }
                if (f.getElementType().getDataType() != DataType.DOUBLE) {
                    logger.warn("The 'distances' field should be list(double); ignoring...");
                    return;
                }
                // wrap boxes the distances array into a List, and returns null if the array is
                // null.
                steps.add((ClusteringModelPrediction p, Tuple t) -> t.setList(f, wrap(p.distances)));
            });
        }

        return preds -> applyAll((ClusteringModelPrediction) preds, () -> schema.createTuple(), steps);
    }

    /**
     * Fills only 'dimensions', a list of doubles taken from the prediction's dimensions array.
     */
    public Function<AbstractPrediction, Tuple> buildDimReductionPredsToTuple(EasyPredictModelWrapper model, Schema schema) throws StreamBaseException {

        List<StreamBaseBiConsumer<DimReductionModelPrediction, Tuple>> steps = new LinkedList<>();

        if (schema.hasField("dimensions")) {
            exec(() -> {
                Schema.Field f = schema.getField("dimensions");
                if (f.getElementType().getDataType() != DataType.DOUBLE) {
                    logger.warn("The 'dimensions' field should be list(double); ignoring...");
                    return;
                }
                steps.add((DimReductionModelPrediction p, Tuple t) -> t.setList(f, wrap(p.dimensions)));
            });
        }

        return preds -> applyAll((DimReductionModelPrediction) preds, () -> schema.createTuple(), steps);
    }

    /**
     * Fills 'wordEmbeddings' with one (word, embeddings) tuple per word in the prediction. All
     * five shape checks must pass, or the field is left out with one shared warning.
     */
    public Function<AbstractPrediction, Tuple> buildWord2VecPredsToTuple(EasyPredictModelWrapper model, Schema schema) throws StreamBaseException {

        List<StreamBaseBiConsumer<Word2VecPrediction, Tuple>> steps = new LinkedList<>();

        if (schema.hasField("wordEmbeddings")) {
            exec(() -> {
                Schema.Field f = schema.getField("wordEmbeddings");
                if (f.getElementType().getDataType() != DataType.TUPLE) {
                    logger.warn("The 'wordEmbeddings' field should be list(tuple(word, embeddings)); ignoring...");
                    return;
                }
                Schema entrySchema = f.getElementType().getSchema();
                if (!entrySchema.hasField("word")) {
                    logger.warn("The 'wordEmbeddings' field should be list(tuple(word, embeddings)); ignoring...");
                    return;
                }
                Schema.Field fw = entrySchema.getField("word");
                if (fw.getDataType() != DataType.STRING) {
                    logger.warn("The 'wordEmbeddings' field should be list(tuple(word, embeddings)); ignoring...");
                    return;
                }
                if (!entrySchema.hasField("embeddings")) {
                    logger.warn("The 'wordEmbeddings' field should be list(tuple(word, embeddings)); ignoring...");
                    return;
                }
                Schema.Field fe = entrySchema.getField("embeddings");
                if (fe.getDataType() != DataType.LIST || fe.getElementType().getDataType() != DataType.DOUBLE) {
                    logger.warn("The 'wordEmbeddings' field should be list(tuple(word, embeddings)); ignoring...");
                    return;
                }

                // Words come out in the iteration order of the prediction's map, and each float
                // vector is widened to a List of doubles.
                steps.add((Word2VecPrediction p, Tuple t) -> {
                    List<Tuple> tuples = new ArrayList<>(p.wordEmbeddings.size());
                    for (Map.Entry<String, float[]> kv : p.wordEmbeddings.entrySet()) {
                        Tuple kvt = entrySchema.createTuple();
                        kvt.setString(fw, kv.getKey());
                        kvt.setList(fe, wrap(kv.getValue()));
                        tuples.add(kvt);
                    }
                    t.setList(f, tuples);
                });
            });
        }

        return preds -> applyAll((Word2VecPrediction) preds, () -> schema.createTuple(), steps);
    }

    /**
     * Same handling as the multinomial builder: the chosen label, its probability, and the
     * probabilities for the full domain.
     */
    public Function<AbstractPrediction, Tuple> buildOrdinalPredsToTuple(EasyPredictModelWrapper model, Schema schema) throws StreamBaseException {

        List<StreamBaseBiConsumer<OrdinalModelPrediction, Tuple>> steps = new LinkedList<>();

        if (schema.hasField("class")) {
            exec(() -> {
                Schema.Field f = schema.getField("class");
                if (f.getDataType() != DataType.STRING) {
                    logger.warn("The 'class' field should be double; ignoring...");
                    return;
                }
                steps.add((OrdinalModelPrediction p, Tuple t) -> t.setString(f, p.label));
            });
        }
        if (schema.hasField("probability")) {
            exec(() -> {
                Schema.Field f = schema.getField("probability");
                if (f.getDataType() != DataType.DOUBLE) {
                    logger.warn("The 'probability' field should be double; ignoring...");
                    return;
                }
                steps.add((OrdinalModelPrediction p, Tuple t) -> t.setDouble(f, p.classProbabilities[p.labelIndex]));
            });
        }
        if (schema.hasField("probabilities")) {
            exec(() -> {
                Schema.Field f = schema.getField("probabilities");
                if (f.getDataType() != DataType.LIST) {
                    logger.warn("The 'probabilities' field should be list; ignoring...");
                    return;
                }
                if (f.getElementType().getDataType() != DataType.TUPLE) {
                    logger.warn("The 'probabilities' field should be list of tuples; ignoring...");
                    return;
                }
                Schema probabilitySchema = f.getElementType().getSchema();
                if (!probabilitySchema.hasField("class")) {
                    logger.warn("The 'probabilities' list should have field 'class'; ignoring...");
                    return;
                }
                Schema.Field fc = probabilitySchema.getField("class");
                if (fc.getDataType() != DataType.STRING) {
                    logger.warn("The 'probabilities' list should have field 'class' of type string; ignoring...");
                    return;
                }
                if (!probabilitySchema.hasField("probability")) {
                    logger.warn("The 'probabilities' list should have field 'probability'; ignoring...");
                    return;
                }
                Schema.Field fp = probabilitySchema.getField("probability");
                if (fp.getDataType() != DataType.DOUBLE) {
                    logger.warn("The 'probabilities' list should have field 'probability' of type double; ignoring...");
                    return;
                }

                // Entry i pairs response domain value i with classProbabilities[i], in domain
                // order.
                steps.add((OrdinalModelPrediction p, Tuple t) -> {
                    List<Tuple> probabilities = new ArrayList<>(p.classProbabilities.length);
                    for (int i = 0; i < model.getResponseDomainValues().length; ++i) {
                        Tuple x = probabilitySchema.createTuple();
                        x.setString(fc, model.getResponseDomainValues()[i]);
                        x.setDouble(fp, p.classProbabilities[i]);
                        probabilities.add(x);
                    }
                    t.setList(f, probabilities);
                });
            });
        }

        return preds -> applyAll((OrdinalModelPrediction) preds, () -> schema.createTuple(), steps);
    }

    /**
     * Boxes each value into a new List. A null array gives null, so the tuple field is then set to
     * null rather than to an empty list.
     */
    private static List<Double> wrap(double[] doubles) {
        if (doubles == null) {
            return null;
        }
        List<Double> list = new ArrayList<>(doubles.length);
        for (double d : doubles) {
            list.add(d);
        }
        return list;
    }

    /**
     * Widening float to double is exact but shows the float's rounding. For example, 0.1f becomes
     * 0.10000000149011612.
     */
    private static List<Double> wrap(float[] floats) {
        if (floats == null) {
            return null;
        }
        List<Double> list = new ArrayList<>(floats.length);
        for (float f : floats) {
            list.add((double)f);
        }
        return list;
    }

    /**
     * Returns the key with the largest value. Because the comparison is strict, a tie keeps the
     * entry seen first in iteration order. For {a:0.2, b:0.5, c:0.5} iterated a, b, c it returns
     * "b". An empty map returns null.
     */
    private static String getLabel(Map<String, Double> s) {
        String v = null;
        Double m = null;
        for (Map.Entry<String, Double> x : s.entrySet()) {
            if (m == null) {
                v = x.getKey();
                m = x.getValue();
                continue;
            }
            if (m < x.getValue()) {
                v = x.getKey();
                m = x.getValue();
            }
        }
        return v;
    }

}
