// Stand-in for the app's backend: the api/<Controller>/<Action> service of the six API hosts
// (shared notes api.md), with its state in memory, and the file store behind the URLs it hands out.
// Frames are devices the app cannot create or act as; a test does that through the
// public methods here. Runs on server threads: no Android classes.
package com.velritor.smartframe.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class ApiStub implements HttpHandler {

    /** Base of the URLs under which stored files (avatars, uploads) are served. */
    static final String FILES = "http://api.photoframe.example/files/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Seeded area tree for Areas/GetAllArea: id, name, parent id (0 = province). */
    private static final Object[][] AREAS = {
            {1, "北京市", 0}, {2, "广东省", 0}, {3, "浙江省", 0},
            {11, "北京市", 1}, {21, "广州市", 2}, {22, "深圳市", 2}, {31, "杭州市", 3},
            {111, "朝阳区", 11}, {112, "海淀区", 11}, {211, "天河区", 21}, {212, "越秀区", 21},
            {221, "南山区", 22}, {222, "福田区", 22}, {311, "西湖区", 31}};

    /** A user as Login and getUserinfo return it; password is the md5 the app sent. */
    public static class User {
        public long id;
        public String tel, password, userName = "", birthday = "", address = "", profession = "", photo = "";
        public int userSex, province, city, area;
        public String clientId = "";
    }

    public static class Frame {
        public long id;
        public String canseeNum, name, avatar = "", birthday = "";
        /** setType (1 sleep delay ms, 2 no-disturb "H:mm-H:mm") → setValue. */
        public final Map<Integer, String> settings = new TreeMap<>();
    }

    /** A share recorded from the uploads; files are {key, size, url}. */
    public static class Share {
        public long userId, shareId, fileId;
        public int type, longTime;
        public String frameIds = "", remark = "", positionInfo = "", shareTime;
        public boolean complete;
        public final List<String[]> files = new ArrayList<>();
    }

    /** A pending request to a frame: from a user (bind or friend) or from a frame (friend). */
    private static class Request {
        long fromUser, fromFrame, toFrame;
        boolean bind, friend;
    }

    private static class Refusal extends RuntimeException {
        final String status;

        Refusal(String status, String msg) {
            super(msg);
            this.status = status;
        }

        Refusal(String msg) {
            this("1", msg);
        }
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Frame> frames = new LinkedHashMap<>();
    private final Set<String> bindings = new HashSet<>();      // "userId/frameId"
    private final Set<String> userFriends = new HashSet<>();   // "userId/frameId"
    private final Set<String> frameFriends = new HashSet<>();  // "frameId/frameId", both ways
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, String> remarks = new HashMap<>(); // "type/initiatorId/targetId"
    private final Map<String, Share> shares = new LinkedHashMap<>(); // "userId/shareId"
    private final Set<String> deletedShares = new HashSet<>();
    private final Map<String, String> codes = new HashMap<>();  // tel → verify code
    private final Set<String> verified = new HashSet<>();       // tels that passed CheckVerifyCode
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<String> plainCalls = new ArrayList<>(); // API paths that came over plain http
    private final Random random = new Random();
    private long userSeq, frameSeq, shareSeq, fileSeq;
    private int uploadFailure;
    private boolean uploadsHeld;
    private String refused; // the path the next call of which is refused
    private String paged; // the path the next call of which gets a web page, not JSON

    // ---- for tests ----

    /** Adds a frame device; canseeNum must be digits. Returns its id. */
    public synchronized long addFrame(String canseeNum, String name) {
        Frame f = new Frame();
        f.id = ++frameSeq;
        f.canseeNum = canseeNum;
        f.name = name;
        frames.put(f.id, f);
        return f.id;
    }

    /** A registered user (as after Register), with the MD5 of the password. Returns its id. */
    public synchronized long addUser(String tel, String md5Pwd) {
        User u = new User();
        u.id = ++userSeq;
        u.tel = tel;
        u.password = md5Pwd;
        users.put(u.id, u);
        return u.id;
    }

    /** The frame settles the pending friend request of another frame to it. */
    public synchronized boolean frameAnswersFrame(long frameId, long fromFrameId, boolean agree) {
        return settle(frameId, 0, fromFrameId, agree);
    }

    /** A frame asks another frame to be friends: a pending request the target's binders see. */
    public synchronized void frameAddsFrame(long fromFrameId, long toFrameId) {
        request(0, fromFrameId, toFrameId, false);
    }

    /** A frame adds a user as its friend (the app has no screen to answer that, so it holds at once). */
    public synchronized void frameAddsUser(long frameId, long userId) {
        userFriends.add(userId + "/" + frameId);
    }

    /** A complete share of the user's, as its uploads leave it; every file holds data. Returns the shareId. */
    public synchronized long addShare(long userId, int type, byte[] data, String... fileNames) {
        long shareId = shareSeq + 1;
        for (int i = 0; i < fileNames.length; i++)
            recordUpload(map("key", fileNames[i], "x:userId", "" + userId, "x:shareId", "" + shareId, "x:type", "" + type,
                    "x:longTime", "3", "x:lasted", i == fileNames.length - 1 ? "1" : "0"), data);
        return shareId;
    }

    /** The verify code last made for a tel, or null. */
    public synchronized String verifyCode(String tel) {
        return codes.get(tel);
    }

    /** Feedback received, each {userId, content}. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The next call of this action (e.g. "Users/Logout") answers status 1 instead of running. */
    public synchronized void refuseNext(String action) {
        refused = ("/api/" + action).toLowerCase(Locale.ROOT);
    }

    /** The next call of this action gets a web page (as a Wi-Fi login page answers) instead of JSON. */
    public synchronized void pageNext(String action) {
        paged = ("/api/" + action).toLowerCase(Locale.ROOT);
    }

    /** The next upload answers this HTTP status (401 makes the app fetch a new token) instead of storing. */
    public synchronized void failNextUpload(int httpStatus) {
        uploadFailure = httpStatus;
    }

    /** While held, an upload that comes in waits for its answer (it is on the wire) until released. */
    public synchronized void holdUploads(boolean held) {
        uploadsHeld = held;
        notifyAll();
    }

    /** The API calls that came over plain http, not TLS. */
    public synchronized List<String> plainCalls() {
        return new ArrayList<>(plainCalls);
    }

    public synchronized User user(String tel) {
        for (User u : users.values()) if (u.tel.equals(tel)) return u;
        return null;
    }

    public synchronized Frame frame(long frameId) {
        return frames.get(frameId);
    }

    public synchronized Share share(long userId, long shareId) {
        return shares.get(userId + "/" + shareId);
    }

    /** Every share recorded from the uploads, oldest first. */
    public synchronized List<Share> shares() {
        return new ArrayList<>(shares.values());
    }

    public synchronized boolean isBound(long userId, long frameId) {
        return bindings.contains(userId + "/" + frameId);
    }

    public synchronized boolean isFriend(long userId, long frameId) {
        return userFriends.contains(userId + "/" + frameId);
    }

    public synchronized boolean isFrameFriend(long frameId, long otherFrameId) {
        return frameFriends.contains(frameId + "/" + otherFrameId);
    }

    /** Pending requests to a frame. */
    public synchronized int pendingRequests(long frameId) {
        int n = 0;
        for (Request r : requests) if (r.toFrame == frameId) n++;
        return n;
    }

    public synchronized String remark(int type, long initiatorId, long targetId) {
        String r = remarks.get(type + "/" + initiatorId + "/" + targetId);
        return r == null ? "" : r;
    }

    /** Forgets all state (file names keep counting, so image URLs stay new). */
    public synchronized void reset() {
        users.clear();
        frames.clear();
        bindings.clear();
        userFriends.clear();
        frameFriends.clear();
        requests.clear();
        remarks.clear();
        shares.clear();
        deletedShares.clear();
        codes.clear();
        verified.clear();
        tokens.clear();
        files.clear();
        feedback.clear();
        plainCalls.clear();
        userSeq = frameSeq = shareSeq = 0;
        uploadFailure = 0;
        uploadsHeld = false;
        refused = null;
        paged = null;
    }

    // ---- for the upload stand-in ----

    synchronized void awaitUploads() throws InterruptedException {
        while (uploadsHeld) wait();
    }

    synchronized int takeUploadFailure() {
        int f = uploadFailure;
        uploadFailure = 0;
        return f;
    }

    synchronized boolean isToken(String token) {
        return tokens.contains(token);
    }

    synchronized void expireToken(String token) {
        tokens.remove(token);
    }

    /** Stores an uploaded file and records it in the share named by the x: parameters. */
    synchronized void recordUpload(Map<String, String> p, byte[] data) {
        String key = s(p, "key");
        files.put(key, data);
        String id = n(p, "x:userId") + "/" + n(p, "x:shareId");
        if (deletedShares.contains(id)) return;
        Share sh = shares.get(id);
        if (sh == null) {
            sh = new Share();
            sh.userId = n(p, "x:userId");
            sh.shareId = n(p, "x:shareId");
            sh.fileId = ++shareSeq;
            sh.shareTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            shares.put(id, sh);
        }
        sh.type = (int) n(p, "x:type");
        sh.longTime = (int) n(p, "x:longTime");
        sh.frameIds = s(p, "x:frameId");
        sh.remark = s(p, "x:remark");
        sh.positionInfo = s(p, "x:positionInfo");
        sh.files.removeIf(f -> f[0].equals(key));
        String size = p.get("x:fileSize") != null ? p.get("x:fileSize") : data.length + "";
        sh.files.add(new String[]{key, size, FILES + key});
        if ("1".equals(p.get("x:lasted"))) sh.complete = true;
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring(7));
                return;
            }
            if (!(ex instanceof HttpsExchange)) {
                synchronized (this) {
                    plainCalls.add(path);
                }
            }
            synchronized (this) {
                if (path.toLowerCase(Locale.ROOT).equals(paged)) {
                    paged = null;
                    send(ex, 200, "text/html; charset=utf-8", "<html><body>请登录无线网络</body></html>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            try {
                Object data = call(path.toLowerCase(Locale.ROOT), params(ex));
                if (data == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                answer.put("status", "0");
                answer.put("msg", "");
                answer.put("data", data);
            } catch (Refusal r) {
                answer.put("status", r.status);
                answer.put("msg", r.getMessage());
                answer.put("data", "");
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer.put("status", "1");
                answer.put("msg", "服务器错误：" + e);
                answer.put("data", "");
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Query plus body: a JSON object body (InsertPic) or a form body. A bare name maps to null. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                p.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
        } else {
            decodeForm(body, p);
        }
        return p;
    }

    private static void decodeForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) p.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), null);
            else p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Serves a stored file, always whole. */
    private synchronized void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] b = files.get(name);
        if (b == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type != null ? type : "application/octet-stream", b);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    // ---- endpoints ----

    /** Answers one api call: the data to send, or null for an unknown path; a Refusal for status≠0. */
    private synchronized Object call(String path, Map<String, String> p) {
        if (path.equals(refused)) {
            refused = null;
            throw new Refusal("服务器繁忙，请稍后再试");
        }
        switch (path) {
            case "/api/users/getverifycode": {
                String tel = s(p, "tel");
                boolean known = user(tel) != null;
                if (n(p, "type") == 3 && !known) throw new Refusal("该手机号未注册");
                if (n(p, "type") != 3 && known) throw new Refusal("该手机号已注册");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(tel, code);
                System.out.println("[stub] 验证码 " + tel + ": " + code);
                return code;
            }
            case "/api/users/checkverifycode":
                if (!s(p, "verifyCode").equals(codes.get(s(p, "tel")))) throw new Refusal("验证码错误");
                verified.add(s(p, "tel"));
                return "";
            case "/api/users/register": {
                String tel = s(p, "tel");
                if (user(tel) != null) throw new Refusal("该手机号已注册");
                if (!verified.remove(tel)) throw new Refusal("请先验证手机号");
                addUser(tel, s(p, "pwd"));
                return "";
            }
            case "/api/users/login": {
                User u = user(s(p, "tel"));
                if (u == null) throw new Refusal("该手机号未注册");
                if (!u.password.equalsIgnoreCase(s(p, "pwd"))) throw new Refusal("密码错误");
                u.clientId = s(p, "clientId");
                return u;
            }
            case "/api/users/logout": {
                User u = users.get(n(p, "userId") > 0 ? n(p, "userId") : n(p, "id"));
                if (u != null) u.clientId = "";
                return "";
            }
            case "/api/users/checkonline": {
                User u = users.get(n(p, "id"));
                String cid = s(p, "clientId");
                if (u == null || !u.clientId.isEmpty() && !cid.isEmpty() && !u.clientId.equals(cid))
                    throw new Refusal("001003", "您的账号已在其他设备登录");
                return "";
            }
            case "/api/users/forgetpwd": {
                User u = user(s(p, "tel"));
                if (u == null) throw new Refusal("该手机号未注册");
                if ("2".equals(s(p, "type"))) {
                    if (!u.password.equalsIgnoreCase(s(p, "pwd"))) throw new Refusal("原密码错误");
                } else if (!verified.remove(u.tel)) {
                    throw new Refusal("请先验证手机号");
                }
                u.password = s(p, "newPwd");
                return "";
            }
            case "/api/users/edittel": {
                User u = user(s(p, "oldTel"));
                String tel = s(p, "newTel");
                if (u == null) throw new Refusal("用户不存在");
                if (!u.password.equalsIgnoreCase(s(p, "pwd"))) throw new Refusal("密码错误");
                if (user(tel) != null) throw new Refusal("该手机号已被使用");
                if (!verified.remove(tel)) throw new Refusal("请先验证手机号");
                u.tel = tel;
                return "";
            }
            case "/api/users/getuserinfo":
                return user(p, "id");
            case "/api/users/edituser": {
                User u = user(p, "id");
                u.address = or(p, "address", u.address);
                u.birthday = or(p, "birthday", u.birthday);
                u.profession = or(p, "profession", u.profession);
                u.userName = or(p, "userName", u.userName);
                u.province = Integer.parseInt(or(p, "province", u.province + ""));
                u.city = Integer.parseInt(or(p, "city", u.city + ""));
                u.area = Integer.parseInt(or(p, "area", u.area + ""));
                u.userSex = Integer.parseInt(or(p, "userSex", u.userSex + ""));
                return "";
            }
            case "/api/users/editbirthday":
                frame(p, "targetId").birthday = s(p, "birthday");
                return "";
            case "/api/users/settings":
                frame(p, "frameId").settings.put((int) n(p, "setType"), s(p, "setValue"));
                return "";
            case "/api/users/getsettings": {
                List<Object> list = new ArrayList<>();
                for (Map.Entry<Integer, String> e : frame(p, "frameId").settings.entrySet())
                    list.add(map("setType", e.getKey(), "setValue", e.getValue()));
                return list;
            }
            case "/api/users/feedback":
                feedback.add(map("userId", s(p, "userId"), "content", s(p, "content")));
                return "";
            case "/api/frames/loginframe": {
                User u = user(p, "userId");
                Frame f = frameByNum(s(p, "canseeNum"));
                if (isBound(u.id, f.id)) throw new Refusal("您已绑定该相框");
                boolean free = true;
                for (String b : bindings) if (b.endsWith("/" + f.id)) free = false;
                if (free) bindings.add(u.id + "/" + f.id); // the first binder needs nobody's consent
                else request(u.id, 0, f.id, true);
                return "";
            }
            case "/api/frames/addframe": {
                User u = user(p, "userId");
                Frame f = frameByNum(s(p, "canseeNum"));
                if (isBound(u.id, f.id) || isFriend(u.id, f.id)) throw new Refusal("该相框已是您的好友");
                request(u.id, 0, f.id, false);
                return "";
            }
            case "/api/frames/frameaddframe": {
                Frame own = frame(p, "frameId");
                Frame f = frameByNum(s(p, "canseeNum"));
                if (own == f) throw new Refusal("不能添加自己");
                if (isFrameFriend(own.id, f.id)) throw new Refusal("该相框已是好友");
                request(0, own.id, f.id, false);
                return "";
            }
            case "/api/frames/getbindframe": {
                long uid = n(p, "userId");
                List<Object> list = new ArrayList<>();
                for (Frame f : frames.values()) {
                    if (!isBound(uid, f.id)) continue;
                    List<Object> friend = new ArrayList<>();
                    for (Request r : requests) {
                        if (r.toFrame != f.id) continue;
                        User u = users.get(r.fromUser);
                        Frame o = frames.get(r.fromFrame);
                        friend.add(map("userId", r.fromUser, "userTel", u != null ? u.tel : "",
                                "userName", u != null ? u.userName : "", "userAvatar", u != null ? u.photo : "",
                                "frameId", r.fromFrame, "canseeNum", o != null ? o.canseeNum : "",
                                "frameAvatar", o != null ? o.avatar : ""));
                    }
                    list.add(map("frameId", f.id, "canseeNum", f.canseeNum, "avatar", f.avatar,
                            "remark", remark(1, uid, f.id), "birthday", f.birthday, "friend", friend));
                }
                return list;
            }
            case "/api/frames/agree":
                if (!settle(n(p, "frameId"), n(p, "userid"), 0, "1".equals(s(p, "status"))))
                    throw new Refusal("该请求已处理");
                return "";
            case "/api/frames/agreeframe":
                if (!settle(n(p, "initiatorId"), 0, n(p, "targetId"), "1".equals(s(p, "status"))))
                    throw new Refusal("该请求已处理");
                return "";
            case "/api/frames/getfriends": {
                long id = n(p, "id");
                long type = n(p, "type");
                List<Object> list = new ArrayList<>();
                if (type == 1) {
                    for (Frame f : frames.values())
                        if (isBound(id, f.id) || isFriend(id, f.id))
                            list.add(friend(f.id, id, f.canseeNum, "", f.avatar, remark(1, id, f.id)));
                } else if (type == 2) {
                    for (Frame f : frames.values())
                        if (isFrameFriend(id, f.id))
                            list.add(friend(f.id, 0, f.canseeNum, "", f.avatar, remark(2, id, f.id)));
                } else {
                    for (User u : users.values())
                        if (isFriend(u.id, id)) list.add(friend(0, u.id, "", u.tel, u.photo, remark(3, id, u.id)));
                }
                return map("dataList", list, "pageIndex", n(p, "pageIndex"), "pageSize", n(p, "pageSize"),
                        "totalCount", list.size());
            }
            case "/api/frames/editremark":
                remarks.put(n(p, "type") + "/" + n(p, "initiatorId") + "/" + n(p, "targetId"), s(p, "remark"));
                return "";
            case "/api/frames/deleteuser": {
                long type = n(p, "type"), a = n(p, "initiatorId"), b = n(p, "targetId");
                boolean gone;
                if (type == 1) {
                    gone = userFriends.remove(a + "/" + b);
                    if (!gone && isBound(a, b)) throw new Refusal("已绑定的相框请先解除绑定");
                } else if (type == 2) {
                    gone = frameFriends.remove(a + "/" + b) | frameFriends.remove(b + "/" + a);
                } else {
                    gone = userFriends.remove(b + "/" + a);
                }
                if (!gone) throw new Refusal("好友不存在");
                return "";
            }
            case "/api/frames/removebind":
                if (!bindings.remove(n(p, "userId") + "/" + n(p, "frameId"))) throw new Refusal("未绑定该相框");
                return "";
            case "/api/frames/getframecloud":
                return cloud(n(p, "userid"), (int) n(p, "type"), (int) n(p, "pageindex"), (int) n(p, "pagesize"));
            case "/api/frames/deleterecord": {
                String id = n(p, "userId") + "/" + n(p, "shareId");
                shares.remove(id);
                deletedShares.add(id); // later uploads of this share are taken but not recorded
                return "";
            }
            case "/api/inputfiles/getuploadtoken": {
                String policy = "{\"scope\":\"smartframe\",\"deadline\":" + (new Date().getTime() / 1000 + 3600) + "}";
                String token = "stub-ak:" + UUID.randomUUID() + ":"
                        + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
                tokens.add(token);
                return token;
            }
            case "/api/inputfiles/insertpic": {
                String bin = p.get("binary");
                if (bin == null || bin.isEmpty()) throw new Refusal("图片读取失败");
                String name = "avatar" + (++fileSeq) + s(p, "mimeType");
                if ("1".equals(s(p, "type"))) frame(p, "id").avatar = FILES + name;
                else user(p, "id").photo = FILES + name;
                files.put(name, Base64.getMimeDecoder().decode(bin));
                return FILES + name;
            }
            case "/api/areas/getallarea": {
                List<Object> list = new ArrayList<>();
                for (Object[] a : AREAS) list.add(map("id", a[0], "areaName", a[1], "parentID", a[2]));
                return map("cacheTime", "20160101", "dataList", list);
            }
            case "/api/videos/getvideouser": {
                Frame f = frame(p, "id");
                User u = user(p, "receiveId");
                return map("frameId", f.id, "userId", u.id, "canseeNum", Long.valueOf(f.canseeNum), "tel", u.tel,
                        "userPhoto", u.photo, "framePhoto", f.avatar, "remarkToApp", remark(3, f.id, u.id),
                        "remarkToFrame", remark(1, u.id, f.id));
            }
            default:
                return null;
        }
    }

    /** GetFrameCloud: the user's complete shares of a type, newest first, one page. */
    private Object cloud(long userId, int type, int page, int size) {
        List<Share> mine = new ArrayList<>();
        for (Share sh : shares.values()) if (sh.userId == userId && sh.type == type && sh.complete) mine.add(0, sh);
        List<Object> list = new ArrayList<>();
        for (int i = Math.max(0, page - 1) * size; i < mine.size() && list.size() < size; i++) {
            Share sh = mine.get(i);
            List<String> names = new ArrayList<>(), urls = new ArrayList<>(), sizes = new ArrayList<>(), thumbs = new ArrayList<>();
            for (String[] f : sh.files) {
                // a video share's picture is its thumbnail, not a file to play
                if (type == 2 && f[0].matches("(?i).*\\.(png|jpe?g)")) {
                    thumbs.add(f[2]);
                    continue;
                }
                names.add(f[0]);
                sizes.add(f[1]);
                urls.add(f[2]);
            }
            List<String> frameNames = new ArrayList<>();
            for (String fid : sh.frameIds.split(",")) {
                Frame f = fid.trim().isEmpty() ? null : frames.get(Long.parseLong(fid.trim()));
                if (f == null) continue;
                String r = remark(1, userId, f.id);
                frameNames.add(!r.isEmpty() ? r : f.name != null && !f.name.isEmpty() ? f.name : f.canseeNum);
            }
            list.add(map("shareId", sh.shareId, "fileId", sh.fileId, "type", sh.type,
                    "frameName", String.join(",", frameNames), "shareTime", sh.shareTime, "remark", sh.remark,
                    "positionInfo", sh.positionInfo, "thumbUrl", String.join(";", type == 0 ? urls : thumbs),
                    "fileName", String.join(";", names), "fileWebPath", String.join(";", urls),
                    "fileSize", String.join(";", sizes), "longTime", sh.longTime));
        }
        return map("dataList", list, "pageIndex", page, "pageSize", size, "totalCount", mine.size());
    }

    private void request(long fromUser, long fromFrame, long toFrame, boolean bind) {
        for (Request r : requests) {
            if (r.fromUser != fromUser || r.fromFrame != fromFrame || r.toFrame != toFrame) continue;
            r.bind |= bind; // one request per sender and frame, for binding, friendship or both
            r.friend |= !bind;
            return;
        }
        Request r = new Request();
        r.fromUser = fromUser;
        r.fromFrame = fromFrame;
        r.toFrame = toFrame;
        r.bind = bind;
        r.friend = !bind;
        requests.add(r);
    }

    /** Settles the requests from a user (fromFrame 0) or a frame to a frame; true if there were any. */
    private boolean settle(long toFrame, long fromUser, long fromFrame, boolean agree) {
        boolean found = false;
        for (Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
            Request r = it.next();
            if (r.toFrame != toFrame || r.fromUser != fromUser || r.fromFrame != fromFrame) continue;
            it.remove();
            found = true;
            if (!agree) continue;
            if (fromFrame > 0) {
                frameFriends.add(toFrame + "/" + fromFrame);
                frameFriends.add(fromFrame + "/" + toFrame);
            } else {
                if (r.friend) userFriends.add(fromUser + "/" + toFrame);
                if (r.bind) bindings.add(fromUser + "/" + toFrame);
            }
        }
        return found;
    }

    private static Map<String, Object> friend(long frameId, long userId, String canseeNum, String tel, String avatar, String remark) {
        return map("frameId", frameId, "userId", userId, "canseeNum", canseeNum, "tel", tel, "avatar", avatar, "remark", remark);
    }

    private User user(Map<String, String> p, String key) {
        User u = users.get(n(p, key));
        if (u == null) throw new Refusal("用户不存在");
        return u;
    }

    private Frame frame(Map<String, String> p, String key) {
        Frame f = frames.get(n(p, key));
        if (f == null) throw new Refusal("相框不存在");
        return f;
    }

    private Frame frameByNum(String canseeNum) {
        for (Frame f : frames.values()) if (f.canseeNum.equals(canseeNum)) return f;
        throw new Refusal("相框不存在，请检查相框号");
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object... kv) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (V) kv[i + 1]);
        return m;
    }

    private static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static long n(Map<String, String> p, String key) {
        String v = s(p, key).trim();
        return v.matches("-?\\d+") ? Long.parseLong(v) : 0;
    }

    /** The sent value, or the old one when the param is absent or bare. */
    private static String or(Map<String, String> p, String key, String old) {
        String v = p.get(key);
        return v != null ? v : old;
    }
}
