// Stands in for the messenger API's query layer: LoopBack filters (where, order, limit, skip) over JSON records.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class Filter {

    private Filter() {
    }

    /** Applies where, then order, then skip and limit; a null filter keeps every record. */
    static List<JsonObject> apply(List<JsonObject> items, JsonObject filter) {
        List<JsonObject> out = new ArrayList<>();
        // Only where, order, skip or offset, and limit are read; a LoopBack filter's fields and
        // include are ignored, so every property comes back and no related models are added.
        JsonObject where = filter != null && filter.has("where") ? filter.getAsJsonObject("where") : null;
        for (JsonObject item : items) {
            if (where == null || matches(item, where)) {
                out.add(item);
            }
        }
        if (filter == null) {
            return out;
        }
        if (filter.has("order")) {
            out.sort(comparator(filter.get("order")));
        }
        int skip = number(filter, "skip", number(filter, "offset", 0));
        int limit = number(filter, "limit", 0);
        int from = Math.min(skip, out.size());
        int to = limit > 0 ? Math.min(from + limit, out.size()) : out.size();
        return new ArrayList<>(out.subList(from, to));
    }

    static boolean matches(JsonObject item, JsonObject where) {
        for (Map.Entry<String, JsonElement> e : where.entrySet()) {
            String key = e.getKey();
            if (key.equals("and") || key.equals("or")) {
                boolean any = false;
                boolean all = true;
                for (JsonElement w : e.getValue().getAsJsonArray()) {
                    boolean m = matches(item, w.getAsJsonObject());
                    any |= m;
                    all &= m;
                }
                if (key.equals("and") ? !all : !any) {
                    return false;
                }
            } else if (!test(values(item, key), e.getValue())) {
                return false;
            }
        }
        return true;
    }

    /** Every value at a dotted path; arrays on the way are entered element by element, "_id" is "id". */
    static List<JsonElement> values(JsonElement root, String path) {
        List<JsonElement> current = new ArrayList<>();
        current.add(root);
        for (String part : path.split("\\.")) {
            List<JsonElement> next = new ArrayList<>();
            for (JsonElement el : current) {
                collect(el, part.equals("_id") ? "id" : part, next);
            }
            current = next;
        }
        List<JsonElement> flat = new ArrayList<>();
        for (JsonElement el : current) {
            if (el.isJsonArray()) {
                el.getAsJsonArray().forEach(flat::add);
            } else if (!el.isJsonNull()) {
                flat.add(el);
            }
        }
        return flat;
    }

    private static void collect(JsonElement el, String key, List<JsonElement> into) {
        if (el.isJsonArray()) {
            for (JsonElement child : el.getAsJsonArray()) {
                collect(child, key, into);
            }
        } else if (el.isJsonObject() && el.getAsJsonObject().has(key)) {
            into.add(el.getAsJsonObject().get(key));
        }
    }

    private static boolean test(List<JsonElement> vals, JsonElement cond) {
        if (!cond.isJsonObject()) {
            return cond.isJsonNull() ? vals.isEmpty() : anyEqual(vals, cond);
        }
        JsonObject c = cond.getAsJsonObject();
        int flags = c.has("options") && c.get("options").getAsString().contains("i") ? Pattern.CASE_INSENSITIVE : 0;
        for (Map.Entry<String, JsonElement> op : c.entrySet()) {
            JsonElement arg = op.getValue();
            boolean ok;
            switch (op.getKey()) {
                case "options":
                    ok = true;
                    break;
                case "eq":
                    ok = anyEqual(vals, arg);
                    break;
                case "neq":
                    ok = !anyEqual(vals, arg);
                    break;
                case "lt":
                case "lte":
                case "gt":
                case "gte":
                    ok = false;
                    for (JsonElement v : vals) {
                        int cmp = compare(v, arg);
                        String o = op.getKey();
                        ok |= o.equals("lt") ? cmp < 0 : o.equals("lte") ? cmp <= 0 : o.equals("gt") ? cmp > 0 : cmp >= 0;
                    }
                    break;
                case "inq":
                case "nin":
                    boolean found = false;
                    for (JsonElement a : arg.getAsJsonArray()) {
                        found |= anyEqual(vals, a);
                    }
                    ok = op.getKey().equals("inq") == found;
                    break;
                case "like":
                case "nlike":
                    Pattern p = pattern(arg.getAsString(), flags);
                    boolean hit = false;
                    for (JsonElement v : vals) {
                        hit |= v.isJsonPrimitive() && p.matcher(v.getAsString()).find();
                    }
                    ok = op.getKey().equals("like") == hit;
                    break;
                case "exists":
                    ok = arg.getAsBoolean() != vals.isEmpty();
                    break;
                default:
                    // LoopBack's between, regexp, near, ilike and nilike end up here and throw
                    // instead of filtering.
                    throw new IllegalArgumentException("unknown operator " + op.getKey());
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static Pattern pattern(String regex, int flags) {
        try {
            return Pattern.compile(regex, flags);
        } catch (PatternSyntaxException e) {
            return Pattern.compile(Pattern.quote(regex), flags);
        }
    }

    private static boolean anyEqual(List<JsonElement> vals, JsonElement want) {
        for (JsonElement v : vals) {
            if (v.isJsonPrimitive() && want.isJsonPrimitive() && compare(v, want) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Numbers compare as numbers; anything else by its text, so 101 equals "101". */
    static int compare(JsonElement a, JsonElement b) {
        if (a == null || a.isJsonNull()) {
            return b == null || b.isJsonNull() ? 0 : -1;
        }
        if (b == null || b.isJsonNull()) {
            return 1;
        }
        if (isNumber(a) && isNumber(b)) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        if (!a.isJsonPrimitive() || !b.isJsonPrimitive()) {
            return a.toString().compareTo(b.toString());
        }
        return a.getAsString().compareToIgnoreCase(b.getAsString());
    }

    private static boolean isNumber(JsonElement e) {
        if (!e.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isNumber() || (p.isString() && p.getAsString().matches("-?\\d+(\\.\\d+)?"));
    }

    /** order: {"path": -1 | 1}, "path DESC", or an array of such strings. */
    private static Comparator<JsonObject> comparator(JsonElement order) {
        List<String> paths = new ArrayList<>();
        List<Integer> signs = new ArrayList<>();
        if (order.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : order.getAsJsonObject().entrySet()) {
                paths.add(e.getKey());
                signs.add(e.getValue().getAsString().matches("-1|(?i)desc") ? -1 : 1);
            }
        } else {
            JsonArray list = order.isJsonArray() ? order.getAsJsonArray() : new JsonArray();
            if (order.isJsonPrimitive()) {
                for (String s : order.getAsString().split(",")) {
                    list.add(s);
                }
            }
            for (JsonElement e : list) {
                String[] words = e.getAsString().trim().split("\\s+");
                paths.add(words[0]);
                signs.add(words.length > 1 && words[1].equalsIgnoreCase("DESC") ? -1 : 1);
            }
        }
        return (x, y) -> {
            for (int i = 0; i < paths.size(); i++) {
                List<JsonElement> a = values(x, paths.get(i));
                List<JsonElement> b = values(y, paths.get(i));
                int cmp = compare(a.isEmpty() ? null : a.get(0), b.isEmpty() ? null : b.get(0));
                if (cmp != 0) {
                    return cmp * signs.get(i);
                }
            }
            return 0;
        };
    }

    private static int number(JsonObject o, String key, int fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback;
    }
}
