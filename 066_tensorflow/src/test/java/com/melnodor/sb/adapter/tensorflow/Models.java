/*
 * Builds the models the TensorFlow tests load. graphDef uses TensorFlow's Java graph builder to
 * make a graph with float input x, outputs y and total, and a separate double input w with output
 * z. savedModelZip wraps that same graph by hand in SavedModel protocol buffer bytes, using field
 * and concat to write nested length-delimited fields, and stores the result in a zip under
 * model/saved_model.pb.
 */
package com.melnodor.sb.adapter.tensorflow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.tensorflow.DataType;
import org.tensorflow.Graph;
import org.tensorflow.Output;
import org.tensorflow.Tensor;

/**
 * The test models, made with TensorFlow's Java API: y = 2 x + 1 (float), total = sum(y), z = 3 w (double); as a
 * GraphDef, and as a zipped SavedModel tagged "serve" (the graph in a MetaGraphDef, no variables).
 */
final class Models {
    private Models() {
    }

    static byte[] graphDef() {
        // The constant tensors are released together with the graph when the block ends, after
        // toGraphDef has serialized it.
        try (Graph g = new Graph(); Tensor<?> two = Tensor.create(2f); Tensor<?> one = Tensor.create(1f);
                Tensor<?> axis = Tensor.create(0); Tensor<?> three = Tensor.create(3d)) {
            Output<?> x = g.opBuilder("Placeholder", "x").setAttr("dtype", DataType.FLOAT).build().output(0);
            Output<?> doubled = g.opBuilder("Mul", "doubled").addInput(x).addInput(constant(g, "two", two)).build()
                    .output(0);
            Output<?> y = g.opBuilder("Add", "y").addInput(doubled).addInput(constant(g, "one", one)).build().output(0);
            // Sum over axis 0 of the one-dimensional y gives a scalar: for x = [1, 2.5], y = [3,
            // 6] and total = 9.
            g.opBuilder("Sum", "total").addInput(y).addInput(constant(g, "axis", axis)).build();
            Output<?> w = g.opBuilder("Placeholder", "w").setAttr("dtype", DataType.DOUBLE).build().output(0);
            // z = 3 w; with w = 0.5 the tests expect 1.5.
            g.opBuilder("Mul", "z").addInput(w).addInput(constant(g, "three", three)).build();
            return g.toGraphDef();
        }
    }

    private static Output<?> constant(Graph g, String name, Tensor<?> value) {
        // The dtype attribute is taken from the tensor, so one helper serves the float, int and
        // double constants.
        return g.opBuilder("Const", name).setAttr("dtype", value.dataType()).setAttr("value", value).build().output(0);
    }

    /** A zip holding model/saved_model.pb. */
    static byte[] savedModelZip() throws IOException {
        // SavedModel { saved_model_schema_version = 1; meta_graphs = MetaGraphDef { meta_info_def = MetaInfoDef {
        // tags = "serve" }; graph_def = ... } }
        byte[] metaInfo = field(4, "serve".getBytes(StandardCharsets.UTF_8));
        // In MetaGraphDef, field 1 holds meta_info_def and field 2 holds graph_def.
        byte[] metaGraph = concat(field(1, metaInfo), field(2, graphDef()));
        // The two leading bytes are the varint field that the comment above gives as
        // saved_model_schema_version = 1; field 2 holds meta_graphs.
        byte[] savedModel = concat(new byte[] { 0x08, 0x01 }, field(2, metaGraph));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // A directory entry for model/ comes first.
            out.putNextEntry(new ZipEntry("model/"));
            out.closeEntry();
            // stored, so that the entry's header gives its size
            ZipEntry entry = new ZipEntry("model/saved_model.pb");
            entry.setMethod(ZipEntry.STORED);
            // A STORED entry must have its size and CRC set before putNextEntry, or
            // ZipOutputStream refuses it.
            entry.setSize(savedModel.length);
            CRC32 crc = new CRC32();
            crc.update(savedModel);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(savedModel);
            out.closeEntry();
        }
        return zip.toByteArray();
    }

    /** A length-delimited protocol buffer field. */
    private static byte[] field(int number, byte[] value) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The tag is the field number shifted left three bits with wire type 2; it is written as
        // one byte, which holds for the numbers used here: 1, 2 and 4.
        b.write(number << 3 | 2);
        // Writes the length as a varint, seven bits at a time, low bits first, with the high bit
        // set on every byte but the last: a length of 300 becomes 0xAC 0x02.
        for (int n = value.length; ; n >>>= 7) {
            if (n < 0x80) {
                b.write(n);
                break;
            }
            b.write(n & 0x7f | 0x80);
        }
        b.write(value, 0, value.length);
        return b.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
