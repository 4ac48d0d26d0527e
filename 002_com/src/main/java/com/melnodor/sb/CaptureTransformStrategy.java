package com.melnodor.sb;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * How capture fields of an application's schemas are presented to the outside (clients,
 * adapters): flattened into the fields they stand for, nested as a tuple field, or kept raw.
 */
public enum CaptureTransformStrategy {
    /** Captured fields appear as top-level fields. */
    FLATTEN(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT),
    /** Captured fields appear inside a tuple field named after the capture field. */
    NEST(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_NEST),
    /** Capture fields are left as they are. */
    RAW(null);

    private final Set<SchemaUtil.CoercionOptions> goingOut;
    private final Set<SchemaUtil.CoercionOptions> goingIn;

    private CaptureTransformStrategy(SchemaUtil.CoercionOptions out) {
        if (out == null) {
            goingOut = Collections.unmodifiableSet(EnumSet.noneOf(SchemaUtil.CoercionOptions.class));
            goingIn = goingOut;
        } else {
            goingOut = Collections.unmodifiableSet(EnumSet.of(out));
            goingIn = Collections.unmodifiableSet(EnumSet.of(out.getInverse()));
        }
    }

    /**
     * Options turning an external schema (seen by clients) into the internal one.
     */
    public Set<SchemaUtil.CoercionOptions> getOptionsGoingIn() {
        return goingIn;
    }

    /**
     * Options turning an internal schema into the external one.
     */
    public Set<SchemaUtil.CoercionOptions> getOptionsGoingOut() {
        return goingOut;
    }
}
