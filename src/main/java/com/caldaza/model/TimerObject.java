/*
 * One countdown record whose equality and hash cover all three fields, so TimerData.removeData can
 * find an entry by value.
 */
package com.caldaza.model;

/**
 * One countdown of the float button; times are epoch milliseconds.
 */
public class TimerObject {

    private int id;
    private long startTime;
    private long endTime;

    /**
     * No-arg constructor that lets Gson build instances when it reads saved timer JSON.
     */
    public TimerObject() {
    }

    public TimerObject(int id, long startTime, long endTime) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TimerObject)) {
            return false;
        }
        TimerObject other = (TimerObject) o;
        return id == other.id && startTime == other.startTime && endTime == other.endTime;
    }

    @Override
    public int hashCode() {
        // Starts from id, then mixes in each long with multiplier 31, folding each long to an int
        // by xoring its high and low 32 bits. Objects that are equal by equals always get equal
        // hashes.
        return 31 * (31 * id + (int) (startTime ^ (startTime >>> 32))) + (int) (endTime ^ (endTime >>> 32));
    }
}
