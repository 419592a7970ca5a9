// Server replacement: the commands of the app's platform server, working on stored state.
package com.solrafen.snappii.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Data files (in the data folder): app-config.json (the app definition), app-info.json, and
 * content.json with optional "users", "datasources" {id: [rows]}, "deals", "reviews" {business:
 * [...]}, "responses" {questionId: [...]}, "questions", "businesses" {category: [...]}, "taxRates" {"US": 0.05, "US/CA": 0.0725}, "shipping".
 * Errors answer {"error":{"code","message"}} with an HTTP error status.
 */
public class StubCommands {
    static final int PAGE_SIZE = 10;
    static final String SAMPLE_BASE = "http://localhost:8080/";

    final String oauthSuccessPath = "oauthSuccess";
    final String oauthFailurePath = "oauthFailure";

    private final StubServer server;
    private final File dataDir;
    private final JsonObject content;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, JsonArray> datasources = new HashMap<>();
    private final Map<String, JsonArray> cards = new HashMap<>();
    private final Map<String, String> pendingOAuth = new HashMap<>();
    private final Set<String> authorizedOAuth = new HashSet<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<JsonObject> submissions = new ArrayList<>();
    private final List<JsonObject> activity = new ArrayList<>();
    private final List<JsonObject> outbox = new ArrayList<>();
    private boolean paymentsPaid;

    StubCommands(StubServer server, File dataDir) throws IOException {
        this.server = server;
        this.dataDir = dataDir;
        File file = new File(dataDir, "content.json");
        content = file.isFile() ? JsonParser.parseString(read(file).replace(SAMPLE_BASE, server.getUrl())).getAsJsonObject() : new JsonObject();
        for (Map.Entry<String, JsonElement> ds : obj(content, "datasources").entrySet()) {
            JsonArray rows = ds.getValue().getAsJsonArray().deepCopy();
            for (JsonElement row : rows) {
                row.getAsJsonObject().addProperty("id", String.valueOf(ids.getAndIncrement()));
            }
            datasources.put(ds.getKey(), rows);
        }
        for (JsonElement user : arr(content, "users")) {
            JsonObject u = user.getAsJsonObject().deepCopy();
            addUser(u, u.remove("password").getAsString());
        }
    }

    /** Tests set this; until then every charge is declined. */
    public synchronized void setPaymentsPaid(boolean paid) {
        paymentsPaid = paid;
    }

    public synchronized List<JsonObject> getSubmissions() {
        return new ArrayList<>(submissions);
    }

    public synchronized List<JsonObject> getActivity() {
        return new ArrayList<>(activity);
    }

    public synchronized List<JsonObject> getOutbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized boolean hasSession(int userId) {
        for (String session : sessions) {
            if (session.startsWith(userId + ":")) {
                return true;
            }
        }
        return false;
    }

    public synchronized JsonArray getRows(int datasourceId) {
        return rows(String.valueOf(datasourceId)).deepCopy();
    }

