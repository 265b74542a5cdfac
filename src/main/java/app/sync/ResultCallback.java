/*
 * Single-method callback that reports a boolean outcome.
 */
package app.sync;

public interface ResultCallback {

       void onResult(boolean result);
   }
