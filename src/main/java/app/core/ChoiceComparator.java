package app.core;

import java.util.Comparator;

/**
 * Orders dialog buttons for the positive, negative and neutral slots: the request's default button
 * (its duration field) comes first, the others keep their order.
 */
public final class ChoiceComparator implements Comparator<Integer> {
    public final StateSnapshot request;

    public ChoiceComparator(StateSnapshot request) {
        this.request = request;
    }

    @Override
    public int compare(Integer a, Integer b) {
        long first = request.duration;
        if (a == first) return b == first ? 0 : -1;
        if (b == first) return 1;
        return Integer.compare(a, b);
    }
}
