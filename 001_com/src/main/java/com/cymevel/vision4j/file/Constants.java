package com.cymevel.vision4j.file;

import java.nio.charset.StandardCharsets;

interface Constants {
    /** Signature written into the 30-byte header comment of new files when v_apply_signature is on. */
    byte[] DEFAULT_COMMENT = String.format("%-30s", "vision4j").getBytes(StandardCharsets.US_ASCII);
}
