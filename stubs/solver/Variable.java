// Stand-in for a ConstraintLayout solver variable: its strength weights and a name.
package solver;

public final class Variable {
    public final float[] weights = new float[9];
    public String name;

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
