/*
 * Maps each named header field to a position that depends on the file's Vision version. Each
 * constant holds a fixed index, and get(visionVersion) passes that index to the matching version's
 * offsets table, whose getOffset supplies the result. Only versions 3 to 6 have a table: versions
 * 0 to 2 reach a null entry, and any other value falls outside the array.
 */
package com.cymevel.vision4j.file;

import com.cymevel.vision4j.file.offsets.AbstractOffsets;
import com.cymevel.vision4j.file.offsets.V3Offsets;
import com.cymevel.vision4j.file.offsets.V4Offsets;
import com.cymevel.vision4j.file.offsets.V5Offsets;
import com.cymevel.vision4j.file.offsets.V6Offsets;

/**
 * Offsets for Vision v3, 4, 5, and 6.
 */
@SuppressWarnings("unused")
public enum Offset {

	MAGIC(0),
	VERSION(1),
	BLKMULT(2),
	PREALLOC(3),
	EXTENSION(4),
	WHOLE_DATA_OFF(5),
	WHOLE_DATA_SEG(6),
	NXTBLK_OFF(7),
	NXTBLK_SEG(8),
	NXTREC_OFF(9),
	NXTREC_SEG(10),
	FIRST_REC_OFF(11),
	FIRST_REC_SEG(12),
	FREEREC_OFF(13),
	FREEREC_SEG(14),
	ABREC_OFF(15),
	ABREC_SEG(16),
	ROOT_VERS(17),
	FREENODE_OFF(18),
	FREENODE_SEG(19),
	RECCOUNT(20),
	DELCOUNT(21),
	ABCOUNT(22),
	NEXTUNIQ(23),
	IVERSION(24),
	COLLATE(25),
	NODE_USAGE(26),
	FREEFAILS(27),
	OPEN_CNT(28),
	NODES_USED(29),
	NODES_FREE(30),
	REC_OVERHEAD(31),
	DUPKEYS(32),
	BROKEN(33),
	UPDATING(34),
	I_NXTBLK_OFF(35),
	I_NXTBLK_SEG(36),
	DATA_SEGS(37),
	INDEX_SEGS(38),
	MAX_SEG_SIZE(39),
	FILESIZE(40),
	WHOLE_INDEX_OFF(41),
	WHOLE_INDEX_SEG(42),
	FUTURE_USE(43),
	PHDR_SIZE(44),
	MAXREC(45),
	MINREC(46),
	NKEYS(47),
	COMPRESS(48),
	ENCRYPT(49),
	MAXKSIZE(50),
	COMMENT(51),

	KEYINFO(52),
	KEYROOT_OFF(53),
	KEYROOT_SEG(54),
	KEYHEIGHT(55),
	NPARTS(56),
	KDUP(57),
	TOTALSIZE(58),
	KTYPE(59),
	KSIZE(60),
	KOFF(61),

	LEFT_OFF(62),
	LEFT_SEG(63),
	UNIQ(64),
	KEY(65),
	ENTRY_OVERHEAD(66),
	SEG_MULT(67),
	KEY_MULT(68),
	BLK_1_KEYS(69),
	BLK_N_KEYS(70),

	D_MAGIC(71),
	D_VERSION(72),
	D_SEGNUM(73),
	D_FILESIZE(74),
	D_IVERSION(75),

	I_MAGIC(76),
	I_VERSION(77),
	I_SEGNUM(78),
	I_FILESIZE(79),
	/**
	 * The indices run from 0 to 80 without gaps across the blank-line groups, so each constant's
	 * index equals its ordinal.
	 */
	I_IVERSION(80);

	/**
	 * The array position is the version number, so element 3 is V3Offsets and element 6 is
	 * V6Offsets.
	 */
	private static final AbstractOffsets[] OFFSETS = new AbstractOffsets[] {
			null,
			null,
			null,
			new V3Offsets(),
			new V4Offsets(),
			new V5Offsets(),
			new V6Offsets()
	};

	private final int offset;

	Offset(int offset) {
		this.offset = offset;
	}

	/**
	 * For example, MAGIC.get(5) calls V5Offsets.getOffset(0).
	 */
	public int get(int visionVersion) {
		return OFFSETS[visionVersion].getOffset(offset);
	}
}
