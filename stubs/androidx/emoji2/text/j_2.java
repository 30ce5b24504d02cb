// Stand-in for emoji2's process-wide emoji engine (j_2): its init callbacks under a lock, and its
// load state, which is always loaded: there is no emoji font here, so no text is ever changed.
package androidx.emoji2.text;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import emojitext.InitCallback;

public final class j_2 {
    public static final int LOADED = 1;
    private static j_2 instance;

    public final ReentrantReadWriteLock a = new ReentrantReadWriteLock();
    public final Set<InitCallback> b = new HashSet<>();

    public static synchronized j_2 a() {
        if (instance == null) instance = new j_2();
        return instance;
    }

    public int b() {
        return LOADED;
    }
}
