/*
 * An unchangeable name and on/off state. Equality and hash use only the name, so two items that
 * differ only in state count as the same.
 */
package com.fendatra.smarthub.guide.model;

/**
 * One signal source or display mode from a GTSIG/GTMOD reply: its name and whether it is on.
 * Items with the same name are equal, so a list holds each source once.
 */
public class ModelItem {
    private String name;
    private boolean selected;

    public ModelItem(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean getIsSelected() {
        return selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModelItem)) return false;
        ModelItem other = (ModelItem) o;
        // Two null names are equal, which matches hashCode giving 0 for null.
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        // The state prints as 1 or 0: an on item named src shows src(1).
        return name + "(" + (selected ? 1 : 0) + ")";
    }
}
