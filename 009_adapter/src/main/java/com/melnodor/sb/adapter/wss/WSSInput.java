/*
 * Reuses the MQ input adapter unchanged, adding its own display names and a separate license
 * feature check.
 */
package com.melnodor.sb.adapter.wss;

import com.melnodor.sb.adapter.ibmwebspheremq.IBMWebSphereMQInput;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

public class WSSInput extends IBMWebSphereMQInput
{	
	protected static String ADAPTER_SHORT_NAME= "Wall Street Systems Input";
	protected static String ADAPTER_NAME= "TIBCO StreamBase Adapter for Wall Street Systems";    
	
	public WSSInput()
	{
		super();
		// Set after super(), so these names take precedence over any set by the superclass
		// constructor.
		setShortDisplayName(ADAPTER_SHORT_NAME);		
		setDisplayName(ADAPTER_NAME);
	}
	
	
    /**
     * Indicate that a runtime license is required for this product.
     * @throws TypecheckException if there is no license installed.
     */    
    @Override
    protected void checkLicense() throws TypecheckException
    {
        // The license lookup is skipped while debugging. Otherwise a missing "Wall Street Systems
        // input adapter" feature fails typecheck with a message naming ADAPTER_NAME.
        if (! isDebugging() && ! LicenseHolder.allowFeature("Wall Street Systems input adapter"))
        {
            throw new TypecheckException(
                "A license is required to use the " + ADAPTER_NAME);
        }   
    }
	
}
