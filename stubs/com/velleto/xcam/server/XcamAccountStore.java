/*
 * Stand-in for the maker's SOAP web service and WeChat's OAuth API, which can't be had here.
 *
 * This class is the data side of XcamWebServiceStub: the user accounts and the usage log
 * the account tasks talk to. Plain JDK only. All public methods are synchronized.
 *
 * Persistence (optional): when a data file is given, it is loaded on creation and rewritten
 * (temp file + move) after every change, as a java.util.Properties file in UTF-8:
 *   nextUserId=N
 *   user.<id>.PhoneNumber / .PasswordHash / .NickName / .Gender / .Birthday / .ThirdAppNickName
 *   log.count=N
 *   log.<i>.<field> for the UpdateUserLog fields plus log.<i>.Received
 * Passwords are kept only as salted PBKDF2 hashes.
 */
package com.velleto.xcam.server;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class XcamAccountStore {

    /** The UpdateUserLog parameter names, in the order the app sends them. */
    static final String[] LOG_FIELDS = {
            "MacAdd", "ADate", "ATime", "ASysLan", "UserID", "AModuleID", "AStatus", "APlatformID"};

    /** Older log entries are dropped beyond this many, so the data file stays small. */
    static final int MAX_LOG_ENTRIES = 5000;

    private static final int PBKDF2_ITERATIONS = 10000;

    static final class User {
        final long id;
        String phoneNumber;      // null for users created by LoginByThirdApp
        String passwordHash;     // null when no password was set
        String nickName;
        String gender;
        String birthday;
        String thirdAppNickName; // null for phone-registered users

        User(long id) {
            this.id = id;
        }
    }

    private final Path dataFile; // null: memory only
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final List<Map<String, String>> log = new ArrayList<>();
    private long nextUserId = 1; // IDs start at 1; "0" means "no such user" on the wire

    XcamAccountStore(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        if (dataFile != null && Files.exists(dataFile)) {
            load();
        }
    }

    // ------------------------------------------------------------------ users

    /** @return the new user's ID, or -1 when the phone number is already registered. */
    synchronized long register(String phoneNumber, String password) {
        if (findByPhone(phoneNumber) != null) {
            return -1;
        }
        User u = new User(nextUserId++);
        u.phoneNumber = phoneNumber;
        u.passwordHash = hashPassword(password);
        users.put(u.id, u);
        save();
        return u.id;
    }

    /** @return the ID of the user with this phone number, or 0 when there is none. */
    synchronized long idByPhone(String phoneNumber) {
        User u = findByPhone(phoneNumber);
        return u == null ? 0 : u.id;
    }

    /** @return false when there is no such user. */
    synchronized boolean resetPassword(long userId, String password) {
        User u = users.get(userId);
        if (u == null) {
            return false;
        }
        u.passwordHash = hashPassword(password);
        save();
        return true;
    }

    /** @return a copy of the user when phone and password match, else null. */
    synchronized User login(String phoneNumber, String password) {
        User u = findByPhone(phoneNumber);
        if (u == null || u.passwordHash == null || password == null
                || !checkPassword(password, u.passwordHash)) {
            return null;
        }
        return copy(u);
    }

    /** Same nickname, same ID; the first sight of a nickname creates the user. */
    synchronized long loginByThirdApp(String nickName, String gender) {
        for (User u : users.values()) {
            if (nickName.equals(u.thirdAppNickName)) {
                return u.id;
            }
        }
        User u = new User(nextUserId++);
        u.thirdAppNickName = nickName;
        u.nickName = nickName;
        u.gender = gender;
        users.put(u.id, u);
        save();
        return u.id;
    }

    synchronized boolean fillNickName(long userId, String nickName) {
        User u = users.get(userId);
        if (u == null) {
            return false;
        }
        u.nickName = nickName;
        save();
        return true;
    }

    synchronized boolean fillGender(long userId, String gender) {
        User u = users.get(userId);
        if (u == null) {
            return false;
        }
        u.gender = gender;
        save();
        return true;
    }

    synchronized boolean fillBirthday(long userId, String birthday) {
        User u = users.get(userId);
        if (u == null) {
            return false;
        }
        u.birthday = birthday;
        save();
        return true;
    }

    synchronized User get(long userId) {
        User u = users.get(userId);
        return u == null ? null : copy(u);
    }

    // ------------------------------------------------------------------ log

    /** Records one UpdateUserLog call; missing fields are stored as empty. */
    synchronized void addLog(Map<String, String> params) {
        Map<String, String> entry = new LinkedHashMap<>();
        for (String f : LOG_FIELDS) {
            String v = params.get(f);
            entry.put(f, v == null ? "" : v);
        }
        entry.put("Received", java.time.Instant.now().toString());
        log.add(entry);
        while (log.size() > MAX_LOG_ENTRIES) {
            log.remove(0);
        }
        save();
    }

    synchronized List<Map<String, String>> logEntries() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> e : log) {
            out.add(Collections.unmodifiableMap(new LinkedHashMap<>(e)));
        }
        return out;
    }

    // ------------------------------------------------------------------ internals

    private User findByPhone(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        for (User u : users.values()) {
            if (phoneNumber.equals(u.phoneNumber)) {
                return u;
            }
        }
        return null;
    }

    private static User copy(User u) {
        User c = new User(u.id);
        c.phoneNumber = u.phoneNumber;
        c.passwordHash = u.passwordHash;
        c.nickName = u.nickName;
        c.gender = u.gender;
        c.birthday = u.birthday;
        c.thirdAppNickName = u.thirdAppNickName;
        return c;
    }

    private String hashPassword(String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        byte[] hash = pbkdf2(password.toCharArray(), salt, PBKDF2_ITERATIONS);
        Base64.Encoder b64 = Base64.getEncoder();
        return "pbkdf2$" + PBKDF2_ITERATIONS + "$" + b64.encodeToString(salt) + "$" + b64.encodeToString(hash);
    }

    private static boolean checkPassword(String password, String stored) {
        String[] parts = stored.split("\\$");
        if (parts.length != 4 || !"pbkdf2".equals(parts[0])) {
            return false;
        }
        try {
            int iterations = Integer.parseInt(parts[1]);
            Base64.Decoder b64 = Base64.getDecoder();
            byte[] salt = b64.decode(parts[2]);
            byte[] expected = b64.decode(parts[3]);
            return MessageDigest.isEqual(expected, pbkdf2(password.toCharArray(), salt, iterations));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        long maxId = 0;
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith("user.")) {
                continue;
            }
            int dot = key.indexOf('.', 5);
            if (dot < 0) {
                continue;
            }
            long id;
            try {
                id = Long.parseLong(key.substring(5, dot));
            } catch (NumberFormatException e) {
                continue;
            }
            if (id <= 0) {
                continue;
            }
            User u = users.computeIfAbsent(id, User::new);
            String value = p.getProperty(key);
            switch (key.substring(dot + 1)) {
                case "PhoneNumber": u.phoneNumber = value; break;
                case "PasswordHash": u.passwordHash = value; break;
                case "NickName": u.nickName = value; break;
                case "Gender": u.gender = value; break;
                case "Birthday": u.birthday = value; break;
                case "ThirdAppNickName": u.thirdAppNickName = value; break;
                default: break;
            }
            maxId = Math.max(maxId, id);
        }
        // keep users in ID order
        List<Long> ids = new ArrayList<>(users.keySet());
        Collections.sort(ids);
        Map<Long, User> sorted = new LinkedHashMap<>();
        for (Long id : ids) {
            sorted.put(id, users.get(id));
        }
        users.clear();
        users.putAll(sorted);

        long next = 1;
        try {
            next = Long.parseLong(p.getProperty("nextUserId", "1"));
        } catch (NumberFormatException ignored) {
            // fall through to maxId + 1
        }
        nextUserId = Math.max(next, maxId + 1);

        int count = 0;
        try {
            count = Integer.parseInt(p.getProperty("log.count", "0"));
        } catch (NumberFormatException ignored) {
            // no log
        }
        for (int i = 0; i < count; i++) {
            Map<String, String> entry = new LinkedHashMap<>();
            for (String f : LOG_FIELDS) {
                entry.put(f, p.getProperty("log." + i + "." + f, ""));
            }
            entry.put("Received", p.getProperty("log." + i + ".Received", ""));
            log.add(entry);
        }
    }

    private void save() {
        if (dataFile == null) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("nextUserId", Long.toString(nextUserId));
        for (User u : users.values()) {
            String k = "user." + u.id + ".";
            putIfSet(p, k + "PhoneNumber", u.phoneNumber);
            putIfSet(p, k + "PasswordHash", u.passwordHash);
            putIfSet(p, k + "NickName", u.nickName);
            putIfSet(p, k + "Gender", u.gender);
            putIfSet(p, k + "Birthday", u.birthday);
            putIfSet(p, k + "ThirdAppNickName", u.thirdAppNickName);
            if (u.phoneNumber == null && u.thirdAppNickName == null) {
                p.setProperty(k + "NickName", u.nickName == null ? "" : u.nickName); // keep the ID
            }
        }
        p.setProperty("log.count", Integer.toString(log.size()));
        for (int i = 0; i < log.size(); i++) {
            for (Map.Entry<String, String> e : log.get(i).entrySet()) {
                p.setProperty("log." + i + "." + e.getKey(), e.getValue());
            }
        }
        try {
            Path abs = dataFile.toAbsolutePath();
            Path dir = abs.getParent();
            if (dir != null) {
                Files.createDirectories(dir);
            }
            Path tmp = Files.createTempFile(dir, abs.getFileName().toString(), ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                p.store(w, "XcamWebServiceStub data");
            }
            try {
                Files.move(tmp, abs, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, abs, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            System.err.println("XcamWebServiceStub: could not save " + dataFile + ": " + e);
        }
    }

    private static void putIfSet(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }
}
