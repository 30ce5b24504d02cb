// Stand-in for androidx.lifecycle's lifecycle state (m_2).
package androidx.lifecycle;

public enum m_2 {
    INITIALIZED
}
