/*
 * Outcomes of a key search. fastCompare subtracts ordinals, so KEY_MATCH compared with NO_MATCH
 * gives 2.
 */
package com.cymevel.vision4j.file.internals;

public enum FindKeyResult{
    ERROR,
    EMPTY,
    NO_MATCH,
    MATCH_NEXT,
    KEY_MATCH,
    FULL_MATCH;

    public int fastCompare(FindKeyResult with) {
        return this.ordinal() - with.ordinal();
    }
}
