// Stand-in for the ACTIV ContentPlatform's realtime request parameters (GetEqual, GetPattern, GetFirst).
package com.activfinancial.contentplatform.contentgatewayapi.requestparameters;

public interface IRealtimeRequestParameters {
}
