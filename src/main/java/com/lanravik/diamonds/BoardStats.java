/*
 * Holds board counters and a position; a new instance starts with size 3 and every other field at
 * zero.
 */
package com.lanravik.diamonds;

final class BoardStats
{
    int size;
    int x;
    int y;
    int moves;
    int hits;
    int misses;

    BoardStats()
    {
        this.size = 3;
        this.x = 0;
        this.y = 0;
        this.moves = 0;
        this.hits = 0;
        this.misses = 0;
    }
}
