package com.telvorio.appointik.utils;

import java.util.StringJoiner;

/**
 * Formats one row of the CSV exports.
 */
public class CsvUtil {

    /**
     * Each cell is quoted with its quotes doubled, so a comma, quote, bracket or line break inside
     * a value stays in its own column. A null cell is written as "null".
     */
    public static String toCsvLine(String[] cells) {
        StringJoiner csvRow = new StringJoiner(",");
        for (String cell : cells) csvRow.add("\"" + String.valueOf(cell).replace("\"", "\"\"") + "\"");
        return csvRow.toString();
    }
}
