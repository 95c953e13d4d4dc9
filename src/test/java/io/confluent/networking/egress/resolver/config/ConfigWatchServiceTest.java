/*
 * Exercises ConfigWatchService against a JUnit temporary directory. Through watched, each test
 * feeds status names and events into two blocking queues. next waits on a queue for up to ten
 * seconds, so asynchronous delivery is awaited without the test hanging. expectEvent skips events
 * of other kinds while insisting that each one concerns the config file. After each test, the hook
 * stops whichever service the field then holds.
 */
package io.confluent.networking.egress.resolver.config;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigWatchServiceTest {
  private static final String FILE = "app.conf";

  @TempDir
  Path dir;

  private final BlockingQueue<ConfigWatchEvent> events = new LinkedBlockingQueue<>();
  private final BlockingQueue<String> status = new LinkedBlockingQueue<>();
  /**
   * Set by watched or directly by a test; a test that builds a second service through watched
   * replaces the first one here.
   */
  private ConfigWatchService service;

  @AfterEach
  void stopService() {
    if (service != null) {
      service.stop();
    }
  }

  /** A callback that records "started" and each stop reason into the queue. */
  private static WatchServiceStatusCallback recordingInto(BlockingQueue<String> queue) {
    return new WatchServiceStatusCallback() {
      @Override
      public void onWatchingStarted() {
        queue.add("started");
      }

      @Override
      public void onWatchingStopped(StopReason reason, Throwable cause) {
        queue.add(reason.name());
      }
    };
  }

  /**
   * Wires both recording hooks before the caller calls start, so neither the started status nor
   * early events can be missed.
   */
  private ConfigWatchService watched(ConfigWatchService watchService) {
    service = watchService;
    service.setStatusCallback(recordingInto(status));
    service.addEventConsumer(events::add);
    return service;
  }

  private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
    // poll returns null when the ten seconds run out, and assertNotNull turns that into a failure
    // with a readable message.
    T item = queue.poll(10, TimeUnit.SECONDS);
    assertNotNull(item, "nothing arrived within 10 seconds");
    return item;
  }

  /** Waits for an event of the kind; every event met on the way must be for the config file. */
  private void expectEvent(WatchEvent.Kind<Path> kind, Path file) throws InterruptedException {
    ConfigWatchEvent event;
    do {
      event = next(events);
      // For example, a MODIFY for the config file met while awaiting DELETE is skipped, but an
      // event for other.conf fails the test here at once.
      assertEquals(file, event.getPath());
    } while (event.getKind() != kind);
  }

  @Test
  void creatingRejectsBadArgumentsUnlessWaitingForTheDirectory() {
    Path missing = dir.resolve("missing");
    assertThrows(IllegalArgumentException.class, () -> new ConfigWatchService(dir, null));
    assertThrows(IllegalArgumentException.class, () -> new ConfigWatchService(null, FILE));
    assertThrows(IllegalArgumentException.class, () -> new ConfigWatchService(missing, FILE));
    assertDoesNotThrow(() -> new ConfigWatchService(missing, FILE, true));
    // Passing zero for the directory check interval and the max wait still yields an interval of
    // 1000 ms.
    assertEquals(1000, new ConfigWatchService(dir, FILE, false, 0, 0).getDirectoryCheckIntervalMs());
  }

  @Test
  void watchReportsCreateModifyAndDeleteOfTheConfigFileOnly() throws Exception {
    Path file = Files.writeString(dir.resolve(FILE), "a");
    watched(new ConfigWatchService(dir, FILE)).start();
    assertEquals("started", next(status));
    // The file already exists before start, yet a create event for it is still expected.
    expectEvent(ENTRY_CREATE, file);

    // Written just before the delete; if any event for other.conf reached the consumers, the next
    // expectEvent would fail.
    Files.writeString(dir.resolve("other.conf"), "x");
    Files.delete(file);
    expectEvent(ENTRY_DELETE, file);
    Files.createFile(file);
    expectEvent(ENTRY_CREATE, file);
    Files.writeString(file, "b");
    expectEvent(ENTRY_MODIFY, file);
  }

  @Test
  void waitModeStartsWatchingOnceTheDirectoryAppearsAndGivesUpAfterMaxWait() throws Exception {
    Path later = dir.resolve("later");
    // Wait mode with a 20 ms check interval and a max wait of 0; the directory appears only after
    // start, and started is reported once it does.
    watched(new ConfigWatchService(later, FILE, true, 20, 0)).start();
    Files.createDirectory(later);
    assertEquals("started", next(status));
    Path file = Files.createFile(later.resolve(FILE));
    expectEvent(ENTRY_CREATE, file);

    // With a 100 ms max wait and a directory that never appears, the first status reported is
    // ERROR rather than started.
    ConfigWatchService timedOut = new ConfigWatchService(dir.resolve("never"), FILE, true, 20, 100);
    BlockingQueue<String> timedOutStatus = new LinkedBlockingQueue<>();
    timedOut.setStatusCallback(recordingInto(timedOutStatus));
    timedOut.start();
    assertEquals("ERROR", next(timedOutStatus));
    timedOut.stop();

    // Same timeout with no callback set: isRunning is polled every 20 ms for up to ten seconds,
    // and the service must end on its own.
    ConfigWatchService noCallback = new ConfigWatchService(dir.resolve("never"), FILE, true, 20, 100);
    noCallback.start();
    long deadline = System.currentTimeMillis() + 10_000;
    while (noCallback.isRunning() && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    assertFalse(noCallback.isRunning(), "still running after the wait ran out");
    noCallback.stop();
  }

  @Test
  void consumersRunInOrderDespiteAThrowingOneAndARemovedOneGetsNothing() throws Exception {
    BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    service = new ConfigWatchService(dir, FILE);
    // The first consumer throws after recording its call, yet the test still expects the later
    // consumer to run for the same event.
    service.addEventConsumer(event -> {
      calls.add("first");
      throw new IllegalStateException("consumer fails");
    });
    Consumer<ConfigWatchEvent> removed = event -> calls.add("removed");
    service.addEventConsumer(removed);
    service.addEventConsumer(event -> calls.add("second"));
    // Removing the middle consumer before start means only first and second should ever be
    // recorded.
    service.removeEventConsumer(removed);
    service.start();

    Files.createFile(dir.resolve(FILE));
    assertEquals("first", next(calls));
    // first and then second arriving in this order shows that consumers run in the order they were
    // added.
    assertEquals("second", next(calls));
  }

  @Test
  void stopReportsNormalAndClearsConsumers() throws Exception {
    watched(new ConfigWatchService(dir, FILE)).start();
    assertEquals("started", next(status));
    service.stop();
    assertEquals("NORMAL", next(status));
    assertFalse(service.isRunning());
    // After stop, the consumer list is empty as well as the service not running.
    assertTrue(service.getEventConsumers().isEmpty());
  }

  @Test
  void stoppedServiceStartsAgain() throws Exception {
    watched(new ConfigWatchService(dir, FILE)).start();
    assertEquals("started", next(status));
    service.stop();
    // stop emptied the consumer list, so the queue is registered again before restarting; without
    // this, the create event would reach no consumer.
    service.addEventConsumer(events::add);
    service.start();
    Path file = Files.createFile(dir.resolve(FILE));
    expectEvent(ENTRY_CREATE, file);
  }

  @Test
  void reportsErrorWhenTheDirectoryIsRemovedBeforeOrWhileWatching() throws Exception {
    Path gone = Files.createDirectory(dir.resolve("gone"));
    // Hooks are wired before the directory is deleted, so the ERROR raised on start is recorded.
    watched(new ConfigWatchService(gone, FILE));
    Files.delete(gone);
    service.start();
    assertEquals("ERROR", next(status));

    Files.createDirectory(gone);
    // This replaces the field, so the service below is the one checked by isRunning and stopped
    // after the test.
    watched(new ConfigWatchService(gone, FILE)).start();
    assertEquals("started", next(status));
    Files.delete(gone);
    // Removing the directory while watching is reported as ERROR, and the service is no longer
    // running afterwards.
    assertEquals("ERROR", next(status));
    assertFalse(service.isRunning());
  }
}
