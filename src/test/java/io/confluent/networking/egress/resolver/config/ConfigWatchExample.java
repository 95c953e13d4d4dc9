/*
 * Runs a watch service from the command line. It builds the service with wait mode only when the
 * third argument is exactly --wait, then prints status changes and each event's kind and path. It
 * blocks on standard input and stops the service once readLine returns.
 */
package io.confluent.networking.egress.resolver.config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

/**
 * Watches one file and prints its events until a line is entered or input ends.
 * Arguments: {@code <directory> <file name> [--wait]}.
 */
public class ConfigWatchExample {
  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("Usage: ConfigWatchExample <directory> <file name> [--wait]");
      // Too few arguments end the program with exit status 2 before any service is built.
      System.exit(2);
    }
    Path dir = Path.of(args[0]);
    // Any third argument other than --wait is ignored, and the two-argument constructor is used.
    ConfigWatchService service = args.length > 2 && args[2].equals("--wait")
        ? new ConfigWatchService(dir, args[1], true)
        : new ConfigWatchService(dir, args[1]);
    service.setStatusCallback(new WatchServiceStatusCallback() {
      @Override
      public void onWatchingStarted() {
        System.out.println("started");
      }

      @Override
      public void onWatchingStopped(StopReason reason, Throwable cause) {
        System.out.println("stopped " + reason + " " + cause);
      }
    });
    service.addEventConsumer(event -> System.out.println(event.getKind() + " " + event.getPath()));
    service.start();
    new BufferedReader(new InputStreamReader(System.in)).readLine();
    service.stop();
  }
}
