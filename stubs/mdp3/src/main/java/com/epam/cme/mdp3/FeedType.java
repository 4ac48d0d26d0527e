// Stand-in for the CME MDP3 handler's feed types: H historical replay, I incremental, N instrument definitions,
// S market-by-price snapshot, SMBO market-by-order snapshot.
package com.epam.cme.mdp3;

public enum FeedType {
    H, I, N, S, SMBO
}
