/*
 * Stand-in for the audio host, which these machines cannot reach: an HTTP server on loopback, on
 * the port it is given (0 for any free one), answering GET <base>/<reciter>/<SSSAAA>.mp3 with the
 * bytes of <folder>/<reciter>/<SSSAAA>.mp3, and 404 where there is no such file. JDK only.
 */
package com.belmemex.app;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AudioHost {
  private final HttpServer server;

  public AudioHost(int port, String base, File folder) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(base + "/", ex -> {
      File f = new File(folder, ex.getRequestURI().getPath().substring(base.length() + 1));
      if ("GET".equals(ex.getRequestMethod()) && f.isFile()) {
        byte[] body = Files.readAllBytes(f.toPath());
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
      } else {
        ex.sendResponseHeaders(404, -1);
      }
      ex.close();
    });
    server.start();
  }

  public int port() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }
}
