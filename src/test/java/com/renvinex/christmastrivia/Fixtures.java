package com.renvinex.christmastrivia;

import java.util.ArrayList;
import java.util.Arrays;

/** Test data in the shapes the app's stores hold. */
final class Fixtures {
    /** Leader rows as collectAnswers stores them: id, icon, name, score, points, ms, rank. */
    static ArrayList<ArrayList<String>> rows(String... ids) {
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            // Rank is position plus one: rows("a", "b") gives names "Pa" and "Pb" with ranks "1"
            // and "2", and every score is "0".
            rows.add(new ArrayList<>(Arrays.asList(ids[i], "0", "P" + ids[i], "0", "0", "0", String.valueOf(i + 1))));
        }
        return rows;
    }
}
