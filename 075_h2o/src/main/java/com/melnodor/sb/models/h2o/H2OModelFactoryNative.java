/*
 * Loads an H2O model saved in H2O's native binary form and turns it into a runtime GenModel,
 * reading it either from a URL or from an in-memory byte view. Both loadModel overloads do the
 * same steps. Keyed.readAll deserializes a Model from an AutoBuffer, toJava generates its Java
 * source, H2OModelUtils.compileRuntimeModel compiles that source, and the deserialized model is
 * then deleted from H2O. init must run first, because it stores the operator used to resolve
 * relative file URLs and it starts the in-process H2O node.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;

import hex.Model;
import hex.genmodel.GenModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.util.UUID;

import water.AutoBuffer;
import water.H2O;
import water.Keyed;
import water.persist.Persist;

public class H2OModelFactoryNative extends H2OModelFactory {
    /**
     * Assigned only by init, so resolving a relative "file:" URL before init has run has no
     * operator to ask.
     */
    private Operator operator;

    @Override
    public GenModel loadModel(String modelUrl) throws StreamBaseException, IOException {
        URI targetUri = normalizeURI(modelUrl, operator);
        // H2O's persist manager picks the storage backend for the URI's scheme, so native models
        // can come from any scheme H2O itself supports.
        Persist persist = H2O.getPM().getPersistForURI(targetUri);
        Model model;
        // The stream is closed before compilation starts; only the deserialized model outlives
        // this block.
        try (InputStream is = persist.open(targetUri.toString())) {
            model = (Model) Keyed.readAll(new AutoBuffer(is));
        }
        try {
            // Checked exceptions from source generation or compilation are wrapped in
            // StreamBaseException, while unchecked ones are rethrown as they are.
            return H2OModelUtils.compileRuntimeModel(model.toJava(false, false));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new StreamBaseException(e); 
        } finally {
            // Runs whether or not compilation succeeds, so the deserialized model is removed from
            // the H2O node once its source has been produced.
            model.delete();
        }
    }
    
    @Override
    public GenModel loadModel(ByteArrayView modelData) throws StreamBaseException, IOException {
    	// THREAD SAFETY: per Java 2 SE API documentation, closing a ByteArrayInputStream is a no-op
    	InputStream is = new ByteArrayInputStream(modelData.array(), modelData.offset(), modelData.length());

        // A deserialization failure propagates from here, before the try, so delete is only
        // reached when a model was actually read.
        Model model = (Model) Keyed.readAll(new AutoBuffer(is));
        try {
            return H2OModelUtils.compileRuntimeModel(model.toJava(false, false));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new StreamBaseException(e); 
        } finally {
            model.delete();
        }
    }

    
    @Override
    public void init(Operator operator) throws StreamBaseException {
        // Kept for resolving relative file URLs. H2O is started once per JVM, under a random UUID
        // name: H2O.main run a second time ends the JVM ("Extensions already registered").
        this.operator = operator;
        
        // Ensure we have an H2O instance running
        synchronized (H2OModelFactoryNative.class) {
            // A zero start time means no H2O node is running in this JVM yet. The class-level lock
            // keeps two factories that initialize at once from both calling H2O.main.
            if (H2O.START_TIME_MILLIS.get() == 0) {
                H2O.main(new String[] { "-name", UUID. randomUUID().toString(), "-log_level", "ERRR" });
            }
        }
    }

    
    private static URI normalizeURI(String uri, Operator operator) throws IOException, ResourceNotFoundException, StreamBaseException {
        if (uri.startsWith("file:")) {
            // Strip the "file:" scheme
            String path = uri.substring(5);
            if (!path.startsWith("/")) {
                // Relative path
                return Paths.get(operator.getResourceFile(path).toURI()).toAbsolutePath().normalize().toUri();
            }
        }
        return URI.create(uri);
    }
}
