/*
 * Holds a variable tree and a flag saying whether values are shown in hex, and serializes both:
 * the whole node hierarchy first, then the flag.
 */
package com.veltera.debugger.tree;

import com.veltera.debugger.DataExternalizable;
import com.veltera.interfaces.debugger.ITree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Tree implements ITree, DataExternalizable {
	private static final long serialVersionUID = 1000003L;

	private TreeNode root;
	private boolean hex;

	public Tree() {
		;
	}
	
	public Tree(TreeNode root, boolean hex) {
		this.root = root;
		this.hex = hex;
	}

	public TreeNode getRoot() {
		return root;
	}

	public boolean isHex() {
		return hex;
	}

	public String toString() {
		return root.toString();
	}

	public void writeExternal(DataOutput out) throws IOException {
		root.writeExternal(out);
		out.writeBoolean(hex);
	}

	/**
	 * A fresh root must exist before reading because the node rebuilds its own subtree; the flag
	 * is read last to match writeExternal.
	 */
	public void readExternal(DataInput in) throws IOException {
		root = new TreeNode();
		root.readExternal(in);
		hex = in.readBoolean();
	}
}
