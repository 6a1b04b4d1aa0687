/*
 * Names each kind of block with the one-byte code it is stored as, from 1 to 5.
 */
package com.cymevel.vision4j.file.internals;

public enum BlockType{
    NODE(1),
    DATA  (2),
    FREENODE  (3),
    COLLATE   (4),
    EMPTY     (5);

    private final byte val;

    BlockType(int val){ this.val = (byte) (val & 0xFF); }

    public byte getVal() {
        return val;
    }
}
