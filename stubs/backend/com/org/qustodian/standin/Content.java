// Stand-in for the app's backend, used by tests and the start command (the real server cannot be
// had). This file: loads and checks stubs/content/content.xml (seed users, messages, lookups,
// categories, offers) and builds the JSON the app's JsonParser reads.
package com.org.qustodian.standin;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

final class Content {
    static final String PLACEHOLDER = "{BASE}";

    static final class SeedUser {
        String id, country, login, password, balance;
        final Map<String, String> fields = new LinkedHashMap<>(); // first_name, last_name, gender, birthdate, postcode, city, address
        final Map<String, String[]> invites = new LinkedHashMap<>(); // channel -> {message, url}
    }

    static final class Msg {
        int id, campaignId;
        long updated;
        String updateDate;
        String inner; // the children of <message>, on one line, base URL filled in
        boolean targeted; // targeted="true": sent only to the users Backend.target names
    }

    static final class Offer {
        int id;
        String country, type, title, description, promoText, extraInfo, benefitsInfo, link, image;
        BigDecimal price, originalPrice, discount;
        double lat, lng;
        long startsAt, endsAt; // epoch seconds
        boolean directClick;
        int redemptionRadius, redemptionMax;
        int providerId;
        String providerCode, providerName, dealerType;
        final List<Integer> categories = new ArrayList<>();

        String json(boolean favorited) {
            StringBuilder c = new StringBuilder();
            for (int id : categories) c.append(c.length() == 0 ? "" : ",").append("{\"id\":").append(id).append('}');
            return "{\"product\":{\"id\":" + id
                    + ",\"title\":" + Text.json(title)
                    + ",\"description\":" + Text.json(description)
                    + ",\"promo_text\":" + Text.json(promoText)
                    + ",\"type\":" + Text.json(type)
                    + ",\"price\":" + price.toPlainString()
                    + ",\"original_price\":" + originalPrice.toPlainString()
                    + ",\"discount\":" + discount.toPlainString()
                    + ",\"link\":" + Text.json(link)
                    + ",\"direct_click\":" + directClick
                    + ",\"favorited\":" + favorited
                    + ",\"list_image_url\":" + Text.json(image)
                    + ",\"detail_image_url\":" + Text.json(image)
                    + ",\"highlight_image_url\":\"\""
                    + ",\"extra_info\":" + Text.json(extraInfo)
                    + ",\"benefits_info\":" + Text.json(benefitsInfo)
                    + ",\"deal_starts_at\":" + startsAt
                    + ",\"deal_ends_at\":" + endsAt
                    + ",\"valid_until\":" + endsAt
                    + ",\"redemption_radius\":" + redemptionRadius
                    + ",\"redemption_counter\":0"
                    + ",\"redemption_max_number\":" + redemptionMax
                    + ",\"redeem_with_coordinates\":false"
                    + ",\"product_provider\":{\"id\":" + providerId + ",\"code\":" + Text.json(providerCode)
                    + ",\"name\":" + Text.json(providerName) + ",\"dealer_type\":" + Text.json(dealerType) + "}"
                    + ",\"main_category\":{\"id\":" + categories.get(0) + "}"
                    + ",\"categories\":[" + c + "]"
                    + ",\"geolocations\":[{\"lat\":" + lat + ",\"lng\":" + lng + "}]}}";
        }
    }

    final Path dir, media;
    final List<SeedUser> users = new ArrayList<>();
    final List<Msg> messages = new ArrayList<>();
    final Map<String, String> lookups = new LinkedHashMap<>();
    final Set<Integer> categoryIds = new HashSet<>();
    String categoriesJson;
    final List<Offer> offers = new ArrayList<>();

    private Content(Path dir) {
        this.dir = dir;
        this.media = dir.toAbsolutePath().normalize().resolve("media");
    }

