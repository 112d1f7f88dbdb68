package com.velvenex.face.smartwearapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Arithmetic on expression text: numbers, variables (names may hold dots, e.g. "tweens.Scale"),
 * + - * / % ^, parentheses and the functions sin, cos, tan (radians) and toRadians. Any text it
 * cannot compute, such as "Paris" or "#ff0000", an unknown name or a division by zero, throws
 * ArithmeticException.
 */
public class ExpressionEvaluator {

    private final Map<String, Double> variables = new HashMap<String, Double>();
    private String text;
    private int pos;

    public ExpressionEvaluator() {
    }

    public void setVariable(String name, float value) {
        variables.put(name, (double) value);
    }

    public double evaluate(String expression) {
        text = expression;
        pos = 0;
        double result = parseSum();
        skipSpaces();
        if (pos < text.length()) {
            throw new ArithmeticException("Unexpected '" + text.charAt(pos) + "' in " + text);
        }
        return checked(result);
    }

    private double parseSum() {
        double value = parseProduct();
        while (true) {
            if (take('+')) {
                value += parseProduct();
            } else if (take('-')) {
                value -= parseProduct();
            } else {
                return value;
            }
        }
    }

    private double parseProduct() {
        double value = parsePower();
        while (true) {
            if (take('*')) {
                value *= parsePower();
            } else if (take('/')) {
                double divisor = parsePower();
                if (divisor == 0) {
                    throw new ArithmeticException("Division by zero in " + text);
                }
                value /= divisor;
            } else if (take('%')) {
                double divisor = parsePower();
                if (divisor == 0) {
                    throw new ArithmeticException("Division by zero in " + text);
                }
                value %= divisor;
            } else {
                return value;
            }
        }
    }

    private double parsePower() {
        double base = parseUnary();
        if (take('^')) {
            return checked(Math.pow(base, parsePower()));
        }
        return base;
    }

    private double parseUnary() {
        if (take('-')) {
            return -parseUnary();
        }
        if (take('+')) {
            return parseUnary();
        }
        return parsePrimary();
    }

    private double parsePrimary() {
        skipSpaces();
        if (take('(')) {
            double value = parseSum();
            expect(')');
            return value;
        }
        int start = pos;
        if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            try {
                return Double.parseDouble(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw new ArithmeticException("Bad number in " + text);
            }
        }
        if (pos < text.length() && (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_')) {
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos))
                    || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            String name = text.substring(start, pos);
            if (take('(')) {
                double argument = parseSum();
                expect(')');
                return function(name, argument);
            }
            Double value = variables.get(name);
            if (value == null) {
                throw new ArithmeticException("Unknown name " + name);
            }
            return value;
        }
        throw new ArithmeticException("Nothing to compute at " + pos + " in " + text);
    }

    private double function(String name, double argument) {
        switch (name) {
            case "sin":
                return Math.sin(argument);
            case "cos":
                return Math.cos(argument);
            case "tan":
                return checked(Math.tan(argument));
            case "toRadians":
                return Math.toRadians(argument);
            default:
                throw new ArithmeticException("Unknown function " + name);
        }
    }

    private double checked(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new ArithmeticException("No finite result for " + text);
        }
        return value;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean take(char c) {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) {
            throw new ArithmeticException("Missing '" + c + "' in " + text);
        }
    }
}
