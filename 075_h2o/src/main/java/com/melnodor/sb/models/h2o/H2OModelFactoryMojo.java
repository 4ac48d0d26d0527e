/*
 * Loads MOJO archives from an HDFS path, any URL Java can open, a relative operator resource, or
 * raw bytes. Every source is first written to a temporary zip file, because MojoModel.load takes a
 * path, and the file is removed once loading finishes. init must run before a relative "file:" URL
 * is loaded, because resolving it needs the operator.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;

import hex.genmodel.GenModel;
import hex.genmodel.MojoModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class H2OModelFactoryMojo extends H2OModelFactory {
  private Operator operator;
  
  public H2OModelFactoryMojo() {
    super();
  }
  
  @Override
  public void init(Operator operator) throws StreamBaseException {
    this.operator = operator;
  }
  
  @Override
  public GenModel loadModel(String modelUrl) throws StreamBaseException, IOException {
    // try-with-resources closes the source stream even if the copy or the load fails.
    try (InputStream iStream = openStream(normalizeURI(modelUrl, operator))) {
      return loadModel(iStream);
    }
  }
  
  @Override
  public GenModel loadModel(ByteArrayView modelData) throws StreamBaseException, IOException {
    return loadModel(new ByteArrayInputStream(modelData.array(), modelData.offset(), modelData.length()));
  }
  
  private GenModel loadModel(InputStream iStream) throws StreamBaseException, IOException {
    File temp = saveAsTempFile(iStream);
    try {
      return MojoModel.load(temp.toString());
    } finally {
      // Loading has finished by this point, so the temp copy is removed whether load succeeded or
      // threw. deleteOnExit in saveAsTempFile remains as a second attempt.
      temp.delete();
    }
  }
  
  private File saveAsTempFile(InputStream iStream) throws IOException {
    File temp = File.createTempFile("sb-h2o-", ".zip");
    temp.deleteOnExit();

    try (OutputStream oStream = new FileOutputStream(temp)) {
      IOUtils.copy(iStream, oStream);
    } 
    
    return temp;
  }

  private static InputStream openStream(URI uri) throws IOException {
    // hdfs URIs are opened through Hadoop with a default Configuration and only the path part.
    // Every other scheme uses URL.openStream.
    if ("hdfs".equals(uri.getScheme())) {
      return FileSystem.get(uri, new Configuration()).open(new Path(uri.getPath()));
    } else {
      return uri.toURL().openStream();
    }
  }
  
  private static URI normalizeURI(String uri, Operator operator) throws IOException, ResourceNotFoundException, StreamBaseException {
    if (uri.startsWith("file:")) {
      String path = uri.substring("file:".length());

      // Relative file paths are resolved as operator resources
      if (!path.startsWith("/")) {
        // For example, "file:models/m.zip" is looked up as the operator resource "models/m.zip"
        // and becomes an absolute, normalized file URI. "file:/abs/m.zip" skips this and falls
        // through to URI.create.
        return Paths.get(operator.getResourceFile(path).toURI()).toAbsolutePath().normalize().toUri();
      }
    }
    return URI.create(uri);
  }
}
