package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the formulas of a form's controls against its values and reports the results.
 * <p>
 * Formula language: [controlId] is a control's value, [tableId.columnId] the column of a table's
 * rows; numbers, 'text' or "text", true/false; + - * / % (+ joins text), & joins text;
 * = == != <> < <= > >=; and/&&, or/||, not/!; functions IF, SUM, AVG, MIN, MAX, COUNT, ROUND, ABS,
 * CONCAT, LEN, UPPER, LOWER, ISEMPTY, TODAY, NOW, LAT, LON; DSFIELD('field') reads the form's record,
 * DSAGG('SUM', dataSourceId, 'field') aggregates a field over a data source.
 */
public abstract class FormulasManagerBase {
    private static final String TAG = FormulasManagerBase.class.getSimpleName();
    private static final Pattern REFERENCE = Pattern.compile("\\[([^\\]]+)\\]");
    private static final int MAX_DEPTH = 32;
    private static final Pattern LOCATION = Pattern.compile("(?i)\\b(LAT|LON)\\s*\\(");

    public interface CalculationListener {
        void calculationFinished(Calculation calculation, SValue value);
    }

    public enum CalculationGoal {
        VALUE, DEFAULT_VALUE, ENABLE, SHOW, SHOW_LIST, ITEM_LIST
    }

    /**
     * One formula of one control; childId names the tab page (SHOW_LIST) or mapped field (ITEM_LIST).
     */
    public static class Calculation {
        public final String controlId;
        public final String childId;
        public final CalculationGoal goal;
        public final String expression;
        final Set<String> references = new LinkedHashSet<>();

        Calculation(String controlId, String childId, CalculationGoal goal, String expression) {
            this.controlId = controlId;
            this.childId = childId;
            this.goal = goal;
            this.expression = expression;
            Matcher m = REFERENCE.matcher(expression);
            while (m.find()) {
                String ref = m.group(1).trim();
                int dot = ref.indexOf('.');
                references.add(dot > 0 ? ref.substring(0, dot) : ref);
            }
        }

        boolean usesLocation() {
            return LOCATION.matcher(expression).find();
        }
    }

    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final List<Calculation> calculations = new ArrayList<>();
    protected SFormValue formValue;
    private String key;
    private boolean enabled = true;
    private int depth;

    protected FormulasManagerBase(Collection<Control> controls, SFormValue formValue) {
        this.formValue = formValue;
        for (Control control : controls) {
            this.controls.put(control.getControlId(), control);
        }
    }

    protected void addCalculation(String controlId, String childId, CalculationGoal goal, Formula formula) {
        if (formula != null && !formula.isEmpty()) {
            calculations.add(new Calculation(controlId, childId, goal, formula.getExpression().trim()));
        }
    }

    /**
     * Hands a result to the listener of its goal.
     */
    protected abstract void dispatch(Calculation calculation, SValue result);

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean needLocationPermission() {
        for (Calculation calculation : calculations) {
            if (calculation.usesLocation()) {
                return true;
            }
        }
        return false;
    }

    public void recalculateAllLocation() {
        List<Calculation> list = new ArrayList<>();
        for (Calculation calculation : calculations) {
            if (calculation.usesLocation()) {
                list.add(calculation);
            }
        }
        run(list, null);
    }

    public void recalculateAll() {
        recalculateAll(null);
    }

    public void recalculateAll(CalculationListener listener) {
        run(new ArrayList<>(calculations), listener);
    }

