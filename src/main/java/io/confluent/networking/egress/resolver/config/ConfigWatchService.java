/*
 * Watches one directory and passes each creation, change or deletion of a single named file to
 * registered consumers, wrapped as a ConfigWatchEvent with its absolute path. Without waiting
 * mode, start checks the directory and runs the event loop on a single-thread executor. In waiting
 * mode, a task on that executor polls until the directory appears and then runs the loop on the
 * same thread. The shared isRunning flag keeps the wait loop and event loop going; stop and every
 * status notification clear it. A status callback hears when watching starts and when it stops,
 * with a reason.
 */
package io.confluent.networking.egress.resolver.config;

import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigWatchService {
  private WatchService watchService;
  private final Path configDir;
  private final String configFileName;
  private ExecutorService executorService;
  private List<Consumer<ConfigWatchEvent>> eventConsumers;
  private WatchServiceStatusCallback statusCallback;
  /**
   * Read and written from the caller's thread and the executor thread, so it is atomic; clearing
   * it is how every loop here is told to end.
   */
  private final AtomicBoolean isRunning = new AtomicBoolean(false);
  private final long directoryCheckIntervalMs;
  private final long maxWaitTimeMs;
  private final boolean waitForDirectory;

  private static final int DEFAULT_CHECK_INTERVAL_MS = 1000;
  private static final int DEFAULT_MAX_WAIT_TIME_MS = 0; // No limit

  private final Logger logger = LoggerFactory.getLogger(ConfigWatchService.class);

  public ConfigWatchService(Path configDir, String configFileName)
      throws IllegalArgumentException {
    // The check interval of 0 is replaced by the default in the main constructor, and it is never
    // used because this form does not wait.
    this(configDir, configFileName, false, 0, DEFAULT_MAX_WAIT_TIME_MS);
  }

  public ConfigWatchService(Path configDir, String configFileName, boolean waitForDirectory)
      throws IllegalArgumentException {
    this(configDir, configFileName, waitForDirectory, DEFAULT_CHECK_INTERVAL_MS,
        DEFAULT_MAX_WAIT_TIME_MS);
  }

  public ConfigWatchService(Path configDir, String configFileName, boolean waitForDirectory,
                            long directoryCheckIntervalMs, long maxWaitTimeMs)
      throws IllegalArgumentException {
    if (configFileName == null) {
      throw new IllegalArgumentException("Config File Name is null");
    }

    if (configDir == null) {
      throw new IllegalArgumentException("Config Directory Path is null");
    }

    this.configDir = configDir;
    this.configFileName = configFileName;
    this.waitForDirectory = waitForDirectory;
    // A zero or negative interval falls back to 1000 ms. maxWaitTimeMs is kept as given; only
    // values above zero act as a limit in waitForDirectory.
    this.directoryCheckIntervalMs = directoryCheckIntervalMs > 0 ? 
        directoryCheckIntervalMs : DEFAULT_CHECK_INTERVAL_MS;
    this.maxWaitTimeMs = maxWaitTimeMs;
    this.eventConsumers = new CopyOnWriteArrayList<>();

    // Only throw exception if waitForDirectory is false
    if (!waitForDirectory && !isValidDirectory(configDir)) {
      throw new IllegalArgumentException("Invalid config directory path: " + configDir);
    }
  }

  /**
   * Files.isDirectory is false both for a missing path and for a path that is a plain file; an
   * exception it throws is logged and also treated as false.
   */
  private boolean isValidDirectory(Path dirPath) {
    try {
      if (Files.isDirectory(dirPath)) {
        return true;
      } else {
        logger.warn("Directory does not exist: {}", dirPath);
        return false;
      }
    } catch (Exception e) {
      logger.warn("Error checking if directory exists: {}", e.getMessage());
      return false;
    }
  }

  /**
   * Polls until the directory exists, the limit passes, the thread is interrupted or isRunning is
   * cleared. With interval 1000 and limit 2500, checks run at about 0, 1000, 2000 and 3000 ms. The
   * check at 3000 looks at the directory once more before the elapsed time exceeds 2500 and false
   * is returned.
   */
  private boolean waitForDirectory() {
    if (!waitForDirectory) {
      return isValidDirectory(configDir);
    }

    logger.info("Waiting for config directory to become available: {}", configDir);
    long startTime = System.currentTimeMillis();

    while (isRunning.get()) {
      if (isValidDirectory(configDir)) {
        logger.info("Config directory is now available: {}", configDir);
        return true;
      }

      // Check if we've exceeded max wait time
      if (maxWaitTimeMs > 0 && (System.currentTimeMillis() - startTime) > maxWaitTimeMs) {
        logger.error("Timeout waiting for config directory to become available: {}", configDir);
        return false;
      }

      try {
        Thread.sleep(directoryCheckIntervalMs);
      } catch (InterruptedException e) {
        logger.debug("Directory waiting interrupted");
        // Restores the interrupt flag so the executor thread still sees the interruption after
        // this returns.
        Thread.currentThread().interrupt();
        return false;
      }
    }

    // Reached only once isRunning is cleared, which stop does; the caller then sees the cleared
    // flag and reports nothing.
    return false;
  }

  /**
   * Must be set before start for onWatchingStarted to be delivered.
   */
  public void setStatusCallback(WatchServiceStatusCallback callback) {
    this.statusCallback = callback;
  }

  public boolean isRunning() {
    return isRunning.get();
  }
  
  public boolean isWaitForDirectory() {
    return waitForDirectory;
  }
  
  public long getDirectoryCheckIntervalMs() {
    return directoryCheckIntervalMs;
  }
  
  public long getMaxWaitTimeMs() {
    return maxWaitTimeMs;
  }
  
  public boolean isConfigDirectoryAvailable() {
    return isValidDirectory(configDir);
  }

  /**
   * Adding the same consumer twice makes it run twice per event; removeEventConsumer drops one
   * occurrence.
   */
  public void addEventConsumer(Consumer<ConfigWatchEvent> eventConsumer) {
    logger.debug("Adding event consumer: {}", eventConsumer);
    eventConsumers.add(eventConsumer);
  }

  public void removeEventConsumer(Consumer<ConfigWatchEvent> eventConsumer){
    logger.debug("Removing event consumer: {}", eventConsumer);
    eventConsumers.remove(eventConsumer);
  }

  /**
   * Should only be used for testing / debugging, since it returns listed consumers rather than
   * making a copy of them.
   */
  protected List<Consumer<ConfigWatchEvent>> getEventConsumers(){
    logger.warn("Getting event consumers: {}. This should only be used for testing / debugging.", eventConsumers);
    return eventConsumers;
  }

  /**
   * Failures are not thrown to the caller; they reach the status callback as ERROR, which also
   * clears isRunning.
   */
  public void start() {
    try {
      if (!waitForDirectory) {
        // Check directory exists and start watching immediately
        if (!isValidDirectory(configDir)) {
          throw new IllegalStateException("Config directory does not exist: " + configDir);
        }
        startWatching();
      } else {
        // Wait for directory to become available
        startDirectoryWaiting();
      }
    } catch (Exception e) {
      logger.error("Error starting ConfigWatchService", e);
      notifyStatusCallback(WatchServiceStatusCallback.StopReason.ERROR, e);
    }
  }
  
  private void startDirectoryWaiting() {
    this.executorService = Executors.newSingleThreadExecutor();
    // Set before the task is submitted, because the wait loop runs only while this flag is true.
    this.isRunning.set(true);
    
    executorService.submit(() -> {
      try {
        if (waitForDirectory()) {
          // Directory is now available, start watching
          startWatching();
        } else if (isRunning.get()) {
          // Directory never became available in time; a stop() reports NORMAL itself
          logger.error("Failed to wait for config directory to become available. Exiting.");
          notifyStatusCallback(WatchServiceStatusCallback.StopReason.ERROR, 
              new IllegalStateException("Config directory not available after waiting"));
        }
      } catch (Exception e) {
        logger.error("Error during directory waiting", e);
        notifyStatusCallback(WatchServiceStatusCallback.StopReason.ERROR, e);
      }
    });
  }
  
  private void startWatching() {
    try {
      // A new watch service is created on every start. Only the directory itself is registered,
      // not subdirectories, and its events cover every entry in it, so they are filtered by name
      // later.
      this.watchService = FileSystems.getDefault().newWatchService();
      configDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, 
                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
      
      logger.info("ConfigWatchService started for directory: {}", configDir);
      
      // In waiting mode this runs on the executor created for the wait, which is kept. Otherwise a
      // new one is made, including after an earlier stop shut the old one down.
      if (executorService == null || executorService.isShutdown()) {
        this.executorService = Executors.newSingleThreadExecutor();
      }
      
      isRunning.set(true);
      
      // In waiting mode this code is already on the executor's single thread, so the event loop
      // runs here and keeps that thread until it ends.
      if (waitForDirectory) {
        // Directly process events if waitForDirectory is true
        processEvents();
      } else {
        // Submit to executor service
        executorService.submit(this::processEvents);
      }
    } catch (Exception e) {
      logger.error("Error starting ConfigWatchService", e);
      notifyStatusCallback(WatchServiceStatusCallback.StopReason.ERROR, e);
    }
  }

  /**
   * The event loop may be blocked in take() and not see the cleared flag. It then ends either when
   * shutdownNow interrupts it after the 5-second wait, or when the watch service is closed below.
   */
  public void stop() {
    try {
      logger.info("Stopping ConfigWatchService");
      isRunning.set(false);
      if (executorService != null && !executorService.isShutdown()) {
        executorService.shutdown();
        if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
          logger.warn("ExecutorService did not terminate within timeout, forcing shutdown");
          executorService.shutdownNow();
        }
      }
      logger.info("ExecutorService shutdown");

      if (watchService != null) {
        watchService.close();
      }
      logger.info("WatchService closed");

      // Consumers are dropped, so a later start delivers nothing until consumers are added again.
      eventConsumers.clear();
      logger.info("Event consumers cleared");

      logger.info("ConfigWatchService stopped");
      notifyStatusCallback(WatchServiceStatusCallback.StopReason.NORMAL, null);
    } catch (Exception e) {
      logger.error("Error stopping ConfigWatchService", e);
      notifyStatusCallback(WatchServiceStatusCallback.StopReason.ERROR, e);
    }
  }

  /**
   * Reports that watching has started. It then sends consumers a made-up ENTRY_CREATE for a config
   * file that already exists, so they get its current state before any change arrives. take()
   * blocks until a key is signalled; each key's events are filtered and dispatched.
   */
  private void processEvents() {
    logger.info("Starting to process file system events...");
    try {
      if (statusCallback != null) {
        statusCallback.onWatchingStarted();
      }
      
      WatchKey key;
      // First, check if the config file already exists and notify consumers
      Path configFilePath = configDir.resolve(configFileName);
      if (Files.exists(configFilePath)) {
        logger.info("Config file already exists, notifying consumers: {}", configFilePath);
        invokeEventConsumers(new ConfigWatchEvent(configFilePath, StandardWatchEventKinds.ENTRY_CREATE));
      }

      while (isRunning.get() && (key = watchService.take()) != null) {
        try {
          for (WatchEvent<?> event : key.pollEvents()) {
            WatchEvent.Kind<?> kind = event.kind();
            Path context = (Path) event.context();
            
            // OVERFLOW means events were lost and carries no file name, so it is skipped.
            if (kind == StandardWatchEventKinds.OVERFLOW) {
              logger.warn("File system events overflow detected");
              continue;
            }

            @SuppressWarnings("unchecked") // Should be ok for Kind (see WatchEvent<T> generic type)
            WatchEvent.Kind<Path> pathKind = (WatchEvent.Kind<Path>) kind;

            // Resolve the full path for consumer to act on
            Path absolutePath = configDir.resolve(context);
            ConfigWatchEvent consumerEvent = new ConfigWatchEvent(absolutePath, pathKind);

            // Only pay attention to the specific config file we're interested in
            if (isConfigFile(context)) {
              logger.info("Processing event with context: {}", context);
              invokeEventConsumers(consumerEvent);
            }
          }
          
          // The key has to be reset before it can deliver more events for the directory. It cannot
          // be reset once the directory is gone, which ends the loop.
          if (!key.reset()) {
            // Notifying clears isRunning, which ends the while loop on its next check.
            notifyStatusCallback(WatchServiceStatusCallback.StopReason.ERROR,
                new IllegalStateException("Config directory no longer available: " + configDir));
          }
        } catch (Exception e) {
          // A failure in one batch is logged and the loop waits for the next key.
          logger.error("Error processing file system events", e);
          // Continue processing other events
        }
      }
    } catch (InterruptedException e) {
      logger.debug("ConfigWatchService processing interrupted");
      Thread.currentThread().interrupt();
      notifyStatusCallback(WatchServiceStatusCallback.StopReason.NORMAL, null);
    } catch (ClosedWatchServiceException e) {
      logger.debug("WatchService was closed, stopping event processing");
      notifyStatusCallback(WatchServiceStatusCallback.StopReason.NORMAL, null);
    } catch (Exception e) {
      logger.error("Fatal error in ConfigWatchService processing", e);
      notifyStatusCallback(WatchServiceStatusCallback.StopReason.ERROR, e);
    }
  }

  /**
   * Clears isRunning before notifying, so any reported stop, ERROR included, also ends the wait
   * loop and event loop. An exception from the callback is logged and swallowed, so it never
   * reaches the loops, start or stop.
   */
  private void notifyStatusCallback(WatchServiceStatusCallback.StopReason reason, Throwable cause) {
    isRunning.set(false);
    if (statusCallback != null) {
      try {
        logger.debug("Notifying status callback: {}", statusCallback);
        statusCallback.onWatchingStopped(reason, cause);
      } catch (Exception e) {
        logger.error("Error notifying status callback", e);
      }
    }
  }

  /**
   * Compares only the last name element, as an exact case-sensitive match. With configFileName
   * "app.yaml", "app.yaml" matches and "app.yaml.swp" does not.
   */
  private boolean isConfigFile(Path path) {
    return path.getFileName().toString().equals(configFileName);
  }

  /**
   * Consumers run in the order they were added. A throwing consumer is logged and the rest still
   * run. The copy-on-write list is iterated over a snapshot, so adds and removes during dispatch
   * take effect from the next event.
   */
  private void invokeEventConsumers(ConfigWatchEvent event) {
    for (Consumer<ConfigWatchEvent> eventConsumer : eventConsumers) {
      try {
        eventConsumer.accept(event);
      } catch (Exception e) {
        logger.error("Error in event consumer: {}", eventConsumer, e);
      }
    }
  }
}
