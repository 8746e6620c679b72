// Stand-in for the Didomi consent SDK (not served here): code to run once the SDK is ready.
package io.didomi.sdk.functionalinterfaces;

public interface DidomiCallable<E extends Exception> {
    void call() throws E;
}
