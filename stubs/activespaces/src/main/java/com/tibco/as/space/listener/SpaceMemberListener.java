// Stand-in for a listener told of members joining, changing role in and leaving a space.
package com.tibco.as.space.listener;

import com.tibco.as.space.Member;

public interface SpaceMemberListener {
    void onJoin(String spaceName, Member member, Member.DistributionRole role);

    void onUpdate(String spaceName, Member member, Member.DistributionRole role);

    void onLeave(String spaceName, Member member);
}
