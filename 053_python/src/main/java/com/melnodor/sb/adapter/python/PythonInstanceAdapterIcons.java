/*
 * Maps each Studio icon kind to a bundled PNG found relative to this class's package: 16-pixel for
 * the small palette icon, 32-pixel for the large one and 48-pixel for the canvas overlay.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.operator.Operator;

import java.net.URL;

/**
 * Contains methods for loading different sizes of icons to represent operators within
 * StreamBase Studio.
 * 
 */
public class PythonInstanceAdapterIcons {

    public static URL getIconResource(Operator.IconKind iconType) {
        switch (iconType) {
            case PALETTE_ICON_SMALL:
                return PythonInstanceAdapterIcons.class.getResource("resources/python-16.png");
            case PALETTE_ICON_LARGE:
                return PythonInstanceAdapterIcons.class.getResource("resources/python-32.png");
            case CANVAS_OVERLAY_ICON:
                return PythonInstanceAdapterIcons.class.getResource("resources/python-48.png");
            // Icon kinds with no matching image yield null.
            default:
                return null;
        }
    }

}
