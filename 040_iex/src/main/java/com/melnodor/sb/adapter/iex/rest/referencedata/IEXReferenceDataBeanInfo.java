/*
 * Describes the reference-data operator's properties for the tooling. It adds three optional
 * enable flags to the properties inherited from the base descriptor class. The property names tie
 * these flags to the operator's getEnable and setEnable accessors.
 */
package com.melnodor.sb.adapter.iex.rest.referencedata;

import com.melnodor.sb.adapter.iex.IEXBaseBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Class IEXReferenceDataBeanInfo.
 */
public class IEXReferenceDataBeanInfo extends IEXBaseBeanInfo {
	
	public static final String ENABLE_SYMBOLS_DISPLAY_NAME = "Enable Symbols";
	public static final String ENABLE_SYMBOLS_DESCRIPTION = "If checked the Symbols port to will be enable for querying of all symbols IEX supports for trading.";
	/**
	 * This name must match the bean accessors getEnableSymbols and setEnableSymbols on
	 * IEXReferenceData, and the same holds for the other two property names.
	 */
	public static final String ENABLE_SYMBOLS_PROPERTY_NAME = "enableSymbols";
	
	public static final String ENABLE_IEX_DIVIDENDS_DISPLAY_NAME = "Enable IEX Dividends";
	public static final String ENABLE_IEX_DIVIDENDS_DESCRIPTION = "If checked the IEX Dividends port to will be enable for details of upcoming dividend information and other corporate actions, such as stock splits, for IEX-listed securities.";
	public static final String ENABLE_IEX_DIVIDENDS_PROPERTY_NAME = "enableIexDividends";

	public static final String ENABLE_IEX_SYMBOL_DIRECTORY_DISPLAY_NAME  = "Enable IEX Listed Symbol Directory";
	public static final String ENABLE_IEX_SYMBOL_DIRECTORY_DESCRIPTION = "If checked the IEX Listed Symbol Directory port to will be enable all IEX-listed securities.";
	public static final String ENABLE_IEX_SYMBOL_DIRECTORY_PROPERTY_NAME = "enableIexSymbolDirectory";
	
	@Override
	protected Class<?> getBeanInfoClass() {
		return IEXReferenceData.class;	
	}

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		ArrayList<SBPropertyDescriptor> p = new ArrayList<>(Arrays.asList(super.getPropertyDescriptorsChecked()));

		// Each descriptor is inserted at index 3, which pushes the previous one down. The final
		// order is therefore Symbols, Dividends, Symbol Directory at positions 3 to 5, and the
		// base list must already hold at least three entries or add throws
		// IndexOutOfBoundsException.
		p.add(3, new SBPropertyDescriptor(ENABLE_IEX_SYMBOL_DIRECTORY_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_IEX_SYMBOL_DIRECTORY_DISPLAY_NAME)
				.description(ENABLE_IEX_SYMBOL_DIRECTORY_DESCRIPTION)
				.optional()
				);			

		p.add(3, new SBPropertyDescriptor(ENABLE_IEX_DIVIDENDS_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_IEX_DIVIDENDS_DISPLAY_NAME)
				.description(ENABLE_IEX_DIVIDENDS_DESCRIPTION)
				.optional()
				);	
		
		p.add(3, new SBPropertyDescriptor(ENABLE_SYMBOLS_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_SYMBOLS_DISPLAY_NAME)
				.description(ENABLE_SYMBOLS_DESCRIPTION)
				.optional()
				);			
				
		// Passing an empty array makes toArray allocate one of the right size and element type.
		return p.toArray(new SBPropertyDescriptor[] {});
	}
	
	
}
