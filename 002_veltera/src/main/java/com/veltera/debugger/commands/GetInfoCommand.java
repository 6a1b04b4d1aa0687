/*
 * Carries a request for information, chosen by an integer code and optionally scoped to a class
 * name. It has no description, usage or help page, so those getters return empty strings.
 * Serialization writes the code, then the class name, and reads them back in that order.
 */
package com.veltera.debugger.commands;

import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class GetInfoCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	public static final int ID = 30;
    public static final String STRING_ID = "_getinfo";

    private int code;
    private String className;
    
    public GetInfoCommand() {

    }

    /**
     * Delegates with a null class name, so the request has no class scope.
     */
    public GetInfoCommand(int c) {
    	this(c, null);
    }

    public GetInfoCommand(int c, String cls) {
        this.code = c;
        this.className = cls;
    }

    public int getCode() {
        return this.code;
    }

    public String getClassName() {
    	return this.className;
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
        // The int goes first; readExternal reads the int before the string, and swapping the two
        // would corrupt both values.
        out.writeInt(this.code);
        RtsUtil.writeUTFOptmz(this.className, out);
    }

    @Override
    public void readExternal(DataInput in) throws IOException {
        this.code = in.readInt();
        this.className = RtsUtil.readUTFOptmz(in);
    }
}
