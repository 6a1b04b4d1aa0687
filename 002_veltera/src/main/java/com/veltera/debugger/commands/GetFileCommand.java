/*
 * Carries a request for a file named by a path, and that path is its whole serialized state. It
 * has no description, usage or help page, so those getters return empty strings. Its string id
 * starts with an underscore, like GetInfoCommand's.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class GetFileCommand implements DebugCommand  {
	private static final long serialVersionUID = 1000003L;
    public static final int ID = 53;
    public static final String STRING_ID = "_getfile";

    /**
     * Set by the one-argument constructor or by readExternal; otherwise it stays null.
     */
    private String path;
    
    public GetFileCommand() {

    }

    public GetFileCommand(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }
    
    @Override
    public int getId() {
        return ID;
    }

    @Override
    public String getStringId() {
        return STRING_ID;
    }

    @Override
    public String getShortDescription() {
        return "";
    }

    @Override
    public String getUsage() {
        return "";
    }

    @Override
    public String getHelpPage() {
        return "";
    }

    @Override
    public boolean isWholeWord() {
        return false;
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        // Writes with writeUTFOptmz, which readExternal's readUTFOptmz must match.
        RtsUtil.writeUTFOptmz(this.path, out);
    }

    @Override
    public void readExternal(DataInput in) throws IOException {
        this.path = RtsUtil.readUTFOptmz(in);
    }
}
