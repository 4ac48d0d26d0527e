/*
 * Abstract loader of H2O GenModel instances. newInstance maps each ModelTypeEnum constant to its
 * concrete factory. init is an optional hook that does nothing by default and receives the
 * operator before loading. Subclasses load either from a URL or class-name string, or from an
 * in-memory byte view.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import hex.genmodel.GenModel;

import java.io.IOException;

public abstract class H2OModelFactory {
  public enum ModelTypeEnum {
    NATIVE("Native"),
    POJO("POJO"),
    MOJO("MOJO"),
    COMPILED("Compiled");
    
    private final String rep;
    ModelTypeEnum(String representation) {
      rep = representation;
    }
    
    /**
     * Returns the display text given at construction, for example "MOJO" or "Compiled", instead of
     * the constant name.
     */
    public String toString() {
      return rep;
    }
  }
  
  public void init(Operator operator) throws StreamBaseException {
    // NOOP
  }

  public abstract GenModel loadModel(String modelUrl) throws StreamBaseException, IOException;
  
  public abstract GenModel loadModel(ByteArrayView modelData) throws StreamBaseException, IOException;
  
  public static H2OModelFactory newInstance(ModelTypeEnum type) throws StreamBaseException {
    switch(type) {
    case POJO:
      return new H2OModelFactoryPojo();
    case MOJO:
      return new H2OModelFactoryMojo();
    case COMPILED:
      return new H2OModelFactoryCompiled();
    case NATIVE:
      return new H2OModelFactoryNative();
    default:
      throw new StreamBaseException("Unsupported model type: " + type);
    }
  }
}
