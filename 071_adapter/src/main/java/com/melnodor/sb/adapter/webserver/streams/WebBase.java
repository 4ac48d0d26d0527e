/*
 * Common base for the web server operators. Each instance has one input port and one output port
 * and passes its input fields through to the output. Every operator joins a WebSharedInstance held
 * by the shared object manager. init creates that shared instance when the first operator
 * initializes and then registers every operator with it. resume starts the server from each
 * operator on that operator's first resume only. Subclasses supply registerEndpoint.
 */
package com.melnodor.sb.adapter.webserver.streams;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import org.slf4j.Logger;

public abstract class WebBase extends Operator implements Parameterizable {

  protected Logger logger;
  protected Schema inputSchema = null;
  
  public WebBase() {
    logger = getLogger();
    setPortHints(1, 1);
  }

  public boolean allowsConcurrency() {
    return false;
  }

  @Override
  public void typecheck() throws TypecheckException {
    // Output port 0 gets whatever schema the subclass's getOutputSchema builds.
    setOutputSchema(0, getOutputSchema());
  }

  protected Schema getOutputSchema()  throws TypecheckException {
    return new Schema("", getInputSchema().getFields());
  }

  protected Schema getInputSchema() {
    return getInputSchema(0);
  }
  
  @Override
  public void init() throws StreamBaseException {
    super.init();
    inputSchema = getInputSchema();
    
    // on init we only create the shared instance
    // we don't start it!
    if (getRuntimeEnvironment().getSharedObjectManager().
        getSharedObject("6847DC92-B165-4487-90AC-0669672F6715") == null) {
      // Only the first operator to initialize finds nothing under the key; it registers a new
      // WebSharedInstance and calls create with itself, and starting the server is left to resume.
      getRuntimeEnvironment().getSharedObjectManager().
          registerSharedObject("6847DC92-B165-4487-90AC-0669672F6715", new WebSharedInstance());
      ((WebSharedInstance) getRuntimeEnvironment().getSharedObjectManager().
          getSharedObject("6847DC92-B165-4487-90AC-0669672F6715"))
          .create(this);
    }
    
   ((WebSharedInstance) getRuntimeEnvironment().getSharedObjectManager().
      getSharedObject("6847DC92-B165-4487-90AC-0669672F6715"))
      .registerOperator(this);;
  }
  
  /**
   * Per-operator flag, so a later resume after a suspend does not call startServer again.
   */
  private boolean initialResume = true;
  @Override
  public void resume() throws Exception {
    super.resume();
    
    // The shared server is started only on the first resume.
    if (initialResume) {
      WebSharedInstance sharedInstances = ((WebSharedInstance) getRuntimeEnvironment().getSharedObjectManager().
          getSharedObject("6847DC92-B165-4487-90AC-0669672F6715"));
      sharedInstances.startServer();
      initialResume = false;
    }
  }
  
  public abstract void registerEndpoint() throws StreamBaseException;
  
  

}
