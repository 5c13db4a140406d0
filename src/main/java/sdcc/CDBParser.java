/*
 * Turns CDB text, read one line at a time from a file, stream or reader, into a list of Record
 * objects with one entry per line, in input order. The first character of each line picks the
 * record kind, and the text after the two-character prefix goes to that kind's factory. A
 * malformed line or an exception from a factory becomes an InvalidRecord in the list and does not
 * stop the parse. nextToken is a helper that cuts a field off the front of a line.
 */
package sdcc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import sdcc.cdb.FunctionRecord;
import sdcc.cdb.InvalidRecord;
import sdcc.cdb.LinkerRecord;
import sdcc.cdb.ModuleRecord;
import sdcc.cdb.Record;
import sdcc.cdb.SymbolRecord;
import sdcc.cdb.TypeRecord;

public class CDBParser {

    /**
     * Never throws: an empty line, a missing ':' as the second character, an unknown prefix or any
     * exception each yield an InvalidRecord that keeps the raw line. For example, "M:main" passes
     * "main" to ModuleRecord.from.
     */
    private static Record parseRecord (String line) {
        try {
            if (line.isEmpty())
                return new InvalidRecord(line, "Empty line in CDB file: " + line);
            if ((line.length() < 2) || (line.charAt(1) != ':'))
                return new InvalidRecord(line, "Invalid line in CDB file: " + line);

            switch (line.charAt(0)) {
                case 'M': return ModuleRecord.from(line.substring(2));
                case 'T': return TypeRecord.from(line.substring(2));
                case 'F': return FunctionRecord.from(line.substring(2));
                case 'S': return SymbolRecord.from(line.substring(2));
                case 'L': return LinkerRecord.from(line.substring(2));
                default:
                    return new InvalidRecord(line, "Unknown record in CDB file: " + line);
            }
        } catch (Exception e) {
            // The message is the exception's simple class name followed by its message.
            return new InvalidRecord(line, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    public static List<Record> parse (File file) throws FileNotFoundException, IOException {
        return parse(new FileInputStream(file));
    }

    public static List<Record> parse (InputStream input) throws IOException {
        // InputStreamReader decodes with the platform default charset.
        return parse(new InputStreamReader(input));
    }

    public static List<Record> parse (Reader input) throws IOException {
        List<Record> records = new ArrayList<>();
        // An existing BufferedReader is reused, not wrapped again.
        BufferedReader reader = input instanceof BufferedReader
            ? (BufferedReader) input
            : new BufferedReader(input);

        String line = reader.readLine();
        while (line != null) {
            records.add(parseRecord(line));
            line = reader.readLine();
        }
        // Closing the buffered reader also closes the wrapped reader or stream, so a caller's
        // input comes back closed once parsing finishes.
        reader.close();
        return records;
    }

    /**
     * Returns the text before the first separator. For example, nextToken("ab:cd", ':') gives
     * "ab".
     */
    public static String nextToken (String line, char separator) {
        int nextSeparator = line.indexOf(separator);
        // A missing separator (-1) becomes 0xFFFF, so the whole line is taken
        int end = Math.min(line.length(), nextSeparator & 0xFFFF);
        return line.substring(0, end);
    }
}
