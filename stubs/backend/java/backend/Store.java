// Stand-in for the loyalty backend's database: members, cards, promotions, vouchers and the rest,
// kept in memory and seeded from stubs/backend/seed.json. Also the "outbox" for the OTPs and
// e-mail links the stand-in pretends to send.
package backend;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    public static final long OTP_TTL_MS = 5 * 60 * 1000;
    public static final int OTP_TRIES = 3;

    public static class Property { public int id; public String code, name, currency; public List<String> merchants = new ArrayList<>(); }
    public static class State { public int id; public String name; }
    public static class Country {
        public String code, name, nameZh, nameZhTw, language, currency;
        public double lat, lng;
        public boolean redeem;
        public List<State> states = new ArrayList<>();
    }
    public static class CallingCode { public String name, code; }
    public static class Category { public int id; public String name; }
    public static class Document { public String key, path, title, html; }

    public static class Member {
        public int id;
        public String firstName, lastName, email = "", phoneCountryCode, phoneNumber, nationality, residence, dob, gender, loginType, password, fbToken;
        public boolean verified = true, pdpa;
        public Set<Integer> favourites = new LinkedHashSet<>();
        transient int verifyTriesLeft = OTP_TRIES;
        /** Set by a test: VerifyLogin's wrong-password answer gives this as the attempts left. */
        public transient List<Object> attemptsLeftReply;

        boolean allows(String type) { return loginType.equals("Both") || loginType.equals(type); }
        String mobile() { return phoneCountryCode + "-" + phoneNumber; }
    }

    /** A card as the property's own card system knows it; a member links it to become a LinkedCard. */
    public static class RegCard {
        public int id;
        public String number, propertyCode, cardType, pin, identityNo, dob, firstName, lastName, gender, nationality, residence, email, phoneCountryCode, phoneNumber;
        public int points, limitedPoints;

        String holder() { return firstName + " " + lastName; }
    }

    public static class LinkedCard {
        public int id, memberId, regCardId;
        public String status;
        public int addedDays;
        public Integer updatedDays;
        transient LocalDateTime added, lastUpdated;
        transient int pinTriesLeft = OTP_TRIES;
        /** The balances as the last UpdatePoints fetched them (null before that); GetLinkedCards answers these. */
        public transient Integer points, limitedPoints;
    }

    public static class Price { public int id, base, markup; public String currency; int cost() { return base + markup; } }
    public static class Line {
        public int id;
        public String name;
        public boolean gaming, delivery;
        public List<Price> prices = new ArrayList<>();

        Price price(String currency) {
            for (Price p : prices) if (p.currency.equalsIgnoreCase(currency)) return p;
            return null;
        }
    }
    public static class Promotion {
        public int id, categoryId, views, redeems, publishFrom, publishTo, validFrom, validTo;
        public String name, propertyCode, description, howTo, terms, banner, online = "False", specialUsage;
        public List<String> images = new ArrayList<>(), countries = new ArrayList<>();
        public List<Line> lines = new ArrayList<>();

        /** The cheapest line's price in that currency, or null when no line is priced in it. */
        Price price(String currency) {
            Price best = null;
            for (Line l : lines) {
                Price p = l.price(currency);
                if (p != null && (best == null || p.cost() < best.cost())) best = p;
            }
            return best;
        }
        Set<String> currencies() {
            Set<String> s = new LinkedHashSet<>();
            for (Line l : lines) for (Price p : l.prices) s.add(p.currency);
            return s;
        }
    }
    public static class Coupon {
        public int id, discount, usesLeft, validFrom, validTo;
        public String code, currency;
        public Integer lineId;
    }
    public static class Address {
        public int id, memberId, state;
        public String recipientName, contactNumber, address1, address2, city, postCode, country;
    }
    public static class Voucher {
        public int id, memberId, promoId, lineId, cardId, points;
        public String code, currency;
        public boolean voided;
        public int fromDays, toDays;
        public Integer consumedDays;
        transient LocalDateTime redeemedAt, validFrom, validTo, consumedAt;
    }
    public static class Notification { public int memberId; public String content, url; public Integer promoId; }
    /** A Facebook account as Facebook's Graph API (/me) knows it, by its access token. */
    public static class FacebookUser { public String token, id, email, firstName, lastName, gender; }

    /** A pending code: an SMS/e-mail OTP or an e-mail token, for one purpose of one member or card. */
    static class Otp {
        String code, target, data;
        int memberId, triesLeft = OTP_TRIES;
        long expires;
    }

    // seeded data
    public List<Property> properties = new ArrayList<>();
    public List<Country> countries = new ArrayList<>();
    public List<CallingCode> callingCodes = new ArrayList<>();
    public List<String> nationalities = new ArrayList<>(), residences = new ArrayList<>();
    public List<Category> categories = new ArrayList<>();
    public List<Document> documents = new ArrayList<>();
    public List<Member> members = new ArrayList<>();
    public List<RegCard> regCards = new ArrayList<>();
    public List<LinkedCard> cards = new ArrayList<>();
    public List<Promotion> promotions = new ArrayList<>();
    public List<Coupon> coupons = new ArrayList<>();
    public List<Address> addresses = new ArrayList<>();
    public List<Voucher> vouchers = new ArrayList<>();
    public List<Notification> notifications = new ArrayList<>();
    public List<FacebookUser> facebookUsers = new ArrayList<>();
    /** RegisterVersion answers minorupgrade below latestVersion and forceupgrade below minimumVersion. */
    public String latestVersion = "0", minimumVersion = "0";

    // runtime state
    transient LocalDateTime seededAt;
    public transient Map<String, Integer> tokens = new ConcurrentHashMap<>();
    transient Set<String> usedCaptchas = new HashSet<>();
    transient Map<String, Otp> otps = new HashMap<>();
    transient Map<String, Integer> resetTokens = new HashMap<>();
    transient Map<String, Integer> pendingCardSignUps = new HashMap<>();
    transient Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    transient List<Map<String, String>> enquiries = new ArrayList<>();
    transient Map<String, String> lastCodeByTarget = new ConcurrentHashMap<>();
    transient volatile String lastCode;
    transient SecureRandom random = new SecureRandom();

    static Store load(Path seed) {
        try (Reader in = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            Store s = new Gson().fromJson(in, Store.class);
            s.seededAt = LocalDate.now().atStartOfDay();
            for (LinkedCard c : s.cards) {
                c.added = s.day(c.addedDays).plusHours(10);
                if (c.updatedDays != null) c.lastUpdated = s.day(c.updatedDays).plusHours(12);
            }
            for (Voucher v : s.vouchers) {
                v.validFrom = s.day(v.fromDays);
                v.redeemedAt = v.validFrom.plusHours(9);
                v.validTo = s.day(v.toDays).plusDays(1).minusSeconds(1);
                if (v.consumedDays != null) v.consumedAt = s.day(v.consumedDays).plusHours(15);
            }
            return s;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("cannot read seed " + seed.toAbsolutePath(), e);
        }
    }

    /** Midnight of the day that many days from the seeding day. */
    LocalDateTime day(int offset) { return seededAt.plusDays(offset); }

    // look-ups

    Member member(int id) { for (Member m : members) if (m.id == id) return m; return null; }
    Property property(String code) { for (Property p : properties) if (p.code.equalsIgnoreCase(code)) return p; return null; }
    Country country(String code) { for (Country c : countries) if (c.code.equalsIgnoreCase(code)) return c; return null; }
    Category category(int id) { for (Category c : categories) if (c.id == id) return c; return null; }
    RegCard regCard(int id) { for (RegCard r : regCards) if (r.id == id) return r; return null; }
    Promotion promotion(int id) { for (Promotion p : promotions) if (p.id == id) return p; return null; }
    Line line(int id) { for (Promotion p : promotions) for (Line l : p.lines) if (l.id == id) return l; return null; }
    Promotion promotionOfLine(Line line) { for (Promotion p : promotions) if (p.lines.contains(line)) return p; return null; }
    String currencyOf(LinkedCard c) { return property(regCard(c.regCardId).propertyCode).currency; }

    LinkedCard card(Member m, int id) {
        for (LinkedCard c : cards) if (c.id == id && c.memberId == m.id) return c;
        return null;
    }
    List<LinkedCard> cardsOf(Member m, boolean activeOnly) {
        List<LinkedCard> l = new ArrayList<>();
        for (LinkedCard c : cards) if (c.memberId == m.id && (!activeOnly || c.status.equals("Active"))) l.add(c);
        return l;
    }
    LinkedCard linkOf(RegCard r) { for (LinkedCard c : cards) if (c.regCardId == r.id) return c; return null; }

    Address defaultAddress(Member m) {
        Address last = null;
        for (Address a : addresses) if (a.memberId == m.id) last = a;
        return last;
    }

    int nextMemberId() { int n = 1000; for (Member m : members) n = Math.max(n, m.id); return n + 1; }
    int nextCardId() { int n = 500; for (LinkedCard c : cards) n = Math.max(n, c.id); return n + 1; }
    int nextAddressId() { int n = 0; for (Address a : addresses) n = Math.max(n, a.id); return n + 1; }
    int nextVoucherId() { int n = 9000; for (Voucher v : vouchers) n = Math.max(n, v.id); return n + 1; }

    // codes and the outbox

    String newCode() { return String.format("%06d", random.nextInt(1_000_000)); }

    String newRedemptionCode() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(abc.charAt(random.nextInt(abc.length())));
            boolean taken = false;
            for (Voucher v : vouchers) taken |= v.code.equals(b.toString());
            if (!taken) return b.toString();
        }
    }

    /** Issues a fresh code under key (replacing any pending one) and "sends" message, with {code} filled in, to target. */
    Otp issue(String key, int memberId, String target, String data, String code, String message) {
        Otp o = new Otp();
        o.code = code;
        o.target = target;
        o.memberId = memberId;
        o.data = data;
        o.expires = System.currentTimeMillis() + OTP_TTL_MS;
        otps.put(key, o);
        lastCode = code;
        lastCodeByTarget.put(outboxKey(target), code);
        if (!target.contains("@")) lastCodeByTarget.put(outboxKey(target.substring(target.indexOf('-') + 1)), code);
        System.out.println("[backend] " + (target.contains("@") ? "e-mail" : "SMS") + " to " + target + ": " + message.replace("{code}", code));
        return o;
    }

    /** Checks code against the pending one under key: null when it matches (and it is used up), else the reason. */
    String check(String key, String code) {
        Otp o = otps.get(key);
        if (o == null || o.expires < System.currentTimeMillis()) {
            otps.remove(key);
            return "The OTP has expired or was not requested. Please request a new one.";
        }
        if (!o.code.equals(code.trim())) {
            if (--o.triesLeft <= 0) {
                otps.remove(key);
                return "The OTP is incorrect and no attempts are left. Please request a new one.";
            }
            return "The OTP is incorrect. " + o.triesLeft + " attempt(s) left.";
        }
        otps.remove(key);
        return null;
    }

    Otp pending(String key) {
        Otp o = otps.get(key);
        return o != null && o.expires >= System.currentTimeMillis() ? o : null;
    }

    static String outboxKey(String target) {
        return target.contains("@") ? target.trim().toLowerCase() : target.replaceAll("\\D", "").replaceFirst("^0+", "");
    }

    static String mask(String cc, String number) {
        String n = number.length() > 5 ? number.substring(0, 2) + "****" + number.substring(number.length() - 3) : number;
        return cc + "-" + n;
    }
}
