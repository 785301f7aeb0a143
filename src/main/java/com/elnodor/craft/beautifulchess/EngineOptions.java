/*
 * Each constant carries a fixed node count, set through the constructor and read through the
 * public numberOfNodes field.
 */
package com.elnodor.craft.beautifulchess;

public enum EngineOptions {

    SEARCH_INFINITE_REALLY_QUICK(12000),
    SEARCH_INFINITE_QUICK(35000),
    SEARCH_INFINITE_SLOW(250000),
    SEARCH_INFINITE_REALLY_SLOW(750000);

    public final long numberOfNodes;

    EngineOptions(long numberOfNodes) {
        this.numberOfNodes = numberOfNodes;
    }
}
