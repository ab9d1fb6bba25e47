/*
 * Holds a start/end span with style names, and can be built from a JSON object.
 */
package io.github.mibelia.brevier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Run {
    public final int start;
    public final int end;
    public final List<String> styles;

    public Run(int start, int end, List<String> styles) {
        this.start = start;
        this.end = end;
        this.styles = styles;
    }

    /**
     * Requires start, end and styles keys; a missing key or wrong type throws JSONException, and
     * an empty styles array gives an empty list.
     */
    public static Run of(JSONObject json) throws JSONException {
        ArrayList<String> styles = new ArrayList<>();
        for (int i = 0; i < json.getJSONArray("styles").length(); i++) styles.add(json.getJSONArray("styles").getString(i));
        return new Run(json.getInt("start"), json.getInt("end"), styles);
    }
}
