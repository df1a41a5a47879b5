// The small working stand-in of the app's server, for runs and tests here (JDK only). It answers
// the app's form POSTs with <neo><code>..</code>...</neo> from state loaded at each start from
// stubs/server/data.xml and changed by requests; it serves stubs/server/files/ under /files/ and
// /profile/, and a plain page at /qna. Port: base_url in src/main/res/values/server.xml.
// Run from the project root: java stubs/server/TmuServer.java [project root]; tests: start(root), stop().
package tmuserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TmuServer {
    static final int PAGE = 20;
    static final String SSO = "neod@ys_sso";

    static class User { String id, pw, key, name, part, grade, photo, comment, sso, mac = "", flag = "Y"; boolean installed; Set<String> rejected = new HashSet<>(), pushes = new HashSet<>(); }
    static class Part { String code, name, parent; }
    static class Lect { String id, cls, name, univ, term; List<String> members; }
    static class Box { String state; boolean important; }   // state: new, read or deleted
    static class Notice { String seq, senderId, sender, phone, at, question, title, text; List<String[]> files = new ArrayList<>(); Map<String, Box> boxes = new HashMap<>(); }
    static class Member { int read; String alrim = "Y"; }
    static class Msg { String id, from, at, text; }
    static class Room { String id; Map<String, Member> members = new LinkedHashMap<>(); List<Msg> msgs = new ArrayList<>(); }

    Path files;
    int minVersion, lastRoom, lastMsg;
    Map<String, User> byLogin = new HashMap<>(), byKey = new LinkedHashMap<>();
    Map<String, Part> parts = new LinkedHashMap<>();
    List<Lect> lects = new ArrayList<>();
    List<Notice> notices = new ArrayList<>();
    Map<String, Room> rooms = new LinkedHashMap<>();
    HttpServer http;
    ExecutorService pool;

    public static TmuServer start(Path root) {
        try {
            TmuServer s = new TmuServer();
            s.load(root);
            Matcher m = Pattern.compile("name=\"base_url\"[^>]*>([^<]*)<").matcher(Files.readString(root.resolve("src/main/res/values/server.xml")));
            m.find();
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(m.group(1).trim()).getPort()), 0);
            s.pool = Executors.newFixedThreadPool(4);
            s.http.setExecutor(s.pool);
            s.http.createContext("/", s::handle);
            s.http.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // Whether the user reported the push id received (update_receive_gcm), for tests.
    public synchronized boolean received(String key, String id) { return byKey.get(key).pushes.contains(id); }

    public static void main(String[] args) {
        TmuServer s = start(Paths.get(args.length > 0 ? args[0] : "."));
        System.out.println("TmuServer listening on " + s.http.getAddress());
    }

    // ---- data ----

    static List<Element> els(Element parent, String tag) {
        List<Element> l = new ArrayList<>();
        NodeList n = parent.getElementsByTagName(tag);
        for (int i = 0; i < n.getLength(); i++) l.add((Element) n.item(i));
        return l;
    }

    static List<String> words(String s) {
        List<String> l = new ArrayList<>();
        for (String w : s.trim().split("[\\s,]+")) if (!w.isEmpty()) l.add(w);
        return l;
    }

    void load(Path root) throws Exception {
        files = root.resolve("stubs/server/files");
        Element d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(root.resolve("stubs/server/data.xml").toFile()).getDocumentElement();
        minVersion = Integer.parseInt(d.getAttribute("min_version"));
        for (Element e : els(d, "part")) {
            Part p = new Part();
            p.code = e.getAttribute("code"); p.name = e.getAttribute("name"); p.parent = e.getAttribute("parent");
            parts.put(p.code, p);
        }
        for (Element e : els(d, "user")) {
            User u = new User();
            u.id = e.getAttribute("id"); u.pw = e.getAttribute("pw"); u.key = e.getAttribute("key"); u.name = e.getAttribute("name");
            u.part = e.getAttribute("part"); u.grade = e.getAttribute("grade"); u.photo = e.getAttribute("photo");
            u.comment = e.getAttribute("comment"); u.sso = e.getAttribute("sso"); u.installed = e.getAttribute("installed").equals("Y");
            byLogin.put(u.id, u);
            byKey.put(u.key, u);
        }
        for (Element e : els(d, "class")) {
            Lect l = new Lect();
            l.id = e.getAttribute("id"); l.cls = e.getAttribute("class"); l.name = e.getAttribute("name");
            l.univ = e.getAttribute("univ"); l.term = e.getAttribute("term"); l.members = words(e.getAttribute("members"));
            lects.add(l);
        }
        for (Element e : els(d, "notice")) {
            Notice n = new Notice();
            n.seq = e.getAttribute("seq"); n.senderId = e.getAttribute("sender_id"); n.sender = e.getAttribute("sender");
            n.phone = e.getAttribute("phone"); n.at = e.getAttribute("at"); n.question = e.getAttribute("question");
            n.title = e.getAttribute("title"); n.text = e.getTextContent().trim();
            for (Element f : els(e, "file")) n.files.add(new String[] {f.getAttribute("name"), f.getAttribute("real"), f.getAttribute("link")});
            List<String> read = words(e.getAttribute("read")), important = words(e.getAttribute("important"));
            for (String k : words(e.getAttribute("to"))) {
                Box b = new Box();
                b.state = read.contains(k) ? "read" : "new";
                b.important = important.contains(k);
                n.boxes.put(k, b);
            }
            notices.add(n);
        }
        notices.sort((a, b) -> b.at.compareTo(a.at));
        for (Element e : els(d, "room")) {
            Room r = new Room();
            r.id = e.getAttribute("id");
            lastRoom = Math.max(lastRoom, Integer.parseInt(r.id));
            for (Element m : els(e, "msg")) {
                Msg g = new Msg();
                g.id = m.getAttribute("id"); g.from = m.getAttribute("from"); g.at = m.getAttribute("at"); g.text = m.getTextContent().trim();
                lastMsg = Math.max(lastMsg, Integer.parseInt(g.id));
                r.msgs.add(g);
            }
            for (String k : words(e.getAttribute("members"))) join(r, k);
            for (String kr : words(e.getAttribute("read"))) r.members.get(kr.split(":")[0]).read = Integer.parseInt(kr.split(":")[1]);
            rooms.put(r.id, r);
        }
    }

    // ---- http ----

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    void handle(HttpExchange x) {
        try (x) {
            String path = x.getRequestURI().getPath(), type = "text/xml; charset=utf-8";
            byte[] body;
            int status = 200;
            if (path.startsWith("/files/") || path.startsWith("/profile/")) {
                Path f = files.resolve(Paths.get(path).getFileName().toString());
                type = f.toString().endsWith(".png") ? "image/png" : "text/plain; charset=utf-8";
                if (Files.isRegularFile(f)) body = Files.readAllBytes(f);
                else { body = new byte[0]; status = 404; }
            } else if (path.equals("/qna")) {
                type = "text/html; charset=utf-8";
                body = qna(form(x.getRequestURI().getRawQuery())).getBytes(UTF_8);
            } else {
                Map<String, String> p = form(new String(x.getRequestBody().readAllBytes(), UTF_8));
                String answer;
                synchronized (this) { answer = answer(path.substring(1), p); }
                body = ("<neo>" + answer + "</neo>").getBytes(UTF_8);
            }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream o = x.getResponseBody()) { o.write(body); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    synchronized String qna(Map<String, String> q) {
        String title = "-";
        for (Notice n : notices) if (n.question.equals(q.getOrDefault("que_seq", ""))) title = n.title;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Survey</title></head><body><h3>" + esc(title)
                + "</h3><p>Question " + esc(q.getOrDefault("que_seq", "-")) + "</p><p>" + esc(q.getOrDefault("key", "")) + "</p></body></html>";
    }

    // ---- replies ----

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static String tag(String k, Object v) {
        String s = String.valueOf(v);
        return "<" + k + ">" + esc(s.isEmpty() ? "-" : s) + "</" + k + ">";
    }

    static String item(Object... kv) {
        StringBuilder b = new StringBuilder("<item>");
        for (int i = 0; i < kv.length; i += 2) b.append(tag((String) kv[i], kv[i + 1]));
        return b.append("</item>").toString();
    }

    static String code(String c) { return "<code>" + c + "</code>"; }

    static int offset(Map<String, String> p) {
        try { return Math.max(0, Integer.parseInt(p.getOrDefault("offset", "0"))); } catch (NumberFormatException e) { return 0; }
    }

    static String page(List<String> rows, Map<String, String> p) {
        int from = Math.min(offset(p), rows.size());
        return code("00") + String.join("", rows.subList(from, Math.min(from + PAGE, rows.size())));
    }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    static String dec(String s) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("tmu-ralbevia-key".getBytes(UTF_8), "AES"), new IvParameterSpec("tmu-ralbevia-iv!".getBytes(UTF_8)));
            return new String(c.doFinal(Base64.getDecoder().decode(s)), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    String answer(String path, Map<String, String> p) {
        String pv;
        switch (path) {
            case "login":
            case "sso_login/decode": {
                boolean sso = path.equals("sso_login/decode");
                String id = dec(p.getOrDefault("usr_id", "")), pw = dec(p.getOrDefault("usr_pw", ""));
                if (sso && id == null) id = p.get("usr_id");   // stored plain by UrlScheme
                if (sso && pw == null) pw = p.get("usr_pw");
                User v = id == null ? null : byLogin.get(id);
                if (v == null || !(sso ? SSO.equals(pw) : v.pw.equals(pw))) return code("03");
                return code("00") + tag("usr_name", v.name) + tag("return_key", v.key);
            }
            case "sso_login/encode":
                for (User v : byKey.values()) if (!v.sso.isEmpty() && v.sso.equals(p.get("encode_str")))
                    return code("00") + tag("usr_id", v.id) + tag("usr_name", v.name) + tag("return_key", v.key);
                return code("03");
        }
        User u = byKey.get(p.getOrDefault("usr_id", ""));
        if (u == null) return path.matches("(alrim|talk|update|preference|slidemenu)_.*") ? code("02") : code("01");
        List<String> rows = new ArrayList<>();
        switch (path) {
            case "update_device_info": {
                int version = 0;
                try { version = Integer.parseInt(p.getOrDefault("version", "")); } catch (NumberFormatException e) { }
                if (version < minVersion) return code("03");
                String mac = p.getOrDefault("mac_address", "");
                if (!u.mac.isEmpty() && !u.mac.equals(mac) && !"Y".equals(p.get("mac_address_flag"))) return code("04");
                u.mac = mac;
                u.installed = true;
                return code("00") + tag("NOTICE_FG", u.flag);
            }
            case "update_receive_gcm":
                u.pushes.add(p.getOrDefault("id", ""));
                return code("00");
            case "preference_options/receive_flag":
                u.flag = "N".equals(p.get("flag")) ? "N" : "Y";
                return code("00");
            case "slidemenu_info": {
                int talk = 0;
                for (Room r : rooms.values()) talk += unread(r, u);
                return code("00") + tag("ALRIM_COUNT", mine(u, "new").size()) + tag("TALK_COUNT", talk);
            }
            case "alrim_mbox/new":
                for (Notice n : mine(u, "new")) rows.add(noticeRow(n, u, "-"));
                return page(rows, p);
            case "alrim_mbox/important":
                for (Notice n : mine(u, null)) if (n.boxes.get(u.key).important) rows.add(noticeRow(n, u, "-"));
                return page(rows, p);
            case "alrim_mbox/history":
                for (Notice n : mine(u, "read")) if (n.sender.equals(p.get("name"))) rows.add(noticeRow(n, u, "-"));
                return page(rows, p);
            case "alrim_mbox/search":
                next:
                for (Notice n : mine(u, null)) {
                    for (String w : words(p.getOrDefault("search", "").toLowerCase()))
                        if (!(n.title + " " + n.text).toLowerCase().contains(w)) continue next;
                    rows.add(noticeRow(n, u, "-"));
                }
                return page(rows, p);
            case "alrim_mbox/sender": {
                Map<String, List<Notice>> by = new LinkedHashMap<>();
                for (Notice n : mine(u, "read")) by.computeIfAbsent(n.sender, k -> new ArrayList<>()).add(n);
                for (List<Notice> l : by.values()) rows.add(noticeRow(l.get(0), u, l.size()));
                return page(rows, p);
            }
            case "alrim_mview/newmsg_read_all":
            case "alrim_mview/inbox_delete_all":
                for (Notice n : mine(u, path.endsWith("read_all") ? "new" : "read")) n.boxes.get(u.key).state = path.endsWith("read_all") ? "read" : "deleted";
                return code("00");
            case "alrim_mview/reject":
                return code(u.rejected.add(p.getOrDefault("mem_id", "")) ? "00" : "03");
            case "alrim_mview/confirm":
            case "alrim_mview/delete":
            case "alrim_mview/important": {
                Box b = null;
                for (Notice n : mine(u, null)) if (n.seq.equals(p.get("message_id"))) b = n.boxes.get(u.key);
                if (b == null) return code("03");
                if (path.endsWith("confirm") && b.state.equals("new")) b.state = "read";
                if (path.endsWith("delete")) b.state = "deleted";
                if (path.endsWith("important")) b.important = !"Y".equals(p.get("important_type"));   // the app sends the current state
                return code("00");
            }
            case "alrim_get_filelist":
                for (Notice n : notices) if (n.seq.equals(p.get("seq_id")) && n.boxes.containsKey(u.key))
                    for (int i = 0; i < n.files.size(); i++) {
                        String[] f = n.files.get(i);
                        rows.add(item("ID", i + 1, "FILENAME", f[0], "FILENAME_REAL", f[1], "LINK", f[2].isEmpty() ? "no-link" : f[2]));
                    }
                return page(rows, p);
            case "talk_part_list/addr": {
                Part cur = parts.get(p.getOrDefault("part_code", ""));
                if (cur == null || cur.parent.isEmpty()) {   // top: the user's own part, then the root's parts
                    for (Part r : parts.values()) if (r.parent.isEmpty()) cur = r;
                    rows.add(partRow("PART_MY", u.part, parts.get(u.part).name, members(u.part), "-", "-", "-"));
                } else rows.add(partRow("BEFORE_PART", cur.parent, cur.name, "no", "-", "-", "-"));
                for (Part c : parts.values()) if (c.parent.equals(cur.code)) rows.add(partRow("PART", c.code, c.name, members(c.code), "-", "-", "-"));
                for (User v : byKey.values()) if (v.part.equals(cur.code)) rows.add(userRow(v));
                // the address book's rows carry an empty CLASS: the app posts part_code for them only then
                rows.replaceAll(r -> r.replace("<CLASS>-</CLASS>", "<CLASS></CLASS>"));
                return page(rows, p);
            }
            case "talk_part_list/campus": {
                Lect cur = null;
                for (Lect l : lects) if (l.id.equals(p.get("lect_id")) && l.cls.equals(p.get("lect_class"))) cur = l;
                if (cur == null) {
                    for (Lect l : lects) if (l.members.contains(u.key)) rows.add(partRow("PART", l.id, l.name, l.members.size(), l.cls, l.univ, l.term));
                } else {
                    rows.add(partRow("BEFORE_PART", "-", cur.name, "no", "-", "-", "-"));
                    for (String k : cur.members) rows.add(userRow(byKey.get(k)));
                }
                return page(rows, p);
            }
            case "talk_part_list/addr_search":
            case "talk_part_list/campus_search": {
                Set<String> near = new HashSet<>();
                for (Lect l : lects) if (l.members.contains(u.key)) near.addAll(l.members);
                String s = Objects.toString(p.get("search"), "").trim().toLowerCase();
                for (User v : byKey.values())
                    if ((v.name.toLowerCase().contains(s) || v.id.toLowerCase().contains(s)) && (path.endsWith("addr_search") || near.contains(v.key))) rows.add(userRow(v));
                // search rows carry an empty COMMENT for a user without one
                rows.replaceAll(r -> r.replace("<COMMENT>no-comment</COMMENT>", "<COMMENT></COMMENT>"));
                return page(rows, p);
            }
            case "talk_part_list/chat_userlist": {
                Room r = rooms.get(p.getOrDefault("talk_id", ""));
                if (r != null) for (String k : r.members.keySet()) if (!k.equals(u.key)) rows.add(userRow(byKey.get(k)));
                return page(rows, p);
            }
            case "talk_part_list/talklist": {
                List<Room> mine = new ArrayList<>();
                for (Room r : rooms.values()) if (r.members.containsKey(u.key)) mine.add(r);
                mine.sort(Comparator.comparing((Room r) -> r.msgs.isEmpty() ? "" : r.msgs.get(r.msgs.size() - 1).at).thenComparing(r -> Integer.parseInt(r.id)).reversed());
                for (Room r : mine) {
                    List<String> names = new ArrayList<>();
                    User other = null;
                    for (String k : r.members.keySet()) if (!k.equals(u.key)) { other = byKey.get(k); names.add(other.name); }
                    Msg last = r.msgs.isEmpty() ? null : r.msgs.get(r.msgs.size() - 1);
                    rows.add(item("ID", r.id, "NAME", String.join(", ", names), "COUNT", unread(r, u), "MESSAGE", last == null ? "no-message" : last.text,
                            "DATE", last == null ? "no-date" : last.at, "FILENAME", names.size() == 1 ? photo(other) : "no-image", "RCP_COUNT", names.size()));
                }
                return page(rows, p);
            }
            case "talk_chat_options/alrim_on":
            case "talk_chat_options/alrim_off":
            case "talk_chat_options/exit": {
                Room r = rooms.get(p.getOrDefault("talk_id", ""));
                Member m = r == null ? null : r.members.get(u.key);
                if (m == null) return code("03");
                if (path.endsWith("exit")) r.members.remove(u.key);
                else m.alrim = path.endsWith("alrim_on") ? "Y" : "N";
                if (r.members.isEmpty()) rooms.remove(r.id);
                return code("00");
            }
            case "talk_invite": {
                Room r = rooms.get(p.getOrDefault("talk_id", ""));
                if (r == null) r = room(u, p.getOrDefault("receive_ids", ""));
                else for (String k : words(p.getOrDefault("receive_ids", ""))) if (byKey.containsKey(k) && !r.members.containsKey(k)) join(r, k);
                return code("00") + tag("TALK_ID", r.id);
            }
            case "talk_message/list": {
                Room r = rooms.get(p.getOrDefault("talk_id", ""));
                Member m = r == null ? null : r.members.get(u.key);
                if (m == null) return code("00");
                for (Msg g : r.msgs) {
                    User v = byKey.get(g.from);
                    rows.add(item("MSG_ID", g.id, "SENDER_ID", g.from, "SENDER_NAME", v == null ? "-" : v.name, "FILENAME", photo(v), "MESSAGE", g.text, "DATETIME", g.at));
                }
                m.read = Math.max(m.read, Math.min(r.msgs.size(), offset(p) + PAGE));   // read up to the page sent
                return page(rows, p);
            }
            case "talk_message/send": {
                String id = p.getOrDefault("talk_id", "");
                Room r = id.isEmpty() ? room(u, p.getOrDefault("receive_ids", "")) : rooms.get(id);
                if (r == null || !r.members.containsKey(u.key)) return code("03");
                Msg g = new Msg();
                g.id = String.valueOf(++lastMsg); g.from = u.key; g.at = now(); g.text = p.getOrDefault("message", "");
                r.msgs.add(g);
                r.members.get(u.key).read = r.msgs.size();
                return code("00") + tag("TALK_ID", r.id) + tag("MSG_ID", g.id) + tag("DATETIME", g.at);
            }
        }
        return code("01");
    }

    // The user's notices that are not deleted, newest first; state null = any.
    List<Notice> mine(User u, String state) {
        List<Notice> l = new ArrayList<>();
        for (Notice n : notices) {
            Box b = n.boxes.get(u.key);
            if (b != null && !b.state.equals("deleted") && (state == null || b.state.equals(state))) l.add(n);
        }
        return l;
    }

    static String noticeRow(Notice n, User u, Object count) {
        return item("ID", n.seq, "SEQ_ID", n.seq, "TITLE", n.title, "MESSAGE", n.text, "DATE", n.at.substring(0, 10), "DATETIME", n.at,
                "SENDER_NAME", n.sender, "SENDER_ID", n.senderId, "FILE_FLAG", n.files.isEmpty() ? "N" : "Y", "QUESTION", n.question,
                "PHONE", n.phone, "IMPORTANT", n.boxes.get(u.key).important ? "Y" : "N", "ENTRY_FLAG", "-", "PROGRAM_CODE", "-",
                "CATEGORY_CODE", "-", "COUNT", count);
    }

    static String photo(User v) { return v == null || v.photo.isEmpty() ? "no-image" : v.photo; }

    String userRow(User v) {
        return item("TYPE", "USER", "ID", v.key, "NAME", v.name, "COUNT", "0", "CLASS", "-", "FILENAME", photo(v),
                "COMMENT", v.comment.isEmpty() ? "no-comment" : v.comment, "INSTALL_FG", v.installed ? "Y" : "no-install",
                "PART_NAME", parts.get(v.part).name, "GRADE", v.grade, "UNIV_TYPE", "-", "TERM", "-");
    }

    static String partRow(String type, String id, String name, Object count, String cls, String univ, String term) {
        return item("TYPE", type, "ID", id, "NAME", name, "COUNT", count, "CLASS", cls, "FILENAME", "no-image", "COMMENT", "no-comment",
                "INSTALL_FG", "-", "PART_NAME", "-", "GRADE", "-", "UNIV_TYPE", univ, "TERM", term);
    }

    // Users in a part and the parts below it.
    int members(String code) {
        int n = 0;
        for (User v : byKey.values()) if (v.part.equals(code)) n++;
        for (Part c : parts.values()) if (c.parent.equals(code)) n += members(c.code);
        return n;
    }

    int unread(Room r, User u) {
        Member m = r.members.get(u.key);
        int n = 0;
        if (m != null) for (int i = m.read; i < r.msgs.size(); i++) if (!r.msgs.get(i).from.equals(u.key)) n++;
        return n;
    }

    // The room of exactly the user and the receivers ("a,b,"), made if there is none.
    Room room(User u, String ids) {
        Set<String> want = new LinkedHashSet<>(List.of(u.key));
        for (String k : words(ids)) if (byKey.containsKey(k)) want.add(k);
        for (Room r : rooms.values()) if (r.members.keySet().equals(want)) return r;
        Room r = new Room();
        r.id = String.valueOf(++lastRoom);
        for (String k : want) join(r, k);
        rooms.put(r.id, r);
        return r;
    }

    // A member joins having seen the messages so far.
    static void join(Room r, String key) {
        Member m = new Member();
        m.read = r.msgs.size();
        r.members.put(key, m);
    }
}
