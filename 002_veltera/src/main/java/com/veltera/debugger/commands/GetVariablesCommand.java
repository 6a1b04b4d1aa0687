/*
 * Carries a request for the values of one or more named variables, with limits on how much of each
 * value is returned. Hex dumps, arrays and text each have a length cap, and hex dumps and arrays
 * also have a starting offset. The public constructors all pass through one private constructor
 * that checks each limit. Passing a single name also asks for its children, while passing an array
 * does not. readExternal repeats the range checks on incoming data, so a bad record fails with an
 * IOException instead of leaving out-of-range limits.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.VarName;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetVariablesCommand implements DebugCommand {
    private static final long serialVersionUID = 1000003L;
	public static final int ID = 43;
    
    /**
     * Upper bounds for the three length limits, enforced by both the private constructor and
     * readExternal.
     */
    public static final int MAX_HEX_DUMP_LENGTH_VALUE = 1024;
    public static final int MAX_TEXT_LENGTH_VALUE = 2048;
    public static final int MAX_ARRAY_LENGTH_VALUE = 100;
    

    private VarName[] variablesNames;
    private boolean getChildren;
    /**
     * These defaults match the values the short constructors pass: 256, 1, 25, 1 and 512. The
     * no-argument constructor keeps them but leaves variablesNames null and skips validation.
     */
    private int maxHexDumpLength = 256;
    private int startHexDumpOffset = 1;
    private int maxArrayLength = 25;
    private int startArrayOffset = 1;
    private int maxTextLength = 512;
    
    public GetVariablesCommand() {

    }

    public GetVariablesCommand(VarName[] variablesNames) {
    	// The array form passes getChildren as false.
    	this(variablesNames, false, 256, 1, 25, 1, 512);
    }
    
    public GetVariablesCommand(VarName[] variablesNames, int maxHexDumpLength, int startHexDumpOffset, int maxArrayLength, int startArrayOffset, int maxTextLength) {
        this(variablesNames, false, maxHexDumpLength, startHexDumpOffset, maxArrayLength, startArrayOffset, maxTextLength);
    }

    /**
     * A single name is wrapped in a one-element array and getChildren is set to true; a null name
     * becomes a null array, which the private constructor rejects.
     */
    public GetVariablesCommand(VarName variableName) {
        this(variableName != null ? new VarName[] { variableName } : null, 
        		true, 256, 1, 25, 1, 512);
    }
    
    public GetVariablesCommand(VarName variableName, int maxHexDumpLength, int startHexDumpOffset, int maxArrayLength, int startArrayOffset, int maxTextLength) {
        this(variableName != null ? new VarName[] { variableName } : null, 
        		true, maxHexDumpLength, startHexDumpOffset, maxArrayLength, startArrayOffset, maxTextLength);
    }
    
    /**
     * Throws IllegalArgumentException when the names array is null or empty or any limit is out of
     * range. For example, maxHexDumpLength 2000 fails because it is above 1024, and maxArrayLength
     * 0 fails because it is not above 0. The start offsets only need to be at least 1.
     */
    private GetVariablesCommand(VarName[] variablesNames, boolean getChildren,
                                int maxHexDumpLength, int startHexDumpOffset,
    							int maxArrayLength, int startArrayOffset, int maxTextLength) {
        if (variablesNames == null || variablesNames.length == 0)
            throw new IllegalArgumentException("variablesNames cannot be null");
        
        if (maxHexDumpLength <= 0) 
           throw new IllegalArgumentException("maxHexDumpLength must be > 0");
        
        if (maxHexDumpLength > MAX_HEX_DUMP_LENGTH_VALUE) 
            throw new IllegalArgumentException("maxHexDumpLength must be <= " + MAX_HEX_DUMP_LENGTH_VALUE);
        
        if (startHexDumpOffset <= 0) 
            throw new IllegalArgumentException("startHexDumpOffset must be > 0");
        
        if (maxArrayLength <= 0) 
            throw new IllegalArgumentException("maxArrayLength must be > 0");
        
        if (maxArrayLength > MAX_ARRAY_LENGTH_VALUE) 
            throw new IllegalArgumentException("maxArrayLength must be <= " + MAX_ARRAY_LENGTH_VALUE);
        
        if (startArrayOffset <= 0) 
            throw new IllegalArgumentException("startArrayOffset must be > 0");
        
        if (maxTextLength <= 0) 
            throw new IllegalArgumentException("maxTextLength must be > 0");
        
        if (maxTextLength > MAX_TEXT_LENGTH_VALUE) 
            throw new IllegalArgumentException("maxTextLength must be <= " + MAX_TEXT_LENGTH_VALUE);
        
        this.variablesNames = variablesNames;
        this.getChildren = getChildren;
        this.maxHexDumpLength = maxHexDumpLength;
        this.startHexDumpOffset = startHexDumpOffset;
        this.maxArrayLength = maxArrayLength;
        this.startArrayOffset = startArrayOffset;
        this.maxTextLength = maxTextLength;
    }
    
    public VarName[] getVariablesNames() {
        return this.variablesNames;
    }
    
    public boolean getGetChildren() {
        return this.getChildren;
    }

    @Override
    public int getId() {
        return ID;
    }

    /**
     * All four descriptive getters return the same fixed text.
     */
    @Override
    public String getStringId() {
        return "???";
    }

    @Override
    public String getShortDescription() {
        return "???";
    }

    @Override
    public String getUsage() {
        return "???";
    }

    @Override
    public String getHelpPage() {
        return "???";
    }

    @Override
    public boolean isWholeWord() {
        return false;
    }

    public int getMaxHexDumpLength() {
        return maxHexDumpLength;
    }

    public int getStartHexDumpOffset() {
        return startHexDumpOffset;
    }
    
    public int getMaxArrayLength() {
        return maxArrayLength;
    }

    public int getStartArrayOffset() {
        return startArrayOffset;
    }

    public int getMaxTextLength() {
        return maxTextLength;
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        // A null array is written as a count of 0, so the stream always starts with an int count.
        if (this.variablesNames != null) {
            out.writeInt(this.variablesNames.length);
            for (VarName vn : this.variablesNames)
                vn.writeExternal(out);
        } else
            out.writeInt(0);
        out.writeBoolean(this.getChildren);
        out.writeInt(maxHexDumpLength);
        out.writeInt(startHexDumpOffset);
        out.writeInt(maxArrayLength);
        out.writeInt(startArrayOffset);
        out.writeInt(maxTextLength);
    }

    @Override
    public void readExternal(DataInput in) throws IOException {
        // A negative count is rejected. A count of 0 is accepted and gives an empty array, which
        // the constructors would not allow.
        int count = in.readInt();
        if (count < 0)
            throw new IOException("invalid variables count: " + count);
        List<VarName> names = new ArrayList<VarName>();
        for (int i = 0; i < count; i++) {
            VarName vn = new VarName();
            vn.readExternal(in);
            names.add(vn);
        }
        this.variablesNames = names.toArray(new VarName[names.size()]);
        this.getChildren = in.readBoolean();
        // These checks match the constructor's bounds. The offsets have no upper limit beyond
        // Integer.MAX_VALUE, so only values below 1 fail.
        this.maxHexDumpLength = checkRange("maxHexDumpLength", in.readInt(), 1, MAX_HEX_DUMP_LENGTH_VALUE);
        this.startHexDumpOffset = checkRange("startHexDumpOffset", in.readInt(), 1, Integer.MAX_VALUE);
        this.maxArrayLength = checkRange("maxArrayLength", in.readInt(), 1, MAX_ARRAY_LENGTH_VALUE);
        this.startArrayOffset = checkRange("startArrayOffset", in.readInt(), 1, Integer.MAX_VALUE);
        this.maxTextLength = checkRange("maxTextLength", in.readInt(), 1, MAX_TEXT_LENGTH_VALUE);
    }

    /**
     * Both bounds are inclusive: with min 1 and max 1024, the value 1024 passes and 1025 throws an
     * IOException naming the field.
     */
    private static int checkRange(String name, int value, int min, int max) throws IOException {
        if (value < min || value > max)
            throw new IOException("invalid " + name + ": " + value);
        return value;
    }
}
