// Stand-in for the ACTIV ContentPlatform's subscribe parameters of a request.
package com.activfinancial.contentplatform.contentgatewayapi.common;

public class SubscribeParameters {
    public enum Type {
        TYPE_NONE, TYPE_FULL, TYPE_DELTA
    }

    public Type type = Type.TYPE_NONE;
}
