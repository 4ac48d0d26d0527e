/*
 * Describes one queued link from a source stream to a destination module's stream, and creates the
 * stream target that carries tuples across it. The constructor rejects destination streams the
 * module does not have. It then derives the source, destination and combined target paths, and the
 * combined path serves as the lookup key. newTarget() builds the destination module's own stream
 * target and wraps it in a parallel stream target from that module's parallel-boundary sequencer.
 */
package com.melnodor.sb.runtime;

import com.kabira.platform.Transaction;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

public class RegisteredTargetInfo {
    private final Module destModule;
    private final boolean callOutputs;
    private final FieldTransformer fieldTransformer;
    private final Path sourcePath;
    private final Path destPath;
    private final Path targetPath;
    
    public RegisteredTargetInfo(Module destModule,
            String destStream,
            boolean callOutputs,
            FieldTransformer fieldTransformer,
            CallQueueTarget sourceModule,
            String sourceStream) {
        Module.StreamConnections destStreamConnections = destModule.getStreamConnections(destStream, CaptureTransformStrategy.RAW);
        // The lookup result is used only for this existence check. A missing stream fails
        // immediately with a RuntimeException instead of failing later in newTarget.
        if (destStreamConnections == null) {
            throw new RuntimeException(Msg.format("Unable to find stream: {0} in module: {1}",
                    destStream, destModule.getPath()));
        }
        sourcePath = sourceModule.getPath().child(sourceStream);
        destPath = destModule.getPath().child(destStream);
        targetPath = targetPath(sourcePath, destPath);
        this.destModule = destModule;
        this.callOutputs = callOutputs;
        this.fieldTransformer = fieldTransformer;
    }
    
    /**
     * Lets callers compute the same key as an instance would without building a
     * RegisteredTargetInfo. The argument order here is destination first, but the key is always
     * built source first.
     */
    public static Path targetPath(CallQueueTarget destModule,
            String destStream,
            CallQueueTarget sourceModule,
            String sourceStream) {
        return targetPath(sourceModule.getPath().child(sourceStream), destModule.getPath().child(destStream));
    }
    
    private static Path targetPath(Path sourcePath, Path destPath) {
        // If the source path prints as S and the destination path prints as D, the key is "S::D".
        return new Path(sourcePath + "::" + destPath);
    }
    
    Path getTargetPath() {
        return targetPath;
    }
    
    Path getDestPath() {
        return destPath;
    }

    public StreamTarget newTarget(StorageMethod sm) {
        // A transactional-memory storage method may only be used inside an active transaction. The
        // message shows the target path through toString().
        assert (sm == null || !sm.isTransactionalMemory() || Transaction.isActive()) : this;
        // The last path component is the destination stream name that was given to the
        // constructor.
        StreamTarget destTarget = this.destModule.newStreamTarget(this.destPath.getLastComponent(), callOutputs, null, CaptureTransformStrategy.RAW);
        return this.destModule.getParallelRoot().getParallelBoundarySequencer().createParallelStreamTarget(targetPath, destTarget, fieldTransformer, sm);
    }
    
    @Override
    public String toString() {
        return targetPath.toString();
    }
}
