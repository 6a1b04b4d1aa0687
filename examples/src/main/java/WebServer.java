import com.veltera.rts.HTTPServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Serves server-side programs on 127.0.0.1 at the port given on the command line: Jetty runs
 * com.veltera.rts.HTTPServlet for every path, so http://127.0.0.1:PORT/ORDER runs ORDER.
 */
public class WebServer {
    /** Starts the server; port 0 takes a free one (server.getURI() tells which). */
    public static Server start(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(HTTPServlet.class, "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0])).join();
    }
}
