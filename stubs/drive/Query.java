/*
 * Part of the Drive server stand-in: the search query language of Drive's files.list, as far as
 * the app uses it. Terms compare a field (name, mimeType, trashed, modifiedTime) with a value
 * (=, !=, <, <=, >, >=, contains) or test a parent ('id' in parents); they join with and, or,
 * not and parentheses. An empty query matches every file.
 */
package drive;

import com.google.api.client.util.DateTime;

import java.util.ArrayList;
import java.util.List;

final class Query {

    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private final Node root;

    private interface Node {
        boolean matches(DriveServer.Entry entry);
    }

    Query(String text) {
        tokenize(text);
        root = tokens.isEmpty() ? entry -> true : or();
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("Invalid query: " + text);
        }
    }

    boolean matches(DriveServer.Entry entry) {
        return root.matches(entry);
    }

    /** Strings keep their quote in front, so 'name' and name stay apart. */
    private void tokenize(String text) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < text.length() && text.charAt(i) != '\'') {
                    if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                        i++;
                    }
                    sb.append(text.charAt(i++));
                }
                if (i >= text.length()) {
                    throw new IllegalArgumentException("Unterminated string in query: " + text);
                }
                i++;
                tokens.add(sb.toString());
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
            } else if ("=!<>".indexOf(c) >= 0) {
                int start = i++;
                if (i < text.length() && text.charAt(i) == '=') {
                    i++;
                }
                tokens.add(text.substring(start, i));
            } else {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                    i++;
                }
                if (start == i) {
                    throw new IllegalArgumentException("Invalid query: " + text);
                }
                tokens.add(text.substring(start, i));
            }
        }
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Query ends too soon");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equals(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node a = left, b = and();
            left = entry -> a.matches(entry) || b.matches(entry);
        }
        return left;
    }

    private Node and() {
        Node left = unary();
        while (accept("and")) {
            Node a = left, b = unary();
            left = entry -> a.matches(entry) && b.matches(entry);
        }
        return left;
    }

    private Node unary() {
        if (accept("not")) {
            Node inner = unary();
            return entry -> !inner.matches(entry);
        }
        if (accept("(")) {
            Node inner = or();
            if (!accept(")")) {
                throw new IllegalArgumentException("Missing ) in query");
            }
            return inner;
        }
        return term();
    }

    private Node term() {
        String left = next();
        String op = next();
        String right = next();
        if (op.equals("in")) {
            if (!right.equals("parents") || !left.startsWith("'")) {
                throw new IllegalArgumentException("Unsupported term: " + left + " in " + right);
            }
            String parent = left.substring(1);
            return entry -> entry.parents.contains(parent);
        }
        switch (left) {
            case "name":
            case "mimeType": {
                String value = literal(right);
                // name and mimeType take <, <=, > and >= too, compared by String.compareTo, which
                // Drive's query language does not allow for these fields.
                return entry -> compare(left.equals("name") ? entry.name : entry.mimeType, op, value);
            }
            case "trashed": {
                boolean value = Boolean.parseBoolean(right);
                if (!op.equals("=") && !op.equals("!=")) {
                    throw new IllegalArgumentException("Unsupported operator for trashed: " + op);
                }
                return entry -> (entry.trashed == value) == op.equals("=");
            }
            case "modifiedTime": {
                long value = DateTime.parseRfc3339(literal(right)).getValue();
                return entry -> compare(Long.compare(entry.modifiedTime, value), op);
            }
            default:
                // Fields other than these four, such as fullText or createdTime, fail here with a
                // 400, though Drive accepts them.
                throw new IllegalArgumentException("Unsupported field in query: " + left);
        }
    }

    private static String literal(String token) {
        if (!token.startsWith("'")) {
            throw new IllegalArgumentException("Expected a quoted value, got " + token);
        }
        return token.substring(1);
    }

    private static boolean compare(String actual, String op, String value) {
        if (op.equals("contains")) {
            // Any substring matches here, while for name Drive's contains matches only at the
            // start of the name.
            return actual.contains(value);
        }
        return compare(actual.compareTo(value), op);
    }

    private static boolean compare(int order, String op) {
        switch (op) {
            case "=":
                return order == 0;
            case "!=":
                return order != 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            default:
                throw new IllegalArgumentException("Unsupported operator: " + op);
        }
    }
}