    /** The content directory: system property qustodian.standin.content, else stubs/content above the working directory or this class. */
    static Path locate() {
        String p = System.getProperty("qustodian.standin.content");
        if (p != null && !p.isEmpty()) return Path.of(p).toAbsolutePath();
        List<Path> starts = new ArrayList<>();
        starts.add(Path.of("").toAbsolutePath());
        try {
            starts.add(Path.of(Content.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
        }
        for (Path s : starts)
            for (Path d = s; d != null; d = d.getParent()) {
                Path c = d.resolve("stubs").resolve("content");
                if (Files.isRegularFile(c.resolve("content.xml"))) return c;
            }
        throw new IllegalStateException("stubs/content/content.xml not found; set -Dqustodian.standin.content=DIR");
    }

    static Content load(Path dir, String base) {
        Content c = new Content(dir);
        try {
            String xml = new String(Files.readAllBytes(dir.resolve("content.xml")), StandardCharsets.UTF_8);
            c.read(Text.parse(xml.replace(PLACEHOLDER, base)), base);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + dir.resolve("content.xml") + ": " + e, e);
        }
        return c;
    }

    private static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException("content.xml: " + what);
    }

    private static int intOf(String s, String what) {
        Integer i = Text.toInt(s);
        check(i != null, what + " is not an integer: " + s);
        return i;
    }

