// Stand-in for androidx.profileinstaller's diagnostics callback (y0.f_2), handed in by the caller.
package y0;

public interface f_2 {
    void a(int code, Object data);
}
