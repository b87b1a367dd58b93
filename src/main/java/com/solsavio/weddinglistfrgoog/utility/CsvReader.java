package com.solsavio.weddinglistfrgoog.utility;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

// Reads comma-separated records. A double-quoted field may hold commas, line breaks and "" for a quote.
public class CsvReader {

    private final Reader reader;

    public CsvReader(Reader reader) {
        this.reader = reader;
    }

    // The fields of the next record, or null at the end. An empty line is one empty field.
    public String[] readNext() throws IOException {
        int c = reader.read();
        if (c == -1) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        while (c != -1) {
            if (quoted) {
                if (c == '"') {
                    c = reader.read();
                    if (c != '"') {
                        quoted = false;
                        continue;
                    }
                }
                field.append((char) c);
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                break;
            } else if (c != '\r') {
                field.append((char) c);
            }
            c = reader.read();
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    public void close() throws IOException {
        reader.close();
    }
}
