/*
 * Bundles an app's generated main and parallel interface declarations with its file name and a map
 * from stream name to stream description. Stream lookup searches this interface's own map first,
 * then each extended interface in list order, recursing through their ancestors.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.CG;

import java.util.List;
import java.util.Map;

/**
 * Holds the generated top-level interfaces for an app.
 */
public class InterfaceGen {
    
    private final CG.TopClassDecl mainInterface;
    private final CG.TopClassDecl parallelInterface;
    
    private final String fileName;
    private final Map<String, InterfaceStreamGen> streamMap;
    private final List<InterfaceGen> superInterfaces;

    public InterfaceGen(String fileName,
                        CG.TopClassDecl mainInterface,
                        CG.TopClassDecl parallelInterface, 
                        Map<String,InterfaceStreamGen> streamMap,
                        List<InterfaceGen> extendedInterfaces) {
        this.fileName = fileName;
        this.mainInterface = mainInterface;
        this.parallelInterface = parallelInterface;
        this.streamMap = streamMap;
        this.superInterfaces = extendedInterfaces;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public CG.TopClassDecl getMainInterfaceDecl() {
        return mainInterface;
    }
    
    public CG.TopClassDecl getParallelInterfaceDecl() {
        return parallelInterface;
    }
    
    public CG.Type getMainInterfaceType() {
        return mainInterface.type;
    }
    
    public CG.Type getParallelInterfaceType() {
        return parallelInterface.type;
    }
    
    public InterfaceStreamGen getInterfaceStreamGen(String streamName) {
        InterfaceStreamGen ret = streamMap.get(streamName);
        if (ret != null) {
            return ret;
        }
        // The search is depth-first, so the first extended interface that resolves the name wins:
        // with supers [A, B], a stream found in both comes from A or from A's ancestors.
        for (InterfaceGen sup : superInterfaces) {
            ret = sup.getInterfaceStreamGen(streamName);
            if (ret != null) {
                return ret;
            }
        }
        // Null when neither this map nor any ancestor has the name.
        return null;
    }
}
