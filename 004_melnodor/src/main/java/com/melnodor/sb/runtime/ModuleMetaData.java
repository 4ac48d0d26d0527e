package com.melnodor.sb.runtime;

import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ModuleMetadataIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Expose metadata to be displayed with a module on the StreamBase Manager 
 */
public class ModuleMetaData {

	/**
	 * Metadata properties contained in the {@link ModuleMetadataIr} that are
	 * expected to be displayed in StreamBase Manager.
	 */
    public static final String PROPERTY_MODULE_DESCRIPTION = "description";    	
    public static final String PROPERTY_APP_VERSION        = "app-version";
	public static final String PROPERTY_ICON_PALETTE_LARGE = "icon-palette-32x32";
	public static final String PROPERTY_ICON_CANVAS_OVERLAY= "icon-canvas-overlay-24x24";
	public static final String PROPERTY_ICON_CANVAS        = "icon-canvas-24x24-or-48x48";
	public static final String PROPERTY_ICON_PALETTE_SMALL = "icon-palette-16x16";

	/**
	 * Attempt to locate a module's metadata from the input stream.
	 * @param in The input stream containing an EventFlow file. May not be null.
	 * @return the module metadata or null
	 */		
	public static ModuleMetadataIr parseFromEventFlow(InputStream in) {
		// Each call parses into its own new AppIr, so no state carries over between calls.
		final AppIr appIr = new AppIr(Location.NOWHERE);
		try {
			final Document doc = Xml.parse(in);
			final Element root = doc.getDocumentElement();

			// Parsing stops once the metadata element has been read, so the rest of the file is
			// not processed.
			XmlVisitorIr.In.visit( root, appIr, new XmlVisitorIr.ParsingStop() {
				@Override
				public boolean shouldStopAfterParsing(IrObj irObj) {
					return irObj instanceof ModuleMetadataIr;
				}});
		}
		catch (Exception e) {
			// Any failure is only logged at debug level. The method then returns whatever metadata
			// was read before the failure, which may be null.
			Msg.debug("Error attempting to locate metadata for EventFlow file input stream:", e);
		} 
		return appIr.metadata();
	}

}
