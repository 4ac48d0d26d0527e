package com.melnodor.sb.runtime;

/**
 * Information about a port on a box.
 */
public abstract class Port {
    /**
     * Construct a new port.
     * 
     * @param box	parent box
     * @param index	index of the port in the box associated with the port
     * @param stream	stream associated with the port
     */
    Port(Box box, int index, Stream stream) {
        // A port built this way has a null name.
        this(box, index, stream, null);
    }
    
    /**
     * Construct a new port.
     * 
     * @param box	parent box
     * @param index	index of the port in the box associated with the port
     * @param stream	stream associated with the port
     * @param name	port's name
     */
    Port(Box box, int index, Stream stream, String name) {
        // index is the port's position among the ports of its box.
        this.box = box;
        this.index = index;
        this.stream = stream;
        this.name = name;
    }

    /**
     * Get the index of the port in its associated box.
     * 
     * @return port's index
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Get the box associated with this port.
     * 
     * @return box
     */
    public Box getBox()
    {
        return box;
    }

    /**
     * Get the name of this port.
     * 
     * @return port's name
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * Get the stream associated with this port.
     * 
     * @return stream
     */
    public Stream getStream() {
    	return stream;
    }
    
    //------------------------------------
    
    private Box box;
    /**
     * Index, stream and name are fixed at construction. Only the box reference is non-final.
     */
    private final int index;
    private final Stream stream;
    private final String name;
}
