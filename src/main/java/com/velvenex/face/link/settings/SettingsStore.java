package com.velvenex.face.link.settings;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The face engine: it keeps the face's script variables and evaluates the layer expressions of a
 * face. The language is the one the face files use: numbers, 'text' and "text", true, false and
 * nil, variables (names may hold dots, e.g. "tweens.Scale"), + - * / % ^ and .. (joins text),
 * == ~= < <= > >=, "cond and a or b" choices with not, and calls of math.sin, math.cos, math.tan,
 * math.rad, math.deg, math.floor, math.ceil, math.abs, math.min, math.max, math.sqrt, string.sub,
 * string.len, tostring and tonumber. Scripts add assignments ("local" is allowed), if / elseif /
 * else / end, function definitions, calls, return, ";" and "--" comments. A name never assigned
 * reads as nil.
 */
public class SettingsStore {

    private static final String TAG = "SettingsStore";
    private static final Node UNPARSABLE = new Const(null);

    private final Map<String, Object> globals = new HashMap<String, Object>();
    private final Map<String, FunctionDef> functions = new HashMap<String, FunctionDef>();
    private Map<String, Object> locals;
    private long lastUpdate = 0;

    // parsed expressions, most recently used last; texts that do not parse map to UNPARSABLE
    private final Map<String, Node> parsed = new LinkedHashMap<String, Node>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Node> eldest) {
            return size() > 256;
        }
    };

    public SettingsStore() {
    }

    /**
     * Throws IllegalArgumentException when the text does not compute to a finite number. Text
     * that reads as a number counts as that number.
     */
    public float evalFloat(String expression) {
        return (float) evalDouble(expression);
    }

    public double evalDouble(String expression) {
        Double value = toNumber(evaluate(expression));
        if (value == null || value.isNaN() || value.isInfinite()) {
            throw new IllegalArgumentException("No number from " + expression);
        }
        return value;
    }

    /**
     * The number is truncated toward zero: "12.7" gives 12.
     */
    public int evalInt(String expression) {
        return (int) evalFloat(expression);
    }

    /**
     * An ARGB colour from hex text ("ff0000", "#ff0000", "0x80ff0000"; six digits are opaque) or
     * from an expression giving such text or a number. Throws IllegalArgumentException otherwise.
     */
    public int evalColor(String expression) {
        Integer color = parseColor(expression);
        if (color != null) {
            return color;
        }
        Object value = evaluate(expression);
        if (value instanceof String) {
            color = parseColor((String) value);
        } else if (value instanceof Double) {
            long number = ((Double) value).longValue();
            color = number >= 0 && number <= 0xFFFFFF ? (int) (number | 0xFF000000L) : (int) number;
        }
        if (color == null) {
            throw new IllegalArgumentException("No colour from " + expression);
        }
        return color;
    }

    /**
     * The value of an expression as text, or "nil" when the expression gives no value. Text that
     * is not an expression (plain words, "10:05", a lone unknown word, a number as written such
     * as "05") comes back unchanged.
     */
    public String evalString(String expression) {
        String text = expression.trim();
        Node node = parse(expression);
        if (node == UNPARSABLE || node instanceof Const && ((Const) node).value instanceof Double
                || node instanceof Var && lookup(((Var) node).name) == null) {
            return expression;
        }
        try {
            Object value = node.eval(this);
            return value == null ? "nil" : asText(value);
        } catch (RuntimeException e) {
            Log.w(TAG, "evalString " + text + ": " + e.getMessage());
            return expression;
        }
    }

    /**
     * Runs script statements, e.g. a tap action "var_mode = var_mode + 1 if var_mode > 3 then
     * var_mode = 1 end". A script error is logged and ends the script.
     */
    public void runScript(String code) {
        try {
            List<Node> block = new Parser(code).script();
            execute(block);
        } catch (ReturnSignal done) {
            // a top-level return ends the script
        } catch (RuntimeException e) {
            Log.w(TAG, "runScript: " + e.getMessage());
        }
    }

    /** Sets a global script variable, as a top-level assignment would. */
    public void setVariable(String name, double value) {
        assign(name, value, false);
    }

    /**
     * Called on every frame: runs the script's on_millisecond(dt) function, if one was defined,
     * with the milliseconds since the previous frame.
     */
    public void update() {
        long now = System.currentTimeMillis();
        double dt = lastUpdate == 0 ? 0 : now - lastUpdate;
        lastUpdate = now;
        FunctionDef handler = functions.get("on_millisecond");
        if (handler != null) {
            try {
                List<Object> args = new ArrayList<Object>();
                args.add(dt);
                handler.call(this, args);
            } catch (RuntimeException e) {
                Log.w(TAG, "on_millisecond: " + e.getMessage());
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // evaluation

    private Object evaluate(String expression) {
        Node node = parse(expression);
        if (node == UNPARSABLE) {
            throw new IllegalArgumentException("Not an expression: " + expression);
        }
        return node.eval(this);
    }

    private Node parse(String expression) {
        Node node = parsed.get(expression);
        if (node == null) {
            try {
                node = new Parser(expression).expressionOnly();
            } catch (IllegalArgumentException e) {
                node = UNPARSABLE;
            }
            parsed.put(expression, node);
        }
        return node;
    }

    private void execute(List<Node> block) {
        for (Node statement : block) {
            statement.eval(this);
        }
    }

    private Object lookup(String name) {
        if (locals != null && locals.containsKey(name)) {
            return locals.get(name);
        }
        if (name.equals("math.pi")) {
            return Math.PI;
        }
        return globals.get(name);
    }

    private void assign(String name, Object value, boolean local) {
        if (locals != null && (local || locals.containsKey(name))) {
            locals.put(name, value);
        } else {
            globals.put(name, value);
        }
    }

    private static Integer parseColor(String text) {
        String hex = text.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        } else if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        if (!hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            return null;
        }
        long value = Long.parseLong(hex, 16);
        return hex.length() == 6 ? (int) (value | 0xFF000000L) : (int) value;
    }

    private static boolean isTrue(Object value) {
        return value != null && !Boolean.FALSE.equals(value);
    }

    private static Double toNumber(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                if (text.startsWith("0x") || text.startsWith("0X")) {
                    return (double) Long.parseLong(text.substring(2), 16);
                }
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static double number(Object value, String operation) {
        Double number = toNumber(value);
        if (number == null) {
            throw new IllegalArgumentException("attempt to " + operation + " a " + typeName(value) + " value");
        }
        return number;
    }

    private static String asText(Object value) {
        if (value instanceof Double) {
            double number = (Double) value;
            if (number == Math.rint(number) && Math.abs(number) < 1e15) {
                return String.valueOf((long) number);
            }
            return String.valueOf(number);
        }
        return String.valueOf(value);
    }

    private static String typeName(Object value) {
        if (value == null) return "nil";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Double) return "number";
        return "string";
    }

    private static Object binary(String op, Object a, Object b) {
        switch (op) {
            case "+":
                return number(a, "add") + number(b, "add");
            case "-":
                return number(a, "subtract") - number(b, "subtract");
            case "*":
                return number(a, "multiply") * number(b, "multiply");
            case "/":
                return number(a, "divide") / number(b, "divide");
            case "%": {
                double x = number(a, "take the remainder of"), y = number(b, "take the remainder of");
                return x - Math.floor(x / y) * y;
            }
            case "^":
                return Math.pow(number(a, "raise"), number(b, "raise"));
            case "..":
                if (a == null || b == null || a instanceof Boolean || b instanceof Boolean) {
                    throw new IllegalArgumentException("attempt to join a " + typeName(a == null || a instanceof Boolean ? a : b) + " value");
                }
                return asText(a) + asText(b);
            case "==":
                return same(a, b);
            case "~=":
                return !same(a, b);
            default:
                int order = compare(a, b);
                switch (op) {
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    case ">":
                        return order > 0;
                    default:
                        return order >= 0;
                }
        }
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Double && b instanceof Double) {
            return Double.compare((Double) a, (Double) b);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        throw new IllegalArgumentException("attempt to compare " + typeName(a) + " with " + typeName(b));
    }

    private Object callFunction(String name, List<Object> args) {
        FunctionDef function = functions.get(name);
        if (function != null) {
            return function.call(this, args);
        }
        Object first = args.isEmpty() ? null : args.get(0);
        switch (name) {
            case "math.sin":
                return Math.sin(number(first, "take the sine of"));
            case "math.cos":
                return Math.cos(number(first, "take the cosine of"));
            case "math.tan":
                return Math.tan(number(first, "take the tangent of"));
            case "math.rad":
                return Math.toRadians(number(first, "convert"));
            case "math.deg":
                return Math.toDegrees(number(first, "convert"));
            case "math.floor":
                return Math.floor(number(first, "round"));
            case "math.ceil":
                return Math.ceil(number(first, "round"));
            case "math.abs":
                return Math.abs(number(first, "take the size of"));
            case "math.sqrt":
                return Math.sqrt(number(first, "take the root of"));
            case "math.min":
            case "math.max": {
                double result = number(first, "compare");
                for (Object arg : args) {
                    double value = number(arg, "compare");
                    result = name.equals("math.min") ? Math.min(result, value) : Math.max(result, value);
                }
                return result;
            }
            case "string.len":
                return (double) asText(first).length();
            case "string.sub": {
                // Lua positions: 1-based and inclusive; 0 counts as 1 and negatives count from the end.
                String text = asText(first);
                int length = text.length();
                int from = args.size() > 1 ? (int) number(args.get(1), "cut") : 1;
                int to = args.size() > 2 ? (int) number(args.get(2), "cut") : -1;
                if (from < 0) from = Math.max(length + from + 1, 1);
                if (from == 0) from = 1;
                if (to < 0) to = length + to + 1;
                if (to > length) to = length;
                return from > to ? "" : text.substring(from - 1, to);
            }
            case "tostring":
                return first == null ? "nil" : asText(first);
            case "tonumber":
                return toNumber(first);
            default:
                throw new IllegalArgumentException("attempt to call an unknown function " + name);
        }
    }

    // ---------------------------------------------------------------------------------------
    // syntax tree

    private abstract static class Node {
        abstract Object eval(SettingsStore store);
    }

    private static class Const extends Node {
        final Object value;

        Const(Object value) {
            this.value = value;
        }

        Object eval(SettingsStore store) {
            return value;
        }
    }

    private static class Var extends Node {
        final String name;

        Var(String name) {
            this.name = name;
        }

        Object eval(SettingsStore store) {
            return store.lookup(name);
        }
    }

    private static class Binary extends Node {
        final String op;
        final Node left, right;

        Binary(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        Object eval(SettingsStore store) {
            Object a = left.eval(store);
            switch (op) {
                case "and":
                    return isTrue(a) ? right.eval(store) : a;
                case "or":
                    return isTrue(a) ? a : right.eval(store);
                default:
                    return binary(op, a, right.eval(store));
            }
        }
    }

    private static class Unary extends Node {
        final String op;
        final Node operand;

        Unary(String op, Node operand) {
            this.op = op;
            this.operand = operand;
        }

        Object eval(SettingsStore store) {
            Object value = operand.eval(store);
            return op.equals("not") ? (Object) !isTrue(value) : (Object) (-number(value, "negate"));
        }
    }

    private static class Call extends Node {
        final String name;
        final List<Node> args;

        Call(String name, List<Node> args) {
            this.name = name;
            this.args = args;
        }

        Object eval(SettingsStore store) {
            List<Object> values = new ArrayList<Object>();
            for (Node arg : args) {
                values.add(arg.eval(store));
            }
            return store.callFunction(name, values);
        }
    }

    private static class Assign extends Node {
        final String name;
        final Node value;
        final boolean local;

        Assign(String name, Node value, boolean local) {
            this.name = name;
            this.value = value;
            this.local = local;
        }

        Object eval(SettingsStore store) {
            store.assign(name, value.eval(store), local);
            return null;
        }
    }

    private static class If extends Node {
        final List<Node> conditions = new ArrayList<Node>();
        final List<List<Node>> blocks = new ArrayList<List<Node>>();
        List<Node> otherwise;

        Object eval(SettingsStore store) {
            for (int i = 0; i < conditions.size(); i++) {
                if (isTrue(conditions.get(i).eval(store))) {
                    store.execute(blocks.get(i));
                    return null;
                }
            }
            if (otherwise != null) {
                store.execute(otherwise);
            }
            return null;
        }
    }

    private static class FunctionDef extends Node {
        final String name;
        final List<String> params;
        final List<Node> body;

        FunctionDef(String name, List<String> params, List<Node> body) {
            this.name = name;
            this.params = params;
            this.body = body;
        }

        Object eval(SettingsStore store) {
            store.functions.put(name, this);
            return null;
        }

        Object call(SettingsStore store, List<Object> args) {
            Map<String, Object> saved = store.locals;
            store.locals = new HashMap<String, Object>();
            for (int i = 0; i < params.size(); i++) {
                store.locals.put(params.get(i), i < args.size() ? args.get(i) : null);
            }
            try {
                store.execute(body);
                return null;
            } catch (ReturnSignal signal) {
                return signal.value;
            } finally {
                store.locals = saved;
            }
        }
    }

    private static class Return extends Node {
        final Node value;

        Return(Node value) {
            this.value = value;
        }

        Object eval(SettingsStore store) {
            throw new ReturnSignal(value == null ? null : value.eval(store));
        }
    }

    private static class ReturnSignal extends RuntimeException {
        final Object value;

        ReturnSignal(Object value) {
            super(null, null, false, false);
            this.value = value;
        }
    }

    // ---------------------------------------------------------------------------------------
    // parser; every syntax error is an IllegalArgumentException

    private static class Parser {
        private final List<String> tokens = new ArrayList<String>();
        private int pos = 0;

        Parser(String text) {
            tokenize(text);
        }

        Node expressionOnly() {
            Node node = expression();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("Unexpected " + tokens.get(pos));
            }
            return node;
        }

        List<Node> script() {
            List<Node> block = block();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("Unexpected " + tokens.get(pos));
            }
            return block;
        }

        // Tokens keep their text; strings start with a quote and numbers with a digit or '.'.
        private void tokenize(String text) {
            int i = 0;
            int length = text.length();
            while (i < length) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (text.startsWith("--", i)) {
                    int end = text.startsWith("--[[", i) ? text.indexOf("]]", i) : text.indexOf('\n', i);
                    i = end < 0 ? length : end + (text.startsWith("--[[", i) ? 2 : 1);
                } else if (Character.isDigit(c) || c == '.' && i + 1 < length && Character.isDigit(text.charAt(i + 1))) {
                    int start = i;
                    if (text.startsWith("0x", i) || text.startsWith("0X", i)) {
                        i += 2;
                        while (i < length && Character.digit(text.charAt(i), 16) >= 0) i++;
                    } else {
                        while (i < length && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.' && !text.startsWith("..", i))) i++;
                        if (i < length && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                            i++;
                            if (i < length && (text.charAt(i) == '+' || text.charAt(i) == '-')) i++;
                            while (i < length && Character.isDigit(text.charAt(i))) i++;
                        }
                    }
                    tokens.add(text.substring(start, i));
                } else if (Character.isLetter(c) || c == '_') {
                    int start = i;
                    while (i < length && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                            || text.charAt(i) == '.' && i + 1 < length
                            && (Character.isLetter(text.charAt(i + 1)) || text.charAt(i + 1) == '_'))) {
                        i++;
                    }
                    tokens.add(text.substring(start, i));
                } else if (c == '\'' || c == '"') {
                    StringBuilder value = new StringBuilder().append(c);
                    i++;
                    while (i < length && text.charAt(i) != c) {
                        char next = text.charAt(i);
                        if (next == '\\' && i + 1 < length) {
                            i++;
                            next = text.charAt(i);
                            next = next == 'n' ? '\n' : next == 't' ? '\t' : next;
                        }
                        value.append(next);
                        i++;
                    }
                    if (i >= length) {
                        throw new IllegalArgumentException("Unfinished text");
                    }
                    i++;
                    tokens.add(value.toString());
                } else {
                    String two = i + 1 < length ? text.substring(i, i + 2) : "";
                    if (two.equals("..") || two.equals("==") || two.equals("~=") || two.equals("!=")
                            || two.equals("<=") || two.equals(">=")) {
                        tokens.add(two.equals("!=") ? "~=" : two);
                        i += 2;
                    } else if ("+-*/%^<>=(),;".indexOf(c) >= 0) {
                        tokens.add(String.valueOf(c));
                        i++;
                    } else {
                        throw new IllegalArgumentException("Unexpected character " + c);
                    }
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean take(String token) {
            if (peek().equals(token) && !isText(pos)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!take(token)) {
                throw new IllegalArgumentException("Expected " + token + " before " + peek());
            }
        }

        private boolean isText(int index) {
            String token = tokens.get(index);
            return token.startsWith("'") || token.startsWith("\"");
        }

        private String name() {
            String token = peek();
            if (pos >= tokens.size() || isText(pos) || !(Character.isLetter(token.charAt(0)) || token.charAt(0) == '_')
                    || isKeyword(token)) {
                throw new IllegalArgumentException("Expected a name before " + token);
            }
            pos++;
            return token;
        }

        private static boolean isKeyword(String token) {
            switch (token) {
                case "and": case "or": case "not": case "true": case "false": case "nil": case "if":
                case "then": case "elseif": case "else": case "end": case "function": case "local":
                case "return":
                    return true;
                default:
                    return false;
            }
        }

        private List<Node> block() {
            List<Node> block = new ArrayList<Node>();
            while (pos < tokens.size()) {
                String token = peek();
                if (!isText(pos) && (token.equals("end") || token.equals("else") || token.equals("elseif"))) {
                    break;
                }
                if (take(";")) {
                    continue;
                }
                block.add(statement());
            }
            return block;
        }

        private Node statement() {
            if (take("local")) {
                String name = name();
                return new Assign(name, take("=") ? expression() : new Const(null), true);
            }
            if (take("if")) {
                If node = new If();
                do {
                    node.conditions.add(expression());
                    expect("then");
                    node.blocks.add(block());
                } while (take("elseif"));
                if (take("else")) {
                    node.otherwise = block();
                }
                expect("end");
                return node;
            }
            if (take("function")) {
                String name = name();
                expect("(");
                List<String> params = new ArrayList<String>();
                if (!take(")")) {
                    do {
                        params.add(name());
                    } while (take(","));
                    expect(")");
                }
                List<Node> body = block();
                expect("end");
                return new FunctionDef(name, params, body);
            }
            if (take("return")) {
                String next = peek();
                boolean empty = pos >= tokens.size() || !isText(pos) && (next.equals("end") || next.equals(";"));
                return new Return(empty ? null : expression());
            }
            String name = name();
            if (take("=")) {
                return new Assign(name, expression(), false);
            }
            if (peek().equals("(")) {
                return call(name);
            }
            throw new IllegalArgumentException("Expected = or ( after " + name);
        }

        private Node call(String name) {
            expect("(");
            List<Node> args = new ArrayList<Node>();
            if (!take(")")) {
                do {
                    args.add(expression());
                } while (take(","));
                expect(")");
            }
            return new Call(name, args);
        }

        private Node expression() {
            Node node = andExpression();
            while (take("or")) {
                node = new Binary("or", node, andExpression());
            }
            return node;
        }

        private Node andExpression() {
            Node node = comparison();
            while (take("and")) {
                node = new Binary("and", node, comparison());
            }
            return node;
        }

        private Node comparison() {
            Node node = concat();
            while (true) {
                String op = peek();
                if (pos < tokens.size() && !isText(pos) && (op.equals("==") || op.equals("~=") || op.equals("<")
                        || op.equals("<=") || op.equals(">") || op.equals(">="))) {
                    pos++;
                    node = new Binary(op, node, concat());
                } else {
                    return node;
                }
            }
        }

        private Node concat() {
            Node node = sum();
            if (take("..")) {
                return new Binary("..", node, concat());
            }
            return node;
        }

        private Node sum() {
            Node node = product();
            while (true) {
                if (take("+")) {
                    node = new Binary("+", node, product());
                } else if (take("-")) {
                    node = new Binary("-", node, product());
                } else {
                    return node;
                }
            }
        }

        private Node product() {
            Node node = unary();
            while (true) {
                if (take("*")) {
                    node = new Binary("*", node, unary());
                } else if (take("/")) {
                    node = new Binary("/", node, unary());
                } else if (take("%")) {
                    node = new Binary("%", node, unary());
                } else {
                    return node;
                }
            }
        }

        private Node unary() {
            if (take("not")) {
                return new Unary("not", unary());
            }
            if (take("-")) {
                return new Unary("-", unary());
            }
            Node node = primary();
            if (take("^")) {
                return new Binary("^", node, unary());
            }
            return node;
        }

        private Node primary() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Missing value");
            }
            String token = peek();
            if (isText(pos)) {
                pos++;
                return new Const(token.substring(1));
            }
            if (take("(")) {
                Node node = expression();
                expect(")");
                return node;
            }
            if (take("true")) {
                return new Const(true);
            }
            if (take("false")) {
                return new Const(false);
            }
            if (take("nil")) {
                return new Const(null);
            }
            char first = token.charAt(0);
            if (Character.isDigit(first) || first == '.') {
                pos++;
                Double value = toNumber(token);
                if (value == null) {
                    throw new IllegalArgumentException("Bad number " + token);
                }
                return new Const(value);
            }
            String name = name();
            return peek().equals("(") ? call(name) : new Var(name);
        }
    }
}
