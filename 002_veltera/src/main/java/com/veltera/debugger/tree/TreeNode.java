/*
 * Builds a tree of named variables with values, offsets and lengths, prints it as an indented
 * outline and serializes it recursively. addNode links each child to its parent, and toString uses
 * those links for the indent depth. Because the links are transient, readExternal restores them
 * while it rebuilds the children.
 */
package com.veltera.debugger.tree;

import com.veltera.debugger.DataExternalizable;
import com.veltera.interfaces.debugger.ITreeNodeExtension;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class TreeNode implements ITreeNodeExtension, DataExternalizable {
	private static final long serialVersionUID = 1000003L;
	
	private final static String eol = System.getProperty("line.separator","\n");
	private String varName;
	private String varValue;
	private int varOffset;
	private int varLength;
	/**
	 * Created only by the four-argument constructor or by readExternal; the no-arg constructor
	 * leaves it null, so a node built that way must be read before use.
	 */
	private ArrayList<TreeNode> children;
	private transient TreeNode parent;

	public TreeNode() {
		;
	}

	public TreeNode(String name, String value) {
		this(name, value, 0, 0);
	}

	public TreeNode(String name, String value, int offset, int length) {
		varName = name;
		varValue = value;
		varOffset = offset;
		varLength = length;
		children = new ArrayList<TreeNode>();
	}

	public int getChildCount() {
		return children.size();
	}

	public String getVarName() {
		return varName;
	}

	public String getVarValue() {
		return varValue;
	}

	public int getVarLength() {
		return varLength;
	}

	public int getVarOffset() {
		return varOffset;
	}

	public TreeNode[] getChildren() {
		return children.toArray(new TreeNode[children.size()]);
	}
	
	public void addNode(TreeNode n) {
		children.add(n);
		n.parent = this;
	}
	
	/**
	 * Counts parent hops up to the root, so a child of the root gets 1 and its child gets 2.
	 */
	private int getDepth() {
		if(parent==null) {
			return 0;
		} else {
			int depth=0;
			TreeNode par = parent;
			while(par!=null) {
				par=par.parent;
				depth++;
			}
			return depth;
		}
	}
	
	public String toString() {
		StringBuffer result=new StringBuffer();
		int depth=getDepth();

		// The root itself prints no line. A depth-1 node gets no indent and each deeper level adds
		// two spaces, so root→a(1)→b(2) prints "- a = 1" and then "  - b = 2".
		if (depth>0) {
			for(int i=1;i<depth;i++) {
				result.append("  ");
			}
			result.append("- "+varName);
			if(varValue!=null) {
				result.append(" = "+varValue);
			}
			result.append(eol);
	 	}
		int childCount = getChildCount();
		for(int i=0; i<childCount; i++) {
			result.append(children.get(i));
		}
		return result.toString();
	}
	
	public void writeExternal(DataOutput out) throws IOException {
		RtsUtil.writeUTFOptmz(varName, out);
		RtsUtil.writeUTF(varValue, out);
		out.writeInt(varOffset);
		out.writeInt(varLength);
		// The child count is written before the children, which follow in pre-order, so
		// readExternal knows how many recursive reads to make.
		out.writeInt(children.size());
		for (TreeNode n: children) {
			n.writeExternal(out);
		}
	}

	public void readExternal(DataInput in) throws IOException {
		varName = RtsUtil.readUTFOptmz(in);
		varValue = RtsUtil.readUTF(in);
		varOffset = in.readInt();
		varLength = in.readInt();
		int count = in.readInt();
		children = new ArrayList<TreeNode>();
		for (int i=0; i<count; i++) {
			TreeNode n = new TreeNode();
			n.readExternal(in);
			// parent is transient, so the link is rebuilt here for getDepth
			n.parent = this;
			children.add(n);
		}
	}
}
