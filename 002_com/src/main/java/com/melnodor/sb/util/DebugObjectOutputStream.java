package com.melnodor.sb.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

/** ObjectOutputStream that logs the name of each serialized class when the
 *  system property streambase.debug-object-output-stream is true.
 */
public class DebugObjectOutputStream extends ObjectOutputStream {
    private boolean _debug = Boolean.getBoolean("streambase.debug-object-output-stream");

    /** Creates an ObjectOutputStream without an underlying output stream.
     *  
     *  @see ObjectOutputStream#ObjectOutputStream().
     *  
     *  @throws IOException See {@link ObjectOutputStream#ObjectOutputStream()}
     *  @throws SecurityException see {@link ObjectOutputStream#ObjectOutputStream()}
     */
	public DebugObjectOutputStream() throws IOException, SecurityException {
    }

	/** Creates an ObjectOutputStream that is connected to the
     * given OutputStream.
     * 
     * @param out The output stream to which this ObjectOutputStream instance will send it's serialized objects.
     * @throws IOException See {@link ObjectOutputStream#ObjectOutputStream(OutputStream)}.
     * @throws SecurityException See {@link ObjectOutputStream#ObjectOutputStream(OutputStream)}.
     */
    public DebugObjectOutputStream(OutputStream out) throws IOException, SecurityException {
        super(out);
    }

    @Override
    protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
    	if (_debug)
    		Msg.notice("Serialize class: {0}", desc.getName());
        super.writeClassDescriptor(desc);
    }
}
