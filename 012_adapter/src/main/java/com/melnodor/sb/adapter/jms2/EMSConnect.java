/*
 * Connect operator preset for the EMS provider. It passes its display names to JMSConnectBase,
 * reports the package root of JMSProvider.EMS as the expected provider, lists only that provider's
 * readable name as the supported choice, and maps icon kinds to bundled images.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.adapter.jms.common.JMSProvider;
import com.melnodor.sb.operator.Operator;

import java.net.URL;

public class EMSConnect extends JMSConnectBase
{
    private static final long serialVersionUID = 2081125124006760617L;
    protected static final String ADAPTER_SHORT_NAME = "EMS Connect";
    protected static final String ADAPTER_NAME = "TIBCO StreamBase Connect Operator for TIBCO EMS";
    
    public EMSConnect()
    {
        super(ADAPTER_SHORT_NAME, ADAPTER_NAME);
    }
    
    public String getExpectedJMSProvider()
    {
        return JMSProvider.EMS.packageRoot;
    }

    public String[] getSupportedProviders()
    {
        return new String[] {JMSProvider.EMS.userReadableName};
    }

    /**
     * Each handled icon kind maps to one size of the same image. Any other kind returns null, and
     * so does getResource when the image is absent from the class path.
     */
    public URL getIconResource(Operator.IconKind iconType)
    {
        switch (iconType)
        {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("/com/melnodor/sb/adapter/jms/common/new-ems_48x48.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("/com/melnodor/sb/adapter/jms/common/new-ems_32x32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("/com/melnodor/sb/adapter/jms/common/new-ems_16x16.png");
        default:
            return null;
        }
    }
}
