package fr.torrolix.beans;

/**
 * Tells the caller whether an asynchronous bean operation (config, feed, article) succeeded.
 */
public interface BeansCallback {
    void onSuccess();

    void onFailure();
}
