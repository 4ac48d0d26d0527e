/*
 * Maps each icon kind requested by the operator framework to a PNG stored beside this class: the
 * 48-pixel image is the canvas overlay, the 32-pixel one is the large palette icon and the
 * 16-pixel one is the small palette icon. Any other kind returns null.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.operator.Operator;

import java.net.URL;

public class PythonAdapterIcons {

    public static URL getIconResource(Operator.IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return PythonAdapterIcons.class.getResource("resources/python-48.png");
            case PALETTE_ICON_LARGE:
                return PythonAdapterIcons.class.getResource("resources/python-32.png");
            case PALETTE_ICON_SMALL:
                return PythonAdapterIcons.class.getResource("resources/python-16.png");
                
            default:
                return null;
        }
    }

}
