package com.veltera.debugger.commands;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Command to autostep on
 * 
 *
 */
public class AutoOnCommand implements DebugCommand {
	private static final long serialVersionUID = 1000003L;
	/**
	 * Id of this command
	 */
    public static final int ID = 39;
    /**
     * String Identifier of this command
     */
    public static final String STRING_ID = "ston";
    /**
     * String that describes this command
     */
    public static final String SHORT_DESCRIPTION = " : start autostep";
    /**
     * Help page of this command
     */
    public static final String HELP_PAGE = STRING_ID + ".html";
      /**
     * Usage string
     */
    public static final String USAGE = "usage:" + eol +
            "   " + STRING_ID + " [delay]" + eol +
            "or " + STRING_ID + " -get" + eol +
            "or " + STRING_ID + " -set delay";
    
    /**
     * delay between steps
     */
    private double delay = 1.0;
	private boolean get;
	private boolean set;
    
    /**
     * Creates a new instance of AutoOnCommand
     */
    public AutoOnCommand() {
    }
    
    /**
     * Creates a new instance of AutoOnCommand
     * @param delay the delay between steps
     */
    public AutoOnCommand(double delay) {
        this.delay = delay;
    }
    
    public static AutoOnCommand Get() {
    	AutoOnCommand result = new AutoOnCommand();
    	result.get = true;
    	return result;
    }
    
    public static AutoOnCommand Set(double delay) {
    	AutoOnCommand result = new AutoOnCommand();
    	result.set = true;
    	result.delay = delay;
    	return result;
    }
    
    
    public int getId() {
        return ID;
    }
    public String getStringId() {
        return STRING_ID;
    }
    public String getShortDescription() {
        return SHORT_DESCRIPTION;
    }
    public String getUsage() {
        return USAGE;
    }
    public String getHelpPage() {
        return HELP_PAGE;
    }
    public boolean isWholeWord() {
		return true;
	}
	
	/**
	 * returns the delay 
	 * @return the delay between steps
	 */
	public double getDelay() {
	    return delay;
	}
	
	public boolean isGet() {
		return get;
	}

	public boolean isSet() {
		return set;
	}

	public void writeExternal(DataOutput out) throws IOException {
		out.writeBoolean(get);
		out.writeBoolean(set);
		out.writeDouble(delay);
	}

	public void readExternal(DataInput in) throws IOException {
		get = in.readBoolean();
		set = in.readBoolean();
		delay = in.readDouble();
	}
}
