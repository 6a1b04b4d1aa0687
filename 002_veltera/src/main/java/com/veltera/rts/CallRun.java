package com.veltera.rts;

/**
 * Runs launch() on a new thread as a separate run unit (CALL RUN): the thread leaves its creator's
 * environment for a new one holding this CallRun (so STOP RUN does not exit the JVM) and the
 * command line arguments, which the run unit's FactoryData takes as its gArgs.
 */
public abstract class CallRun implements Runnable {
	/** The command line arguments of a run unit, registered per thread. */
	public static class CommandLineArgs {
		public final String[] commandLineArgs;

		public CommandLineArgs(String[] args) {
			commandLineArgs = args;
		}
	}

	private final String[] gArgs;
	private final Thread thread = new Thread(this);

	public CallRun(String[] gArgs) {
		this.gArgs = gArgs;
	}

	public abstract void launch();

	public void start() {
		thread.start();
	}

	public void run() {
		VelteraSystem.destroyEnv(thread); // leaves the creator's environment
		VelteraSystem.set(CallRun.class, this);
		VelteraSystem.set(CommandLineArgs.class, new CommandLineArgs(gArgs));
		try {
			launch();
		} catch (StopRunException e) {
		} catch (Throwable t) {
			ErrorBox.show(t);
		} finally {
			VelteraSystem.destroyEnv(thread);
		}
	}
}
