/*
 * Turns one debugger command line into a DebugCommand. parse has DebugTM split the text on DELIM
 * and find the command id; command then reads that command's options and arguments in a fixed
 * order through small helpers, and parse rejects any token left over with error 5. All helpers
 * share one DebugTM cursor: flag and file take a token and put it back with ungetToken when it is
 * not theirs, so the next helper sees it. Commands with no case of their own are built by
 * reflection from DebuggerConstants.commandClasses.
 */
package com.veltera.debugger;

import com.veltera.debugger.commands.*;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a typed debugger command (the words that the commands' USAGE shows) into its command
 * object: a client reads them from its user, readsession from a session file.
 */
public class CommandParser {
	/**
	 * The double quote is among the separators, which is how file receives an opening quote as a
	 * token of its own.
	 */
	private static final String DELIM = " ,;(:=)+*\"<>";

	/**
	 * @return the command, or null for an empty line
	 * @throws DebuggerException for an unknown or ambiguous command word or bad arguments
	 */
	public static DebugCommand parse(String text) throws DebuggerException {
		DebugTM tm = new DebugTM(text, DELIM, DebuggerConstants.commands);
		int id = tm.getCommand();
		if (id < 0) {
			return null;
		}
		DebugCommand c = command(text, tm, id);
		// Every argument must be consumed; a leftover token is error 5 carrying the whole text,
		// which is why the LetCommand branch drains the rest.
		if (tm.getToken() != null) {
			throw new DebuggerException(5, text);
		}
		return c;
	}

	private static DebugCommand command(String text, DebugTM tm, int id) throws DebuggerException {
		boolean enabled;
		String tk;
		switch (id) {
		case SetBreakpointCommand.ID:
			if (flag(tm, "-l")) {
				return new SetBreakpointCommand(true);
			}
			enabled = !flag(tm, "-d");
			tk = token(tm);
			String file = file(tm);
			int fi = flag(tm, "-fi") ? number(token(tm)) : -1;
			String prog = tm.getToken();
			// A condition keyword in the program slot is put back so when() can read it; the match
			// ignores case.
			if (prog != null && prog.equalsIgnoreCase(Condition.WHEN)) {
				tm.ungetToken();
				prog = null;
			}
			Expression cond = when(tm);
			// An all-digit token is a line number; anything else is a name.
			return isNumber(tk) ? new SetBreakpointCommand(number(tk), file, fi, prog, enabled, null, cond)
					: new SetBreakpointCommand(tk, file, fi, prog, enabled, null, cond);
		case ClearBreakpointCommand.ID:
			if (flag(tm, "-a")) {
				return new ClearBreakpointCommand(true);
			}
			tk = token(tm);
			return isNumber(tk) ? new ClearBreakpointCommand(number(tk), file(tm), -1, null, null)
					: new ClearBreakpointCommand(tk, file(tm), -1, null, null);
		case ProgramBreakpointCommand.ID:
			enabled = !flag(tm, "-d");
			return new ProgramBreakpointCommand(token(tm), enabled, when(tm));
		case MethodBreakpointCommand.ID:
			enabled = !flag(tm, "-d");
			return new MethodBreakpointCommand(token(tm), enabled, when(tm));
		case RunCommand.ID:
			List<String> args = new ArrayList<>();
			// Every remaining token becomes an argument, so nothing is left for parse to reject.
			while ((tk = tm.getToken()) != null) {
				args.add(tk);
			}
			return new RunCommand(args.toArray(new String[0]));
		case StepIntoCommand.ID:
			tk = tm.getToken();
			// With no count, one step is taken.
			return new StepIntoCommand(tk == null ? 1 : number(tk));
		case StepToCommand.ID:
			return new StepToCommand(number(token(tm)), file(tm), -1);
		case JumpCommand.ID:
			if (flag(tm, "-outpar")) {
				return JumpCommand.getJumpOutParagraphInstance();
			} else if (flag(tm, "-outprog")) {
				return JumpCommand.getJumpOutProgramInstance();
			} else if (flag(tm, "-next")) {
				return JumpCommand.getJumpNextInstance();
			}
			tk = token(tm);
			return isNumber(tk) ? new JumpCommand(number(tk), file(tm), -1) : new JumpCommand(tk);
		case AutoOnCommand.ID:
			if (flag(tm, "-get")) {
				return AutoOnCommand.Get();
			} else if (flag(tm, "-set")) {
				// The value after -set, like the optional bare value, is parsed as a double, so
				// 0.5 is accepted.
				return AutoOnCommand.Set(decimal(token(tm)));
			}
			tk = tm.getToken();
			return tk == null ? new AutoOnCommand() : new AutoOnCommand(decimal(tk));
		case DisplayCommand.ID:
			if (flag(tm, "-classinfo")) {
				return new DisplayCommand(true);
			} else if (flag(tm, "-env")) {
				return new DisplayCommand(token(tm));
			}
			boolean tree = false, hex = false;
			// -tree and -x may come in either order or repeat; the loop ends after a pass that
			// matches neither.
			for (boolean more = true; more;) {
				more = false;
				if (flag(tm, "-tree")) {
					tree = more = true;
				}
				if (flag(tm, "-x")) {
					hex = more = true;
				}
			}
			VarName vn = new VarName(tm);
			String prop = property(tm);
			return prop != null ? new DisplayCommand(vn, prop) : new DisplayCommand(vn, hex, tree);
		case LetCommand.ID:
			// The value is cut from the raw text after the first '=', so separators inside it
			// survive; with no '=' the substring is the whole text, but the check below throws
			// error 5 before it is used.
			String value = text.substring(text.indexOf('=') + 1).trim();
			if (text.indexOf('=') < 0) {
				throw new DebuggerException(5, text);
			}
			// Surrounding double quotes are removed; a lone quote stays, since the length must
			// exceed 1.
			if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			LetCommand let;
			if (flag(tm, "-env")) {
				let = new LetCommand(token(tm), value);
			} else {
				hex = flag(tm, "-x");
				vn = new VarName(tm);
				prop = property(tm);
				let = prop != null ? new LetCommand(vn, prop, value) : new LetCommand(vn, hex, value);
			}
			// The tokens after the variable repeat the value; draining them keeps parse from
			// reporting them as leftovers.
			while (tm.getToken() != null) {
				// the value was taken from the text
			}
			return let;
		case LengthCommand.ID:
			return new LengthCommand(new VarName(tm));
		case OffsetCommand.ID:
			return new OffsetCommand(new VarName(tm));
		case EnvCommand.ID:
			return new EnvCommand(token(tm));
		case GetInfoCommand.ID:
			return new GetInfoCommand(DebugResponse.DEFAULT_INFO, tm.getToken());
		case HelpCommand.ID:
			return new HelpCommand(tm.getToken());
		case ListCommand.ID:
			if (flag(tm, "-f")) {
				return ListCommand.FileList();
			} else if (flag(tm, "-get")) {
				return ListCommand.Get();
			} else if (flag(tm, "-set")) {
				return ListCommand.Set(number(token(tm)));
			}
			// An optional + is skipped. Then "10 20 a.cbl" lists 10 to 20 in a.cbl, while in "10
			// a.cbl" the file name is put back and -1 marks no end line.
			flag(tm, "+");
			tk = tm.getToken();
			if (tk == null) {
				return new ListCommand();
			}
			int from = number(tk);
			tk = tm.getToken();
			if (tk != null && !isNumber(tk)) {
				tm.ungetToken();
				tk = null;
			}
			return new ListCommand(from, tk == null ? -1 : number(tk), file(tm));
		case SetMonitorCommand.ID:
			if (flag(tm, "-l")) {
				return new SetMonitorCommand(true);
			}
			enabled = true;
			hex = false;
			String cls = null;
			// -d, -x and -c with a class may come in any order; enabled = !(more = true) marks a
			// match and turns the monitor off in one step.
			for (boolean more = true; more;) {
				more = false;
				if (flag(tm, "-d")) {
					enabled = !(more = true);
				}
				if (flag(tm, "-x")) {
					hex = more = true;
				}
				if (flag(tm, "-c")) {
					cls = token(tm);
					more = true;
				}
			}
			if (flag(tm, "-env")) {
				tk = token(tm);
				return new SetMonitorCommand(tk, condition(tm, hex), enabled);
			}
			vn = new VarName(tm);
			prop = property(tm);
			return prop != null ? new SetMonitorCommand(vn, cls, prop, condition(tm, hex), enabled)
					: new SetMonitorCommand(vn, cls, hex, condition(tm, hex), enabled);
		case ClearMonitorCommand.ID:
			if (flag(tm, "-a")) {
				return new ClearMonitorCommand(true);
			} else if (flag(tm, "-env")) {
				return new ClearMonitorCommand(token(tm));
			}
			// -c takes a class name before the variable.
			cls = flag(tm, "-c") ? token(tm) : null;
			vn = new VarName(tm);
			return new ClearMonitorCommand(vn, cls, property(tm));
		case StackInfoCommand.ID:
			return new StackInfoCommand(flag(tm, "-a"));
		case ThreadCommand.ID:
			return flag(tm, "-l") ? new ThreadCommand(true) : new ThreadCommand(token(tm));
		case TraceOnCommand.ID:
			return new TraceOnCommand(number(token(tm)), rest(tm));
		case LoadCommand.ID:
			return new LoadCommand(rest(tm));
		case SaveCommand.ID:
			return new SaveCommand(rest(tm));
		case DirectoryCommand.ID:
			return new DirectoryCommand(rest(tm));
		case GetFileCommand.ID:
			return new GetFileCommand(rest(tm));
		case FindForwardsCommand.ID:
			return new FindForwardsCommand(rest(tm));
		case FindBackwardsCommand.ID:
			return new FindBackwardsCommand(rest(tm));
		case FindFromTopCommand.ID:
			return new FindFromTopCommand(rest(tm));
		case SetRedirectStreamsCommand.ID:
			// Only the word false, in any case, gives false; no argument gives true, since
			// equalsIgnoreCase(null) is false.
			return new SetRedirectStreamsCommand(!"false".equalsIgnoreCase(tm.getToken()));
		default:
			try {
				// Such commands need a no-argument constructor; any reflection failure becomes
				// error 33.
				return DebuggerConstants.commandClasses.get(id).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new DebuggerException(33, text);
			}
		}
	}

	/** Takes the next token when it is the given option. */
	private static boolean flag(DebugTM tm, String option) {
		String tk = tm.getToken();
		// Matching ignores case, so -D works like -d.
		if (option.equalsIgnoreCase(tk)) {
			return true;
		}
		// At end of input there is nothing to put back.
		if (tk != null) {
			tm.ungetToken();
		}
		return false;
	}

	private static String token(DebugTM tm) throws DebuggerException {
		String tk = tm.getToken();
		if (tk == null) {
			// The message is fixed because there is no token to show.
			throw new DebuggerException(5, "missing argument");
		}
		return tk;
	}

	/** An optional file name: quoted, or a word with a dot. */
	private static String file(DebugTM tm) {
		String tk = tm.getToken();
		// A quoted name is joined from getAllToken pieces up to the closing quote or the end of
		// input, so a name with spaces or separators stays whole.
		if ("\"".equals(tk)) {
			StringBuilder sb = new StringBuilder();
			while ((tk = tm.getAllToken()) != null && !tk.equals("\"")) {
				sb.append(tk);
			}
			return sb.toString();
		}
		// An unquoted word counts as a file only if it has a dot and is not all digits: main.cbl
		// is taken, while 120 or MAIN is put back for the next reader.
		if (tk != null && (tk.indexOf('.') < 0 || isNumber(tk))) {
			tm.ungetToken();
			return null;
		}
		return tk;
	}

	private static String property(DebugTM tm) throws DebuggerException {
		// Either keyword, then a required name; without a keyword nothing is taken.
		return flag(tm, "prop") || flag(tm, "property") ? token(tm) : null;
	}

	private static Expression when(DebugTM tm) throws DebuggerException {
		if (!flag(tm, Condition.WHEN)) {
			return null;
		}
		// -env must come before -x: each flag is checked once in this order, so "-x -env" leaves
		// -env for Expression to read.
		boolean env = flag(tm, "-env");
		boolean hex = flag(tm, "-x");
		return new Expression(tm, true, env, hex);
	}

	/** A monitor's condition: when followed by an operator and a value, or always. */
	private static Condition condition(DebugTM tm, boolean hex) throws DebuggerException {
		return flag(tm, Condition.WHEN) ? new Condition(tm, hex) : null;
	}

	/**
	 * The text after the tokens taken so far (a file name or a text to find, as typed, quotes
	 * taken off); null when there is none. It takes the remaining tokens.
	 */
	private static String rest(DebugTM tm) {
		// Peeks once to return null when nothing is left, then puts the token back so getAllToken
		// starts from it.
		String tk = tm.getToken();
		if (tk == null) {
			return null;
		}
		tm.ungetToken();
		StringBuilder sb = new StringBuilder();
		for (String t; (t = tm.getAllToken()) != null;) {
			sb.append(t);
		}
		String r = sb.toString().trim();
		// Surrounding quotes come off after trimming: a quoted my file.txt becomes my file.txt.
		return r.length() > 1 && r.startsWith("\"") && r.endsWith("\"") ? r.substring(1, r.length() - 1) : r;
	}

	private static boolean isNumber(String tk) {
		// Only digits count, so a sign or decimal point makes the token a name.
		return tk.chars().allMatch(Character::isDigit);
	}

	private static int number(String tk) throws DebuggerException {
		try {
			return Integer.parseInt(tk);
		} catch (NumberFormatException e) {
			// Unparsable numbers are reported as error 5 with the bad token.
			throw new DebuggerException(5, tk);
		}
	}

	private static double decimal(String tk) throws DebuggerException {
		try {
			return Double.parseDouble(tk);
		} catch (NumberFormatException e) {
			// Same error 5 with the bad token as number.
			throw new DebuggerException(5, tk);
		}
	}
}
