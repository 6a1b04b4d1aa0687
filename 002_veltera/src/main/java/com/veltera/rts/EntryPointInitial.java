package com.veltera.rts;

/**
 * An ENTRY point of an INITIAL program: every call runs a fresh instance.
 */
public class EntryPointInitial extends EntryPoint {
	private final Class cls;
	private WithEntryPoints last;

	public EntryPointInitial(Class cls, int index) {
		super(null, index);
		this.cls = cls;
	}

	@Override
	public WithEntryPoints getCall() {
		return last;
	}

	@Override
	public Object call(Object[] argv) {
		try {
			last = (WithEntryPoints) cls.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new VelteraRuntimeException(2, cls.getName() + " (" + e + ")");
		}
		return last.call(index, argv);
	}
}
