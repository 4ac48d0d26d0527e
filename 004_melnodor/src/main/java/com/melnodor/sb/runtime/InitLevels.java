package com.melnodor.sb.runtime;

public interface InitLevels {

    /**
     * Block order fixes the method name: reordering constants changes which initImpl method runs
     * for each block.
     */
    public enum Blocks {
        MODULES, METADATA, STREAMS, OPERATORS;
        
        // Each block is initialized by the initImpl method numbered by its ordinal.
        public String getInitMethod() { return "initImpl" + ordinal(); }
    }
    
    /**
     * Initialization for {@link Blocks#MODULES}.
     */
    public void initImpl0() throws Exception;

    /**
     * Initialization for {@link Blocks#METADATA}.
     */
    public void initImpl1() throws Exception;
        
    /**
     * Initialization for {@link Blocks#STREAMS}.
     */
    public void initImpl2() throws Exception;

    /**
     * Initialization for {@link Blocks#OPERATORS}.
     */
    public void initImpl3() throws Exception;
}
