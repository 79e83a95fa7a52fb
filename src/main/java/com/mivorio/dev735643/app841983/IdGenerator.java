/*
 * Returns 1, 2, 3 and so on from one static AtomicInteger, so concurrent callers never get the
 * same value until the counter wraps.
 */
package com.mivorio.dev735643.app841983;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call, so PendingIntents with equal intents stay apart.
 */
final class IdGenerator {
  private static final AtomicInteger lastId = new AtomicInteger();

  static int next() {
    return lastId.incrementAndGet();
  }
}
