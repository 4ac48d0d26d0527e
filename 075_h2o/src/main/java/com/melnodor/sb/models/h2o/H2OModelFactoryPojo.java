/*
 * Loads an H2O model delivered as POJO Java source text, from a URL or from an in-memory byte
 * view, and compiles it with H2OModelUtils.compileRuntimeModel into a runtime GenModel. For a URL,
 * a relative "file:" URL is first resolved against the operator's resources. An hdfs URI is then
 * read through Hadoop's FileSystem, and any other scheme through java.net.URL. init only stores
 * the operator, and it must be called before loading by a relative URL.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;

import hex.genmodel.GenModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class H2OModelFactoryPojo  extends H2OModelFactory {

    /**
     * Assigned only by init and read only when resolving a relative "file:" URL.
     */
    private Operator operator;

    @Override
    public void init(Operator operator) throws StreamBaseException {
        this.operator = operator;        
    }

    @Override
    public GenModel loadModel(String modelUrl) throws StreamBaseException, IOException {
        try {
            String pojo;
            try (InputStream in = openStream(normalizeURI(modelUrl, operator))) {
                // The whole source is read into one string before compiling, so a read failure
                // leaves nothing half-built.
                pojo = IOUtils.toString(in);
            }
            // Checked exceptions from reading or compiling are wrapped in StreamBaseException,
            // while unchecked ones are rethrown as they are.
            return H2OModelUtils.compileRuntimeModel(pojo);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new StreamBaseException(e); 
        }
    }
    
    @Override
    public GenModel loadModel(ByteArrayView modelData) throws StreamBaseException, IOException {
        try {
        	// THREAD SAFETY: per Java 2 SE API documentation, closing a ByteArrayInputStream is a no-op
            String pojo = IOUtils.toString(new ByteArrayInputStream(modelData.array(), modelData.offset(), modelData.length()));
            return H2OModelUtils.compileRuntimeModel(pojo);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new StreamBaseException(e); 
        }
    }

    
    private static InputStream openStream(URI uri) throws IOException {
        // An hdfs URI is opened through a FileSystem built from a default Hadoop Configuration,
        // using only the URI's path. Every other scheme, such as file or http, goes through
        // URL.openStream.
        if ("hdfs".equals(uri.getScheme())) {
            return FileSystem.get(uri, new Configuration()).open(new Path(uri.getPath()));
        } else {
            return uri.toURL().openStream();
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
