// Stand-in for the form platform: evaluates the simple comparisons written with QFilter.of, such as "a.qty>(a.x+a.y)".
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Expression {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\?|'[^']*'|\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|>=|<=|<>|!=|=|>|<|\\+|-|\\*|/|\\(|\\))");

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private final Function<String, Object> resolver;
    private int pos;
    private int param;

    private Expression(String text, Object[] params, Function<String, Object> resolver) {
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read filter expression: " + text);
        }
        this.params = params == null ? new Object[0] : params;
        this.resolver = resolver;
    }

    static List<String> paths(String text) {
        List<String> paths = new ArrayList<>();
        for (String token : new Expression(text, null, null).tokens) {
            if (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_') {
                paths.add(token);
            }
        }
        return paths;
    }

    static boolean test(String text, Object params, Function<String, Object> resolver) {
        Expression expression = new Expression(text, (Object[]) params, resolver);
        Object left = expression.sum();
        if (expression.pos == expression.tokens.size()) {
            return Values.toBoolean(left);
        }
        String op = expression.tokens.get(expression.pos++);
        Object right = expression.sum();
        return Store.compare(left, op, right);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private Object sum() {
        Object value = term();
        while ("+".equals(peek()) || "-".equals(peek())) {
            boolean plus = "+".equals(tokens.get(pos++));
            BigDecimal right = number(term());
            value = plus ? number(value).add(right) : number(value).subtract(right);
        }
        return value;
    }

    private Object term() {
        Object value = factor();
        while ("*".equals(peek()) || "/".equals(peek())) {
            boolean times = "*".equals(tokens.get(pos++));
            BigDecimal right = number(factor());
            value = times ? number(value).multiply(right) : number(value).divide(right, 10, RoundingMode.HALF_UP);
        }
        return value;
    }

    private Object factor() {
        String token = tokens.get(pos++);
        if ("(".equals(token)) {
            Object value = sum();
            pos++;
            return value;
        }
        if ("-".equals(token)) {
            return number(factor()).negate();
        }
        if ("?".equals(token)) {
            return params[param++];
        }
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1);
        }
        if (Character.isDigit(token.charAt(0))) {
            return new BigDecimal(token);
        }
        return resolver.apply(token);
    }

    private static BigDecimal number(Object value) {
        BigDecimal number = Values.toDecimal(value);
        // An operand that converts to null counts as zero here, so with a.y empty, a.qty>(a.x+a.y)
        // compares a.qty with a.x alone; the platform runs such filters as SQL, where arithmetic
        // on null gives null and the comparison fails.
        return number == null ? BigDecimal.ZERO : number;
    }
}
