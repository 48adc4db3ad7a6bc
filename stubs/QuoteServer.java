// Stand-in for the quote server that the sketch reads and that can't be reached here.
// It runs with the JDK alone:
//
//   java stubs/QuoteServer.java [port] [quotes file]
//
// (port 8642 and stubs/quotes.txt by default) and the sketch reaches it through Java's own
// proxy setting (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT). A GET whose query holds
// s=SYMBOL, URL-encoded (%5EFCHI) or with a raw ^ (^DJI), gets a page whose "Index Value:"
// line holds the quote where Parser_html.parser reads it, 53 characters after the start of
// the label. The quote is the SYMBOL=quote line of the quotes file, read anew at each
// request; a symbol that the file lacks gets 404. A plain ServerSocket is used because the
// JDK's HTTP server refuses a raw ^ in a request line.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;

public class QuoteServer {
  // The quote follows "Index Value:" and its markup, 53 characters after the label starts.
  static final String LABEL = "<tr><th>Index Value:</th><td class=\"realtime_quote\"><span><b>";

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
    Path quotes = Paths.get(args.length > 1 ? args[1] : "stubs/quotes.txt");
    try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
      System.out.println("Quote stand-in on port " + port + ", quotes from " + quotes);
      while (true) {
        try (Socket client = server.accept()) {
          answer(client, quotes);
        } catch (IOException e) {
          System.out.println("request failed: " + e);
        }
      }
    }
  }

  static void answer(Socket client, Path quotes) throws IOException {
    BufferedReader in = new BufferedReader(
        new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
    String request = in.readLine();
    while (request != null) {
      String header = in.readLine();
      if (header == null || header.isEmpty())
        break;
    }
    String symbol = null;
    String[] parts = request == null ? new String[0] : request.split(" ");
    if (parts.length > 1 && parts[0].equals("GET")) {
      String target = parts[1];
      int query = target.indexOf('?');
      for (String pair : query < 0 ? new String[0] : target.substring(query + 1).split("&"))
        if (pair.startsWith("s="))
          symbol = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
    }
    String quote = symbol == null ? null : quote(quotes, symbol);
    String status = quote == null ? "404 Not Found" : "200 OK";
    String body = quote == null
        ? "<html><body>Unknown symbol</body></html>\n"
        : "<html><head><title>" + symbol + "</title></head><body><table>\n"
            + LABEL + quote + "</b></span></td></tr>\n</table></body></html>\n";
    byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
    OutputStream out = client.getOutputStream();
    out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html\r\nContent-Length: "
        + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.write(bytes);
    out.flush();
  }

  static String quote(Path quotes, String symbol) throws IOException {
    for (String line : Files.readAllLines(quotes, StandardCharsets.UTF_8)) {
      int equals = line.indexOf('=');
      if (equals > 0 && line.substring(0, equals).trim().equals(symbol))
        return line.substring(equals + 1).trim();
    }
    return null;
  }
}
