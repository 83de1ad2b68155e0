import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * A loopback HTTP server for the tests: it answers every request with the status and SOAP
 * response that the test gives and keeps the path and body of the last request.
 */
public class FakeService implements AutoCloseable {
	final HttpServer server;
	/**
	 * Volatile because the handler writes these on the server's thread and the test reads them on
	 * its own thread after the call returns.
	 */
	volatile String strPath;
	volatile String strRequest;

	FakeService(int nStatus, String strResponse) throws IOException {
		// Port 0 lets the system pick a free port, so tests can't collide on one; url() reads the
		// chosen port back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			strPath = exchange.getRequestURI().getPath();
			strRequest = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] response = strResponse.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// Fixed length, since the whole response is built before the headers go out.
			exchange.sendResponseHeaders(nStatus, response.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(response);
			}
		});
		server.start();
	}

	String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static String envelope(String strBody) {
		return "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap-env:Body>"
			+ strBody + "</soap-env:Body></soap-env:Envelope>";
	}

	/** Runs a program's main in a child JVM as the front end does, pointed at this server, with its logs in dir. */
	int runMain(String strClass, File dir, String... args) throws Exception {
		// The child gets this JVM's classpath and its temp dir set to dir.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "-Dcra.url=" + url(), "-Djava.io.tmpdir=" + dir + "/", strClass));
		command.addAll(Arrays.asList(args));
		// The child's output shows in the test log; the result is its exit code.
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
