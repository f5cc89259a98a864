/*
 * Stand-in for the outside hosts that the app's jobs call at fixed addresses (part of
 * BackendServer, reached through the setting gazer.outside.host): Baidu's and Google's reverse
 * geocoding (GeocodeUtils) and the bank-card lookup (AccountService.queryBankCard). Places: a
 * point is named after the nearest city of a small fixed table (PLACES) within 100 km; farther
 * points have no address. Bank cards: the bank comes from the card's first digits by a small
 * fixed table (BINS, the banks the app's bank_name.xml names); a card is valid when its number
 * passes the Luhn check.
 */
package gazer.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import gazer.standin.BackendServer.Call;

public final class Outside {
    /** lat, lng, Baidu city code, adcode, city, province, country code, country, city and province in Chinese */
    static final Object[][] PLACES = {
            {39.9042, 116.4074, 131, "110100", "Beijing", "Beijing", "CN", "China", "北京市", "北京市"},
            {31.2304, 121.4737, 289, "310100", "Shanghai", "Shanghai", "CN", "China", "上海市", "上海市"},
            {23.1291, 113.2644, 257, "440100", "Guangzhou", "Guangdong", "CN", "China", "广州市", "广东省"},
            {22.5431, 114.0579, 340, "440300", "Shenzhen", "Guangdong", "CN", "China", "深圳市", "广东省"},
            {32.0603, 118.7969, 315, "320100", "Nanjing", "Jiangsu", "CN", "China", "南京市", "江苏省"},
            {41.8057, 123.4315, 58, "210100", "Shenyang", "Liaoning", "CN", "China", "沈阳市", "辽宁省"},
            {30.2741, 120.1551, 179, "330100", "Hangzhou", "Zhejiang", "CN", "China", "杭州市", "浙江省"},
            {37.7749, -122.4194, 0, "94103", "San Francisco", "CA", "US", "United States", "旧金山", "加利福尼亚州"},
            {51.5074, -0.1278, 0, "WC2N", "London", "England", "GB", "United Kingdom", "伦敦", "英格兰"},
            {35.6762, 139.6503, 0, "100-0001", "Tokyo", "Tokyo", "JP", "Japan", "东京", "东京都"},
    };
    /** first digits, bank key (as bank_name.xml), card type (DC debit, CC credit) */
    static final String[][] BINS = {
            {"622202", "ICBC", "DC"}, {"427020", "ICBC", "CC"}, {"622848", "ABC", "DC"}, {"621661", "BOC", "DC"},
            {"456351", "BOC", "DC"}, {"621700", "CCB", "DC"}, {"436742", "CCB", "CC"}, {"622588", "CMB", "DC"},
            {"622260", "COMM", "DC"}, {"622262", "COMM", "DC"},
    };

    private Outside() {
    }

    static void register(BackendServer s) {
        s.route("GET", "/geocoder/v2/", Outside::baidu);
        s.route("GET", "/maps/api/geocode/json", Outside::google);
        s.route("GET", "/validateAndCacheCardInfo.json", Outside::bankCard);
    }

    /** The table's place nearest to the point "lat,lng", or null when none is within 100 km. */
    private static Object[] place(String latLng) {
        String[] p = String.valueOf(latLng).split(",");
        double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
        Object[] best = null;
        double bestKm = 100;
        for (Object[] place : PLACES) {
            double dLat = Math.toRadians((Double) place[0] - lat), dLng = Math.toRadians((Double) place[1] - lng);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians((Double) place[0])) * Math.pow(Math.sin(dLng / 2), 2);
            double km = 2 * 6371 * Math.asin(Math.sqrt(a));
            if (km < bestKm) {
                bestKm = km;
                best = place;
            }
        }
        return best;
    }

    private static Object baidu(Call c) {
        Object[] place = place(c.param("location"));
        String[] p = c.param("location").split(",");
        ObjectNode out = BackendServer.JSON.createObjectNode().put("status", 0);
        ObjectNode result = out.putObject("result").put("formatted_address", place == null ? "" : "" + place[9] + place[8])
                .put("business", "").put("cityCode", place == null ? 0 : (Integer) place[2]);
        result.putObject("location").put("lat", Double.parseDouble(p[0].trim())).put("lng", Double.parseDouble(p[1].trim()));
        if (place != null) {
            result.putObject("addressComponent").put("country", "CN".equals(place[6]) ? "中国" : (String) place[7])
                    .put("province", (String) place[9]).put("city", (String) place[8]).put("district", "").put("street", "")
                    .put("street_number", "").put("adcode", (String) place[3]);
        }
        return out;
    }

    private static Object google(Call c) {
        Object[] place = place(c.param("latlng"));
        ObjectNode out = BackendServer.JSON.createObjectNode().put("status", place == null ? "ZERO_RESULTS" : "OK");
        ArrayNode results = out.putArray("results");
        if (place != null) {
            ObjectNode r = results.addObject().put("formatted_address", place[4] + ", " + place[5] + ", " + place[7]);
            ArrayNode parts = r.putArray("address_components");
            String[][] components = {{(String) place[4], (String) place[4], "locality"}, {(String) place[5], (String) place[5],
                    "administrative_area_level_1"}, {(String) place[7], (String) place[6], "country"}, {(String) place[3], (String) place[3], "postal_code"}};
            for (String[] k : components) {
                parts.addObject().put("long_name", k[0]).put("short_name", k[1]).putArray("types").add(k[2]).add("political");
            }
        }
        return out;
    }

    private static Object bankCard(Call c) {
        String card = String.valueOf(c.param("cardNo")).replaceAll("\\s", "");
        ObjectNode out = BackendServer.JSON.createObjectNode().put("key", card).put("stat", "ok");
        ArrayNode messages = out.putArray("messages");
        String[] bin = null;
        for (String[] b : BINS) if (card.startsWith(b[0])) bin = b;
        int sum = 0;
        for (int i = 0; i < card.length(); i++) {
            int d = Character.digit(card.charAt(card.length() - 1 - i), 10);
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        boolean valid = bin != null && card.matches("\\d{16,19}") && sum % 10 == 0;
        out.put("validated", valid);
        if (bin != null) out.put("bank", bin[1]).put("cardType", bin[2]);
        else messages.add("CARD_BIN_NOT_MATCH");
        if (bin != null && !valid) messages.add("CARD_NUMBER_INVALID");
        return out;
    }
}
