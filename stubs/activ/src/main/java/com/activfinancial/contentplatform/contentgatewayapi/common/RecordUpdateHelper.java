// Stand-in for the ACTIV ContentPlatform's record update reader: takes the update out of a message.
package com.activfinancial.contentplatform.contentgatewayapi.common;

import com.activfinancial.contentplatform.contentgatewayapi.ContentGatewayClient;
import com.activfinancial.middleware.StatusCode;
import com.activfinancial.middleware.activbase.MessageValidator;
import com.activfinancial.middleware.system.HeapMessage;

public final class RecordUpdateHelper {
    private RecordUpdateHelper() {
    }

    public static StatusCode deserialize(int protocolVersion, MessageValidator validator, HeapMessage message,
            RecordUpdate into) {
        if (!(message.getBody() instanceof RecordUpdate)) {
            return StatusCode.STATUS_CODE_INVALID_PARAMETER;
        }
        into.copyFrom((RecordUpdate) message.getBody());
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /** Reads the symbol of the update only. */
    public static StatusCode deserializeHeader(ContentGatewayClient client, HeapMessage message, RecordUpdate into) {
        return deserialize(0, null, message, into);
    }
}
