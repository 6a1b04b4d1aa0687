package com.veltera.debugger;

import com.veltera.debugger.commands.DebugCommand;
import com.veltera.interfaces.debugger.IDebugTM;
import com.veltera.interfaces.debugger.IDebugTMMarker;

import java.util.StringTokenizer;

public class DebugTM implements IDebugTM {
    public class Marker implements IDebugTMMarker {
        private int idx;
        
        private Marker(int idx) {
        	this.idx = idx;
        }
    }
    
    private String[] tokenBuffer;
    private int tokenIdx;
    private DebugCommand[] commands;

    public DebugTM(String buffer) {
        this(buffer," ,;(:=)+*\"<>", new DebugCommand[0]);
    }
    
    public DebugTM(String buffer, String delim, DebugCommand[] commands) {
        this.commands = commands;
        StringTokenizer stk;
        stk = new StringTokenizer(buffer, delim, true);
        int count = stk.countTokens();
        tokenBuffer = new String[count];

        int i = 0;
        while (stk.hasMoreTokens()) {
            tokenBuffer[i] = stk.nextToken();
            i++;
        }
    }
    
    /**
     * Subclasses can override this method to return different alias
     * of a commands, based on the string id of the original command.
     * 
     * @param commandStringId the string id of the original command
     * @return command alias as a string or null if alias shall not be
     *     applied
     */
    protected String getCommandAlias(String commandStringId) {
        return null;
    }

    /**
     * Retrieves a command from the token buffer.
     * This happens taking a token from the buffer and searching across
     * all the registered commands to determine whether the token contains one
     * of them.
     *
     * @throws DebuggerException if the token is not a command or is ambiguous
     * @return a integer that indicate the kind of command
     */
    @Override
    public int getCommand()
    throws DebuggerException {
        return getCommand(getToken());
    }
    
    /**
     * Searches across
     * all the registered commands to determine whether the token contains one
     * of them and returns the identifier of the command.
     *
     * @param token command token
     * @throws DebuggerException if the token is not a command or is ambiguous
     * @return a integer that indicate the kind of command
     */
    @Override
    public int getCommand(String token) throws DebuggerException {

        int result = -2;
        String error = null;
        if (token == null) {
        	return -1;
        }
        if (token.equals("?")) {
            return 20;
        }
        
        for (int j = 0; j < commands.length; j++) {
            String cmdStringId = commands[j].getStringId();
            String cmdAlias = getCommandAlias(cmdStringId);
            if (cmdAlias != null) {
                cmdStringId = cmdAlias;
            }
        	String cmd = cmdStringId;
        		
            if (commands[j].isWholeWord()
                    && cmd.equalsIgnoreCase(token)) {
                result = commands[j].getId();
                break;
            } else if (!commands[j].isWholeWord()
                    && cmd.length() >= token.length()
                    && cmd.substring(0, token.length()).equalsIgnoreCase(token)) {
                if (error == null) {
                    error = token + ": " + cmdStringId;
                    result = commands[j].getId();
                } else {
                    error += ", " + cmdStringId;
                    result = -2;
                }
            }
        }
        if (result == -2) {
        	if (error == null) {
        	    throw new DebuggerException(33, "'" + token + "'");
        	} else {
        	    throw new DebuggerException(34, error);
        	}
        }
        return result;
    }

    /**
     * Returns a marker that corresponds to the current position in the token
     * buffer, limited to the last token.
     * 
     * @return the marker
     */
    @Override
    public Marker setMarker() {
        return new Marker(Math.min(tokenIdx, tokenBuffer.length - 1));
    }
    
    /**
     * Implements the IDebugTM interface method, delegating to
     * {@link #rewindToMarker(Marker)}.
     */
    @Override
    public void rewindToMarker(IDebugTMMarker mk) {
        if (!(mk instanceof Marker)) {
            throw new IllegalArgumentException("" + mk);
        }
        rewindToMarker((Marker)mk);
    }
    
    /**
     * Rewinds token buffer to the specified marker.
     * @param mk marker indicating the position to which we want to rewind
     */
    public void rewindToMarker(Marker mk) {
        tokenIdx = mk.idx;
    }

    /**
     * Returns the next token that is in the token buffer, no check is made
     * about the type of token.
     *
     * @return Next token or null if there is no other token
     */
    @Override
    public String getAllToken() {
        String result;
        if (tokenIdx < tokenBuffer.length) {
        	result = tokenBuffer[tokenIdx++];
        } else {
        	result = null;
        }
        return result;
    }

    /**
     * Steps back by one token in the token buffer.
     */
    @Override
    public void ungetAllToken() {
        if (tokenIdx > 0) {
            tokenIdx--;
        }
    }

    /**
     * Steps back in the token buffer up to the previous token that is not
     * a separator.
     */
    @Override
    public void ungetToken() {
        while (tokenIdx > 0) {
            ungetAllToken();
            String tk = tokenBuffer[tokenIdx];
            if (!isSeparator(tk)) {
                break;
            }
        }
    }
    /**
     * Returns the next token that is in the token buffer, skipping all the
     * spaces but returning commas.
     *
     * @return Next token or null if there is no other token
     */
    @Override
    public String getTokenAndComma() {
        while (tokenIdx < tokenBuffer.length) {
            String tk = getAllToken();
            if (tk.equals(",")) {
                return tk;
            } else if (!isSeparator(tk)) {
                return tk;
            }
        }
        return null;
    }

    /**
     * Returns the next token that is in the token buffer, skipping all the
     * spaces and commas.
     *
     * @return Next token or null if there is no other token
     */
    @Override
    public String getToken() {
        String tk;
        while (tokenIdx < tokenBuffer.length) {
            tk = getAllToken();
            if (!isSeparator(tk)) {
                return tk;
            }
        }
        return null;
    }

    /**
     * This method counts the number of tokens available in the token buffer,
     * separators included.
     *
     * @return Number of tokens
     */
    @Override
    public int countAllTokens() {
        return tokenBuffer.length - tokenIdx;
    }

    /**
     * This method counts the number of tokens available in the token buffer,
     * without considering the separator tokens.
     *
     * @return Number of tokens
     */
    @Override
    public int countTokens() {
        int result = 0;
        int n = countAllTokens();
        for (int i = 0; i < n; i++) {
        	if (!isSeparator(tokenBuffer[tokenIdx + i])) {
        		result++;
        	}
        }
        return result;
    }
    
    public static boolean isSeparator(String tk) {
        return tk.equals(" ") || tk.equals(",");
    }
    
    /**
     * Returns the string representation of the subexpression of this token manager
     * matching the range specified by <code>beginMk</code> and <code>endMk</code>.
     * @param beginMk marker for the beginning of the interval
     * @param endMk marker for the end of the interval
     * @return the requested string
     */
    public String toString(Marker beginMk, Marker endMk) {
        return toString(beginMk.idx, endMk.idx);
    }
    
    /**
     * Returns the string representation of this token manager.
     */
    @Override
    public String toString() {
        return toString(0, tokenBuffer.length - 1);
    }
    
    private String toString(int beginIdx, int endIdx) {
        StringBuffer buff = new StringBuffer();
        for (int i = beginIdx; i <= endIdx; i++) {
        	if (!isSeparator(tokenBuffer[i])) {
        		buff.append(tokenBuffer[i] + " ");
        	}
        }
        if (buff.length() > 0) {
        	buff.deleteCharAt(buff.length() - 1);
        }
        return buff.toString();
    }
}