    synchronized String execute(Map<String, String> p) throws Exception {
        String cmd = p.get("cmd") == null ? "" : p.get("cmd");
        switch (cmd) {
            case "getAppInfo": {
                JsonObject info = JsonParser.parseString(dataFile("app-info.json")).getAsJsonObject();
                if (info.has("appId") && p.get("appDbId") != null && !str(info, "appId").equals(p.get("appDbId"))) {
                    throw new ApiError(404, "APP_IS_DISABLED", "No app " + p.get("appDbId"));
                }
                return info.toString();
            }
            case "getAppConfigExt":
                // Addresses of this server are written with SAMPLE_BASE in the data files.
                return dataFile("app-config.json").replace(SAMPLE_BASE, server.getUrl());
            case "signup":
                return signup(p);
            case "login":
                return login(p.get("email"), p.get("password"), p.get("deviceId"));
            case "customLogin": {
                JsonObject set = JsonParser.parseString(p.get("setClause")).getAsJsonObject();
                return login(str(set, "login"), str(set, "password"), p.get("deviceId"));
            }
            case "logout":
                sessions.remove(p.get("userId") + ":" + p.get("deviceId"));
                return success();
            case "logoutOAuth":
                authorizedOAuth.removeIf(k -> k.endsWith(":" + p.get("deviceId"))
                        && (p.get("datasourceId") == null || k.startsWith(p.get("datasourceId") + ":")));
                return success();
            case "forgotPassword":
                return forgotPassword(p.get("email"));
            case "updateUser":
                return updateUser(p);
            case "submitForm":
                return submitForm(p);
            case "submitPdfForm":
                return submitPdfForm(p);
            case "listSelect":
                return select(p);
            case "listAdd": {
                JsonObject row = JsonParser.parseString(p.get("values")).getAsJsonObject();
                row.addProperty("id", String.valueOf(ids.getAndIncrement()));
                rows(p.get("datasourceId")).add(row);
                JsonObject reply = result(true, 0, null);
                reply.addProperty("primaryKey", row.get("id").getAsString());
                return reply.toString();
            }
            case "listUpdate": {
                JsonObject row = findRow(p.get("datasourceId"), p.get("primaryKey"));
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(p.get("values")).getAsJsonObject().entrySet()) {
                    if (!e.getKey().equals("id")) {
                        row.add(e.getKey(), e.getValue());
                    }
                }
                return result(true, 0, null).toString();
            }
            case "listRemove": {
                JsonArray rows = rows(p.get("datasourceId"));
                List<JsonObject> matching = filter(rows, p.get("where"));
                for (JsonObject row : matching) {
                    rows.remove(row);
                }
                JsonObject reply = result(true, 0, null);
                reply.addProperty("removed", matching.size());
                return reply.toString();
            }
            case "listCustomOperation":
                return customOperation(p);
            case "postActions": {
                JsonObject record = new JsonObject();
                record.addProperty("userId", p.get("userId"));
                record.addProperty("deviceId", p.get("deviceId"));
                record.addProperty("actions", p.get("actions"));
                activity.add(record);
                return success();
            }
            case "getNotifications": {
                JsonObject reply = new JsonObject();
                reply.add("deals", arr(content, "deals"));
                return reply.toString();
            }
            case "getReviews":
                return reviews(p.get("name"), Integer.parseInt(p.get("page")));
            case "addReview":
                return addEntry(obj(content, "reviews"), p.get("name"), p);
            case "getResponses": {
                JsonObject reply = new JsonObject();
                reply.add("responses", list(obj(content, "responses"), p.get("questionId")));
                return reply.toString();
            }
            case "addResponse":
                return addEntry(obj(content, "responses"), p.get("questionId"), p);
            case "getQuestions": {
                JsonArray questions = arr(content, "questions");
                for (JsonElement question : questions) {
                    JsonObject q = question.getAsJsonObject();
                    q.addProperty("responseTotal", list(obj(content, "responses"), str(q, "id")).size());
                }
                JsonObject reply = new JsonObject();
                reply.add("questions", questions);
                return reply.toString();
            }
            case "getBusinesses": {
                JsonObject reply = new JsonObject();
                reply.add("businesses", list(obj(content, "businesses"), p.get("query")));
                return reply.toString();
            }
            case "getAmazonToken": {
                String token = UUID.randomUUID().toString();
                long expiration = System.currentTimeMillis() + 3600_000L;
                tokens.put(token, expiration);
                JsonObject reply = new JsonObject();
                reply.addProperty("endpoint", server.getUrl().replaceAll("/$", ""));
                reply.addProperty("accessKey", "device-" + p.get("deviceId"));
                reply.addProperty("sessionToken", token);
                reply.addProperty("expiration", expiration);
                return reply.toString();
            }
            case "startOAuth": {
                String state = UUID.randomUUID().toString();
                pendingOAuth.put(state, p.get("datasourceId") + ":" + p.get("deviceId"));
                JsonObject reply = new JsonObject();
                reply.addProperty("authenticationUrl", server.getUrl() + "oauth/authorize?state=" + state);
                reply.add("user", JsonNull.INSTANCE);
                return reply.toString();
            }
            case "verifyOAuth":
                return authorizedOAuth.contains(p.get("datasourceId") + ":" + p.get("deviceId")) ? "True" : "False";
            case "getUserCards": {
                JsonObject card = new JsonObject();
                card.add("card", userCards(p.get("userId")));
                JsonObject reply = new JsonObject();
                reply.add("cards", card);
                return reply.toString();
            }
            case "addCard":
                return addCard(p);
            case "editCard": {
                JsonObject card = findCard(p.get("userId"), p.get("stripeCardId"));
                for (String key : new String[]{"addressCity", "addressCountry", "addressLine1", "addressLine2",
                        "addressState", "addressZip", "cardholderName"}) {
                    if (p.containsKey(key)) {
                        card.addProperty(key, p.get(key));
                    }
                }
                card.addProperty("expMonth", p.getOrDefault("expirationMonth", str(card, "expMonth")));
                card.addProperty("expYear", p.getOrDefault("expirationYear", str(card, "expYear")));
                return card.toString();
            }
            case "deleteSavedCard":
                userCards(p.get("userId")).remove(findCard(p.get("userId"), p.get("stripeCardId")));
                return success();
            case "getTaxAndShippingAmount":
                return taxAndShipping(p);
            case "charge":
                return charge(p);
            default:
                throw new ApiError(400, "BAD_REQUEST", "Unknown command " + cmd);
        }
    }

    synchronized boolean grantOAuth(String state) {
        String key = pendingOAuth.remove(state);
        return key != null && authorizedOAuth.add(key);
    }

    synchronized boolean isValidToken(String token) {
        Long expiration = token == null ? null : tokens.get(token);
        return expiration != null && expiration > System.currentTimeMillis();
    }

    private String dataFile(String name) throws IOException, ApiError {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            throw new ApiError(404, "APP_IS_DISABLED", "No " + name + " in " + dataDir);
        }
        return read(file);
    }

    private JsonObject addUser(JsonObject user, String password) {
        user.addProperty("id", ids.getAndIncrement());
        if (!user.has("activated")) {
            user.addProperty("activated", true);
        }
        users.put(str(user, "email").toLowerCase(Locale.US), user);
        passwords.put(str(user, "email").toLowerCase(Locale.US), hash(password));
        return user;
    }

    private String signup(Map<String, String> p) throws ApiError {
        String email = p.get("email");
        if (email == null || email.isEmpty() || p.get("password") == null || p.get("password").isEmpty()) {
            throw new ApiError(400, "BAD_REQUEST", "E-mail and password are required");
        }
        if (users.containsKey(email.toLowerCase(Locale.US))) {
            throw new ApiError(409, "USER_EXISTS", "A user with this e-mail already exists");
        }
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("name", p.get("name"));
        for (String key : new String[]{"companyId", "company", "companySize", "phoneNumber", "jobTitle", "memberId", "custom"}) {
            if (p.get(key) != null) {
                user.addProperty(key, p.get(key));
            }
        }
        addUser(user, p.get("password"));
        sessions.add(user.get("id").getAsInt() + ":" + p.get("deviceId"));
        return user.toString();
    }

    private String login(String email, String password, String deviceId) throws ApiError {
        String key = email == null ? "" : email.toLowerCase(Locale.US);
        if (!users.containsKey(key) || password == null || !hash(password).equals(passwords.get(key))) {
            throw new ApiError(401, "WRONG_CREDENTIALS", "Wrong e-mail or password");
        }
        JsonObject user = users.get(key);
        sessions.add(user.get("id").getAsInt() + ":" + deviceId);
        return user.toString();
    }

    private String forgotPassword(String email) throws ApiError {
        JsonObject user = email == null ? null : users.get(email.toLowerCase(Locale.US));
        if (user == null) {
            throw new ApiError(404, "NOT_FOUND", "No user with this e-mail");
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("to", str(user, "email"));
        mail.addProperty("subject", "Password reset");
        mail.addProperty("body", "A password reset was asked for " + str(user, "email"));
        outbox.add(mail);
        return success();
    }

    private String updateUser(Map<String, String> p) throws ApiError {
        String key = null;
        for (Map.Entry<String, JsonObject> e : users.entrySet()) {
            if (str(e.getValue(), "id").equals(p.get("userId"))) {
                key = e.getKey();
            }
        }
        if (key == null) {
            throw new ApiError(404, "NOT_FOUND", "No such user");
        }
        if (p.get("oldPassword") == null || !hash(p.get("oldPassword")).equals(passwords.get(key))) {
            throw new ApiError(401, "WRONG_CREDENTIALS", "The current password is wrong");
        }
        String newKey = p.get("email") == null || p.get("email").isEmpty() ? key : p.get("email").toLowerCase(Locale.US);
        if (!newKey.equals(key) && users.containsKey(newKey)) {
            throw new ApiError(409, "USER_EXISTS", "A user with this e-mail already exists");
        }
        JsonObject user = users.remove(key);
        String password = passwords.remove(key);
        if (p.get("newPassword") != null && !p.get("newPassword").isEmpty()) {
            password = hash(p.get("newPassword"));
        }
        if (p.get("name") != null && !p.get("name").isEmpty()) {
            user.addProperty("name", p.get("name"));
        }
        user.addProperty("email", newKey.equals(key) ? str(user, "email") : p.get("email"));
        users.put(newKey, user);
        passwords.put(newKey, password);
        return user.toString();
    }

    private String submitForm(Map<String, String> p) throws IOException, ApiError {
        File config = new File(dataDir, "app-config.json");
        if (config.isFile() && !hasControl(JsonParser.parseString(read(config)), p.get("formId"))) {
            throw new ApiError(404, "FORM_IS_NOT_FOUND", "No form " + p.get("formId") + " in the app");
        }
        JsonObject submission = new JsonObject();
        p.forEach(submission::addProperty);
        submissions.add(submission);
        int type = p.get("userReportType") == null ? 0 : Integer.parseInt(p.get("userReportType"));
        List<String> lines = new ArrayList<>();
        flatten("", p.get("data") == null ? JsonNull.INSTANCE : JsonParser.parseString(p.get("data")), lines);
        String name = "report-" + submissions.size();
        JsonArray reports = new JsonArray();
        if (type != 1) {
            reports.add(report(p.get("formId"), name + ".pdf", pdf("Form " + p.get("formId"), lines), "pdf"));
        }
        if (type == 1 || type == 3) {
            String csv = String.join("\n", lines).replace(": ", ",") + "\n";
            reports.add(report(p.get("formId"), name + ".csv", csv.getBytes(StandardCharsets.UTF_8), "xls"));
        }
        JsonObject response = new JsonObject();
        response.add("report", reports);
        response.addProperty("result", "Success");
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        return reply.toString();
    }

    private String submitPdfForm(Map<String, String> p) {
        JsonObject submission = new JsonObject();
        p.forEach(submission::addProperty);
        submissions.add(submission);
        List<String> lines = new ArrayList<>();
        lines.add("template: " + p.get("path"));
        flatten("", JsonParser.parseString(p.get("data")), lines);
        String formId = p.get("formId") == null ? "" : p.get("formId");
        JsonObject report = report(formId, "pdf-" + submissions.size() + ".pdf", pdf("PDF form " + formId, lines), "pdf");
        JsonObject response = new JsonObject();
        response.addProperty("result", "Success");
        response.addProperty("url", str(report, "url"));
        JsonArray reports = new JsonArray();
        if (!formId.isEmpty()) {
            reports.add(report);
        }
        response.add("report", reports);
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        return reply.toString();
    }

    private JsonObject report(String formId, String name, byte[] file, String type) {
        JsonObject report = new JsonObject();
        report.addProperty("formId", formId);
        report.addProperty("name", name);
        report.addProperty("url", server.storeFile(name, file));
        report.addProperty("type", type);
        return report;
    }

    /**
     * where: [{"field","condition" (EQUALS CONTAINS IS_NULL LEFT_BRACKET RIGHT_BRACKET, or = != < > <= >=
     * startsWith),"value","logic" (AND/OR with the item before)}]; sort: [{"fieldId","sortType" ASC/DESC}];
     * start, pageSize. Answers {"total","items":[{"primaryKey","values"}]}.
     */
    private String select(Map<String, String> p) {
        List<JsonObject> rows = filter(rows(p.get("datasourceId")), p.get("where"));
        String sort = p.get("sort");
        JsonArray options = sort == null || sort.isEmpty() ? new JsonArray() : JsonParser.parseString(sort).getAsJsonArray();
        for (int i = options.size() - 1; i >= 0; i--) {
            // Stable sorts from the last key to the first leave the first key deciding.
            String field = str(options.get(i).getAsJsonObject(), "fieldId");
            int sign = "DESC".equalsIgnoreCase(str(options.get(i).getAsJsonObject(), "sortType")) ? -1 : 1;
            rows.sort((a, b) -> sign * compare(str(a, field), str(b, field)));
        }
        int start = p.get("start") == null ? 0 : Integer.parseInt(p.get("start"));
        int pageSize = p.get("pageSize") == null || Integer.parseInt(p.get("pageSize")) <= 0
                ? Integer.MAX_VALUE : Integer.parseInt(p.get("pageSize"));
        JsonArray items = new JsonArray();
        for (int i = start; i < rows.size() && items.size() < pageSize; i++) {
            JsonObject values = rows.get(i).deepCopy();
            JsonObject item = new JsonObject();
            item.add("primaryKey", values.remove("id"));
            item.add("values", values);
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("total", rows.size());
        reply.add("items", items);
        return reply.toString();
    }

    private List<JsonObject> filter(JsonArray rows, String where) {
        JsonArray conditions = where == null || where.isEmpty() ? new JsonArray() : JsonParser.parseString(where).getAsJsonArray();
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement row : rows) {
            if (evaluate(row.getAsJsonObject(), conditions, new int[1])) {
                result.add(row.getAsJsonObject());
            }
        }
        return result;
    }

    private static boolean evaluate(JsonObject row, JsonArray items, int[] pos) {
        Boolean result = null;
        while (pos[0] < items.size()) {
            JsonObject item = items.get(pos[0]++).getAsJsonObject();
            String condition = item.has("condition") ? str(item, "condition") : str(item, "operator");
            if (condition.equals("RIGHT_BRACKET")) {
                break;
            }
            boolean value = condition.equals("LEFT_BRACKET") ? evaluate(row, items, pos)
                    : matches(str(row, key(item.has("field") ? str(item, "field") : str(item, "fieldId"))), condition, str(item, "value"));
            result = result == null ? value : "OR".equalsIgnoreCase(str(item, "logic")) ? result || value : result && value;
        }
        return result == null || result;
    }

    /** The field "_key" names a record by its primaryKey, which a row keeps as "id". */
    private static String key(String field) {
        return "_key".equals(field) ? "id" : field;
    }

    private static boolean matches(String value, String operator, String expected) {
        switch (operator) {
            case "IS_NULL":
                return value.isEmpty();
            case "!=":
                return compare(value, expected) != 0;
            case "<":
                return compare(value, expected) < 0;
            case ">":
                return compare(value, expected) > 0;
            case "<=":
                return compare(value, expected) <= 0;
            case ">=":
                return compare(value, expected) >= 0;
            case "CONTAINS":
            case "contains":
                return value.toLowerCase(Locale.US).contains(expected.toLowerCase(Locale.US));
            case "startsWith":
                return value.toLowerCase(Locale.US).startsWith(expected.toLowerCase(Locale.US));
            default:
                return compare(value, expected) == 0;
        }
    }

    private static int compare(String a, String b) {
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    /**
     * Operations: "insert" adds the inputs as a row, "update" merges them into the record the set
     * clause names (by "id" or by all its values), "delete" removes that record.
     */
    private String customOperation(Map<String, String> p) throws ApiError {
        JsonObject set = JsonParser.parseString(p.get("setClause")).getAsJsonObject();
        JsonObject input = JsonParser.parseString(p.get("inputClause")).getAsJsonObject();
        String operation = p.get("operation");
        if ("insert".equals(operation)) {
            input.addProperty("id", String.valueOf(ids.getAndIncrement()));
            rows(p.get("datasourceId")).add(input);
        } else if ("update".equals(operation) || "delete".equals(operation)) {
            JsonObject row = set.has("id") ? findRow(p.get("datasourceId"), str(set, "id")) : null;
            for (JsonElement candidate : rows(p.get("datasourceId"))) {
                // Without a key the record is the one whose values all equal the set clause.
                boolean same = row == null && set.size() > 0;
                for (Map.Entry<String, JsonElement> e : set.entrySet()) {
                    same &= str(candidate.getAsJsonObject(), e.getKey()).equals(str(set, e.getKey()));
                }
                row = same ? candidate.getAsJsonObject() : row;
            }
            if (row == null) {
                return result(false, 1, "No record chosen").toString();
            }
            if ("delete".equals(operation)) {
                rows(p.get("datasourceId")).remove(row);
            } else {
                for (Map.Entry<String, JsonElement> e : input.entrySet()) {
                    row.add(e.getKey(), e.getValue());
                }
            }
        } else {
            return result(false, 1, "Unknown operation " + operation).toString();
        }
        return result(true, 0, null).toString();
    }

    private String reviews(String business, int page) {
        JsonArray all = list(obj(content, "reviews"), business);
        JsonArray slice = new JsonArray();
        double sum = 0;
        for (int i = 0; i < all.size(); i++) {
            JsonObject review = all.get(i).getAsJsonObject();
            sum += review.has("rating") ? review.get("rating").getAsDouble() : 0;
            if (i >= page * PAGE_SIZE && i < (page + 1) * PAGE_SIZE) {
                slice.add(all.get(i));
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("averageRating", all.size() == 0 ? 0 : sum / all.size());
        reply.addProperty("totalReviews", all.size());
        reply.add("reviews", slice);
        return reply.toString();
    }

    private String addEntry(JsonObject store, String key, Map<String, String> p) {
        JsonObject entry = new JsonObject();
        if (p.get("rating") != null) {
            // A review names its author; a response carries its user.
            entry.addProperty("author", p.get("userName"));
            entry.addProperty("rating", Double.parseDouble(p.get("rating")));
        } else {
            JsonObject user = new JsonObject();
            user.addProperty("name", p.get("userName"));
            entry.add("user", user);
        }
        entry.addProperty("text", p.get("text"));
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        entry.addProperty("date", format.format(new Date()));
        list(store, key).add(entry);
        return success();
    }

    private String addCard(Map<String, String> p) throws ApiError {
        String number = p.getOrDefault("number", "").replaceAll("\\s", "");
        if (!luhn(number)) {
            throw new ApiError(400, "BAD_REQUEST", "The card number is invalid");
        }
        JsonArray list = userCards(p.get("userId"));
        JsonObject card = new JsonObject();
        card.addProperty("id", "card_" + ids.getAndIncrement());
        card.addProperty("last4", number.substring(number.length() - 4));
        card.addProperty("brand", number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard"
                : number.startsWith("3") ? "American Express" : "Unknown");
        card.addProperty("expMonth", p.get("expirationMonth"));
        card.addProperty("expYear", p.get("expirationYear"));
        card.addProperty("defaultCard", list.size() == 0 ? 1 : 0);
        for (String key : new String[]{"cardholderName", "addressLine1", "addressLine2", "addressCity",
                "addressState", "addressCountry", "addressZip"}) {
            card.addProperty(key, p.get(key));
        }
        list.add(card);
        return card.toString();
    }

    private String taxAndShipping(Map<String, String> p) {
        BigDecimal amount = new BigDecimal(p.getOrDefault("amount", "0"));
        String country = p.getOrDefault("countryName", "");
        String place = country + "/" + p.getOrDefault("stateName", "");
        JsonObject rates = obj(content, "taxRates");
        JsonObject shipping = obj(content, "shipping");
        BigDecimal rate = rates.has(place) ? rates.get(place).getAsBigDecimal()
                : rates.has(country) ? rates.get(country).getAsBigDecimal() : BigDecimal.ZERO;
        JsonObject reply = new JsonObject();
        reply.addProperty("tax", amount.multiply(rate).setScale(2, RoundingMode.HALF_UP));
        reply.addProperty("shipping", shipping.has(country) ? shipping.get(country).getAsBigDecimal()
                : shipping.has("default") ? shipping.get("default").getAsBigDecimal() : BigDecimal.ZERO);
        return reply.toString();
    }

    private String charge(Map<String, String> p) throws ApiError {
        if (!paymentsPaid) {
            throw new ApiError(402, "CARD_DECLINED", "Your card was declined.");
        }
        JsonObject reply = result(true, 0, null);
        reply.addProperty("chargeId", "ch_" + ids.getAndIncrement());
        reply.addProperty("amount", p.get("amount"));
        return reply.toString();
    }

    private JsonArray rows(String datasourceId) {
        return datasources.computeIfAbsent(datasourceId, k -> new JsonArray());
    }

    private JsonObject findRow(String datasourceId, String primaryKey) throws ApiError {
        for (JsonElement row : rows(datasourceId)) {
            if (str(row.getAsJsonObject(), "id").equals(primaryKey)) {
                return row.getAsJsonObject();
            }
        }
        throw new ApiError(404, "NOT_FOUND", "No record " + primaryKey + " in datasource " + datasourceId);
    }

    private JsonArray userCards(String userId) {
        return cards.computeIfAbsent(String.valueOf(userId), k -> new JsonArray());
    }

    private JsonObject findCard(String userId, String cardId) throws ApiError {
        for (JsonElement card : userCards(userId)) {
            if (str(card.getAsJsonObject(), "id").equals(cardId)) {
                return card.getAsJsonObject();
            }
        }
        throw new ApiError(404, "NOT_FOUND", "No card " + cardId);
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    /** A one-page PDF listing the lines. */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 760 Td 16 TL (").append(escape(title)).append(") Tj");
        for (String line : lines.subList(0, Math.min(lines.size(), 45))) {
            text.append(" T* (").append(escape(line)).append(") Tj");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String escape(String s) {
        return s.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static boolean hasControl(JsonElement element, String controlId) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                if (hasControl(child, controlId)) {
                    return true;
                }
            }
        } else if (element.isJsonObject()) {
            if (str(element.getAsJsonObject(), "controlId").equals(controlId)) {
                return true;
            }
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                if (hasControl(e.getValue(), controlId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void flatten(String prefix, JsonElement element, List<String> lines) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                flatten(prefix.isEmpty() ? e.getKey() : prefix + "." + e.getKey(), e.getValue(), lines);
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                flatten(prefix + "[" + i + "]", array.get(i), lines);
            }
        } else if (!element.isJsonNull()) {
            lines.add(prefix + ": " + element.getAsString());
        }
    }

    private static JsonObject result(boolean success, int errorCode, String errorMessage) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        reply.addProperty("errorCode", errorCode);
        reply.addProperty("errorMessage", errorMessage);
        return reply;
    }

    private static String success() {
        return StubServer.json("result", "Success");
    }

    private static JsonObject obj(JsonObject parent, String key) {
        if (!parent.has(key)) {
            parent.add(key, new JsonObject());
        }
        return parent.getAsJsonObject(key);
    }

    private static JsonArray arr(JsonObject parent, String key) {
        return parent.has(key) ? parent.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonArray list(JsonObject parent, String key) {
        if (!parent.has(key)) {
            parent.add(key, new JsonArray());
        }
        return parent.getAsJsonArray(key);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e instanceof JsonPrimitive ? e.getAsString() : e.toString();
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** An error answer: HTTP status, code, message. */
    static class ApiError extends Exception {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
