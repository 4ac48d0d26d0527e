/*
 * Keeps track of queued connections between a source stream and a destination module's stream, and
 * makes stream targets for them in two phases. Registration files each RegisteredTargetInfo by its
 * destination path. resolveQueuedTargets() then re-indexes every entry by its combined target path
 * and empties the destination index. Targets can only be looked up by target path after that
 * resolution step.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueuedTargetHandler {
    private final Map<Path, List<RegisteredTargetInfo>> registeredQueuedTargetsByDest =
        new LinkedHashMap<Path, List<RegisteredTargetInfo>>();
    private final Map<Path, RegisteredTargetInfo> registeredQueuedTargetsByTarget =
        new LinkedHashMap<Path, RegisteredTargetInfo>();
    
    Path registerQueuedStreamTarget(Module destModule,
            String destStream,
            boolean callOutputs,
            FieldTransformer fieldTransformer,
            CallQueueTarget sourceModule,
            String sourceStream) {
        RegisteredTargetInfo qInfo = new RegisteredTargetInfo(destModule, destStream, callOutputs, fieldTransformer,
                sourceModule, sourceStream);
        // Only the destination index is updated here. The target-path index stays empty until
        // resolveQueuedTargets() runs.
        Util.put(registeredQueuedTargetsByDest, qInfo.getDestPath(), qInfo);
        return qInfo.getTargetPath();
    }
    
    StreamTarget newQueuedStreamTarget(Path targetPath) {
        // A null storage method skips the transactional-memory check in
        // RegisteredTargetInfo.newTarget.
        return newQueuedStreamTarget(targetPath, null);
    }

    StreamTarget newQueuedStreamTarget(Path targetPath, StorageMethod sm) {
        RegisteredTargetInfo entry = registeredQueuedTargetsByTarget.get(targetPath);
        // With assertions disabled, an unknown or unresolved path instead fails with a
        // NullPointerException at the next line.
        assert entry != null : Msg.format("Unable to find registeredTargetInfo for: {0} in: {1}",
        		targetPath, registeredQueuedTargetsByTarget.keySet());
        return entry.newTarget(sm);
    }
    
    void resolveQueuedTargets() {
        for (List<RegisteredTargetInfo> destTargets : registeredQueuedTargetsByDest.values()) {
            for (RegisteredTargetInfo destTarget : destTargets) {
                // If two registrations share a target path, the later one in iteration order
                // replaces the earlier one.
                registeredQueuedTargetsByTarget.put(destTarget.getTargetPath(), destTarget);
            }
        }
        
        registeredQueuedTargetsByDest.clear();
    }
}
