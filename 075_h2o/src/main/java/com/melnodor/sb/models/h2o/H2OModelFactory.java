package com.melnodor.sb.models.h2o;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import hex.genmodel.GenModel;

import java.io.IOException;

/**
 * Loads GenModel instances. init is called with the operator before loadModel; only the MOJO
 * loader needs it, to resolve relative file paths.
 */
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
      // The Native loader reads binary models through an in-process H2O node (h2o-core, which no
      // registry serves to this build), so it is looked up on the class path when it is used.
      try {
        return (H2OModelFactory) Class.forName(H2OModelFactory.class.getName() + "Native").getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException | LinkageError e) {
        throw new StreamBaseException("The Native model type needs H2O (h2o-core) on the class path", e);
      }
    // Reached only if a constant is added to ModelTypeEnum without a matching case.
    default:
      throw new StreamBaseException("Unsupported model type: " + type);
    }
  }
}
