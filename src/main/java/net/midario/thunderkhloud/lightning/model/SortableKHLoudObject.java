/*
 * Base object that also carries an integer sort position, whose storage is left to subclasses.
 */
package net.midario.thunderkhloud.lightning.model;

public abstract class SortableKHLoudObject extends KHLoudBaseObject {

    public abstract int getSortPosition();

    public abstract void setSortPosition(int sortPosition);
}