    private void read(Element root, String base) throws Exception {
        for (Element u : Text.children(Text.child(root, "users"), "user")) {
            SeedUser s = new SeedUser();
            s.id = String.valueOf(intOf(u.getAttribute("id"), "user id"));
            s.country = u.getAttribute("country");
            s.login = u.getAttribute("login");
            s.password = u.getAttribute("password");
            s.balance = u.getAttribute("balance");
            check(Backend.normalize(s.country + s.login) != null, "user " + s.id + " has a bad country/login");
            for (Element f : Text.children(u, null))
                if (f.getNodeName().equals("invite"))
                    s.invites.put(f.getAttribute("channel"), new String[] {f.getAttribute("message"), f.getAttribute("url")});
                else
                    s.fields.put(f.getNodeName(), f.getTextContent().trim());
            users.add(s);
        }

        for (Element l : Text.children(Text.child(root, "lookups"), "lookup"))
            lookups.put(l.getAttribute("key"), l.getTextContent().trim());

        Set<Integer> screenIds = new HashSet<>();
        Pattern media = Pattern.compile(Pattern.quote(base) + "/media/([A-Za-z0-9_.-]+)(\\?.*)?");
        for (Element m : Text.children(Text.child(root, "messages"), "message")) {
            Msg g = new Msg();
            g.id = intOf(Text.text(m, "message_id"), "message_id");
            g.campaignId = intOf(Text.text(m, "campaign_id"), "campaign_id");
            intOf(Text.text(m, "advertiser_id"), "advertiser_id");
            String where = "message " + g.id + ": ";
            Text.parseGmt(Text.text(m, "expiration_date"));
            Text.parseGmt(Text.text(m, "display_time"));
            g.updateDate = Text.text(m, "update_date");
            g.updated = Text.parseGmt(g.updateDate);
            g.targeted = m.getAttribute("targeted").equals("true");
            Element header = Text.child(m, "screen_header");
            check(header != null, where + "no screen_header");
            check(Text.child(header, "brand_icon") != null && Text.child(header, "message_icon_v2") != null, where + "icons missing");
            Set<Integer> own = new HashSet<>();
            List<Integer> targets = new ArrayList<>();
            for (Element s : Text.children(m, "screens")) {
                List<Element> kids = Text.children(s, null);
                check(!kids.isEmpty() && kids.get(0).getNodeName().equals("screen_id"), where + "screen_id must be the first child");
                int sid = intOf(kids.get(0).getTextContent(), "screen_id");
                check(screenIds.add(sid), where + "screen_id " + sid + " is used twice");
                own.add(sid);
                int type = intOf(Text.text(s, "type"), "screen type");
                check(type >= 0 && type <= 4, where + "screen type " + type);
                targets.add(intOf(Text.text(s, "next_screen_id"), "next_screen_id"));
                Element input = Text.child(s, "input");
                if (type == 1 || type == 2) check(input != null && !Text.children(input, "options").isEmpty(), where + "options missing");
                if (input != null)
                    for (Element o : Text.children(input, "options")) {
                        check(Text.text(o, "randomize") != null, where + "option without randomize");
                        targets.add(intOf(Text.text(o, "next_screen_id"), "option next_screen_id"));
                    }
                Element action = Text.child(s, "action");
                if (action != null) intOf(Text.text(action, "type"), "action type");
                String text = Text.text(s, "text");
                if (text != null && text.startsWith(base + "/lookups/"))
                    check(lookups.containsKey(text.substring((base + "/lookups/").length())), where + "unknown lookup " + text);
            }
            check(own.contains(intOf(Text.text(header, "main_screen"), "main_screen")), where + "main_screen is not one of its screens");
            for (int t : targets) check(t == -1 || own.contains(t), where + "next screen " + t + " does not exist");
            // every media block: a name whose extension matches the href's, and a file that exists
            for (String tag : new String[] {"brand_icon", "message_icon_v2", "image", "sound", "video", "option_icon"}) {
                org.w3c.dom.NodeList nl = m.getElementsByTagName(tag);
                for (int i = 0; i < nl.getLength(); i++) {
                    Element r = (Element) nl.item(i);
                    String name = Text.text(r, "name"), href = Text.text(r, "href");
                    check(name != null && href != null && name.contains("."), where + tag + " needs name and href");
                    Matcher mm = media.matcher(href);
                    check(mm.matches(), where + "href is not a media URL: " + href);
                    String ext = name.substring(name.lastIndexOf('.'));
                    check(mm.group(1).endsWith(ext), where + "name " + name + " and href " + href + " differ in extension");
                    check(Files.isRegularFile(this.media.resolve(mm.group(1))), where + "missing media file " + mm.group(1));
                }
            }
            g.inner = Text.compactChildren(m);
            messages.add(g);
        }

        StringBuilder cj = new StringBuilder("[");
        for (Element k : Text.children(Text.child(root, "categories"), "category")) {
            int id = intOf(k.getAttribute("id"), "category id");
            check(id != 999 && id != 777 && categoryIds.add(id), "category id " + id);
            cj.append(cj.length() == 1 ? "" : ",").append("{\"category\":{\"id\":").append(id)
                    .append(",\"name\":").append(Text.json(k.getAttribute("name")))
                    .append(",\"thumbnail_url\":").append(Text.json(k.getAttribute("thumbnail_url")))
                    .append(",\"user_segment\":").append(Text.json(k.getAttribute("user_segment")))
                    .append(",\"map_nail_color\":").append(Text.json(k.getAttribute("map_nail_color")))
                    .append(",\"highlighted\":").append(Boolean.parseBoolean(k.getAttribute("highlighted"))).append("}}");
        }
        categoriesJson = cj.append(']').toString();

        Set<Integer> offerIds = new HashSet<>();
        for (Element e : Text.children(Text.child(root, "offers"), "offer")) {
            Offer o = new Offer();
            o.id = intOf(e.getAttribute("id"), "offer id");
            check(offerIds.add(o.id), "offer id " + o.id + " is used twice");
            o.country = e.getAttribute("country");
            o.type = e.getAttribute("type");
            for (String k : e.getAttribute("categories").split(",")) {
                int id = intOf(k, "offer category");
                check(categoryIds.contains(id), "offer " + o.id + ": unknown category " + id);
                o.categories.add(id);
            }
            o.price = new BigDecimal(e.getAttribute("price"));
            o.originalPrice = new BigDecimal(e.getAttribute("original_price"));
            o.discount = new BigDecimal(e.getAttribute("discount"));
            o.lat = Double.parseDouble(e.getAttribute("lat"));
            o.lng = Double.parseDouble(e.getAttribute("lng"));
            o.startsAt = Text.parseGmt(e.getAttribute("starts")) / 1000;
            o.endsAt = Text.parseGmt(e.getAttribute("ends")) / 1000;
            o.directClick = Boolean.parseBoolean(e.getAttribute("direct_click"));
            o.redemptionRadius = intOf(e.getAttribute("redemption_radius"), "redemption_radius");
            o.redemptionMax = intOf(e.getAttribute("redemption_max_number"), "redemption_max_number");
            Element p = Text.child(e, "provider");
            o.providerId = intOf(p.getAttribute("id"), "provider id");
            o.providerCode = p.getAttribute("code");
            o.providerName = p.getAttribute("name");
            o.dealerType = p.getAttribute("dealer_type");
            o.title = Text.text(e, "title");
            o.description = Text.text(e, "description");
            o.promoText = Text.text(e, "promo_text");
            o.extraInfo = Text.text(e, "extra_info");
            o.benefitsInfo = Text.text(e, "benefits_info");
            o.link = Text.text(e, "link");
            o.image = Text.text(e, "image");
            Matcher mm = media.matcher(o.image);
            check(mm.matches() && Files.isRegularFile(this.media.resolve(mm.group(1))), "offer " + o.id + ": bad image " + o.image);
            offers.add(o);
        }
    }
}
