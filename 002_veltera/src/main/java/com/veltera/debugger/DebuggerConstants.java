package com.veltera.debugger;

import com.veltera.debugger.commands.*;

import java.util.HashMap;
import java.util.Map;

public class DebuggerConstants {
	/** Version of the wire protocol, sent first on every connection. */
	public static final long DEBUGGER_SERIAL_VERSION_UID = 1000003L;

	/** Shown for a value that cannot be read. */
	public static final String NULL_VALUE = "<null>";
	/** Shown for a numeric item whose content is not numeric. */
	public static final String NON_NUMERIC_VALUE = "<non numeric>";

	/** The commands that can be typed, for DebugTM. */
	public static final DebugCommand[] commands = {
		new SetBreakpointCommand(), new ContinueCommand(), new RunCommand(), new StepIntoCommand(),
		new StepOverCommand(), new DisplayCommand(), new LetCommand(), new ShowLineCommand(),
		new ListCommand(), new ClearBreakpointCommand(), new StepOutParagraphCommand(),
		new StepOutProgramCommand(), new StepToCommand(), new SetMonitorCommand(),
		new ClearMonitorCommand(), new StackInfoCommand(), new ThreadCommand(), new TraceOnCommand(),
		new TraceOffCommand(), new ProgramBreakpointCommand(), new HelpCommand(), new QuitCommand(),
		new LoadCommand(), new SaveCommand(), new GCCommand(), new MemoryCommand(), new EnvCommand(),
		new ExitCommand(), new SuspendCommand(), new JumpCommand(), new GetInfoCommand(),
		new FindForwardsCommand(), new FindBackwardsCommand(), new FindFromTopCommand(),
		new RepeatFindCommand(), new FirstLineCommand(), new LastLineCommand(),
		new CurrentLineCommand(), new FirstExLineCommand(), new AutoOnCommand(), new AutoOffCommand(),
		new UpCommand(), new DownCommand(), new DirectoryCommand(), new MethodBreakpointCommand(),
		new GetFileCommand(), new LengthCommand(), new OffsetCommand(),
		new StepToNextProgramCommand(), new SetRedirectStreamsCommand()
	};

	/** Command class by id, for reading commands from the wire. */
	public static final Map<Integer, Class<? extends DebugCommand>> commandClasses = new HashMap<>();

	static {
		for (DebugCommand c : commands) {
			commandClasses.put(c.getId(), c.getClass());
		}
		commandClasses.put(new GetVariablesCommand().getId(), GetVariablesCommand.class);
		commandClasses.put(new CompositeCommand().getId(), CompositeCommand.class);
		commandClasses.put(new RawTextCommand().getId(), RawTextCommand.class);
	}
}
