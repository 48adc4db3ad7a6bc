import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Starts stubs/QuoteServer.java once for the tests, on a free port, and points Java's proxy at it. */
final class QuoteStub {
  private static Path quotes;

  static synchronized void start() throws Exception {
    if (quotes != null)
      return;
    quotes = Files.createTempFile("quotes", ".txt");
    quotes("^FCHI=5,234.56");
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/QuoteServer.java", "" + port, quotes.toString()).inheritIO().start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    for (long deadline = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
      try (Socket probe = new Socket("localhost", port)) {
        break;
      } catch (IOException notYet) {
        if (System.currentTimeMillis() > deadline)
          throw notYet;
      }
    }
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", "" + port);
  }

  /** Replaces the quotes that the stand-in serves, one SYMBOL=quote a line. */
  static void quotes(String... lines) throws IOException {
    Files.write(quotes, List.of(lines));
  }
}
