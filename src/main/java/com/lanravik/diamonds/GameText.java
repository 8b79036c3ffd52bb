/*
 * Static English text for the game: continent names, region names for every level, power-up mode
 * names with their descriptions, menu labels and per-level task labels. The arrays are indexed by
 * the same world and stage numbers that LevelProgress uses.
 */
package com.lanravik.diamonds;

public abstract class GameText {
    /**
     * Indexed by LevelProgress.world, from 0 to 5.
     */
    public static final String[] CONTINENTS =
        {"Europe", "Asia", "Africa", "Antarctica",
            "South America", "North America"};

    /**
     * Six rows of fifteen names, matching world 0 to 5 and stage 0 to 14; getLevelName reads
     * REGIONS[world][stage].
     */
    public static final String[][] REGIONS =
        {{"Iceland", "Great Britain", "Belgium", "France",
            "Spain", "Norway", "Denmark", "Poland", "Italy",
            "Hungary", "Russia", "Russia The Urals",
            "Ukraine", "Romania", "Greece"},
            {"Siberia", "Kazakhstan", "Saudi Arabia",
                "Yemen", "Krasnoyarsk", "Mongolia",
                "Sakha Republic", "Yakutsk", "China", "Nepal",
                "Bangladesh", "Burma", "India", "Vietnam",
                "Thailand"},
            {"Morocco", "Mauritania", "Nigeria", "Ghana",
                "Egypt", "Sudan", "Chad", "Sudan", "Ethiopia",
                "Somalia", "Congo", "Namibia", "Zimbabwe",
                "South Africa", "Madagascar"},
            {"Showa Station", "Davis", "Casey",
                "North Pole", "Dumont d'Urville",
                "Terra Nova", "Siple", "Rothera", "Almirante",
                "Filchner", "Halley Bay", "Sanae",
                "Vostok Station", "Ross", "Arctowski"},
            {"Argentina", "Chile", "Bolivia", "Paraguay",
                "Sao Paulo", "Alagoas", "Rio Grande", "Palmas",
                "Santa Cruz", "Lima", "Chiclayo", "Amazon",
                "Macapa", "Columbia", "Venezuela"},
            {"Mexico", "Houston", "Memphis", "New York",
                "Chicago", "Oklahoma", "Roswell", "Denver",
                "Winnipeg", "Las Vegas", "Edmonton",
                "Whitehorse", "Anchorage", "Fairbanks",
                "Cold Bay"}
        };

    /**
     * Parallel to MODE_DESCRIPTIONS, with seven entries that share the same index.
     */
    public static final String[] MODE_NAMES =
        {"ONE TYPE", "ALL SPECIAL", "RANDOM", "BOMB",
            "CROSS DETONATION", "TIME", "RESHUFFLE"};

    public static final String[] MODE_DESCRIPTIONS =
        {
            "Removes all diamonds of chosen color.",
            "Removes all special diamonds on the level.",
            "Removes ten random diamonds.",
            "Removes chosen diamond + all adjacent diamonds.",
            "Removes all diamonds in a given column and line.",
            "Adds extra 30 seconds",
            "Swaps places of all the diamonds "
        };

    /**
     * Unlike the other arrays this one is not final, so the array reference itself can be replaced
     * at runtime.
     */
    public static String[] PAUSE_MENU_LABELS =
        {"CONTINUE", "PLAY AGAIN", "TASKS", "", "MAIN MENU"};

    /**
     * TASK_LABELS[world][stage] lists the task texts for one level. Most levels have an empty
     * list, and the rest hold exactly one task.
     */
    public static final String[][][] TASK_LABELS =
        {{{}, {}, {}, {}, {}, {}, {"Fire the bomb"}, {}, {}, {},
            {"Get 700 pts in one move."},
            {"Create a row made of 5 diamonds"}, {}, {}, {}},
            {{}, {}, {}, {"Don't make a mistake"}, {}, {}, {},
                {}, {"Get 1000 pts in one move."}, {}, {}, {},
                {"Create 10 exploding stones"}, {}, {}},
            {{}, {}, {}, {}, {}, {}, {},
                {"Don't make a mistake"}, {}, {},
                {"Create one row of 5 stones"},
                {"Get 400 pts in one move."}, {}, {}, {}},
            {{}, {"Destroy two walls"}, {}, {},
                {"Don't let more than  4 diamonds to get sick"},
                {}, {}, {}, {}, {"Destroy the skull"},
                {"Create 10 exploding stones"}, {}, {}, {}, {}},
            {{}, {}, {"Don't make a mistake"}, {}, {},
                {"Get multiplied speed x5"}, {}, {},
                {"Get 1300 pts in one move."}, {}, {},
                {"Destroy six walls"}, {}, {}, {}},
            {{}, {}, {}, {"Don't make a mistake"}, {}, {},
                {"Get 1500 pts in one move."}, {}, {},
                {"Slide the skull to the bottom of the level"},
                {}, {}, {"Create a row made of 6 diamonds"}, {},
                {}}
        };

    public static final String[] MAIN_MENU_LABELS =
        {"", "Info", "", "Exit"};
}
