// Stand-in for the FXall TCPI API's IConnectionHandle: the handle of an open connection
package com.fxall.comm;

public interface IConnectionHandle {
    String getUserName();

    String getUrl();
}
