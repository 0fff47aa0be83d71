// STAND-IN for the account store of the app's vendor API server (which can't be had here): users,
// passwords, session tokens, phone numbers (free and assigned), SIP credentials, push tokens and
// credit balances. Shared by the API stand-in (ApiServer) and the SIP stand-in.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class Accounts {

    /** Credits a new account starts with (free credits). */
    public static final double STARTING_FREE_CREDITS = 10.0;

    /** One account. */
    public static final class User {
        public final int id;
        public final String email;
        String salt;
        String passwordHash;
        public String token;
        public String number;
        public String sipUserName;
        public String sipPassword;
        public String pushToken = "";
        public String serviceType = "";
        public double freeCredits = STARTING_FREE_CREDITS;
        public double paidCredits;
        public final int verificationCode;
        boolean verificationPushed;

        User(int id, String email, int verificationCode) {
            this.id = id;
            this.email = email;
            this.verificationCode = verificationCode;
        }

        public double credits() {
            return freeCredits + paidCredits;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> byId = new HashMap<Integer, User>();
    private final Map<String, User> byEmail = new HashMap<String, User>();
    private final TreeSet<String> freeNumbers = new TreeSet<String>();
    private int nextId = 1001;

    public Accounts() {
        // The number pool: ten numbers in each of a few area codes.
        for (String area : new String[] {"212", "415", "555", "617"}) {
            for (int i = 1; i <= 10; i++) {
                freeNumbers.add("1" + area + "555" + String.format("%04d", i));
            }
        }
    }

    public synchronized User register(String email, String password) {
        String key = email.trim().toLowerCase();
        if (key.isEmpty() || byEmail.containsKey(key)) {
            return null;
        }
        User user = new User(nextId++, email.trim(), 100000 + random.nextInt(900000));
        user.salt = randomToken();
        user.passwordHash = hash(user.salt, password);
        user.token = randomToken();
        byId.put(user.id, user);
        byEmail.put(key, user);
        return user;
    }

    /** The user with this email and password, or null. */
    public synchronized User login(String email, String password) {
        User user = byEmail.get(email.trim().toLowerCase());
        if (user == null || !user.passwordHash.equals(hash(user.salt, password))) {
            return null;
        }
        return user;
    }

    public synchronized User byEmail(String email) {
        return byEmail.get(email.trim().toLowerCase());
    }

    /** The user with this id whose session token is the given one, or null. */
    public synchronized User authorize(String userId, String token) {
        try {
            User user = byId.get(Integer.parseInt(userId.trim()));
            return user != null && user.token.equals(token) ? user : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Free numbers in the area code (-1: any), at most max of them. */
    public synchronized List<String> freeNumbers(int areaCode, int max) {
        List<String> list = new ArrayList<String>();
        for (String n : freeNumbers) {
            if (list.size() >= max) {
                break;
            }
            if (areaCode == -1 || n.substring(1, 4).equals(String.valueOf(areaCode))) {
                list.add(n);
            }
        }
        return list;
    }

    /** Gives the user a free number and SIP credentials; false if the number is not free. */
    public synchronized boolean reserve(User user, String number) {
        if (!freeNumbers.remove(number)) {
            return false;
        }
        if (user.number != null) {
            freeNumbers.add(user.number);
        }
        user.number = number;
        user.sipUserName = "lx" + number;
        user.sipPassword = randomToken().substring(0, 16);
        return true;
    }

    /** Deletes the user; the number goes back to the free list. */
    public synchronized void remove(User user) {
        byId.remove(user.id);
        byEmail.remove(user.email.toLowerCase());
        if (user.number != null) {
            freeNumbers.add(user.number);
        }
    }

    /** Takes price from the free credits first, then the paid ones; false if the balance is short. */
    public synchronized boolean charge(User user, double price) {
        if (user.credits() < price) {
            return false;
        }
        double fromFree = Math.min(user.freeCredits, price);
        user.freeCredits -= fromFree;
        user.paidCredits -= price - fromFree;
        return true;
    }

    public synchronized void setCredits(int userId, double free, double paid) {
        User user = byId.get(userId);
        user.freeCredits = free;
        user.paidCredits = paid;
    }

    public synchronized User byId(int userId) {
        return byId.get(userId);
    }

    /** The user holding this number (with or without a leading "+" or country code 1), or null. */
    public synchronized User byNumber(String number) {
        String digits = number.startsWith("+") ? number.substring(1) : number;
        for (User user : byId.values()) {
            if (user.number != null
                    && (user.number.equals(digits) || user.number.equals("1" + digits))) {
                return user;
            }
        }
        return null;
    }

    /** The SIP password issued for this SIP user name, or null. */
    public synchronized String sipPassword(String sipUserName) {
        for (User user : byId.values()) {
            if (sipUserName.equals(user.sipUserName)) {
                return user.sipPassword;
            }
        }
        return null;
    }

    /** The number of the account holding this SIP user name, or null. */
    public synchronized String numberForSipUserName(String sipUserName) {
        for (User user : byId.values()) {
            if (sipUserName.equals(user.sipUserName)) {
                return user.number;
            }
        }
        return null;
    }

    /** The SIP user name of the account holding this number, or null. */
    public synchronized String sipUserNameForNumber(String number) {
        User user = byNumber(number);
        return user == null ? null : user.sipUserName;
    }

    String randomToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
