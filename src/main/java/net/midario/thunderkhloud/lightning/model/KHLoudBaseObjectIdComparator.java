/*
 * Orders objects by ascending id. Long.compare avoids the overflow that subtracting two large ids
 * could cause.
 */
package net.midario.thunderkhloud.lightning.model;

import java.util.Comparator;

public class KHLoudBaseObjectIdComparator<M extends KHLoudBaseObject> implements Comparator<M> {
    @Override
    public int compare(M lhs, M rhs) {
        return Long.compare(lhs.getId(), rhs.getId());
    }
}