    /**
     * Runs the calculations in order, repeating them while a result still changes what another
     * reads (at most once per control), then tells the listener once. A value result equal to the
     * stored one is not reported.
     */
    protected void run(List<Calculation> list, CalculationListener listener) {
        SValue[] lastResult = new SValue[1];
        Calculation last = null;
        // A listener that stores a result reports it back (onValueUpdated), which runs the
        // dependants within this run; formulas that feed each other without settling stop here.
        if (depth > MAX_DEPTH) {
            Log.w(TAG, "Formulas don't settle; recalculation stopped");
        } else if (enabled) {
            depth++;
            Map<Calculation, String> stateResults = new HashMap<>();
            try {
                for (int pass = 0; pass <= controls.size(); pass++) {
                    String before = snapshot();
                    Calculation passLast = runPass(list, stateResults, lastResult);
                    last = passLast != null ? passLast : last;
                    if (snapshot().equals(before)) {
                        break;
                    }
                }
            } finally {
                depth--;
            }
        }
        if (listener != null) {
            listener.calculationFinished(last, lastResult[0]);
        }
    }

    /**
     * One pass; enable and show results are reported when they differ from the earlier passes'.
     */
    private Calculation runPass(List<Calculation> list, Map<Calculation, String> stateResults, SValue[] lastResult) {
        Calculation last = null;
        for (Calculation calculation : list) {
            SValue result = calculate(calculation);
            if (result == null) {
                continue;
            }
            last = calculation;
            lastResult[0] = result;
            if (isValueGoal(calculation.goal)) {
                SValue current = formValue.getValueByControlId(calculation.controlId, true);
                if (current == null || !StringUtils.equals(current.getTextValue(), result.getTextValue())) {
                    dispatch(calculation, result);
                }
            } else if (!stateResults.containsKey(calculation)
                    || !StringUtils.equals(stateResults.get(calculation), result.getTextValue())) {
                stateResults.put(calculation, result.getTextValue());
                dispatch(calculation, result);
            }
        }
        return last;
    }

    private String snapshot() {
        StringBuilder sb = new StringBuilder();
        for (String id : controls.keySet()) {
            SValue value = formValue.getValueByControlId(id, true);
            sb.append(value == null ? null : value.getTextValue()).append('\u0000');
        }
        return sb.toString();
    }

    private static boolean isValueGoal(CalculationGoal goal) {
        return goal == CalculationGoal.VALUE || goal == CalculationGoal.DEFAULT_VALUE;
    }

    /**
     * The calculations that read one of the given controls.
     */
    protected List<Calculation> dependants(Collection<String> controlIds) {
        List<Calculation> result = new ArrayList<>();
        for (Calculation calculation : calculations) {
            for (String id : controlIds) {
                if (calculation.references.contains(id)) {
                    result.add(calculation);
                    break;
                }
            }
        }
        return result;
    }

    protected List<Calculation> calculationsOf(Collection<String> controlIds, CalculationGoal goal) {
        List<Calculation> result = new ArrayList<>();
        for (Calculation calculation : calculations) {
            if (controlIds.contains(calculation.controlId) && (goal == null || goal == calculation.goal)) {
                result.add(calculation);
            }
        }
        return result;
    }

    protected SValue calculate(Calculation calculation) {
        try {
            Object result = new Evaluator(calculation.expression).evaluate();
            SValue value = new SValue(calculation.controlId);
            String text = asText(result);
            value.setTextValue(text);
            value.setEmpty(StringUtils.isEmpty(text));
            return value;
        } catch (RuntimeException e) {
            Log.w(TAG, "Formula of " + calculation.controlId + " failed: " + calculation.expression, e);
            return null;
        }
    }

    /**
     * Truth of a SHOW/ENABLE result: true, a non-zero number or yes/on.
     */
    public static boolean isTrue(SValue value) {
        return value != null && truth(value.getTextValue());
    }

