import com.veltera.debugger.CommandParser;
import com.veltera.debugger.DebugParagraph;
import com.veltera.debugger.DebugResponse;
import com.veltera.debugger.DebugUtilities;
import com.veltera.debugger.DebuggerException;
import com.veltera.debugger.ErrorResponse;
import com.veltera.debugger.RawTextResponse;
import com.veltera.debugger.commands.DebugCommand;
import com.veltera.debugger.commands.RawTextCommand;
import com.veltera.debugger.tree.Tree;
import com.veltera.rts.RtsUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the IDE, which is not part of this project: a command-line client of the socket
 * debugger. It connects to the port, reads typed debugger commands from standard input, turns each
 * into its command object (CommandParser, through DebugTM), writes it with
 * DebugUtilities.writeCommand and prints each response that comes back.
 *
 *     java … DebugClient [host] port
 *
 * A line that starts with '>' goes to the program's ACCEPT (after _setredirectstreams).
 */
public class DebugClient implements Closeable {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /** The version the debugger sends first, before its charset. */
    public final int version;

    public DebugClient(String host, int port) throws IOException {
        socket = new Socket(host, port);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        version = in.readInt();
        RtsUtil.readUTFOptmz(in);
    }

    /**
     * Sends a typed command; a line that starts with '>' is the program's console input (its
     * ACCEPT) once _setredirectstreams is on. Null for an empty line.
     */
    public DebugCommand send(String line) throws DebuggerException, IOException {
        DebugCommand c = line.startsWith(">") ? new RawTextCommand(line.substring(1)) : CommandParser.parse(line);
        if (c != null) {
            write(c);
        }
        return c;
    }

    /** Sends a command object (GetVariables and Composite have no typed form). */
    public void write(DebugCommand c) throws IOException {
        DebugUtilities.writeCommand(c, out);
        out.flush();
    }

    /** The next message: a DebugResponse, an ErrorResponse or a RawTextResponse. */
    public Object read() throws IOException {
        int tag = in.readInt();
        Object r = tag == 1 ? new DebugResponse() : tag == 2 ? new ErrorResponse(null) : new RawTextResponse();
        ((com.veltera.debugger.DataExternalizable) r).readExternal(in);
        return r;
    }

    public static String text(Object msg) {
        if (msg instanceof ErrorResponse) {
            return "error: " + ((ErrorResponse) msg).getMessage();
        } else if (msg instanceof RawTextResponse) {
            return ((RawTextResponse) msg).getRawText();
        }
        DebugResponse r = (DebugResponse) msg;
        StringBuilder sb = new StringBuilder();
        if (r.getInfo() != null) {
            sb.append("program ").append(r.getInfo().getClassName()).append(", lines:");
            for (com.veltera.debugger.DebugLine l : r.getInfo().getLines()) {
                sb.append(' ').append(l.getLineNumber());
            }
            sb.append(", paragraphs:");
            for (DebugParagraph p : r.getInfo().getParagraphs()) {
                sb.append(' ').append(p.getParagraphName()).append('(').append(p.getLineNumber()).append(')');
            }
            sb.append('\n');
        }
        if (r.getVarName() != null && r.getVarValue() != null) {
            sb.append(r.getVarName()).append(" = ").append(r.getVarValue()).append('\n');
        }
        for (Tree t : r.getTrees()) {
            sb.append(t).append('\n');
        }
        if (r.getMessage() != null && !r.getMessage().isEmpty()) {
            sb.append(r.getMessage()).append('\n');
        }
        return sb.append('[').append(r.getLastProgram()).append(' ').append(r.getLastFile()).append(':')
                .append(r.getLine()).append(']').toString();
    }

    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        DebugClient client = new DebugClient(args.length > 1 ? args[0] : "127.0.0.1",
                Integer.parseInt(args[args.length - 1]));
        Semaphore answers = new Semaphore(0);
        Thread reader = new Thread(() -> {
            try {
                for (;;) {
                    System.out.println(text(client.read()));
                    answers.release();
                }
            } catch (IOException e) {
                System.out.println("(connection closed)");
                System.exit(0);
            }
        });
        reader.setDaemon(true);
        reader.start();
        // the program's first stop comes before the first command, so that it is not taken for its answer
        answers.acquire();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null;) {
            try {
                answers.drainPermits();
                DebugCommand c = client.send(line);
                if (c != null && !(c instanceof RawTextCommand)) {
                    // the next line waits for this answer (5 s at most): piped commands do not overtake a stop
                    answers.tryAcquire(5, TimeUnit.SECONDS);
                }
            } catch (DebuggerException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        // the end of the typed commands: the responses still on their way are printed
        client.socket.shutdownOutput();
        reader.join();
    }
}
