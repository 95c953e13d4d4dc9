/*
 * Gives the service two hooks plus a reason enum, so a stop reports either a normal or an error
 * outcome.
 */
package io.confluent.networking.egress.resolver.config;

/**
 * Told by ConfigWatchService when watching starts and when it stops, and why.
 */
public interface WatchServiceStatusCallback {
  enum StopReason {
    NORMAL,
    ERROR
  }

  void onWatchingStarted();

  void onWatchingStopped(StopReason reason, Throwable cause);
}
