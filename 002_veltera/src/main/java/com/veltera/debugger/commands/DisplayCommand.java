/*
 * Carries a request to show a value while debugging: a variable (optionally in base 16, as text or
 * as a tree), a property of a control or window, an environment entry, or class information. Each
 * constructor fills one of these shapes and leaves the other fields null or false; the boolean
 * setters can change flags afterwards. writeExternal and readExternal move the state as a flat
 * binary record, so both must keep the same field order.
 */
package com.veltera.debugger.commands;

import com.veltera.debugger.VarName;
import com.veltera.interfaces.debugger.IVariableCommand;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DisplayCommand implements DebugCommand, IVariableCommand {
	private static final long serialVersionUID = 1000003L;
    public static final int ID = 5;
    public static final String SHORT_DESCRIPTION = " : display value of variable (-x display in base 16)";
    public static final String STRING_ID = "display";
    public static final String HELP_PAGE = "display.html";
    /**
     * Joins four accepted forms with DebugCommand.eol: a variable with optional -tree and -x, a
     * property of a control or window, -env with a name, and -classinfo.
     */
    public static final String USAGE = "usage:" + DebugCommand.eol
            + "   " + STRING_ID + " [" + "-tree" + "] ["
            + "-x" + "] variable-name" + DebugCommand.eol
            + "or " + STRING_ID + " control-name|control-handle|window-handle "
            + "prop" + "|" + "property"
            + " property-name" + DebugCommand.eol + "or " + STRING_ID
            + " " + "-env" + " env-name" + DebugCommand.eol 
            + "or " + STRING_ID + " " + "-classinfo";
    private VarName varname;
    private String propertyName;
    private boolean showHex;
    private boolean showText;
    private boolean tree;
    /**
     * No constructor sets this flag; only setDeferredIfNotRunning does. It still travels in the
     * serialized record with the other flags.
     */
    private boolean deferredIfNotRunning;
    
    private boolean displayClassInfo;
    
    private String envName;
    
    public DisplayCommand() {
        super();
    }
    
    /**
     * This is the only constructor that sets displayClassInfo; when it is true, writeExternal
     * writes nothing but that flag.
     */
    public DisplayCommand(boolean displayClassInfo) {
        this.displayClassInfo = displayClassInfo;
    }

    /**
     * Runs the (VarName, boolean) constructor first so varname and showHex are set, then adds the
     * tree flag.
     */
    public DisplayCommand(VarName vn, boolean hex, boolean tr) {
        this(vn, hex);
        this.tree = tr;
    }
    
    public DisplayCommand(VarName vn, String propName) {
        this.varname = vn;
        this.propertyName = propName;
    }

    public DisplayCommand(VarName vn, boolean hex) {
        this.varname = vn;
        this.showHex = hex;
    }
    
    /**
     * Fills only envName; varname and propertyName stay null.
     */
    public DisplayCommand(String envProp) {
        this.envName = envProp;
    }
    
    @Override
    public VarName getVarName() {
        return this.varname;
    }
    
    public String getEnvName() {
        return this.envName;
    }
    
    public String getPropertyName() {
        return this.propertyName;
    }
    
    public boolean displayAsHex() {
        return this.showHex;
    }

    public void setDisplayAsText(boolean set) {
        this.showText = set;
    }

    public boolean displayAsText() {
        return this.showText;
    }
    
    public void setDisplayAsHex(boolean set) {
        this.showHex = set;
    }

    public boolean displayAsTree() {
        return this.tree;
    }
    
    public boolean displayClassInfo() {
        return this.displayClassInfo;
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
        return SHORT_DESCRIPTION;
    }

    @Override
    public String getUsage() {
        return USAGE;
    }

    @Override
    public String getHelpPage() {
        return HELP_PAGE;
    }

    @Override
    public boolean isWholeWord() {
        return false;
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        // The leading flag sets the record's shape: if it is true, the record ends here, and
        // readExternal must stop reading too.
        out.writeBoolean(displayClassInfo);
        if (!displayClassInfo) {
            // A presence flag comes before the VarName because a null varname cannot write itself;
            // readExternal checks this flag to decide whether to build one.
            out.writeBoolean(varname != null);
            if (varname != null) varname.writeExternal(out);
            RtsUtil.writeUTFOptmz(propertyName, out);
            RtsUtil.writeUTFOptmz(envName, out);
            // These four booleans must be written in the same order that readExternal reads them,
            // or every flag after a mismatch is shifted.
            out.writeBoolean(showHex);
            out.writeBoolean(showText);
            out.writeBoolean(tree);
            out.writeBoolean(deferredIfNotRunning);
        }
    }

    @Override
    public void readExternal(DataInput in) throws IOException {
        displayClassInfo = in.readBoolean();
        // When class info was requested, nothing more is read, so the other fields keep the values
        // this instance already had.
        if (!displayClassInfo) {
            if (in.readBoolean()) {
                varname = new VarName();
                varname.readExternal(in);
            } else {
                varname = null;
            }
            propertyName = RtsUtil.readUTFOptmz(in);
            envName = RtsUtil.readUTFOptmz(in);
            showHex = in.readBoolean();
            showText = in.readBoolean();
            tree = in.readBoolean();
            deferredIfNotRunning = in.readBoolean();
        }
    }

    public boolean isDeferredIfNotRunning() {
        return deferredIfNotRunning;
    }

    public void setDeferredIfNotRunning(boolean deferredIfNotRunning) {
        this.deferredIfNotRunning = deferredIfNotRunning;
    }
}
