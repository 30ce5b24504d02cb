// Stand-in for androidx.lifecycle's lifecycle registry (t_2): its state and its observers, kept in
// the order they were added.
package androidx.lifecycle;

import java.util.ArrayList;

public final class t_2 {
    public m_2 c = m_2.INITIALIZED;
    public final ArrayList<Object> observers = new ArrayList<>();

    public void a(Object observer) {
        observers.add(observer);
    }
}
