/*
 * Identifies a thread to the debugger by name, optional description, an integer id and a snapshot
 * of its paragraph stack. Ids come from two static counters behind synchronized factory methods:
 * Veltera threads count up from 1 and Java threads from 100001, so the two ranges stay apart until
 * the first counter reaches 100001. equals and compareTo look only at id. The Thread reference is
 * transient, so an object rebuilt by readExternal has no thread and reports itself alive.
 */
package com.veltera.debugger;

import com.veltera.interfaces.debugger.IThreadObject;
import com.veltera.rts.RtsUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadObject implements IThreadObject, DataExternalizable {
    private static final long serialVersionUID = 1000003L;
    /**
     * Shared counters, incremented only inside the synchronized static factories, so two threads
     * never receive the same id from one counter.
     */
    private static int threadProg = 1;
    private static int javaThreadProg = 100001;
    private String name;
    private String description;
    private int id;
    private ParagraphObject[] parStack;
    private transient Thread thread;
    
    public ThreadObject() {
    }
    private ThreadObject(Thread tr, int id) {
    	this.thread = tr;
    	// With a null thread, the name is taken from whichever thread calls the factory.
    	name = tr != null ? tr.getName() : Thread.currentThread().getName();
    	this.id = id;
    }
    public String toString() {
        return name + (description != null ? ": " + description : "");
    }
    public boolean equals(Object o) {
        if (!(o instanceof ThreadObject)) {
            return false;
        }
        return ((ThreadObject) o).id == id;
    }
    public int compareTo(Object o) {
        if (!(o instanceof ThreadObject)) {
            throw new ClassCastException();
        }
        ThreadObject to = (ThreadObject)o;
        // Orders by id difference, e.g. ids 3 and 100002 give a negative result, so Veltera
        // threads sort before Java threads.
        return id - to.id;
    }
    
    public static synchronized ThreadObject getJavaThreadObject(Thread tr) {
    	return new ThreadObject(tr, javaThreadProg ++);
    }
    public static synchronized ThreadObject getVelteraThreadObject(Thread tr) {
    	return new ThreadObject(tr, threadProg ++);
    }

    public String getName() {
        return name;
    }
    public void setDescription(String d) {
        description = d;
    }
    public String getDescription() {
        return description;
    }
    public void setThread() {
    	// Rebinds this object to the calling thread and renames it to match.
    	thread = Thread.currentThread();
    	name = thread.getName();
    }
    public boolean isAlive() {
    	// A missing thread reference, as after readExternal, counts as alive.
    	return thread == null || thread.isAlive();
    }
    public void setParStack(ParagraphObject[] ps){
        parStack = ps;
    }
    public ParagraphObject[] getParStack() {
        return parStack;
    }
    public int getId() {
        return id;
    }
    public Thread getThread() {
    	return thread;
    }
	public void writeExternal(DataOutput out) throws IOException {
		RtsUtil.writeUTFOptmz(name, out);
		RtsUtil.writeUTFOptmz(description, out);
		out.writeInt(id);
		// A null stack is written as count 0, so it reads back as an empty array rather than null.
		if (parStack != null) {
			out.writeInt(parStack.length);
			for (ParagraphObject p : parStack) {
				p.writeExternal(out);
			}
		} else {
			out.writeInt(0);
		}
	}
	public void readExternal(DataInput in) throws IOException {
		name = RtsUtil.readUTFOptmz(in);
		description = RtsUtil.readUTFOptmz(in);
		id = in.readInt();
		int n = in.readInt();
		// A negative count means a corrupt stream and is rejected before any allocation.
		if (n < 0) {
			throw new IOException("invalid paragraph stack size: " + n);
		}
		List<ParagraphObject> stack = new ArrayList<>();
		for (int i = 0; i < n; i ++) {
			ParagraphObject p = new ParagraphObject();
			p.readExternal(in);
			stack.add(p);
		}
		parStack = stack.toArray(new ParagraphObject[0]);
	}
}