    private static boolean truth(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).signum() != 0;
        }
        String s = asText(o).trim();
        BigDecimal n = toNumber(s);
        if (n != null) {
            return n.signum() != 0;
        }
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on");
    }

    private static String asText(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof BigDecimal) {
            BigDecimal n = ((BigDecimal) o).stripTrailingZeros();
            return n.scale() < 0 ? n.setScale(0).toPlainString() : n.toPlainString();
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (List<?>) o) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(asText(item));
            }
            return sb.toString();
        }
        return o.toString();
    }

    /**
     * The number in a text such as "$1,234.50"; null when it holds none.
     */
    private static BigDecimal toNumber(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = asText(o).trim().replaceAll("[\\s,$€£]", "");
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal number(Object o) {
        BigDecimal n = toNumber(o);
        return n == null ? BigDecimal.ZERO : n;
    }

    private Object reference(String ref) {
        int dot = ref.indexOf('.');
        if (dot > 0) {
            SValue table = formValue.getValueByControlId(ref.substring(0, dot), true);
            List<Object> column = new ArrayList<>();
            if (table instanceof STableValueBase) {
                String columnId = ref.substring(dot + 1);
                for (SFormValue row : ((STableValueBase) table).getRows()) {
                    SValue cell = row.getValueByControlId(columnId, true);
                    if (cell != null && !cell.isEmpty()) {
                        column.add(cell.getTextValue());
                    }
                }
            }
            return column;
        }
        SValue value = formValue.getValueByControlId(ref, true);
        if (value == null || value.isEmpty() || value.getTextValue() == null) {
            return "";
        }
        return value.getTextValue();
    }

    /**
     * A field of the form's record, or of the nearest parent record that has it.
     */
    private String recordField(String field) {
        for (DatasourceItem item = formValue.getDatasourceItem(); item != null; item = item.getParentItem()) {
            String value = item.getRawValues() == null ? null : item.getRawValues().get(field);
            if (value != null) {
                return value;
            }
        }
        return "";
    }

    /**
     * The values of a field over all records of a data source, one a record (null where it has none).
     */
    private static List<Object> dataSourceColumn(int dataSourceId, String field) {
        List<Object> values = new ArrayList<>();
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setPageSize(1000);
        try {
            for (int page = 0; ; page++) {
                query.setStart(page);
                DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                for (DatasourceItem item : result.getItems()) {
                    values.add(item.getRawValues() == null ? null : item.getRawValues().get(field));
                }
                if (result.getItems().isEmpty() || (page + 1) * 1000 >= result.getTotal()) {
                    return values;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Data source " + dataSourceId + " can't be read", e);
        }
    }

    private static Location lastLocation() {
        try {
            LocationManager manager = (LocationManager) SnappiiApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission", e);
            return null;
        }
    }

    /**
     * Recursive-descent evaluator of one expression.
     */
    private final class Evaluator {
        private final String s;
        private int pos;

        Evaluator(String expression) {
            // A leading '=' (spreadsheet style) is allowed.
            this.s = expression.startsWith("=") ? expression.substring(1) : expression;
        }

        Object evaluate() {
            Object result = or();
            skip();
            if (pos < s.length()) {
                throw new IllegalArgumentException("Unexpected '" + s.charAt(pos) + "' at " + pos);
            }
            return result;
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private boolean eat(String token) {
            skip();
            if (s.regionMatches(true, pos, token, 0, token.length())) {
                boolean word = Character.isLetter(token.charAt(0));
                int end = pos + token.length();
                if (word && end < s.length() && Character.isLetterOrDigit(s.charAt(end))) {
                    return false;
                }
                pos = end;
                return true;
            }
            return false;
        }

        private Object or() {
            Object left = and();
            while (eat("||") || eat("or")) {
                Object right = and();
                left = truth(left) || truth(right);
            }
            return left;
        }

        private Object and() {
            Object left = not();
            while (eat("&&") || eat("and")) {
                Object right = not();
                left = truth(left) && truth(right);
            }
            return left;
        }

        private Object not() {
            skip();
            if (pos < s.length() && s.charAt(pos) == '!' && !s.startsWith("!=", pos)) {
                pos++;
                return !truth(not());
            }
            if (eat("not")) {
                return !truth(not());
            }
            return comparison();
        }

        private Object comparison() {
            Object left = additive();
            String[] operators = {"==", "!=", "<>", "<=", ">=", "=", "<", ">"};
            for (String op : operators) {
                if (eat(op)) {
                    return compare(op, left, additive());
                }
            }
            return left;
        }

        private boolean compare(String op, Object a, Object b) {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            int c = x != null && y != null ? x.compareTo(y) : asText(a).compareToIgnoreCase(asText(b));
            switch (op) {
                case "==":
                case "=":
                    return c == 0;
                case "!=":
                case "<>":
                    return c != 0;
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                case ">":
                    return c > 0;
                default:
                    return c >= 0;
            }
        }

        private Object additive() {
            Object left = multiplicative();
            while (true) {
                skip();
                if (s.startsWith("&&", pos)) {
                    return left;
                } else if (eat("&")) {
                    left = asText(left) + asText(multiplicative());
                } else if (eat("+")) {
                    Object right = multiplicative();
                    boolean numeric = (toNumber(left) != null || asText(left).isEmpty())
                            && (toNumber(right) != null || asText(right).isEmpty());
                    left = numeric ? number(left).add(number(right)) : asText(left) + asText(right);
                } else if (eat("-")) {
                    left = number(left).subtract(number(multiplicative()));
                } else {
                    return left;
                }
            }
        }

        private Object multiplicative() {
            Object left = unary();
            while (true) {
                if (eat("*")) {
                    left = number(left).multiply(number(unary()));
                } else if (eat("/")) {
                    BigDecimal divisor = number(unary());
                    left = divisor.signum() == 0 ? "" : number(left).divide(divisor, 10, RoundingMode.HALF_UP);
                } else if (eat("%")) {
                    BigDecimal divisor = number(unary());
                    left = divisor.signum() == 0 ? "" : number(left).remainder(divisor);
                } else {
                    return left;
                }
            }
        }

        private Object unary() {
            if (eat("-")) {
                return number(unary()).negate();
            }
            return primary();
        }

        private Object primary() {
            skip();
            if (pos >= s.length()) {
                throw new IllegalArgumentException("Unexpected end of formula");
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Object value = or();
                expect(')');
                return value;
            }
            if (c == '[') {
                int end = s.indexOf(']', pos);
                String ref = s.substring(pos + 1, end).trim();
                pos = end + 1;
                return reference(ref);
            }
            if (c == '\'' || c == '"') {
                int end = s.indexOf(c, pos + 1);
                String text = s.substring(pos + 1, end);
                pos = end + 1;
                return text;
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(s.substring(start, pos));
            }
            if (Character.isLetter(c)) {
                int start = pos;
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
                    pos++;
                }
                String name = s.substring(start, pos).toUpperCase(Locale.US);
                if (name.equals("TRUE") || name.equals("FALSE")) {
                    return name.equals("TRUE");
                }
                skip();
                expect('(');
                List<Object> args = new ArrayList<>();
                skip();
                if (pos < s.length() && s.charAt(pos) == ')') {
                    pos++;
                } else {
                    do {
                        args.add(name.equals("IF") && args.size() > 0 ? new Lazy(pos) : or());
                        if (args.get(args.size() - 1) instanceof Lazy) {
                            skipArgument();
                        }
                        skip();
                    } while (pos < s.length() && s.charAt(pos++) == ',');
                    if (s.charAt(pos - 1) != ')') {
                        throw new IllegalArgumentException("Expected ')' at " + pos);
                    }
                }
                return function(name, args);
            }
            throw new IllegalArgumentException("Unexpected '" + c + "' at " + pos);
        }

        private void expect(char c) {
            skip();
            if (pos >= s.length() || s.charAt(pos) != c) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + pos);
            }
            pos++;
        }

        /**
         * Moves past one argument without evaluating it (the branches of IF).
         */
        private void skipArgument() {
            int depth = 0;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '\'' || c == '"') {
                    pos = s.indexOf(c, pos + 1);
                } else if (c == '[') {
                    pos = s.indexOf(']', pos);
                } else if (c == '(') {
                    depth++;
                } else if (c == ')' || c == ',') {
                    if (depth == 0) {
                        return;
                    }
                    if (c == ')') {
                        depth--;
                    }
                }
                pos++;
            }
        }

        private Object branch(Object arg) {
            int saved = pos;
            pos = ((Lazy) arg).start;
            Object value = or();
            pos = saved;
            return value;
        }

        private List<Object> flatten(List<Object> args) {
            List<Object> values = new ArrayList<>();
            for (Object arg : args) {
                if (arg instanceof List) {
                    values.addAll((List<?>) arg);
                } else {
                    values.add(arg);
                }
            }
            return values;
        }

        private Object function(String name, List<Object> args) {
            switch (name) {
                case "IF":
                    if (truth(args.get(0))) {
                        return args.size() > 1 ? branch(args.get(1)) : "";
                    }
                    return args.size() > 2 ? branch(args.get(2)) : "";
                case "SUM":
                case "AVG":
                case "AVERAGE":
                case "MIN":
                case "MAX":
                case "COUNT":
                    return aggregate(name, flatten(args));
                case "ROUND": {
                    int digits = args.size() > 1 ? number(args.get(1)).intValue() : 0;
                    return number(args.get(0)).setScale(digits, RoundingMode.HALF_UP);
                }
                case "ABS":
                    return number(args.get(0)).abs();
                case "CONCAT": {
                    StringBuilder sb = new StringBuilder();
                    for (Object arg : flatten(args)) {
                        sb.append(asText(arg));
                    }
                    return sb.toString();
                }
                case "LEN":
                    return new BigDecimal(asText(args.get(0)).length());
                case "UPPER":
                    return asText(args.get(0)).toUpperCase(Locale.getDefault());
                case "LOWER":
                    return asText(args.get(0)).toLowerCase(Locale.getDefault());
                case "ISEMPTY":
                    return StringUtils.isBlank(asText(args.get(0)));
                case "DSFIELD":
                    return recordField(asText(args.get(0)));
                case "DSAGG": {
                    String function = asText(args.get(0)).toUpperCase(Locale.US);
                    List<Object> column = dataSourceColumn(number(args.get(1)).intValue(), asText(args.get(2)));
                    // COUNT counts the records, as DSCalculatedFieldView does, whatever the field holds
                    return function.equals("COUNT") ? new BigDecimal(column.size()) : aggregate(function, column);
                }
                case "TODAY":
                    return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
                case "NOW":
                    return new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).format(new Date());
                case "LAT":
                case "LON": {
                    Location location = lastLocation();
                    if (location == null) {
                        return "";
                    }
                    return BigDecimal.valueOf(name.equals("LAT") ? location.getLatitude() : location.getLongitude())
                            .setScale(6, RoundingMode.HALF_UP);
                }
                default:
                    throw new IllegalArgumentException("Unknown function " + name);
            }
        }

        private Object aggregate(String name, List<Object> values) {
            List<BigDecimal> numbers = new ArrayList<>();
            for (Object value : values) {
                BigDecimal n = toNumber(value);
                if (n != null) {
                    numbers.add(n);
                }
            }
            if (name.equals("COUNT")) {
                return new BigDecimal(numbers.size());
            }
            BigDecimal result = BigDecimal.ZERO;
            for (int i = 0; i < numbers.size(); i++) {
                BigDecimal n = numbers.get(i);
                if (name.equals("MIN")) {
                    result = i == 0 || n.compareTo(result) < 0 ? n : result;
                } else if (name.equals("MAX")) {
                    result = i == 0 || n.compareTo(result) > 0 ? n : result;
                } else {
                    result = result.add(n);
                }
            }
            if ((name.equals("AVG") || name.equals("AVERAGE")) && !numbers.isEmpty()) {
                result = result.divide(new BigDecimal(numbers.size()), 10, RoundingMode.HALF_UP);
            }
            return result;
        }
    }

    /**
     * An IF branch kept unevaluated until chosen.
     */
    private static final class Lazy {
        final int start;

        Lazy(int start) {
            this.start = start;
        }
    }
}
