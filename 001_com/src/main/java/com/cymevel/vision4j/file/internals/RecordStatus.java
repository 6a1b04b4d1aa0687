/*
 * Decodes a record's status from a flag byte.
 */
package com.cymevel.vision4j.file.internals;

public enum RecordStatus {
    NO_STATUS(0),
    DELETED(1),
    ABANDONED(2);

    public static final byte UNCOMPRESSED_BIT = 4;

    private final byte val;

    public static RecordStatus from(byte val) {
        // Masks the byte with 3 to keep the two status bits: 1 means deleted and 2 means
        // abandoned. 0, or 3 with both bits set, gives NO_STATUS. Other bits such as
        // UNCOMPRESSED_BIT do not change the result, so 5 gives DELETED.
        switch (val & (DELETED.getVal() | ABANDONED.getVal())) {
            case 1:
                return RecordStatus.DELETED;
            case 2:
                return RecordStatus.ABANDONED;
            default:
                return RecordStatus.NO_STATUS;
        }
    }

    RecordStatus(int val) {
        this.val = (byte) (val & 0xFF);
    }

    public byte getVal() {
        return val;
    }

}
