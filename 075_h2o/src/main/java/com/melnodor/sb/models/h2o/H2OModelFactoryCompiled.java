/*
 * Loads a model by treating the string argument as a fully qualified class name and instantiating
 * it with its no-argument constructor. Byte input is refused.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.StreamBaseException;

import hex.genmodel.GenModel;

import java.io.IOException;

public class H2OModelFactoryCompiled extends H2OModelFactory {
  public H2OModelFactoryCompiled() {
    super();
  }
  
  @Override
  public GenModel loadModel(String modelUrl) throws StreamBaseException, IOException {
    try {
      // Any failure is wrapped as StreamBaseException, including a missing class, a failing
      // constructor, or a class that is not a GenModel.
      return (GenModel) Class.forName(modelUrl).newInstance();
    } catch (Exception e) {
      throw new StreamBaseException(e);
    }
  }
  
  @Override
  public GenModel loadModel(ByteArrayView modelData) throws StreamBaseException, IOException {
    throw new StreamBaseException("Loading Compiled H2O via binary objects is not currently supported");
  }
}
