package com.lanravik.diamonds;

import android.util.SparseArray;

/**
 * The consumable SKUs by item id: each purchase is used once and consumed.
 */
public final class ConstraintNames extends SparseArray<String> {
    /**
     * These ids and those of DialogTable never overlap, and together they cover every id from 0 to
     * 11.
     */
    public ConstraintNames() {
        put(3, "extra_time");
        put(4, "antidote");
        put(5, "reshuffle");
        put(7, "booster_charge");
        put(8, "clear_under_stone");
        put(9, "skip_level");
        put(11, "booster_space");
    }
}
