/*
 * Callers hold this type and stop a lookup through cancel alone.
 */
package com.mivorio.dev735643.app841983;

/** A running track-info lookup; AsyncTask's own cancel implements it. */
public interface MetadataTask {
  boolean cancel(boolean mayInterruptIfRunning);
}
