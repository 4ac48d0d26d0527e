// Stand-in for the FXall TCPI API's AdvancedInterfaceConnection: the connection kind that takes an advanced handler.
package com.fxall.provider;

public class AdvancedInterfaceConnection extends CCPInterfaceConnection {
    public AdvancedInterfaceConnection(String url) {
        super(url);
    }

    public void SetHandler(AdvancedInterfaceHandler handler) {
        setHandler(handler);
    }
}
