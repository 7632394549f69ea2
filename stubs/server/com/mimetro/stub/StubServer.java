// Test replacement for the app's server (https://mimetro.example/api and the chat stream at
// https://app.example/api/mobile/merakli/chat), which can't be had here. An in-memory store seeded with a few accounts
// and records; every answer is computed from that store and the request. Started once per test JVM by
// StubServerListener; tests reach it through the hosts file and trust store of the build.
package com.mimetro.stub;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    public static final String PASSWORD = "sifre1234";
    static final int PAGE = 20;
    static final ZoneId TR = ZoneId.of("Europe/Istanbul");
    static final Object LOCK = new Object();
    static final String BRIDGE = "com.mimetro.stub.control";
    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- the store -------------------------------------------------------------------------------------------
    static Map<String, JSONObject> users;                  // id -> account (with password)
    static Map<String, String> sessions;                   // dd_session token -> user id
    static Map<String, Set<String>> links;                 // parent id -> linked student ids
    static Map<String, List<JSONObject>> tables;           // module table -> rows, oldest first
    static Map<String, JSONObject> goals, policies, live;  // per student: goal, Meraklı policy, current study
    static List<JSONObject> units, desktops, phones, commands, pushTokens, log;
    static Map<String, JSONObject> done;                   // request_id -> earlier answer (retries)
    static long seq;

    private StubServer() {}

    // ---- routes: "METHOD /path/{}" -> handler; add a path in one line --------------------------------------------
    interface Handler { Object run(Call c) throws Exception; }
    interface Body { void write(HttpExchange ex) throws IOException; }
    record Route(String method, String[] parts, boolean open, Handler handler) {}
    static final List<Route> ROUTES = new ArrayList<>();

    static void on(String route, Handler h) { add(route, false, h); }
    static void open(String route, Handler h) { add(route, true, h); }
    static void add(String route, boolean open, Handler h) {
        String[] mp = route.split(" ", 2);
        ROUTES.add(new Route(mp[0], mp[1].split("/"), open, h));
    }

    static {
        open("POST /auth/login", StubServer::login);
        open("POST /auth/register", StubServer::register);
        open("POST /auth/logout", StubServer::logout);
        on("GET /auth/me", c -> o("user", publicUser(c.me)));
        on("GET /mobile/records", StubServer::records);
        on("POST /mobile/save", StubServer::save);
        on("POST /mobile/action", StubServer::action);
        on("GET /mobile/people", c -> o("data", people(c.me)));
        on("GET /mobile/users", StubServer::usersPage);
        on("PUT /admin/users/{}", StubServer::updateUser);
        on("PUT /admin/users/{}/package", StubServer::grantPackage);
        on("POST /mobile/assign-teacher", StubServer::assignTeacher);
        on("GET /learning/profile", c -> learningProfile(c.student()));
        on("POST /learning/profile", StubServer::saveTrack);
        on("GET /learning/catalog", StubServer::catalog);
        on("POST /learning/session", StubServer::quizSession);
        on("POST /mobile/quiz-submit", StubServer::quizSubmit);
        on("GET /student/goals", c -> o("goal", goals.getOrDefault(c.student().optString("id"), new JSONObject())));
        on("PUT /student/goals", StubServer::saveGoal);
        on("POST /mobile/study", StubServer::study);
        on("POST /mobile/study-activity", StubServer::studyActivity);
        on("GET /account/packages", c -> o("packages", visibleRows(c.me, "subscriptions")));
        on("POST /mobile/message", StubServer::message);
        on("POST /mobile/live-session", StubServer::liveSession);
        on("POST /actions/livekit-token", StubServer::livekitToken);
        on("GET /parent/students", c -> o("students", parentStudents(c.need("veli"))));
        on("POST /actions/match_parent_to_student", StubServer::matchParent);
        on("GET /mobile/student-report", c -> studentReport(c.me, c.q("student_id")));
        on("GET /parent/student-report", StubServer::parentReport);
        on("GET /parent/merakli-policy", c -> policyAnswer(c.child("student_user_id")));
        on("PUT /parent/merakli-policy", StubServer::savePolicy);
        on("GET /parent/merakli-monitor", c -> monitor(c.child("student_user_id")));
        on("POST /parent/merakli-monitor", StubServer::desktopCommand);
        on("POST /parent/archive-link", StubServer::archiveLink);
        on("GET /mobile/control/devices", c -> o("devices", phoneList(c.child("student_id"))));
        on("POST /mobile/control/command", StubServer::phoneCommand);
        on("POST /mobile/control/report", StubServer::phoneReport);
        on("POST /mobile/control/result", StubServer::phoneResult);
        on("GET /mobile/push-config", c -> o("enabled", true, "provider", "fcm", "project_id", "mimetro-test", "channel", "student_lessons_v1"));
        on("POST /mobile/push-token", StubServer::pushToken);
        on("POST /mobile/merakli/chat", StubServer::chat);
        on("POST /mobile/merakli/speech", StubServer::speech);
    }

    // ---- requests --------------------------------------------------------------------------------------------
    static final class Call {
        final String method, path; final Map<String, String> query; final JSONObject body;
        final Map<String, String> params = new HashMap<>();
        JSONObject me; String token, cookie;
        Call(String method, String path, Map<String, String> query, JSONObject body) {
            this.method = method; this.path = path; this.query = query; this.body = body;
        }
        String q(String key) { return query.getOrDefault(key, ""); }
        String b(String key) { return str(body, key).trim(); }
        String role() { return me.optString("role"); }
        JSONObject need(String... roles) throws Fail {
            if (!Arrays.asList(roles).contains(role())) throw new Fail(403, "Bu işlem için yetkin yok.");
            return me;
        }
        JSONObject student() throws Fail { return need("ogrenci"); }
        /** A student the signed-in parent is linked to, named by a query or body key. */
        String child(String key) throws Fail {
            need("veli");
            String id = query.containsKey(key) ? q(key) : b(key);
            if (!linked(me.optString("id"), id)) throw new Fail(404, "Öğrenci bulunamadı.");
            return id;
        }
    }

    static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().substring("/api".length());
            Object answer;
            Call c;
            try {
                String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject body;
                try { body = raw.isBlank() ? new JSONObject() : new JSONObject(raw); } catch (JSONException e) { throw new Fail(400, "Geçersiz istek gövdesi."); }
                c = new Call(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), body);
                Route route = find(c);
                synchronized (LOCK) {
                    log.add(o("method", c.method, "path", path, "query", c.query, "body", body, "at", now()));
                    if (log.size() > 500) log.remove(0);
                    c.token = sessionToken(ex);
                    c.me = c.token == null ? null : users.get(sessions.get(c.token));
                    if (route == null) throw new Fail(404, "Bulunamadı: " + path);
                    if (!route.open() && c.me == null) throw new Fail(401, "Oturum bulunamadı. Yeniden giriş yap.");
                    answer = route.handler().run(c);
                }
            } catch (Fail f) {
                send(ex, f.status, o("error", f.getMessage()), null);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, o("error", "Sunucu hatası: " + e.getMessage()), null);
                return;
            }
            if (answer instanceof Body body) body.write(ex);
            else send(ex, 200, (JSONObject) answer, c.cookie);
        }
    }

    static Route find(Call c) {
        String[] parts = c.path.split("/");
        for (Route r : ROUTES) {
            if (!r.method().equals(c.method) || r.parts().length != parts.length) continue;
            boolean match = true;
            for (int i = 0; i < parts.length && match; i++) {
                if (r.parts()[i].equals("{}")) c.params.put("p" + c.params.size(), parts[i]);
                else match = r.parts()[i].equals(parts[i]);
            }
            if (match) return r;
            c.params.clear();
        }
        return null;
    }

    static void send(HttpExchange ex, int status, JSONObject json, String cookie) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static String sessionToken(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("dd_session") && sessions.containsKey(kv[1])) return kv[1];
            }
        return null;
    }

    // ---- JSON helpers (org.json's checked exceptions are wrapped) ----------------------------------------------
    static JSONObject o(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return new JSONObject(map);
    }
    static JSONObject set(JSONObject j, Object... kv) {
        try { for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : JSONObject.wrap(kv[i + 1])); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return j;
    }
    static JSONObject copy(JSONObject j) {
        try { return new JSONObject(j.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    static String str(JSONObject j, String key) { return j == null || j.isNull(key) ? "" : j.optString(key, ""); }
    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
        return out;
    }
    static long now() { return Instant.now().getEpochSecond(); }
    static String iso(long seconds) { return Instant.ofEpochSecond(seconds).toString(); }
    static String day(long seconds) { return Instant.ofEpochSecond(seconds).atZone(TR).toLocalDate().toString(); }
    static long at(int daysAgo, int hour, int minute) {
        return LocalDate.now(TR).minusDays(daysAgo).atTime(hour, minute).atZone(TR).toEpochSecond();
    }
    static String id() { return String.valueOf(++seq); }
    static String token() { byte[] b = new byte[32]; RANDOM.nextBytes(b); return HexFormat.of().formatHex(b); }

    // ---- seed ------------------------------------------------------------------------------------------------
    /** Re-seeds the store; sessions and recorded requests are dropped too. */
    public static void reset() {
        Function<String, String> bridge = bridge();
        if (bridge != null && bridge != CONTROL) { bridge.apply("reset"); return; }
        synchronized (LOCK) { seed(); }
    }

    static void seed() {
        seq = 1000;
        users = new LinkedHashMap<>(); sessions = new HashMap<>(); links = new HashMap<>(); tables = new LinkedHashMap<>();
        goals = new HashMap<>(); policies = new HashMap<>(); live = new HashMap<>(); done = new HashMap<>();
        units = new ArrayList<>(); desktops = new ArrayList<>(); phones = new ArrayList<>(); commands = new ArrayList<>(); pushTokens = new ArrayList<>(); log = new ArrayList<>();
        for (String t : TABLE_ROLES.keySet()) tables.put(t, new ArrayList<>());
        long t = now();
        user("u-ogrenci", "ogrenci@mimetro.example", "ogrenci", "Ada Yılmaz", "8", "MT-ADA8", "u-ogretmen");
        user("u-veli", "veli@mimetro.example", "veli", "Elif Yılmaz", "", "", "");
        user("u-ogretmen", "ogretmen@mimetro.example", "ogretmen", "Murat Kaya", "", "", "");
        user("u-admin", "admin@mimetro.example", "admin", "Selin Arslan", "", "", "");
        user("u-ogrenci2", "ogrenci2@mimetro.example", "ogrenci", "Can Demir", "5", "MT-CAN5", "");
        links.put("u-veli", new LinkedHashSet<>(List.of("u-ogrenci")));
        String ada = "u-ogrenci", can = "u-ogrenci2", teacher = "u-ogretmen";

        row("packages", "product_code", "deneme", "name", "Deneme", "description", "7 gün Meraklı ve ders kütüphanesi", "price", "0", "duration_days", "7", "active", "true", "trial", true, "annual_enabled", false, "merakli_enabled", true);
        row("packages", "product_code", "temel", "name", "Temel", "description", "Ders kütüphanesi, soru bankası ve Meraklı", "price", "349.90", "duration_days", "30", "active", "true", "annual_enabled", true, "annual_discount_percent", "20", "merakli_enabled", true, "meeting_enabled", false, "voice_coach", false, "parental_controls", false);
        row("packages", "product_code", "plus", "name", "Meraklı Plus", "description", "Canlı dersler, sesli rehberlik ve veli kontrolleri", "price", "599.00", "duration_days", "30", "active", "true", "annual_enabled", true, "annual_discount_percent", "25", "merakli_enabled", true, "meeting_enabled", true, "voice_coach", true, "parental_controls", true);
        row("packages", "product_code", "okul", "name", "Okul paketi", "description", "Sınıf için toplu üyelik", "price", "899.00", "duration_days", "30", "active", "false", "annual_enabled", false, "meeting_enabled", true);
        for (JSONObject p : tables.get("packages")) set(p, "routes", o("web", "https://studyapp.example/paketler/" + str(p, "product_code")));
        subscription(ada, "temel", "monthly", "expired", t - 86400L * 60, t - 86400L * 30);
        subscription(ada, "plus", "yearly", "active", t - 86400L * 30, t + 86400L * 335);
        subscription(can, "deneme", "monthly", "trial", t - 86400L, t + 86400L * 6);
        row("payments", "user_id", ada, "student_name", "Ada Yılmaz", "package_name", "Meraklı Plus", "amount", "5388.00", "status", "odendi", "paid_at", day(t - 86400L * 30));

        row("courses", "name", "Matematik 8", "subject", "Matematik", "description", "Üslü sayılar, kareköklü ifadeler ve veri analizi", "total_topics", "12", "teacher_id", teacher, "teacher_name", "Murat Kaya");
        row("courses", "name", "Fen Bilimleri 8", "subject", "Fen Bilimleri", "description", "Mevsimler, DNA ve basınç", "total_topics", "9", "teacher_id", teacher, "teacher_name", "Murat Kaya");
        row("courses", "name", "Türkçe 5", "subject", "Türkçe", "description", "Okuma, anlama ve sözcükte anlam", "total_topics", "8", "teacher_id", "", "teacher_name", "");
        row("video_lessons", "title", "Kareköklü ifadeler", "subject", "Matematik", "video_url", "https://studyapp.example/video/karekok", "duration_minutes", "18", "description", "Tam kare sayılarla başlayan anlatım", "teacher_id", teacher);
        row("video_lessons", "title", "Basınç nedir?", "subject", "Fen Bilimleri", "video_url", "https://studyapp.example/video/basinc", "duration_minutes", "14", "description", "Katı basıncı deneyleri", "teacher_id", teacher);
        row("live_classes", "title", "LGS matematik kampı", "subject", "Matematik", "starts_at", day(t) + " 18:00", "duration_minutes", "60", "grade", "8", "description", "Üslü sayılar soru çözümü", "status", "live", "room_code", "mat-8a", "meeting_provider", "livekit", "teacher_id", teacher, "teacher_name", "Murat Kaya");
        row("live_classes", "title", "Fen tekrar dersi", "subject", "Fen Bilimleri", "starts_at", day(t + 86400) + " 17:00", "duration_minutes", "45", "grade", "8", "description", "DNA ve genetik kod", "status", "planned", "room_code", "fen-8a", "meeting_provider", "livekit", "teacher_id", teacher, "teacher_name", "Murat Kaya");
        row("live_classes", "title", "Okuma kulübü", "subject", "Türkçe", "starts_at", day(t + 2 * 86400) + " 16:00", "duration_minutes", "40", "grade", "5", "description", "Masaüstü toplantı odası", "status", "planned", "room_code", "oku-5", "meeting_provider", "toplanti-p2p", "teacher_id", teacher, "teacher_name", "Murat Kaya");

        row("homework", "title", "Üslü sayılar testi", "subject", "Matematik", "user_id", ada, "student_name", "Ada Yılmaz", "due_date", day(t + 2 * 86400), "description", "Kitaptaki 1-20 arası sorular", "status", "bekliyor", "teacher_id", teacher);
        row("homework", "title", "Basınç deney raporu", "subject", "Fen Bilimleri", "user_id", ada, "student_name", "Ada Yılmaz", "due_date", day(t + 4 * 86400), "description", "Yarım sayfa gözlem", "status", "bekliyor", "teacher_id", teacher);
        row("homework", "title", "Paragraf çalışması", "subject", "Türkçe", "user_id", ada, "student_name", "Ada Yılmaz", "due_date", day(t - 86400), "description", "3 paragraf sorusu", "status", "tamamlandi", "teacher_id", teacher);
        row("homework", "title", "Kesirlerle toplama", "subject", "Matematik", "user_id", can, "student_name", "Can Demir", "due_date", day(t + 86400), "description", "10 soru", "status", "bekliyor", "teacher_id", teacher);
        row("daily_tasks", "title", "20 soru çöz", "subject", "Matematik", "task_date", day(t), "detail", "Üslü sayılar", "status", "done", "user_id", ada);
        row("daily_tasks", "title", "Konu tekrarı", "subject", "Fen Bilimleri", "task_date", day(t), "detail", "DNA", "status", "planned", "user_id", ada);
        row("daily_tasks", "title", "Kitap oku", "subject", "Türkçe", "task_date", day(t), "detail", "30 sayfa", "status", "planned", "user_id", ada);
        row("schedule_slots", "day", "Pazartesi", "time", "17:00", "subject", "Matematik", "type", "ders", "user_id", ada, "teacher_id", teacher);
        row("schedule_slots", "day", "Çarşamba", "time", "18:00", "subject", "Matematik", "type", "canli", "user_id", ada, "teacher_id", teacher);
        row("schedule_slots", "day", "Cuma", "time", "16:30", "subject", "Fen Bilimleri", "type", "test", "user_id", ada, "teacher_id", teacher);
        row("notes", "title", "Üslü sayı kuralları", "subject", "Matematik", "content", "Tabanlar aynıysa üsler toplanır.", "user_id", ada);
        row("wrong_questions", "subject", "Matematik", "topic", "Karekök", "question", "√72 sadeleştirilince?", "my_answer", "8√2", "correct_answer", "6√2", "user_id", ada);
        row("exam_attempts", "exam_name", "LGS deneme 1", "subject", "Genel", "correct", 62, "wrong", 12, "empty", 6, "net", 58.0, "total", 80, "taken_at", day(t - 10 * 86400), "user_id", ada);
        row("exam_attempts", "exam_name", "LGS deneme 2", "subject", "Genel", "correct", 68, "wrong", 8, "empty", 4, "net", 65.33, "total", 80, "taken_at", day(t - 3 * 86400), "user_id", ada);
        row("subject_performance", "subject", "Matematik", "success_rate", 78, "solved", 240, "correct", 187, "user_id", ada);
        row("subject_performance", "subject", "Fen Bilimleri", "success_rate", 84, "solved", 160, "correct", 134, "user_id", ada);
        row("weak_topics", "subject", "Matematik", "topic", "Kareköklü ifadeler", "wrong_count", 9, "advice", "Tam kare çarpanlara ayırmayı tekrar et.", "user_id", ada);
        row("student_ai_profile", "title", "Öğrenme özeti", "summary", "Ada görsel anlatımla hızlı öğreniyor; işlem hatalarını kontrol etmeyi unutuyor.", "strengths", "Fen Bilimleri, okuma", "needs", "Karekök, dikkat", "user_id", ada);
        session(ada, "Matematik", "Karekök", at(3, 18, 0), 2400, "merakli_desktop");
        session(ada, "Türkçe", "Paragraf", at(1, 17, 30), 1800, "focus");
        long morning = at(0, 0, 0), sinceMorning = t - morning;
        session(ada, "Matematik", "Üslü sayılar", morning + sinceMorning / 4, (int) Math.min(1500, sinceMorning / 4), "merakli_mobile");
        session(ada, "Fen Bilimleri", "Basınç", morning + sinceMorning * 2 / 3, (int) Math.min(900, sinceMorning / 4), "merakli_desktop");
        session(can, "Matematik", "Kesirler", morning + sinceMorning / 2, (int) Math.min(600, sinceMorning / 4), "merakli_mobile");

        for (int i = 1; i <= 24; i++) {
            int a = 3 + i % 7, b = 2 + i % 5, right = a * b, slot = i % 4;
            String[] opts = new String[4];
            for (int k = 0; k < 4; k++) opts[k] = String.valueOf(right + (k - slot) * (1 + i % 3));
            row("question_bank", "question_text", a + " × " + b + " kaçtır?", "lesson_name", "Matematik", "topic_name", "Çarpma", "grade_level", "5",
                "option_a", opts[0], "option_b", opts[1], "option_c", opts[2], "option_d", opts[3], "option_e", "", "correct_answer", "ABCD".substring(slot, slot + 1), "verified", "true", "teacher_id", teacher);
        }
        row("question_bank", "question_text", "Taslak soru", "lesson_name", "Matematik", "option_a", "1", "option_b", "2", "correct_answer", "A", "verified", "false", "teacher_id", teacher);

        String c1 = conversation(ada, teacher), c2 = conversation("u-veli", teacher);
        chatMessage(c1, teacher, "Merhaba Ada, üslü sayılar testini cuma gününe kadar bitirebilir misin?", t - 7200, true);
        chatMessage(c1, ada, "Tabii hocam, yarın başlıyorum.", t - 3600, true);
        chatMessage(c2, teacher, "Ada bu hafta çok düzenli çalıştı.", t - 1800, false);
        row("support_tickets", "subject", "Video açılmıyor", "message", "Basınç videosu yüklenmiyor.", "status", "open", "user_id", ada, "user_name", "Ada Yılmaz");
        row("support_tickets", "subject", "Fatura", "message", "Yıllık ödeme faturası gerekli.", "status", "open", "user_id", "u-veli", "user_name", "Elif Yılmaz");
        notify("u-veli", ada, "start", "Ada derse başladı", "Ada Matematik çalışmaya başladı.", "Matematik", "Üslü sayılar", "");
        notify("u-veli", ada, "homework_assigned", "Yeni ödev", "Basınç deney raporu", "Fen Bilimleri", "", str(tables.get("homework").get(1), "id"));
        notify(ada, ada, "homework_assigned", "Yeni ödev", "Basınç deney raporu", "Fen Bilimleri", "", str(tables.get("homework").get(1), "id"));
        notify(teacher, ada, "homework_completed", "Ödev tamamlandı", "Ada paragraf çalışmasını tamamladı.", "Türkçe", "", str(tables.get("homework").get(2), "id"));
        notify("u-admin", "", "system", "Yeni destek talebi", "Video açılmıyor", "", "", "");
        row("audit_log", "action", "Paket güncellendi", "actor_id", "u-admin", "actor_name", "Selin Arslan", "target", "Meraklı Plus");

        goals.put(ada, o("target_net", "85", "target_school", "Fen Lisesi", "target_exam_date", LocalDate.now(TR).plusMonths(6).toString()));
        for (String s : List.of(ada, can)) policies.put(s, defaultPolicy());

        unit("mat-8-uslu", "Matematik", "Üslü ifadeler", List.of("8", "lgs"), "Aynı tabanlı üslü ifadeler çarpılırken üsler toplanır.",
            "2³ · 2⁴ = ?", "Tabanlar aynı: 2³⁺⁴ = 2⁷ = 128", "Tabanı ve üssü ayır.", "Tabanlar aynıysa üsleri topla.", "Sonucu hesapla.");
        unit("mat-8-karekok", "Matematik", "Kareköklü ifadeler", List.of("8", "lgs"), "Kök içindeki sayı tam kare çarpanlarına ayrılır.",
            "√72 = ?", "72 = 36 · 2, √36 = 6, sonuç 6√2", "En büyük tam kare çarpanı bul.", "Onu kökün dışına çıkar.", "Kalanı kök içinde bırak.");
        unit("fen-8-basinc", "Fen Bilimleri", "Katı basıncı", List.of("8", "lgs"), "Basınç, yüzeye dik etki eden kuvvetin yüzey alanına oranıdır.",
            "20 N ağırlık 4 m² yüzeye ne kadar basınç uygular?", "P = F / S = 20 / 4 = 5 Pa", "Kuvveti bul.", "Yüzey alanını bul.", "Kuvveti alana böl.");
        unit("mat-5-kesir", "Matematik", "Kesirlerle toplama", List.of("5"), "Paydaları eşit kesirlerde paylar toplanır.",
            "1/5 + 2/5 = ?", "Paydalar eşit: (1+2)/5 = 3/5", "Paydalara bak.", "Eşitse payları topla.", "Paydayı aynen yaz.");
        unit("ok-renkler", "Okul öncesi", "Renkleri tanıyalım", List.of("preschool"), "Çevremizdeki nesnelerin renklerini söyleriz.",
            "Muz ne renktir?", "Muz sarıdır.", "Nesneye bak.", "Rengini söyle.", "Aynı renkte başka bir nesne bul.");
        unit("tyt-paragraf", "Türkçe", "Paragrafta ana düşünce", List.of("tyt", "ayt"), "Ana düşünce yazarın vermek istediği temel iletidir.",
            "Bir paragrafın ana düşüncesi nasıl bulunur?", "Paragrafın tamamını kapsayan yargı seçilir.", "Paragrafı oku.", "Tekrarlanan fikri bul.", "Tümünü kapsayan yargıyı seç.");

        desktop(ada, "pc-ada-salon", "d-salon-7f3a91", "Salon bilgisayarı", true, t);
        desktop(ada, "pc-ada-salon", "d-salon-2b0c44", "Salon bilgisayarı", false, t - 5 * 86400L);
        desktop(ada, "pc-ada-oda", "d-oda-9e1d07", "Oda dizüstü", false, t - 86400L);
        phone(ada, "p-ada-telefon-51c2", "Ada'nın telefonu", t);
    }

    static JSONObject defaultPolicy() {
        return o("session_minutes", 40, "break_minutes", 10, "daily_minutes", 90, "study_start", "16:00", "study_end", "21:00",
            "share_conversations", true, "notify_start", true, "notify_end", true, "focus_mode", false, "blocked_apps", new JSONArray());
    }

    static final Map<String, Set<String>> TABLE_ROLES = new LinkedHashMap<>();
    static {
        Set<String> all = Set.of("ogrenci", "veli", "ogretmen", "admin"), pupil = Set.of("ogrenci"), pupilStaff = Set.of("ogrenci", "ogretmen", "admin");
        for (String t : List.of("study_sessions", "courses", "video_lessons", "live_classes", "homework", "exam_attempts", "subject_performance",
            "weak_topics", "conversations", "messages", "notifications", "student_ai_profile", "packages", "support_tickets")) TABLE_ROLES.put(t, all);
        for (String t : List.of("daily_tasks", "notes", "wrong_questions")) TABLE_ROLES.put(t, pupil);
        TABLE_ROLES.put("schedule_slots", all);
        TABLE_ROLES.put("question_bank", pupilStaff);
        TABLE_ROLES.put("payments", Set.of("ogrenci", "veli", "admin"));
        TABLE_ROLES.put("subscriptions", Set.of("ogrenci", "veli", "admin"));
        TABLE_ROLES.put("audit_log", Set.of("admin"));
    }

    /** The module's fields (Modules.kt): "*" marks required, "#" numeric, "=a|b" options. Editors follow. */
    static final Map<String, String[]> FIELDS = Map.ofEntries(
        Map.entry("daily_tasks", new String[]{"ogrenci", "title*", "subject*", "task_date*", "detail"}),
        Map.entry("courses", new String[]{"ogretmen admin", "name*", "subject*", "description", "total_topics*#"}),
        Map.entry("video_lessons", new String[]{"ogretmen admin", "title*", "subject*", "video_url*", "duration_minutes*#", "description"}),
        Map.entry("live_classes", new String[]{"ogretmen admin", "title*", "subject*", "starts_at*", "duration_minutes*#", "grade", "description"}),
        Map.entry("homework", new String[]{"ogretmen admin", "title*", "subject*", "user_id*", "due_date*", "description"}),
        Map.entry("schedule_slots", new String[]{"ogretmen admin ogrenci", "day*=Pazartesi|Salı|Çarşamba|Perşembe|Cuma|Cumartesi|Pazar", "time*", "subject*", "type*=ders|canli|test", "user_id"}),
        Map.entry("notes", new String[]{"ogrenci", "title*", "subject*", "content"}),
        Map.entry("wrong_questions", new String[]{"ogrenci", "subject*", "topic*", "question*", "my_answer", "correct_answer"}),
        Map.entry("question_bank", new String[]{"ogretmen admin", "question_text*", "lesson_name*", "topic_name", "grade_level", "option_a*", "option_b*",
            "option_c", "option_d", "option_e", "correct_answer*=A|B|C|D|E", "verified*=true|false"}),
        Map.entry("packages", new String[]{"admin", "name*", "description", "price*#", "duration_days*#", "active*=true|false"}),
        Map.entry("support_tickets", new String[]{"ogrenci veli ogretmen admin", "subject*", "message"}));

    static JSONObject user(String id, String email, String role, String name, String grade, String code, String teacher) {
        JSONObject u = o("id", id, "email", email, "password", PASSWORD, "role", role, "full_name", name, "grade_level", grade,
            "track", grade, "p_code", code, "teacher_id", teacher, "confirmed", true, "created_at", now());
        users.put(id, u);
        return u;
    }

    static JSONObject row(String table, Object... kv) {
        JSONObject r = set(o(kv), "id", id());
        if (!r.has("created_at")) set(r, "created_at", now());
        tables.get(table).add(r);
        return r;
    }

    static void subscription(String student, String code, String cycle, String status, long from, long to) {
        JSONObject p = tables.get("packages").stream().filter(x -> str(x, "product_code").equals(code)).findFirst().orElseThrow();
        tables.get("subscriptions").removeIf(s -> str(s, "user_id").equals(student) && !str(s, "status").equals("expired"));
        row("subscriptions", "user_id", student, "student_name", str(users.get(student), "full_name"), "package_name", str(p, "name"), "product_code", code,
            "billing_cycle", cycle, "status", status, "active", !status.equals("expired"), "trial", p.optBoolean("trial"), "starts_at", day(from), "ends_at", day(to));
    }

    static JSONObject session(String student, String subject, String topic, long start, int seconds, String source) {
        JSONObject s = row("study_sessions", "user_id", student, "student_name", str(users.get(student), "full_name"), "subject", subject, "topic", topic,
            "started_at", iso(start), "ended_at", seconds > 0 ? iso(start + seconds) : "", "studied_on", day(start), "seconds", seconds, "measured_seconds", seconds,
            "duration_minutes", seconds / 60, "source", source);
        return set(s, "routes", o("web", "https://studyapp.example/calismalar/" + str(s, "id")));
    }

    static void unit(String id, String subject, String title, List<String> tracks, String summary, String question, String solution, String... steps) {
        units.add(o("id", id, "subject", subject, "title", title, "tracks", tracks, "track", tracks.get(0), "summary", summary,
            "worked_example", o("problem", question, "steps", List.of(steps), "answer", solution)));
    }

    static void desktop(String student, String group, String deviceId, String name, boolean online, long seen) {
        String d = day(seen);
        desktops.add(o("student_id", student, "device_id", deviceId, "device_group_id", group, "run_id", "run-" + deviceId.substring(deviceId.length() - 4),
            "device_name", name, "platform", "windows", "online", online, "last_seen", seen, "supports_monitor", true, "program_controls", true,
            "program_inventory_ok", true, "archive_peer", true, "usage_date", d, "conversation_storage", online ? "server" : "local_only",
            "active_app", online ? "Meraklı" : "Google Chrome", "subject", online ? "Matematik" : "", "topic", online ? "Üslü sayılar" : "",
            "activity", online ? "study" : "", "study_seconds", online ? 1500 : 0, "remaining_seconds", online ? 900 : 0,
            "open_programs", List.of(o("id", "w-" + deviceId + "-1", "name", "Meraklı", "title", "Meraklı · Matematik", "pid", 4120),
                o("id", "w-" + deviceId + "-2", "name", "Google Chrome", "title", "Üslü sayılar - Video", "pid", 5532),
                o("id", "w-" + deviceId + "-3", "name", "Google Chrome", "title", "Ödev dokümanı", "pid", 5532),
                o("id", "w-" + deviceId + "-4", "name", "Minecraft", "title", "Minecraft", "pid", 7781)),
            "application_usage", List.of(o("name", "Meraklı", "seconds", 2700), o("name", "Google Chrome", "seconds", 1560), o("name", "Minecraft", "seconds", 840)),
            "conversation", List.of(o("role", "student", "text", "2 üzeri 3 çarpı 2 üzeri 4 kaç eder?", "at", seen - 1200),
                o("role", "merakli", "text", "Tabanlar aynı olduğu için üsleri toplarız: 2 üzeri 7, yani 128.", "at", seen - 1180),
                o("role", "student", "text", "Karekök 72 nasıl sadeleşir?", "at", seen - 600),
                o("role", "merakli", "text", "72'yi 36 çarpı 2 diye yaz; sonuç 6 kök 2.", "at", seen - 590)),
            "snapshots", List.of(o("at", seen - 300, "active_app", "Meraklı", "title", "Meraklı · Matematik"), o("at", seen - 900, "active_app", "Google Chrome", "title", "Üslü sayılar - Video")),
            "command", null));
    }

    static void phone(String student, String deviceId, String name, long seen) {
        phones.add(o("student_id", student, "device_id", deviceId, "name", name, "platform", "android", "last_seen", seen, "sharing", true, "focus", false,
            "topic", "Matematik · Üslü ifadeler", "capabilities", o("usage", true, "lock", true, "managed", false),
            "apps", List.of(o("name", "Meraklı", "package", "com.mimetro.app", "seconds", 2100), o("name", "YouTube", "package", "com.google.android.youtube", "seconds", 1260),
                o("name", "Oyun", "package", "com.example.game", "seconds", 900)),
            "blocked", new JSONArray(), "conversation", List.of(o("role", "user", "text", "Üslü sayılarda çarpma nasıl yapılır?"),
                o("role", "model", "text", "Tabanlar aynıysa üsleri toplarsın.")), "command", null));
    }

    // ---- accounts --------------------------------------------------------------------------------------------
    static JSONObject publicUser(JSONObject u) {
        return o("id", str(u, "id"), "email", str(u, "email"), "role", str(u, "role"), "fullName", str(u, "full_name"), "full_name", str(u, "full_name"),
            "gradeLevel", str(u, "grade_level"), "grade_level", str(u, "grade_level"));
    }

    static String startSession(Call c, JSONObject u) {
        String token = token();
        sessions.put(token, str(u, "id"));
        c.cookie = "dd_session=" + token + "; Path=/; Max-Age=2592000; Secure; HttpOnly; SameSite=Lax";
        return token;
    }

    static Object login(Call c) throws Fail {
        String email = c.b("email").toLowerCase(Locale.ROOT);
        if (email.isEmpty() || str(c.body, "password").isEmpty()) throw new Fail(400, "E-posta ve şifre gerekli.");
        JSONObject u = users.values().stream().filter(x -> str(x, "email").equalsIgnoreCase(email)).findFirst().orElse(null);
        if (u == null || !str(u, "password").equals(str(c.body, "password"))) throw new Fail(401, "E-posta veya şifre hatalı.");
        if (!u.optBoolean("confirmed")) throw new Fail(403, "Hesabını e-postana gönderilen bağlantıyla doğrulaman gerekiyor.");
        startSession(c, u);
        return o("user", publicUser(u));
    }

    static Object register(Call c) throws Fail {
        String email = c.b("email").toLowerCase(Locale.ROOT), role = c.b("role"), name = c.b("fullName").isEmpty() ? c.b("full_name") : c.b("fullName");
        if (!role.equals("ogrenci") && !role.equals("veli")) throw new Fail(403, "Bu rolle kayıt açılamaz.");
        if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Ad soyad ve geçerli bir e-posta gerekli.");
        if (str(c.body, "password").length() < 8) throw new Fail(400, "Şifre en az 8 karakter olmalı.");
        if (users.values().stream().anyMatch(x -> str(x, "email").equalsIgnoreCase(email))) throw new Fail(409, "Bu e-posta adresiyle kayıtlı bir hesap var.");
        String grade = c.b("gradeLevel");
        JSONObject u = user("u-" + id(), email, role, name, grade, role.equals("ogrenci") ? "MT-" + token().substring(0, 6).toUpperCase(Locale.ROOT) : "", "");
        set(u, "password", str(c.body, "password"), "track", grade.matches("\\d+") ? grade : grade.isEmpty() ? "" : "tyt");
        if (role.equals("ogrenci")) {
            policies.put(str(u, "id"), defaultPolicy());
            startSession(c, u);
            return o("has_session", true, "user", publicUser(u));
        }
        set(u, "confirmed", false);
        return o("has_session", false, "user", publicUser(u),
            "message", "Hesabın oluşturuldu. E-postana gönderilen bağlantıyla hesabını doğruladıktan sonra giriş yapabilirsin.");
    }

    static Object logout(Call c) {
        if (c.token != null) sessions.remove(c.token);
        c.cookie = "dd_session=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax";
        return o("ok", true);
    }

    static boolean linked(String parent, String student) { return links.getOrDefault(parent, Set.of()).contains(student); }
    static List<String> parentsOf(String student) {
        return links.entrySet().stream().filter(e -> e.getValue().contains(student)).map(Map.Entry::getKey).toList();
    }
    static String name(String userId) { return str(users.get(userId), "full_name"); }

    static JSONObject person(JSONObject u) {
        return o("id", str(u, "id"), "full_name", str(u, "full_name"), "role", str(u, "role"), "email", str(u, "email"), "grade_level", str(u, "grade_level"));
    }

    /** People the caller may see and write to. */
    static List<JSONObject> people(JSONObject me) {
        String id = str(me, "id"), role = str(me, "role");
        return users.values().stream().filter(u -> u.optBoolean("confirmed") && !str(u, "id").equals(id)).filter(u -> switch (role) {
            case "admin" -> true;
            case "ogretmen" -> !str(u, "role").equals("ogretmen");
            case "veli" -> Set.of("ogretmen", "admin").contains(str(u, "role")) || linked(id, str(u, "id"));
            default -> Set.of("ogretmen", "admin").contains(str(u, "role")) || linked(str(u, "id"), id);
        }).map(StubServer::person).toList();
    }

    static List<JSONObject> parentStudents(JSONObject parent) {
        return links.getOrDefault(str(parent, "id"), Set.of()).stream().map(users::get).map(StubServer::person).toList();
    }

    static Object matchParent(Call c) throws Fail {
        c.need("veli");
        String code = c.b("p_code");
        JSONObject student = users.values().stream().filter(u -> str(u, "role").equals("ogrenci") && !code.isEmpty() && str(u, "p_code").equalsIgnoreCase(code))
            .findFirst().orElseThrow(() -> new Fail(404, "Bu bağlantı koduyla bir öğrenci bulunamadı."));
        links.computeIfAbsent(str(c.me, "id"), k -> new LinkedHashSet<>()).add(str(student, "id"));
        return o("success", true, "student", person(student));
    }

    static Object usersPage(Call c) throws Fail {
        c.need("admin");
        List<JSONObject> all = users.values().stream().map(u -> {
            JSONObject membership = membership(str(u, "id"));
            return set(person(u), "teacher_id", str(u, "teacher_id"), "teacher_name", name(str(u, "teacher_id")), "confirmed", u.optBoolean("confirmed"),
                "p_code", str(u, "p_code"), "package_name", str(membership, "package_name"), "active", membership != null);
        }).toList();
        return page(all, c.q("offset"));
    }

    static JSONObject target(Call c) throws Fail {
        c.need("admin");
        JSONObject u = users.get(c.params.get("p0"));
        if (u == null) throw new Fail(404, "Kullanıcı bulunamadı.");
        return u;
    }

    static Object updateUser(Call c) throws Fail {
        JSONObject u = target(c);
        String role = c.b("role");
        if (!role.isEmpty() && !Set.of("ogrenci", "veli", "ogretmen", "admin").contains(role)) throw new Fail(400, "Geçersiz rol.");
        String email = c.b("email");
        if (!email.isEmpty() && users.values().stream().anyMatch(x -> x != u && str(x, "email").equalsIgnoreCase(email))) throw new Fail(409, "Bu e-posta adresiyle kayıtlı bir hesap var.");
        for (String key : List.of("full_name", "email", "role", "grade_level")) if (!c.b(key).isEmpty()) set(u, key, c.b(key));
        if (!c.b("fullName").isEmpty()) set(u, "full_name", c.b("fullName"));
        if (!c.b("gradeLevel").isEmpty()) set(u, "grade_level", c.b("gradeLevel"));
        if (c.body.has("confirmed")) set(u, "confirmed", c.body.optBoolean("confirmed"));
        audit(c.me, "Kullanıcı güncellendi", str(u, "full_name"));
        return o("user", publicUser(u));
    }

    static Object grantPackage(Call c) throws Fail {
        JSONObject u = target(c);
        if (!str(u, "role").equals("ogrenci")) throw new Fail(400, "Paket yalnızca öğrenciye tanımlanır.");
        String code = c.b("product_code"), cycle = c.b("billing_cycle").isEmpty() ? "monthly" : c.b("billing_cycle");
        JSONObject p = tables.get("packages").stream().filter(x -> str(x, "product_code").equals(code)).findFirst().orElseThrow(() -> new Fail(404, "Paket bulunamadı."));
        if (!cycle.equals("monthly") && !cycle.equals("yearly")) throw new Fail(400, "Ödeme dönemi aylık ya da yıllık olmalı.");
        if (cycle.equals("yearly") && !p.optBoolean("annual_enabled")) throw new Fail(400, "Bu paket yıllık verilmiyor.");
        long t = now();
        subscription(str(u, "id"), code, cycle, p.optBoolean("trial") ? "trial" : "active", t, t + 86400L * (cycle.equals("yearly") ? 365 : Math.max(1, p.optInt("duration_days", 30))));
        audit(c.me, "Paket tanımlandı", str(u, "full_name") + " · " + str(p, "name"));
        return o("subscription", membership(str(u, "id")));
    }

    static Object assignTeacher(Call c) throws Fail {
        c.need("admin");
        JSONObject s = users.get(c.b("student_id")), t = users.get(c.b("teacher_id"));
        if (s == null || !str(s, "role").equals("ogrenci")) throw new Fail(404, "Öğrenci bulunamadı.");
        if (t == null || !str(t, "role").equals("ogretmen")) throw new Fail(404, "Öğretmen bulunamadı.");
        set(s, "teacher_id", str(t, "id"));
        audit(c.me, "Öğretmen atandı", str(s, "full_name") + " → " + str(t, "full_name"));
        return o("ok", true, "student", set(person(s), "teacher_id", str(t, "id"), "teacher_name", str(t, "full_name")));
    }

    static void audit(JSONObject actor, String action, String target) {
        row("audit_log", "action", action, "actor_id", str(actor, "id"), "actor_name", str(actor, "full_name"), "target", target);
    }

    /** The student's membership in force (active or trial), or null. */
    static JSONObject membership(String student) {
        return tables.get("subscriptions").stream().filter(s -> str(s, "user_id").equals(student) && s.optBoolean("active")).reduce((a, b) -> b).orElse(null);
    }

    // ---- records ---------------------------------------------------------------------------------------------
    static boolean visible(JSONObject me, String table, JSONObject row) {
        String id = str(me, "id"), role = str(me, "role"), owner = str(row, "user_id");
        switch (table) {
            case "notifications": return str(row, "recipient_id").equals(id) && !row.optBoolean("dismissed");
            case "conversations": return members(row).contains(id);
            case "courses", "video_lessons", "live_classes": return true;
            case "packages": return role.equals("admin") || str(row, "active").equals("true");
            case "question_bank": return !role.equals("ogrenci") || str(row, "verified").equals("true");
            case "support_tickets": return role.equals("admin") || owner.equals(id);
            case "audit_log": return role.equals("admin");
            default:
                return switch (role) {
                    case "admin" -> true;
                    case "ogrenci" -> owner.equals(id);
                    case "veli" -> linked(id, owner);
                    default -> str(row, "teacher_id").equals(id) || str(users.get(owner), "teacher_id").equals(id);
                };
        }
    }

    static List<String> members(JSONObject conversation) {
        JSONArray m = conversation.optJSONArray("members");
        List<String> out = new ArrayList<>();
        for (int i = 0; m != null && i < m.length(); i++) out.add(m.optString(i));
        return out;
    }

    static List<JSONObject> visibleRows(JSONObject me, String table) {
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> rows = tables.get(table);
        for (int i = rows.size() - 1; i >= 0; i--) if (visible(me, table, rows.get(i))) out.add(table.equals("conversations") ? conversationView(me, rows.get(i)) : copy(rows.get(i)));
        if (table.equals("conversations")) out.sort((a, b) -> Long.compare(b.optLong("updated_at"), a.optLong("updated_at")));
        if (table.equals("study_sessions")) out.sort((a, b) -> str(b, "started_at").compareTo(str(a, "started_at")));
        if (table.equals("packages")) Collections.reverse(out);   // the catalogue in its own order
        return out;
    }

    static JSONObject page(List<JSONObject> all, String offsetText) throws Fail {
        int offset;
        try { offset = offsetText.isEmpty() ? 0 : Integer.parseInt(offsetText); } catch (NumberFormatException e) { throw new Fail(400, "Geçersiz sayfa."); }
        if (offset < 0) throw new Fail(400, "Geçersiz sayfa.");
        List<JSONObject> slice = all.subList(Math.min(offset, all.size()), Math.min(offset + PAGE, all.size()));
        return o("data", new ArrayList<>(slice), "count", all.size(), "offset", offset, "limit", PAGE, "has_more", offset + PAGE < all.size());
    }

    static Object records(Call c) throws Fail {
        String table = c.q("table");
        if (!TABLE_ROLES.containsKey(table)) throw new Fail(400, "Bilinmeyen tablo: " + table);
        if (!TABLE_ROLES.get(table).contains(c.role())) throw new Fail(403, "Bu kayıtları görme yetkin yok.");
        if (table.equals("messages")) {
            JSONObject conv = conversationFor(c.me, c.q("conversation_id"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject m : tables.get("messages")) if (str(m, "conversation_id").equals(str(conv, "id")))
                out.add(0, set(copy(m), "mine", str(m, "sender_id").equals(str(c.me, "id"))));
            return page(out, c.q("offset"));
        }
        return page(visibleRows(c.me, table), c.q("offset"));
    }

    static JSONObject find(JSONObject me, String table, String id) throws Fail {
        if (!TABLE_ROLES.containsKey(table)) throw new Fail(400, "Bilinmeyen tablo: " + table);
        for (JSONObject r : tables.get(table)) if (str(r, "id").equals(id) && visible(me, table, r)) return r;
        throw new Fail(404, "Kayıt bulunamadı.");
    }

    static Object save(Call c) throws Fail {
        String table = c.b("table"), rowId = c.b("id");
        String[] spec = FIELDS.get(table);
        if (spec == null) throw new Fail(400, "Bu tablo uygulamadan düzenlenmez.");
        if (!Arrays.asList(spec[0].split(" ")).contains(c.role())) throw new Fail(403, "Bu kaydı düzenleme yetkin yok.");
        JSONObject values = c.body.optJSONObject("values");
        if (values == null) throw new Fail(400, "Kaydedilecek alanlar eksik.");
        JSONObject existing = rowId.isEmpty() ? null : find(c.me, table, rowId);
        if (existing != null && table.equals("support_tickets") && !c.role().equals("admin")) throw new Fail(403, "Destek talebi yalnızca yönetici tarafından güncellenir.");
        if (existing != null && c.role().equals("ogretmen") && !str(existing, "teacher_id").equals(str(c.me, "id"))) throw new Fail(403, "Yalnızca kendi kayıtlarını düzenleyebilirsin.");
        JSONObject clean = new JSONObject();
        for (int i = 1; i < spec.length; i++) {
            String f = spec[i], key = f.replaceAll("[*#=].*", ""), value = str(values, key).trim();
            if (f.contains("*") && value.isEmpty()) throw new Fail(400, "Zorunlu alan boş: " + key);
            if (value.isEmpty()) { set(clean, key, ""); continue; }
            if (f.contains("#") && !value.matches("\\d+(\\.\\d+)?")) throw new Fail(400, "Sayı bekleniyor: " + key);
            if (f.contains("=") && !Arrays.asList(f.substring(f.indexOf('=') + 1).split("\\|")).contains(value)) throw new Fail(400, "Geçersiz seçim: " + key);
            set(clean, key, value);
        }
        String owner = str(clean, "user_id");
        if (Set.of("daily_tasks", "notes", "wrong_questions").contains(table) || (table.equals("schedule_slots") && c.role().equals("ogrenci"))) set(clean, "user_id", str(c.me, "id"));
        else if (Set.of("homework", "schedule_slots").contains(table) && !owner.isEmpty()) {
            JSONObject s = users.get(owner);
            if (s == null || !str(s, "role").equals("ogrenci")) throw new Fail(400, "Öğrenci bulunamadı.");
            set(clean, "student_name", str(s, "full_name"));
        }
        JSONObject saved;
        if (existing != null) {
            for (String key : clean.keySet()) set(existing, key, clean.opt(key));
            saved = set(existing, "updated_at", now());
        } else {
            saved = row(table, "status", switch (table) { case "homework" -> "bekliyor"; case "daily_tasks" -> "planned"; case "support_tickets" -> "open";
                case "live_classes" -> "planned"; default -> ""; });
            for (String key : clean.keySet()) set(saved, key, clean.opt(key));
            if (Set.of("ogretmen", "admin").contains(c.role()) && !table.equals("packages")) set(saved, "teacher_id", c.role().equals("ogretmen") ? str(c.me, "id") : "", "teacher_name", c.role().equals("ogretmen") ? str(c.me, "full_name") : "");
            if (table.equals("support_tickets")) set(saved, "user_id", str(c.me, "id"), "user_name", str(c.me, "full_name"));
            if (table.equals("live_classes")) set(saved, "room_code", "oda-" + str(saved, "id"), "meeting_provider", "livekit");
            if (table.equals("packages")) set(saved, "product_code", "paket-" + str(saved, "id"), "routes", o("web", "https://studyapp.example/paketler/paket-" + str(saved, "id")));
            if (table.equals("homework")) {
                for (String to : concat(List.of(owner), parentsOf(owner)))
                    notify(to, owner, "homework_assigned", "Yeni ödev", str(saved, "title"), str(saved, "subject"), "", str(saved, "id"));
            }
        }
        if (c.role().equals("admin")) audit(c.me, existing == null ? "Kayıt eklendi" : "Kayıt güncellendi", table + " · " + str(saved, "id"));
        return o("data", copy(saved));
    }

    static List<String> concat(List<String> a, List<String> b) { List<String> out = new ArrayList<>(a); out.addAll(b); return out; }

    static Object action(Call c) throws Fail {
        String table = c.b("table"), act = c.b("action"), me = str(c.me, "id");
        JSONObject r = find(c.me, table, c.b("id"));
        boolean owner = c.role().equals("admin") || str(r, "user_id").equals(me) || str(r, "teacher_id").equals(me);
        switch (act + " " + table) {
            case "read conversations" -> { for (JSONObject m : tables.get("messages")) if (str(m, "conversation_id").equals(str(r, "id")) && !str(m, "sender_id").equals(me)) set(m, "read", true); }
            case "read notifications" -> set(r, "read", true);
            case "dismiss notifications" -> set(r, "read", true, "dismissed", true);
            case "complete homework", "done homework" -> {
                if (!owner) throw new Fail(403, "Bu ödevi yalnızca öğrencisi veya öğretmeni tamamlayabilir.");
                set(r, "status", "tamamlandi", "completed_at", iso(now()));
                String s = str(r, "user_id");
                for (String to : concat(List.of(str(r, "teacher_id")), parentsOf(s))) if (!to.isEmpty() && !to.equals(me))
                    notify(to, s, "homework_completed", "Ödev tamamlandı", name(s) + " " + str(r, "title") + " ödevini tamamladı.", str(r, "subject"), "", str(r, "id"));
            }
            case "reopen homework" -> { if (!owner) throw new Fail(403, "Bu işlem için yetkin yok."); set(r, "status", "bekliyor"); }
            case "complete daily_tasks", "done daily_tasks" -> set(r, "status", "done");
            case "reopen daily_tasks" -> set(r, "status", "planned");
            case "close support_tickets" -> set(r, "status", "closed");
            case "cancel live_classes" -> { if (!owner) throw new Fail(403, "Bu işlem için yetkin yok."); set(r, "status", "cancelled"); }
            default -> {
                if (!act.equals("delete") || table.equals("conversations") || table.equals("notifications")) throw new Fail(400, "Bu işlem desteklenmiyor: " + act);
                if (!owner || FIELDS.get(table) == null || !Arrays.asList(FIELDS.get(table)[0].split(" ")).contains(c.role())) throw new Fail(403, "Bu kaydı silme yetkin yok.");
                tables.get(table).remove(r);
            }
        }
        if (c.role().equals("admin")) audit(c.me, "İşlem: " + act, table + " · " + str(r, "id"));
        return o("ok", true, "data", copy(r));
    }

    // ---- messages --------------------------------------------------------------------------------------------
    static String conversation(String a, String b) {
        for (JSONObject r : tables.get("conversations")) if (members(r).containsAll(List.of(a, b))) return str(r, "id");
        return str(row("conversations", "members", List.of(a, b), "updated_at", now()), "id");
    }

    static JSONObject chatMessage(String conversation, String sender, String text, long at, boolean read) {
        JSONObject m = row("messages", "conversation_id", conversation, "sender_id", sender, "sender_name", name(sender), "text", text, "read", read, "created_at", at);
        for (JSONObject c : tables.get("conversations")) if (str(c, "id").equals(conversation)) set(c, "updated_at", at, "last_message", text);
        return m;
    }

    static JSONObject conversationView(JSONObject me, JSONObject conv) {
        String id = str(me, "id"), peer = members(conv).stream().filter(m -> !m.equals(id)).findFirst().orElse(id);
        long unread = tables.get("messages").stream().filter(m -> str(m, "conversation_id").equals(str(conv, "id")) && !str(m, "sender_id").equals(id) && !m.optBoolean("read")).count();
        return o("id", str(conv, "id"), "peer_id", peer, "peer_name", name(peer), "full_name", name(peer), "peer_role", str(users.get(peer), "role"),
            "last_message", str(conv, "last_message"), "unread", unread, "updated_at", conv.optLong("updated_at"));
    }

    static JSONObject conversationFor(JSONObject me, String id) throws Fail {
        for (JSONObject r : tables.get("conversations")) if (str(r, "id").equals(id) && members(r).contains(str(me, "id"))) return r;
        throw new Fail(404, "Konuşma bulunamadı.");
    }

    static Object message(Call c) throws Fail {
        String peer = c.b("peer_id"), text = c.b("text"), request = c.b("request_id");
        if (text.isEmpty()) throw new Fail(400, "Mesaj boş olamaz.");
        if (text.length() > 4000) throw new Fail(400, "Mesaj en fazla 4000 karakter olabilir.");
        if (people(c.me).stream().noneMatch(p -> str(p, "id").equals(peer))) throw new Fail(404, "Bu kişiye mesaj gönderilemez.");
        String key = "message:" + str(c.me, "id") + ":" + request;
        if (!request.isEmpty() && done.containsKey(key)) return done.get(key);
        String conv = conversation(str(c.me, "id"), peer);
        JSONObject answer = o("conversation_id", conv, "message", copy(chatMessage(conv, str(c.me, "id"), text, now(), false)));
        if (!request.isEmpty()) done.put(key, answer);
        return answer;
    }

    // ---- notifications ---------------------------------------------------------------------------------------
    static void notify(String to, String student, String kind, String title, String body, String subject, String topic, String homework) {
        if (to.isEmpty()) return;
        row("notifications", "recipient_id", to, "student_id", student, "student_name", name(student), "kind", kind, "title", title, "body", body,
            "subject", subject, "topic", topic, "homework_id", homework, "read", false, "dismissed", false);
    }

    static Object pushToken(Call c) throws Fail {
        String token = c.b("token");
        if (token.isEmpty()) throw new Fail(400, "Bildirim anahtarı eksik.");
        pushTokens.removeIf(t -> str(t, "token").equals(token));
        pushTokens.add(o("user_id", str(c.me, "id"), "token", token, "platform", c.b("platform").isEmpty() ? "android" : c.b("platform"), "at", now()));
        return o("ok", true);
    }

    // ---- learning --------------------------------------------------------------------------------------------
    static JSONObject learningProfile(JSONObject s) {
        String id = str(s, "id");
        List<JSONObject> attempts = tables.get("exam_attempts").stream().filter(a -> str(a, "user_id").equals(id)).toList();
        int seconds = tables.get("study_sessions").stream().filter(x -> str(x, "user_id").equals(id)).mapToInt(x -> x.optInt("seconds")).sum();
        return o("track", str(s, "track"), "grade_level", str(s, "grade_level"), "full_name", str(s, "full_name"), "study_seconds", seconds,
            "exam_count", attempts.size(), "average_net", attempts.stream().mapToDouble(a -> a.optDouble("net")).average().orElse(0),
            "weak_topics", tables.get("weak_topics").stream().filter(w -> str(w, "user_id").equals(id)).map(StubServer::copy).toList(),
            "goal", goals.getOrDefault(id, new JSONObject()), "membership", membership(id));
    }

    static final Set<String> TRACKS = Set.of("preschool", "tyt", "ayt", "lgs", "kpss-lisans", "kpss-onlisans", "kpss-ortaogretim");

    static Object saveTrack(Call c) throws Fail {
        String track = c.b("track");
        if (!TRACKS.contains(track) && !track.matches("([1-9]|1[0-2])")) throw new Fail(400, "Geçersiz öğrenme rotası.");
        set(c.student(), "track", track);
        return learningProfile(c.me);
    }

    static Object catalog(Call c) throws Fail {
        String track = str(c.student(), "track");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : units) if (track.isEmpty() || u.optJSONArray("tracks").toString().contains("\"" + track + "\"")) out.add(copy(u));
        return o("track", track, "units", out);
    }

    static Object quizSession(Call c) throws Fail {
        c.student();
        int count = Math.max(1, Math.min(50, c.body.optInt("count", 20)));
        List<JSONObject> pool = new ArrayList<>(visibleRows(c.me, "question_bank"));
        Collections.shuffle(pool, RANDOM);
        List<JSONObject> questions = new ArrayList<>();
        for (JSONObject q : pool.subList(0, Math.min(count, pool.size()))) {
            JSONObject shown = copy(q);
            shown.remove("correct_answer");
            questions.add(shown);
        }
        if (questions.isEmpty()) throw new Fail(404, "Soru bankasında yayında soru yok.");
        return o("session_id", id(), "mode", c.b("mode"), "questions", questions);
    }

    static Object quizSubmit(Call c) throws Fail {
        JSONObject s = c.student(), answers = c.body.optJSONObject("answers");
        if (answers == null || answers.length() == 0) throw new Fail(400, "Cevap bulunamadı.");
        String key = "quiz:" + str(s, "id") + ":" + c.b("request_id");
        if (!c.b("request_id").isEmpty() && done.containsKey(key)) return done.get(key);
        int correct = 0, wrong = 0, empty = 0;
        String lesson = "";
        List<JSONObject> review = new ArrayList<>();
        for (String qid : answers.keySet()) {
            JSONObject q = find(c.me, "question_bank", qid);
            String given = str(answers, qid).trim().toUpperCase(Locale.ROOT), right = str(q, "correct_answer");
            if (lesson.isEmpty()) lesson = str(q, "lesson_name");
            if (given.isEmpty()) empty++; else if (given.equals(right)) correct++; else wrong++;
            review.add(o("question_id", qid, "answer", given, "correct_answer", right, "correct", given.equals(right)));
        }
        double net = Math.round((correct - wrong / 4.0) * 100) / 100.0;
        int total = answers.length();
        JSONObject attempt = row("exam_attempts", "exam_name", "Soru bankası testi", "subject", lesson, "correct", correct, "wrong", wrong, "empty", empty,
            "net", net, "total", total, "score", Math.round(correct * 100.0 / total), "taken_at", day(now()), "user_id", str(s, "id"));
        JSONObject answer = o("result", set(copy(attempt), "answers", review));
        if (!c.b("request_id").isEmpty()) done.put(key, answer);
        return answer;
    }

    static Object saveGoal(Call c) throws Fail {
        JSONObject s = c.student();
        String net = c.b("target_net"), date = c.b("target_exam_date");
        if (!net.matches("\\d+(\\.\\d+)?") || Double.parseDouble(net) > 120) throw new Fail(400, "Hedef net 0 ile 120 arasında bir sayı olmalı.");
        if (!date.isEmpty() && !date.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Fail(400, "Tarih YYYY-AA-GG biçiminde olmalı.");
        JSONObject goal = o("target_net", net, "target_school", c.b("target_school"), "target_exam_date", date, "updated_at", now());
        goals.put(str(s, "id"), goal);
        return o("goal", goal);
    }

    static Object study(Call c) throws Fail {
        JSONObject s = c.student();
        int minutes = c.body.optInt("minutes", -1);
        if (minutes < 1 || minutes > 600) throw new Fail(400, "Süre 1 ile 600 dakika arasında olmalı.");
        String key = "study:" + str(s, "id") + ":" + c.b("request_id");
        if (!c.b("request_id").isEmpty() && done.containsKey(key)) return done.get(key);
        JSONObject answer = o("session", copy(session(str(s, "id"), c.b("subject").isEmpty() ? "Genel" : c.b("subject"), "Odak zamanı", now() - minutes * 60L, minutes * 60, "focus")));
        if (!c.b("request_id").isEmpty()) done.put(key, answer);
        return answer;
    }

    /** StudyActivity's start / heartbeat / end: keeps the student's current study and its study_sessions row. */
    static Object studyActivity(Call c) throws Fail {
        JSONObject s = c.student();
        String student = str(s, "id"), event = c.b("event"), sid = c.b("session_id");
        if (!c.b("student_id").equals(student)) throw new Fail(403, "Başka bir öğrenci adına çalışma bildirilemez.");
        if (sid.isEmpty() || !Set.of("start", "heartbeat", "end").contains(event)) throw new Fail(400, "Geçersiz çalışma bildirimi.");
        long at = c.body.optLong("queued_at", now());
        JSONObject row = tables.get("study_sessions").stream().filter(r -> str(r, "session_id").equals(sid)).findFirst().orElse(null);
        if (row == null) {
            row = set(session(student, c.b("subject").isEmpty() ? "Meraklı" : c.b("subject"), c.b("topic"), at, 0, "merakli_mobile"), "session_id", sid);
            for (String p : parentsOf(student))
                notify(p, student, "start", "", name(student) + " derse başladı.", str(row, "subject"), c.b("topic"), "");
        }
        int seconds = (int) Math.max(0, at - Instant.parse(str(row, "started_at")).getEpochSecond());
        set(row, "seconds", seconds, "measured_seconds", seconds, "duration_minutes", seconds / 60, "topic", c.b("topic").isEmpty() ? str(row, "topic") : c.b("topic"));
        if (event.equals("end")) {
            if (str(row, "ended_at").isEmpty()) for (String p : parentsOf(student))
                notify(p, student, "end", "", name(student) + " çalışmasını bitirdi.", str(row, "subject"), str(row, "topic"), "");
            set(row, "ended_at", iso(at));
            live.remove(student);
        } else {
            live.put(student, o("session_id", sid, "activity", "study", "subject", str(row, "subject"), "topic", str(row, "topic"),
                "device_id", c.b("device_id"), "started_at", str(row, "started_at"), "last_seen", now()));
        }
        return o("ok", true, "session", copy(row));
    }

    static JSONObject current(String student) {
        JSONObject cur = live.get(student);
        return cur == null || now() - cur.optLong("last_seen") > 180 ? null : copy(cur);
    }

    // ---- live classes ----------------------------------------------------------------------------------------
    static Object liveSession(Call c) throws Fail {
        JSONObject lc = find(c.me, "live_classes", c.b("live_class_id"));
        if (!Set.of("planned", "live").contains(str(lc, "status"))) throw new Fail(409, "Bu ders için katılım kapalı.");
        long t = now();
        return o("resource", o("live_class_id", str(lc, "id"), "title", str(lc, "title"), "provider", str(lc, "meeting_provider"), "room_code", str(lc, "room_code"),
            "join_url", "https://studyapp.example/canli/" + str(lc, "room_code") + "?t=" + token().substring(0, 24), "expires_at", iso(t + 600),
            "client_request_id", c.b("client_request_id"), "participant", str(c.me, "full_name")));
    }

    static Object livekitToken(Call c) throws Fail {
        String room = c.b("roomCode");
        JSONObject lc = tables.get("live_classes").stream().filter(r -> !room.isEmpty() && str(r, "room_code").equals(room) && visible(c.me, "live_classes", r))
            .findFirst().orElseThrow(() -> new Fail(404, "Canlı ders odası bulunamadı."));
        if (!str(lc, "meeting_provider").equals("livekit")) throw new Fail(409, "Bu ders LiveKit sınıfı kullanmıyor.");
        // The token is 128 random hex characters rather than a signed JWT, so a real LiveKit
        // server would refuse it; the url is the same fixed address for every room.
        return o("token", token() + token(), "url", "wss://live.mimetro.example", "room", room, "title", str(lc, "title"), "identity", str(c.me, "id"), "expires_at", iso(now() + 3600));
    }

    // ---- parents: reports and policy ---------------------------------------------------------------------------
    static JSONObject studentReport(JSONObject me, String student) throws Fail {
        JSONObject s = users.get(student);
        boolean allowed = s != null && str(s, "role").equals("ogrenci") && switch (str(me, "role")) {
            case "ogrenci" -> student.equals(str(me, "id"));
            case "veli" -> linked(str(me, "id"), student);
            default -> true;
        };
        if (!allowed) throw new Fail(404, "Öğrenci bulunamadı.");
        JSONObject admin = users.get("u-admin");
        Function<String, List<JSONObject>> of = table -> visibleRows(admin, table).stream().filter(r -> str(r, "user_id").equals(student)).toList();
        List<JSONObject> sessionsOf = of.apply("study_sessions"), homework = of.apply("homework"), attempts = of.apply("exam_attempts");
        LocalDate today = LocalDate.now(TR), monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        int todaySeconds = 0, weekSeconds = 0;
        Map<String, int[]> bySubject = new LinkedHashMap<>();   // subject -> seconds, lessons
        for (JSONObject r : sessionsOf) {
            LocalDate d = LocalDate.parse(str(r, "studied_on"));
            if (d.equals(today)) todaySeconds += r.optInt("seconds");
            if (!d.isBefore(monday) && !d.isAfter(today)) weekSeconds += r.optInt("seconds");
            int[] sum = bySubject.computeIfAbsent(str(r, "subject"), k -> new int[2]);
            sum[0] += r.optInt("seconds");
            if (!str(r, "ended_at").isEmpty()) sum[1]++;
        }
        List<JSONObject> subjects = new ArrayList<>();
        for (Map.Entry<String, int[]> e : bySubject.entrySet()) {
            JSONObject subject = o("subject", e.getKey(), "seconds", e.getValue()[0], "lessons", e.getValue()[1]);
            for (JSONObject p : of.apply("subject_performance")) if (str(p, "subject").equals(e.getKey())) set(subject, "score", p.optInt("success_rate"));
            subjects.add(subject);
        }
        long finished = homework.stream().filter(h -> str(h, "status").equals("tamamlandi")).count();
        List<JSONObject> notices = new ArrayList<>();
        for (JSONObject n : visibleRows(me, "notifications")) if (str(n, "student_id").equals(student)) notices.add(n);
        JSONObject report = o("student", person(s), "track", str(s, "track"), "current", current(student),
            "today_seconds", todaySeconds, "week_seconds", weekSeconds, "lessons_completed", sessionsOf.stream().filter(r -> !str(r, "ended_at").isEmpty()).count(),
            "homework_done", finished, "homework_pending", homework.size() - finished, "exam_count", attempts.size(),
            "average_net", attempts.stream().mapToDouble(a -> a.optDouble("net")).average().orElse(0),
            "sessions", sessionsOf, "subjects", subjects, "homework", homework, "exam_attempts", attempts,
            "subject_performance", of.apply("subject_performance"), "weak_topics", of.apply("weak_topics"),
            "ai_profile", of.apply("student_ai_profile").stream().findFirst().orElse(null), "notifications", notices, "goal", goals.getOrDefault(student, new JSONObject()));
        // A missing quiz_average means no test was solved yet (ParentReport).
        if (!attempts.isEmpty()) set(report, "quiz_average", Math.round(attempts.stream().mapToDouble(a -> a.optDouble("correct") * 100 / Math.max(1, a.optInt("total"))).average().orElse(0)));
        return report;
    }

    static Object parentReport(Call c) throws Fail {
        String student = c.child("student_user_id");
        JSONObject report = studentReport(c.me, student);
        return set(report, "membership", membership(student), "desktop_count", desktops.stream().filter(d -> str(d, "student_id").equals(student)).count(),
            "phone_count", phones.stream().filter(d -> str(d, "student_id").equals(student)).count());
    }

    /** A trial membership (or none) gets no window controls. */
    static boolean windowControls(String student) {
        JSONObject m = membership(student);
        return m != null && !m.optBoolean("trial") && !str(m, "status").equals("trial");
    }

    static JSONObject policyAnswer(String student) {
        return o("student_user_id", student, "policy", copy(policies.computeIfAbsent(student, k -> new JSONObject())), "window_controls_allowed", windowControls(student));
    }

    static Object savePolicy(Call c) throws Fail {
        String student = c.child("student_user_id");
        JSONObject policy = policies.computeIfAbsent(student, k -> new JSONObject());
        for (String key : c.body.keySet()) {
            Object v = c.body.opt(key);
            if (key.equals("student_user_id")) continue;
            if (v instanceof JSONObject) throw new Fail(400, "Geçersiz ayar: " + key);
            if (key.endsWith("_minutes") && (!(v instanceof Number) && !String.valueOf(v).matches("\\d+") || Integer.parseInt(String.valueOf(v).replaceAll("\\..*", "")) > 720))
                throw new Fail(400, "Süre 0 ile 720 dakika arasında olmalı: " + key);
            if (key.equals("focus_mode") && Boolean.TRUE.equals(v) && !windowControls(student)) throw new Fail(403, "Deneme üyeliğinde pencere kontrolleri kullanılamaz.");
            set(policy, key, v);
        }
        set(policy, "updated_at", now());
        return policyAnswer(student);
    }

    // ---- desktop computers (state as last reported; commands recorded) ------------------------------------------
    static JSONObject commandView(JSONObject command) {
        if (command != null && str(command, "status").equals("pending") && now() - command.optLong("created_at") > 120) set(command, "status", "expired");
        return command == null ? null : copy(command);
    }

    static JSONObject monitor(String student) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : desktops) if (str(d, "student_id").equals(student)) {
            JSONObject last = null;
            for (JSONObject cmd : commands) if (str(cmd, "device_id").equals(str(d, "device_id"))) last = cmd;
            JSONObject view = copy(d);
            view.remove("snapshots");
            out.add(set(view, "command", commandView(last)));
        }
        List<JSONObject> sent = new ArrayList<>();
        for (JSONObject cmd : commands) if (str(cmd, "student_id").equals(student) && str(cmd, "kind").equals("desktop")) sent.add(commandView(cmd));
        return o("student_user_id", student, "devices", out, "commands", sent, "current", current(student), "window_controls_allowed", windowControls(student), "checked_at", now());
    }

    static JSONObject desktopOf(String student, String deviceId) throws Fail {
        for (JSONObject d : desktops) if (str(d, "student_id").equals(student) && str(d, "device_id").equals(deviceId)) return d;
        throw new Fail(404, "Bilgisayar bulunamadı.");
    }

    static Object desktopCommand(Call c) throws Fail {
        String student = c.child("student_user_id"), type = c.b("command_type"), request = c.b("request_id");
        JSONObject d = desktopOf(student, c.b("device_id"));
        if (type.isEmpty()) throw new Fail(400, "Komut türü eksik.");
        if (!d.optBoolean("online")) throw new Fail(409, "Bilgisayar çevrimdışı. Komut gönderilemedi.");
        if (Set.of("fullscreen", "minimize").contains(type) && !windowControls(student)) throw new Fail(403, "Pencere kontrolleri bu üyelikte kullanılamaz.");
        if (!c.b("run_id").isEmpty() && !c.b("run_id").equals(str(d, "run_id"))) throw new Fail(409, "Bilgisayardaki Meraklı oturumu değişti. Listeyi yenileyin.");
        for (JSONObject cmd : commands) if (!request.isEmpty() && str(cmd, "request_id").equals(request)) return o("command", commandView(cmd));
        JSONObject program = null;
        if (type.equals("close_program")) {
            for (JSONObject p : list(d.optJSONArray("open_programs"))) if (str(p, "id").equals(c.b("program_id"))) program = p;
            if (program == null) throw new Fail(409, "Program listesi değişti. Listeyi yenileyip tekrar seçin.");
        }
        JSONObject cmd = o("id", id(), "kind", "desktop", "student_id", student, "device_id", str(d, "device_id"), "run_id", str(d, "run_id"), "request_id", request,
            "command_type", type, "program_id", c.b("program_id"), "program_name", program == null ? "" : str(program, "name"), "status", "pending", "result", "",
            "sent_by", str(c.me, "id"), "created_at", now());
        commands.add(cmd);
        return o("command", copy(cmd));
    }

    /** The screen archive page's signal: answered from the computer's last reported snapshots. */
    static Object archiveLink(Call c) throws Fail {
        String student = c.child("student_user_id");
        JSONObject d = desktopOf(student, c.b("device_id"));
        if (!d.optBoolean("archive_peer")) throw new Fail(409, "Bu bilgisayar ekran arşivi paylaşmıyor.");
        if (!d.optBoolean("online")) throw new Fail(409, "Bilgisayar çevrimdışı.");
        return o("ok", true, "type", c.b("type").isEmpty() ? "snapshots" : c.b("type"), "device_id", str(d, "device_id"), "device_name", str(d, "device_name"),
            "snapshots", d.optJSONArray("snapshots"), "at", now());
    }

    // ---- mobile devices (the student's phone reports, the parent sends commands) ----------------------------------
    static JSONObject phoneView(JSONObject p) {
        JSONObject last = null;
        for (JSONObject cmd : commands) if (str(cmd, "device_id").equals(str(p, "device_id"))) last = cmd;
        return set(copy(p), "online", p.optBoolean("sharing") && now() - p.optLong("last_seen") <= 180,
            "allowed", windowControls(str(p, "student_id")), "command", commandView(last));
    }

    static List<JSONObject> phoneList(String student) {
        return phones.stream().filter(p -> str(p, "student_id").equals(student)).map(StubServer::phoneView).toList();
    }

    static Object phoneCommand(Call c) throws Fail {
        String student = c.child("student_id"), type = c.b("type");
        JSONObject p = phones.stream().filter(x -> str(x, "student_id").equals(student) && str(x, "device_id").equals(c.b("device_id"))).findFirst()
            .orElseThrow(() -> new Fail(404, "Mobil cihaz bulunamadı."));
        JSONObject view = phoneView(p);
        if (!Set.of("focus", "lock", "restrict").contains(type)) throw new Fail(400, "Bilinmeyen komut: " + type);
        if (!view.optBoolean("online")) throw new Fail(409, "Cihaz çevrimdışı. Komut gönderilemedi.");
        if (!view.optBoolean("allowed")) throw new Fail(403, "Deneme üyeliğinde cihaz kontrolleri kullanılamaz.");
        if (type.equals("restrict") && c.b("package").isEmpty()) throw new Fail(400, "Uygulama paketi eksik.");
        JSONObject cmd = o("id", id(), "kind", "mobile", "student_id", student, "device_id", str(p, "device_id"), "type", type, "enabled", c.body.optBoolean("enabled"),
            "package", c.b("package"), "status", "pending", "result", "", "sent_by", str(c.me, "id"), "created_at", now());
        commands.add(cmd);
        return o("command", copy(cmd));
    }

    static JSONObject ownPhone(Call c, String deviceId) throws Fail {
        c.student();
        if (deviceId.isEmpty()) throw new Fail(400, "Cihaz kimliği eksik.");
        for (JSONObject p : phones) if (str(p, "device_id").equals(deviceId)) {
            if (!str(p, "student_id").equals(str(c.me, "id"))) throw new Fail(403, "Bu cihaz başka bir hesaba bağlı.");
            return p;
        }
        return null;
    }

    static List<JSONObject> pendingFor(JSONObject p) {
        List<JSONObject> out = new ArrayList<>();
        if (p != null) for (JSONObject cmd : commands) if (str(cmd, "device_id").equals(str(p, "device_id")) && str(commandView(cmd), "status").equals("pending")) out.add(copy(cmd));
        return out;
    }

    /** The phone's report (MerakliDeviceControl): sharing, topic, conversation, app usage, capabilities; answers its pending commands. */
    static Object phoneReport(Call c) throws Fail {
        String deviceId = c.b("device_id");
        JSONObject p = ownPhone(c, deviceId);
        if (p == null) { p = o("student_id", str(c.me, "id"), "device_id", deviceId, "platform", "android", "command", null); phones.add(p); }
        for (String key : List.of("name", "platform", "sharing", "focus", "topic", "capabilities", "apps", "blocked", "conversation"))
            if (c.body.has(key)) set(p, key, c.body.opt(key));
        if (str(p, "name").isEmpty()) set(p, "name", "Android cihaz");
        set(p, "last_seen", now());
        JSONObject ack = c.body.optJSONObject("ack");
        if (ack != null && ownCommand(p, str(ack, "command_id"))) acknowledge(str(ack, "command_id"), str(ack, "result"), str(ack, "status"));
        return o("device", phoneView(p), "commands", pendingFor(p), "policy", policyAnswer(str(c.me, "id")));
    }

    static Object phoneResult(Call c) throws Fail {
        JSONObject p = ownPhone(c, c.b("device_id"));
        if (p == null) throw new Fail(404, "Cihaz bulunamadı.");
        if (!ownCommand(p, c.b("command_id"))) throw new Fail(404, "Komut bulunamadı.");
        JSONObject cmd = acknowledge(c.b("command_id"), c.b("result"), c.b("status"));
        set(p, "last_seen", now());
        return o("command", copy(cmd), "device", phoneView(p));
    }

    static boolean ownCommand(JSONObject phone, String commandId) {
        return commands.stream().anyMatch(x -> str(x, "id").equals(commandId) && str(x, "device_id").equals(str(phone, "device_id")));
    }

    /** A device's answer to a command (the phone through its ack; a test for a desktop, which this server does not play). */
    static JSONObject acknowledge(String commandId, String result, String status) {
        for (JSONObject cmd : commands) if (str(cmd, "id").equals(commandId)) {
            set(cmd, "status", status.isEmpty() ? "acknowledged" : status, "result", result.isEmpty() ? "applied" : result, "acknowledged_at", now());
            boolean ok = !Set.of("uygulanamadı", "failed").contains(str(cmd, "status"))
                && !Set.of("not_running", "blocked", "stale", "needs_attention", "failed").contains(str(cmd, "result"));
            for (JSONObject p : phones) if (ok && str(p, "device_id").equals(str(cmd, "device_id"))) {
                if (str(cmd, "type").equals("focus")) set(p, "focus", cmd.optBoolean("enabled"));
                if (str(cmd, "type").equals("restrict")) {
                    Set<String> blocked = new LinkedHashSet<>();
                    for (int i = 0; p.optJSONArray("blocked") != null && i < p.optJSONArray("blocked").length(); i++) blocked.add(p.optJSONArray("blocked").optString(i));
                    if (cmd.optBoolean("enabled")) blocked.add(str(cmd, "package")); else blocked.remove(str(cmd, "package"));
                    set(p, "blocked", new JSONArray(blocked));
                }
            }
            for (JSONObject d : desktops) if (ok && str(d, "device_id").equals(str(cmd, "device_id"))) {
                if (str(cmd, "command_type").equals("close_program")) {
                    JSONArray kept = new JSONArray();
                    for (JSONObject w : list(d.optJSONArray("open_programs"))) if (!str(w, "name").equals(str(cmd, "program_name"))) kept.put(w);
                    set(d, "open_programs", kept);
                }
                if (str(cmd, "command_type").equals("close")) set(d, "active_app", "", "activity", "closing");
            }
            return cmd;
        }
        return null;
    }

    // ---- Meraklı: chat stream and cloud voice ----------------------------------------------------------------
    /**
     * An AI tutor can't be had here: the answer is a plain stand-in built from the question and the history the app
     * sends, streamed as NDJSON {"delta": ...} pieces and a final {"done": true, "text": ...} carrying the last piece.
     */
    static Object chat(Call c) throws Fail {
        c.student();
        String question = c.b("text");
        if (question.isEmpty()) throw new Fail(400, "Soru boş olamaz.");
        List<JSONObject> history = list(c.body.optJSONArray("history"));
        String earlier = "";
        for (JSONObject turn : history) if (str(turn, "role").equals("user")) earlier = str(turn, "text");
        String topic = question.length() > 80 ? question.substring(0, 80) + "…" : question;
        StringBuilder answer = new StringBuilder("Güzel soru! «").append(topic).append("» üzerine birlikte düşünelim.\n");
        if (!earlier.isEmpty()) answer.append("Az önce «").append(earlier.length() > 60 ? earlier.substring(0, 60) + "…" : earlier)
            .append("» diye sormuştun; bu soruyu onunla bağlayarak ilerleyelim.\n");
        for (JSONObject u : units) {
            String key = str(u, "title").split(" ")[0].toLowerCase(new Locale("tr"));
            if (question.toLowerCase(new Locale("tr")).contains(key)) { answer.append("İpucu (").append(str(u, "title")).append("): ").append(str(u, "summary")).append("\n"); break; }
        }
        answer.append("1. Soruda verilenleri ve isteneni ayrı ayrı yaz.\n2. Hangi kuralı kullanacağını seç ve bir örnekle dene.\n")
            .append("3. Sonucunu kontrol et: soruya geri dönüp yerine koy.\n")
            .append(history.size() > 2 ? "Bu oturumda " + history.size() + " mesajlaştık; istersen kısa bir tekrar yapalım." : "Hazır olduğunda kendi cevabını yaz, birlikte kontrol edelim.");
        String text = answer.toString();
        if (!c.body.optBoolean("stream")) return o("text", text);
        return (Body) ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            String[] words = text.split("(?<= )");
            for (int i = 0; i < words.length; i += 3) {
                String piece = String.join("", Arrays.copyOfRange(words, i, Math.min(words.length, i + 3)));
                out.write(((i + 3 < words.length ? o("delta", piece) : o("done", true, "text", piece)) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                try { Thread.sleep(15); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        };
    }

    /** Cloud voice stand-in (no speech service here): 16-bit mono PCM at 24 kHz, one plain tone per word. */
    static Object speech(Call c) throws Fail {
        c.student();
        String text = c.b("text");
        if (text.isEmpty()) throw new Fail(400, "Seslendirilecek metin boş.");
        if (text.length() > 1200) throw new Fail(413, "Metin en fazla 1200 karakter olabilir.");
        int rate = 24_000;
        ByteBuffer pcm = ByteBuffer.allocate(rate * 2 * 120).order(ByteOrder.LITTLE_ENDIAN);
        for (String word : text.trim().split("\\s+")) {
            double freq = 180 + Math.floorMod(word.hashCode(), 220);
            int tone = (int) (rate * Math.min(0.5, 0.08 + 0.04 * word.length())), gap = rate / 20;
            if (pcm.remaining() < (tone + gap) * 2) break;
            for (int i = 0; i < tone; i++) {
                double fade = Math.min(1, Math.min(i, tone - i) / (rate * 0.01));
                pcm.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000 * fade));
            }
            for (int i = 0; i < gap; i++) pcm.putShort((short) 0);
        }
        // CloudTeacherVoice reads {"mime", "audio": base64} and decodes it with decodeTeacherPcm.
        return o("mime", "audio/L16;rate=24000", "audio", Base64.getEncoder().encodeToString(Arrays.copyOf(pcm.array(), pcm.position())));
    }

    // ---- test access (works across Robolectric's class loader through a JDK-typed bridge) ----------------------
    static final Function<String, String> CONTROL = StubServer::control;

    @SuppressWarnings("unchecked")
    static Function<String, String> bridge() { return (Function<String, String>) System.getProperties().get(BRIDGE); }

    static String control(String op) {
        synchronized (LOCK) {
            String[] a = op.split(" ");
            switch (a[0]) {
                case "reset" -> seed();
                case "ack" -> { JSONObject cmd = acknowledge(a[1], a.length > 2 ? a[2] : "", ""); return cmd == null ? "null" : cmd.toString(); }
                case "commands" -> { return new JSONArray(commands).toString(); }
                case "requests" -> { return new JSONArray(log).toString(); }
                case "tokens" -> { return new JSONArray(pushTokens).toString(); }
                default -> throw new IllegalArgumentException(op);
            }
            return "";
        }
    }

    static String call(String op) {
        Function<String, String> bridge = bridge();
        return (bridge != null ? bridge : CONTROL).apply(op);
    }

    /** Commands parents sent to computers and phones, oldest first, with their status. */
    public static JSONArray commands() throws JSONException { return new JSONArray(call("commands")); }
    /** The last 500 requests: method, path, query, body. */
    public static JSONArray requests() throws JSONException { return new JSONArray(call("requests")); }
    /** Push tokens registered through /mobile/push-token. */
    public static JSONArray pushTokens() throws JSONException { return new JSONArray(call("tokens")); }
    /** Plays a device's answer to a command (result e.g. "closed", "applied", "not_running"). */
    public static void acknowledge(String commandId, String result) { call("ack " + commandId + " " + result); }

    static { seed(); }
}
