/*
 * Keeps a static channel list with a cursor; advance moves the cursor under the class lock and
 * returns the channel there, or null if the list is empty.
 */
package m2;

import app.cache.Channel;

import java.util.ArrayList;

public abstract class ChannelNavigator {
    public static final ArrayList channels = new ArrayList();
    public static int currentIndex = -1;

    public static final ArrayList episodes = new ArrayList();

    public static int episodeIndex = -1;

    public static synchronized Channel advance(int offset) {
        ArrayList list = channels;
        if (list.isEmpty()) {
            return null; }

        // Wrap around at both ends of the list
        int index = currentIndex + offset;
        // Overshoot snaps to the far end instead of wrapping by modulo: from index 1 with offset
        // -3 the result is the last index.
        if (index < 0) { index = list.size() - 1; }
        if (index >= list.size()) { index = 0; }

        currentIndex = index;
        return (Channel) list.get(index);
    }
}
