/*
 * Callback contract through which an asynchronous task hands its finished result over as a plain
 * Object.
 */
package belritia.me.mtrchecker;

public interface AsyncResponse {
    void processFinish(Object output);
}
