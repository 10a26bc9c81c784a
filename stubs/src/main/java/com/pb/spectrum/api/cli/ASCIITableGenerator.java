// Stand-in for the host's CLI API (outside code): draws JSON rows as a text table.
package com.pb.spectrum.api.cli;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ASCIITableGenerator {

    private final List<String> titles = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();

    /**
     * Adds a column headed title whose cells are each row's value under key.
     */
    public void addHeader(String title, String key) {
        titles.add(title);
        keys.add(key);
    }

    /**
     * One row per object, one cell per header key; a cell is empty where the key is absent.
     */
    public String generateTable(JSONArray rows) throws CliException {
        List<List<String>> cells = new ArrayList<>();
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                List<String> line = new ArrayList<>();
                for (String key : keys) {
                    line.add(row.isNull(key) ? "" : String.valueOf(row.get(key)));
                }
                cells.add(line);
            }
        } catch (RuntimeException e) {
            throw new CliException(e);
        }
        return draw(titles, cells);
    }

    /**
     * A single column headed title, one row per value.
     */
    public String generateTable(String title, List<String> values) throws CliException {
        if (values == null) {
            throw new CliException("No values for table " + title);
        }
        List<List<String>> cells = new ArrayList<>();
        for (String value : values) {
            List<String> line = new ArrayList<>();
            line.add(value);
            cells.add(line);
        }
        List<String> header = new ArrayList<>();
        header.add(title);
        return draw(header, cells);
    }

    private static String draw(List<String> header, List<List<String>> cells) {
        int[] widths = new int[header.size()];
        for (int c = 0; c < widths.length; c++) {
            widths[c] = header.get(c).length();
            for (List<String> line : cells) {
                widths[c] = Math.max(widths[c], line.get(c).length());
            }
        }
        StringBuilder border = new StringBuilder("+");
        for (int width : widths) {
            border.append(repeat('-', width + 2)).append('+');
        }
        StringBuilder table = new StringBuilder(border).append('\n');
        row(table, header, widths);
        table.append(border).append('\n');
        for (List<String> line : cells) {
            row(table, line, widths);
        }
        return table.append(border).toString();
    }

    private static void row(StringBuilder table, List<String> line, int[] widths) {
        table.append('|');
        for (int c = 0; c < widths.length; c++) {
            String cell = line.get(c);
            table.append(' ').append(cell).append(repeat(' ', widths[c] - cell.length())).append(" |");
        }
        table.append('\n');
    }

    private static String repeat(char ch, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(ch);
        }
        return text.toString();
    }
}
