/*
 * Reads a two-column CSV from the app's assets through OpenCSV, decoded as UTF-8, and returns a
 * map from the trimmed first cell to the second cell parsed as a Double.
 */
package net.cynerel.base.util

import android.content.Context
import au.com.bytecode.opencsv.CSVReader
import java.io.InputStreamReader

/**
 * assets の CSV (1列目: キー, 2列目: 数値) を Map にする。数値でない行は読み飛ばす
 */
fun readCsvWithOpenCSV(context: Context, fileName: String): Map<String, Double> {
    val map = mutableMapOf<String, Double>()
    CSVReader(InputStreamReader(context.assets.open(fileName), "UTF-8")).use { reader ->
        var line = reader.readNext()
        while (line != null) {
            // A row with one cell, or whose second cell does not parse (for example "abc" or ""),
            // gives null and is skipped. Cells after the second are ignored.
            val value = if (line.size > 1) line[1].trim().toDoubleOrNull() else null
            if (value != null) {
                // If a key appears in more than one row, the value from the last of those rows is
                // kept.
                map[line[0].trim()] = value
            }
            line = reader.readNext()
        }
    }
    return map
}
