/*
 * Orders sortable objects by ascending sort position, and equal positions compare as 0.
 */
package net.midario.thunderkhloud.lightning.model;

import java.util.Comparator;

public class SortableKHLoudObjectComparator<M extends SortableKHLoudObject> implements Comparator<M> {
    @Override
    public int compare(M lhs, M rhs) {
        return Integer.compare(lhs.getSortPosition(), rhs.getSortPosition());
    }
}
