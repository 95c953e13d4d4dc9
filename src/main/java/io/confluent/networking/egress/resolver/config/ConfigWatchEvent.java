/*
 * Holds a path and a watch-event kind in final fields set once by the constructor, so consumers
 * can only read them back through the two getters.
 */
package io.confluent.networking.egress.resolver.config;

import java.nio.file.Path;
import java.nio.file.WatchEvent;

/**
 * One create, modify or delete event for the watched config file, as handed to the consumers.
 */
public class ConfigWatchEvent {
  private final Path path;
  private final WatchEvent.Kind<Path> kind;

  public ConfigWatchEvent(Path path, WatchEvent.Kind<Path> kind) {
    this.path = path;
    this.kind = kind;
  }

  public Path getPath() {
    return path;
  }

  public WatchEvent.Kind<Path> getKind() {
    return kind;
  }
}
