package app.data;

import java.util.ArrayList;

/**
 * Receives a list loaded in the background; on failure the list is null and error holds the
 * message.
 */
public interface ListCallback {
    void onResult(ArrayList list, String error);
}
