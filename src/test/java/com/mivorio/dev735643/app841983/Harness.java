/*
 * Builds one test world per instance: starts the local HTTP server once per JVM, clears static
 * singletons, then creates the two services through Robolectric and registers their binders so a
 * screen's bindService returns them. settle plays the system's part, alternating between the main
 * looper and the queue of started services until both are empty. AudioService and
 * AudioCacheService intents go to these two instances; any other service is built fresh per
 * intent, and an IntentService has onHandleIntent called directly on the test thread.
 */
package com.mivorio.dev735643.app841983;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does for the tests what Android does for the app: binds the screens to real AudioService and
 * AudioCacheService instances, runs the services they start, and serves the sample content of
 * src/test/resources/server at http://localhost:8765/ (the live stream is /stream; the path in the
 * system property DOWN answers 404).
 */
final class Harness {
  static final String P = "com.mivorio.dev735643.app841983.";
  /** System property naming a path the server answers 404 for, as if it were down. */
  static final String DOWN = "harness.down";
  final Application app = RuntimeEnvironment.getApplication();
  final AudioService audio;
  final AudioCacheService cache;

  Harness() {
    serve();
    // Runs before the services are built, so nothing they set up during create is cleared.
    dropStaticState();
    audio = Robolectric.buildService(AudioService.class).create().get();
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    // Every action a screen may bind with gets the running instance's binder; AudioService answers
    // both its start and its play action.
    register(audio, P + "audio.action.START");
    register(audio, audio.getPlayAction());
    register(cache, P + "AudioCache.action.START");
  }

  /**
   * Starts each harness as a new process would: LocalBroadcastManager is a static singleton, and a
   * fresh one keeps earlier tests' receivers deaf here; AudioService's static list of running
   * services drops earlier tests' services.
   */
  private static void dropStaticState() {
    try {
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      // A null instance makes the next getInstance create a new manager.
      instance.set(null, null);
      Field services = AudioService.class.getDeclaredField("services");
      services.setAccessible(true);
      ((java.util.List<?>) services.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * onBind runs once here, and its binder is handed out for every later bind that matches this
   * intent.
   */
  private void register(Service service, String action) {
    Intent intent = new Intent(action, null, app, service.getClass());
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName(app, service.getClass()), service.onBind(intent));
  }

  /** Runs the main looper and every service the app starts, until nothing is left to do. */
  void settle() throws Exception {
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      // Returns only when the looper is idle and no start is pending, so services started by other
      // services run too.
      if (intent == null) {
        return;
      }
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      if (type == AudioService.class) {
        audio.onStartCommand(intent, 0, 1);
      } else if (type == AudioCacheService.class) {
        cache.onStartCommand(intent, 0, 1);
      } else {
        Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
        if (service instanceof IntentService) {
          // getDeclaredMethod finds only a method the class declares itself, and setAccessible is
          // needed because onHandleIntent is protected.
          Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
          handle.setAccessible(true);
          handle.invoke(service, intent);
        } else {
          service.onStartCommand(intent, 0, 1);
        }
      }
    }
  }

  private static void serve() {
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
      server.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        // /stream serves the tone file, so the live stream has a fixed, finite body.
        File file = new File("src/test/resources/server", path.equals("/stream") ? "remote/tone.ogg" : path);
        // Folders and missing files answer 404, as does the DOWN path, which is read per request
        // so a test can set or clear it at any time.
        if (!file.isFile() || path.equals(System.getProperty(DOWN))) {
          exchange.sendResponseHeaders(404, -1);
          exchange.close();
          return;
        }
        String name = file.getName();
        // The Content-Type follows the extension: .ogg audio, .xml RSS, .html text/html, anything
        // else image/png.
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".ogg") ? "audio/ogg"
            : name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".html") ? "text/html" : "image/png");
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      });
      server.start();
    } catch (BindException alreadyServing) {
      // Started by an earlier test in this JVM.
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
