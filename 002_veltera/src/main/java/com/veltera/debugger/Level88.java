/*
 * Models a COBOL level-88 condition name bound to a parent variable: it is true when the parent's
 * current value equals one of its single values or lies inside one of its inclusive ranges.
 * Intervals and the false value are added after construction by chained calls. setValue moves a
 * matching value into the parent, and intAt makes a copy bound to one subscripted element that
 * shares the same interval list.
 */
package com.veltera.debugger;

import com.veltera.rts.Handle;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.INumericVar;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.types.CobolVar;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class Level88 implements Serializable, Handle {	
	private final static long serialVersionUID = 1000003L;
    private String name;
    private ICobolVar parent;
    /**
     * One VALUE entry: to is null for a single value; otherwise from and to bound an inclusive
     * range.
     */
    private static class Interval {
        Interval(ICobolVar cv1, ICobolVar cv2) {
        	from=cv1; to=cv2;
        }
        ICobolVar from;
        ICobolVar to;
    }
    private Vector trueIntervals=new Vector();
    private ICobolVar falseValue;

    public Level88(String n, CobolVar par){
    	this(n,(ICobolVar)par); 
    }

    public Level88(String n, ICobolVar par) {
        name=n;
        parent=par;
    }

    /**
     * Used by intAt; the vector is stored as given, so the copy and the original share one list
     * and later addInterval calls affect both.
     */
    private Level88(String n, ICobolVar par, Vector ttVal, ICobolVar fVal) {
        this(n,par);
        trueIntervals = ttVal;
        falseValue = fVal;
    }

    public ICobolVar getParent() {
        return parent;
    }

    // numeric variables are compared by their numeric value
    private int CompareTo(ICobolVar cv) {
        if (parent instanceof INumericVar && cv instanceof INumericVar) {
            return ((INumericVar)parent).num().compareTo(((INumericVar)cv).num());
        } else {
            return parent.compare(cv);
        }
    }

    private void moveFrom(ICobolVar cv) {
        parent.setValue(cv);
    }
    
    /**
     * Any failure while comparing is swallowed and reported as false.
     */
    public boolean getValue() {
        try {
            return intGetValue();
        } catch (Exception ex) {}
        
        return false;
    }

    /**
     * Checks intervals in the order they were added and returns on the first match; with a range 1
     * to 5 and a single 9, a parent of 3 matches the range and 7 matches neither.
     */
    private boolean intGetValue() throws Exception {
        Interval i;
        Enumeration en = trueIntervals.elements();

        while(en.hasMoreElements()) {
            i = (Interval)en.nextElement();
            if (i.to==null) {
                if (CompareTo(i.from)==0) return true;
            } else {
                if ((CompareTo(i.from)>=0) && (CompareTo(i.to)<=0)) return true;
            }
        }

        return false;
    }

    public String getName() {
        return name;
    }

    /**
     * Counts the parent's dimensions, 0 when getDimensions gives none.
     */
    public int  getDimCount() {
        int dim[] = DebugUtilities.getDimensions(parent);
        return  dim != null ? dim.length : 0;
    }

    public Level88 intAt(int[] idxs) {
        return new Level88(name, parent.intIAt(idxs), trueIntervals, falseValue);
    }

    /**
     * True moves the first interval's from value into the parent, so at least one interval must
     * have been added or elementAt(0) throws; false with no false value leaves the parent
     * unchanged.
     */
    public void setValue(boolean v) {
        if (v) {
            moveFrom(((Interval)(trueIntervals.elementAt(0))).from);
        } else if (falseValue!=null) {
            moveFrom(falseValue);
        }
    }
   
    public Level88 addInterval(CobolVar from, CobolVar to) {
    	return addInterval((ICobolVar)from, (ICobolVar)to);    	
    }
    
    public Level88 addInterval(ICobolVar from, ICobolVar to) {
        trueIntervals.addElement(new Interval(from, to));
        return this;
    }

    public Level88 setFalseValue(CobolVar fv) {
    	return setFalseValue((ICobolVar)fv);
    }

    public Level88 setFalseValue(ICobolVar fv) {
        falseValue = fv;
        return this;
    }

    public String toString() {
    	return toString(-1);
    }

    /**
     * Produces text such as "true [ABC]"; if evaluating or formatting fails, the bracketed part
     * shows NULL_VALUE, or NON_NUMERIC_VALUE for runtime error 31, instead of throwing.
     */
    public String toString(int maxLen) {
        boolean v=false;
        String str = DebuggerConstants.NULL_VALUE ;
        
        try {
            v = intGetValue();
            str  = DebugUtilities.toString(parent, maxLen);
        } catch (VelteraRuntimeException iscobre) {
        	// if it was a non numeric exception do not throw 
        	if (iscobre.getErrNum() == 31) {
        		str = DebuggerConstants.NON_NUMERIC_VALUE ;
            }
        } catch (Exception ex) {}
        return ""+v+" ["+str+"]";
    }

	public int type() {
		return 8;
	}
}
