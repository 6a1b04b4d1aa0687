package com.veltera.rts;

import java.util.Arrays;

/** A record key: its segments (offset and size in the record) and whether duplicates are allowed. */
public class KeyDescription {

	public static class Segment {
		public int offset;
		public int size;
	}

	private final Segment[] segments;
	private final boolean dup;

	public KeyDescription(int nSeg, boolean dup) {
		segments = new Segment[nSeg];
		for (int i = 0; i < nSeg; i++)
			segments[i] = new Segment();
		this.dup = dup;
	}

	public void setSegment(int i, int size, int offset) {
		segments[i].size = size;
		segments[i].offset = offset;
	}

	public int getNumSegments() {
		return segments.length;
	}

	public Segment getSegment(int i) {
		return segments[i];
	}

	public boolean isDuplicates() {
		return dup;
	}

	/** Same segments; the duplicates flag is not compared (keys named in a verb carry none). */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof KeyDescription))
			return false;
		KeyDescription k = (KeyDescription) o;
		if (k.segments.length != segments.length)
			return false;
		for (int i = 0; i < segments.length; i++)
			if (k.segments[i].offset != segments[i].offset || k.segments[i].size != segments[i].size)
				return false;
		return true;
	}

	@Override
	public int hashCode() {
		int h = segments.length;
		for (Segment s : segments)
			h = h * 31 + s.offset * 7 + s.size;
		return h;
	}
}
