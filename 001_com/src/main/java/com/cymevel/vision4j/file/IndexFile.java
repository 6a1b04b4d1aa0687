package com.cymevel.vision4j.file;

/** The index part of a Vision file (v4 and later): {@code .vix} and its {@code .vNN} segments. */
class IndexFile extends SegmentedFile {
}
