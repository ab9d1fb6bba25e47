/*
 * Turns a JSON object into a block that stands at a text offset, either an image or a table.
 * Block.of reads the shared keys first and then branches on kind. A table is built from its align
 * strings and its rows, where each cell holds its text, its runs from Run.of and its links from
 * Link.of. The list helper lets the optional arrays count as empty.
 */
package io.github.mibelia.brevier;

import java.util.ArrayList;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A block that stands at a text offset: an image or a table. */
public abstract class Block {
    public final int at;

    protected Block(int at) {
        this.at = at;
    }

    /** Reads {"kind":"image",...} or {"kind":"table",...}; another kind throws. */
    public static Block of(JSONObject json) throws JSONException {
        // The at and kind keys are required; getInt and getString throw JSONException when they
        // are absent, before any branch is taken.
        int at = json.getInt("at");
        if ("image".equals(json.getString("kind"))) {
            // Only source is required here; alt and find default to an empty string and inline
            // defaults to false through the opt calls.
            return new Image(at, json.getString("source"), json.optString("alt"), json.optBoolean("inline"), json.optString("find"));
        }
        if (!"table".equals(json.getString("kind"))) {
            throw new JSONException("Unknown block: " + json.getString("kind"));
        }
        ArrayList<String> align = new ArrayList<>();
        // When align is absent, list gives length 0, so getJSONArray is never called for the
        // missing key.
        for (int i = 0; i < list(json, "align").length(); i++) align.add(json.getJSONArray("align").getString(i));
        ArrayList<Row> rows = new ArrayList<>();
        // The rows array and each row's cells array are required and throw when missing, unlike
        // align, runs and links.
        for (int i = 0; i < json.getJSONArray("rows").length(); i++) {
            JSONObject row = json.getJSONArray("rows").getJSONObject(i);
            ArrayList<Cell> cells = new ArrayList<>();
            for (int j = 0; j < row.getJSONArray("cells").length(); j++) {
                JSONObject cell = row.getJSONArray("cells").getJSONObject(j);
                ArrayList<Run> runs = new ArrayList<>();
                for (int k = 0; k < list(cell, "runs").length(); k++) runs.add(Run.of(cell.getJSONArray("runs").getJSONObject(k)));
                ArrayList<Pair<Integer, String>> links = new ArrayList<>();
                for (int k = 0; k < list(cell, "links").length(); k++) links.add(Link.of(cell.getJSONArray("links").getJSONObject(k)));
                cells.add(new Cell(cell.getString("text"), runs, links));
            }
            // A row without a header key counts as a plain row.
            rows.add(new Row(row.optBoolean("header"), cells));
        }
        return new Table(at, align, rows);
    }

    /**
     * Gives a new empty array when the key is absent or is not an array, so the loops over it run
     * zero times.
     */
    private static JSONArray list(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /**
     * Every field is final and stored exactly as passed; nothing rejects null for source, alt or find.
     */
    public static final class Image extends Block {
        public final String source;
        public final String alt;
        public final boolean inline;
        public final String find;

        public Image(int at, String source, String alt, boolean inline, String find) {
            super(at);
            this.source = source;
            this.alt = alt;
            this.inline = inline;
            this.find = find;
        }
    }

    public static final class Table extends Block {
        /**
         * Raw list held by the reference passed in, so later changes by the caller show here.
         */
        public final ArrayList align;
        public final ArrayList rows;

        public Table(int at, ArrayList align, ArrayList rows) {
            super(at);
            this.align = align;
            this.rows = rows;
        }
    }
}
