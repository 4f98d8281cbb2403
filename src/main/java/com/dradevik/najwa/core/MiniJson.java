/*
 * A flat JSON object of string fields: parse reads one into an ordered Map, obj writes one back.
 * Numbers, true, false and null are read as their text. Nested objects and arrays, and anything
 * else that is not such an object, throw IllegalArgumentException.
 */
package com.dradevik.najwa.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MiniJson {

    /**
     * The input text and the read cursor. Each parse call builds its own instance, so no cursor is
     * shared between calls.
     */
    private final String s;
    private int i;

    private MiniJson(String s) { this.s = s; }

    public static Map<String, String> parse(String json) {
        if (json == null) throw new IllegalArgumentException("null json");
        MiniJson p = new MiniJson(json);
        // Insertion order is kept. A repeated key keeps its first position but takes the last
        // value.
        Map<String, String> out = new LinkedHashMap<>();
        p.expect('{');
        // peek skips whitespace, so both "{}" and "{ }" give an empty map.
        if (p.peek() == '}') {
            p.i++;
        } else {
            while (true) {
                String key = p.string();
                p.expect(':');
                out.put(key, p.value());
                char c = p.next();
                if (c == '}') break;
                if (c != ',') throw new IllegalArgumentException("expected , or } at " + p.i);
            }
        }
        // Only whitespace may follow the closing brace. peek returns 0 at the end of the input.
        if (p.peek() != 0) throw new IllegalArgumentException("trailing text at " + p.i);
        return out;
    }

    public static String obj(Map<String, String> map) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            // A length above 1 means an entry is already written, so commas fall only between
            // entries.
            if (b.length() > 1) b.append(',');
            quote(b, e.getKey());
            b.append(':');
            // A null value is written as an empty string, so it reads back as "".
            quote(b, e.getValue() == null ? "" : e.getValue());
        }
        return b.append('}').toString();
    }

    private static void quote(StringBuilder b, String v) {
        b.append('"');
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }

    private char peek() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        // A 0 char stands for end of input. next turns it into an "unexpected end" error.
        return i < s.length() ? s.charAt(i) : 0;
    }

    private char next() {
        char c = peek();
        if (c == 0) throw new IllegalArgumentException("unexpected end");
        i++;
        return c;
    }

    private void expect(char c) {
        if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
    }

    private String value() {
        char c = peek();
        if (c == '"') return string();
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "+-.".indexOf(s.charAt(i)) >= 0)) i++;
        // An empty run, such as a nested '{' or '[' here, is rejected.
        if (start == i) throw new IllegalArgumentException("bad value at " + i);
        return s.substring(start, i);
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            if (i >= s.length()) throw new IllegalArgumentException("unterminated escape");
            char e = s.charAt(i++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u':
                    if (i + 4 > s.length()) throw new IllegalArgumentException("bad \\u escape");
                    // A non-hex digit makes parseInt throw NumberFormatException, which is itself
                    // an IllegalArgumentException.
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                    break;
                // Only the quote, backslash and slash stand for themselves after a backslash.
                case '"': case '\\': case '/': b.append(e); break;
                default: throw new IllegalArgumentException("bad escape \\" + e);
            }
        }
    }
}
