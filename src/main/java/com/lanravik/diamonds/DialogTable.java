package com.lanravik.diamonds;

import android.util.SparseArray;

/**
 * The owned SKUs by item id: bought once, kept, and given to the game through setOption.
 */
public final class DialogTable extends SparseArray<String> {
    /**
     * Ids 0, 1, 2, 6 and 10; every other id up to 11 is a consumable in ConstraintNames.
     */
    public DialogTable() {
        put(0, "hint");
        put(1, "offer_space");
        put(2, "offer_booster");
        put(6, "offer_pathologist");
        put(10, "offer_save");
    }
}
