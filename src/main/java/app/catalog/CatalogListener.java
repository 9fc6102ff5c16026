/*
 * Receives refresh progress with a message, or an error text.
 */
package app.catalog;

public interface CatalogListener {
    void onError(String message);

    void onLoaded(int progress, String message);
}
