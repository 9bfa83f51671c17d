package com.google.android.exoplayer2.demo;

import android.os.Build;
import android.util.Log;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives kernel uevents whose raw message contains a registered match string. The kernel's
 * events are read by the platform's hidden observer and delivered here on one background thread.
 */
public abstract class UEventObserver {

  private static final String TAG = "UEventObserver";

  // Match string -> observers, guarded by itself.
  private static final Map<String, Set<UEventObserver>> OBSERVERS = new LinkedHashMap<>();
  private static final ExecutorService THREAD =
      Executors.newSingleThreadExecutor(
          runnable -> {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
          });

  public abstract void onUEvent(UEvent event);

  public final void startObserving(String match) {
    if (match == null || match.isEmpty()) {
      throw new IllegalArgumentException("match substring must be non-empty");
    }
    synchronized (OBSERVERS) {
      Set<UEventObserver> observers = OBSERVERS.get(match);
      if (observers == null) {
        observers = new LinkedHashSet<>();
        OBSERVERS.put(match, observers);
        PlatformSource.listen(match);
      }
      observers.add(this);
    }
  }

  public final void stopObserving() {
    synchronized (OBSERVERS) {
      for (Set<UEventObserver> observers : OBSERVERS.values()) {
        observers.remove(this);
      }
    }
  }

  /** Hands a raw uevent message to every observer with a match it contains, on the thread. */
  static void dispatch(String rawMessage) {
    THREAD.execute(
        () -> {
          UEvent event = new UEvent(rawMessage);
          // Delivered under the lock, so no callback runs after stopObserving returns.
          synchronized (OBSERVERS) {
            Set<UEventObserver> targets = new LinkedHashSet<>();
            for (Map.Entry<String, Set<UEventObserver>> entry : OBSERVERS.entrySet()) {
              if (rawMessage.contains(entry.getKey())) {
                targets.addAll(entry.getValue());
              }
            }
            for (UEventObserver observer : targets) {
              try {
                observer.onUEvent(event);
              } catch (RuntimeException e) {
                Log.e(TAG, "observer failed on " + event, e);
              }
            }
          }
        });
  }

  /** A uevent: the KEY=VALUE fields of its NUL-separated message. */
  public static class UEvent {
    private final Map<String, String> map = new HashMap<>();

    public UEvent(String message) {
      for (String field : message.split("\0")) {
        int equals = field.indexOf('=');
        if (equals > 0) {
          map.put(field.substring(0, equals), field.substring(equals + 1));
        }
      }
    }

    public String get(String key) {
      return map.get(key);
    }

    public String get(String key, String defaultValue) {
      String value = map.get(key);
      return value == null ? defaultValue : value;
    }

    @Override
    public String toString() {
      return map.toString();
    }
  }

  /**
   * The platform's observer, which reads the kernel's uevent socket. Its event exposes only a map,
   * so the message is rebuilt from the map's text (a value holding ", " would be split).
   */
  private static final class PlatformSource extends android.os.UEventObserver {

    private static PlatformSource instance;

    /** Called with OBSERVERS held. */
    static void listen(String match) {
      // Under Robolectric the platform's natives return nothing and its thread would spin.
      if ("robolectric".equals(Build.FINGERPRINT)) {
        return;
      }
      try {
        if (instance == null) {
          instance = new PlatformSource();
        }
        instance.startObserving(match);
      } catch (LinkageError | RuntimeException e) {
        Log.w(TAG, "no kernel uevents: " + e);
      }
    }

    @Override
    public void onUEvent(android.os.UEventObserver.UEvent event) {
      String text = event.toString();
      dispatch(text.substring(1, text.length() - 1).replace(", ", "\0"));
    }
  }
}
