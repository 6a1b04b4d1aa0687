/*
 * Holds the library's tunable settings as ConfigEntry objects. Each entry takes its starting value
 * from a system property and is clamped by a validator lambda. Static entries are shared by every
 * Config and read their properties once, when the class loads. Instance entries are built anew for
 * each Config, so each new Config reads the properties again. Callers walk ALL_ENTRIES and
 * ALL_STATIC_ENTRIES to reach every setting of each kind.
 */
package com.cymevel.vision4j.file;

public class Config implements Constants {

	// Flags
	public int F_NO_LOCK;

	// Dynamic parameters
	public final ConfigEntry V_APPLY_SIGNATURE = new ConfigEntry("v_apply_signature", false);

	// Static parameters
	public final static ConfigEntry V_BUFFERS_PER_FILE = new ConfigEntry("v_buffers_per_file", 64,
			(value -> (value < 0) ? 0 : (value > 2097152) ? 2097152 : value));
	/**
	 * Boolean entries get no validator, so their int value is just 1 or 0 from the boolean setter.
	 */
	public final static ConfigEntry V_BUFFERS_NODES_ONLY = new ConfigEntry("v_buffers_nodes_only", false);

	/**
	 * Clamps to 0..100 and maps 1 to the default 70. A boolean "on" (set(true) passes 1 through
	 * here) therefore gives factor 70: -5 gives 0, 150 gives 100, 1 gives 70 and 50 stays 50.
	 */
	public final ConfigEntry V_COMPRESS_FACTOR = new ConfigEntry("v_compress_factor", 70, (value -> {
		if (value < 0) {
			return 0;
		}
		if (value > 100) {
			return 100;
		}
		if (value == 1) {
			return 70;
		}
		return value;
	}));
	public final ConfigEntry V_COMPRESS_FILES = new ConfigEntry("v_compress_files", false);
	public final ConfigEntry V_FORCE_OPEN = new ConfigEntry("v_force_open", false);
	/**
	 * Clamped to 1..1000, so 0 or a negative number becomes 1.
	 */
	public final ConfigEntry V_INDEX_BLOCK_PERCENT = new ConfigEntry("v_index_block_percent", 100,
			(value -> (value < 1) ? 1 : (value > 1000) ? 1000 : value));
	public final ConfigEntry V_INTERNAL_LOCKS = new ConfigEntry("v_internal_locks", true);
	/**
	 * Only 0 and 1 are kept; any other value, such as 2 or -1, falls back to 0.
	 */
	public final ConfigEntry V_LOCK_METHOD = new ConfigEntry("v_lock_method", 0, (value -> {
		if (value != 0 && value != 1) {
			return 0;
		}
		return value;
	}));
	public final ConfigEntry V_LOCKS_PER_FILE = new ConfigEntry("v_locks_per_file", 10,
			(value -> (value < 1) ? 1 : (value > 32767) ? 32767 : value));
	public final ConfigEntry V_MARK_READ_CORRUPT = new ConfigEntry("v_mark_read_corrupt", true);
	/**
	 * Static, like the other entries listed in ALL_STATIC_ENTRIES, so changing it affects every
	 * Config.
	 */
	public final static ConfigEntry V_MAX_FILES = new ConfigEntry("v_max_files", 64,
			(value -> (value < 1) ? 1 : (value > 32767) ? 32767 : value));
	public final ConfigEntry V_OPEN_STRICT = new ConfigEntry("v_open_strict", false);
	public final static ConfigEntry V_READ_AHEAD = new ConfigEntry("v_read_ahead", false);
	/**
	 * The default sits at the upper bound; values below 81920 are raised to 81920.
	 */
	public final ConfigEntry V_SEG_SIZE = new ConfigEntry("v_seg_size", 2147482112,
			(value -> (value < 81920) ? 81920 : (value > 2147482112) ? 2147482112 : value));
	public final ConfigEntry V_STRIP_DOT_EXTENSION = new ConfigEntry("v_strip_dot_extension", true);
	public final ConfigEntry V_VERSION = new ConfigEntry("v_version", 6,
			(value -> (value < 3) ? 3 : (value > 6) ? 6 : value));
	/**
	 * Has only a lower bound: 50 becomes 100, while any larger value passes unchanged.
	 */
	public final static ConfigEntry V_WAIT_TIMEOUT = new ConfigEntry("v_wait_timeout", 1000,
			(value -> (value < 100) ? 100 : value));

	/**
	 * Lists every instance entry declared above; a new instance entry must be added here to be
	 * included when callers walk this array.
	 */
	public final ConfigEntry[] ALL_ENTRIES = { V_APPLY_SIGNATURE, V_COMPRESS_FACTOR, V_COMPRESS_FILES, V_FORCE_OPEN,
			V_INDEX_BLOCK_PERCENT,
			V_INTERNAL_LOCKS, V_LOCK_METHOD, V_LOCKS_PER_FILE, V_MARK_READ_CORRUPT, V_OPEN_STRICT, V_SEG_SIZE,
			V_STRIP_DOT_EXTENSION,
			V_VERSION };
	/**
	 * Built once at class load from the static entries, which are not in ALL_ENTRIES.
	 */
	public final static ConfigEntry[] ALL_STATIC_ENTRIES = { V_BUFFERS_PER_FILE, V_BUFFERS_NODES_ONLY, V_MAX_FILES, V_READ_AHEAD,
			V_WAIT_TIMEOUT };

}
