// Stand-in for the ACTIV ContentPlatform's client-side field list reader.
package com.activfinancial.contentplatform.contentgatewayapi;

public class FieldListValidator extends com.activfinancial.contentplatform.contentgatewayapi.common.detail.FieldListValidator {
    public FieldListValidator(ContentGatewayClient client) {
    }
}
