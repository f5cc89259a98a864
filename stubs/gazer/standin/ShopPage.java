/*
 * Stand-in for the backend's gold shop web page (part of BackendServer), which GoldWebActivity
 * opens at /appweb/shopping/index.html with the user's userId, level, gold and coupon as query
 * parameters. The page lists Shop's goods with the user's gold, each with an exchange link
 * (/appweb/shopping/exchange/<goods id>?userId=N) that the WebView follows; the exchange makes the
 * user's unfinished order through Shop.exchange (type 1, the exchange centre's), which the app's
 * order list then shows for its receiver address. The pages are plain HTML made here.
 */
package gazer.standin;

import gazer.standin.BackendServer.Call;
import gazer.standin.BackendServer.Refusal;
import gazer.standin.BackendServer.Reply;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;

public final class ShopPage {
    private ShopPage() {
    }

    static void register(BackendServer s) {
        s.route("GET", "/appweb/shopping/index.html", c -> {
            long user = c.intParam("userId", 0);
            StringBuilder list = new StringBuilder("<p>Your gold: " + Social.gold(user) + "</p><ul>");
            for (Object[] g : Shop.GOODS) {
                list.append("<li>").append(g[2]).append(" - ").append(g[3]).append(" gold, ").append(g[4]).append(" left ")
                        .append("<a href=\"/appweb/shopping/exchange/").append(g[0]).append("?userId=").append(user)
                        .append("\">Exchange</a></li>");
            }
            return page(200, list.append("</ul>").toString());
        });
        s.route("GET", "/appweb/shopping/exchange/{id}", ShopPage::exchange);
    }

    private static Reply exchange(Call c) {
        try {
            ObjectNode goods = BackendServer.JSON.createObjectNode().put("id", c.intParam("id", 0));
            ObjectNode order = Shop.exchange(c.intParam("userId", 0), BackendServer.JSON.createArrayNode().add(goods), 1);
            return page(200, "<p>Exchanged " + order.get("goldItem").get(0).get("name").asText() + ": order "
                    + order.get("code").asText() + ". Give it a receiver address under My orders.</p>");
        } catch (Refusal r) {
            return page(r.status, "<p>Not exchanged: " + r.getMessage() + ".</p>");
        }
    }

    private static Reply page(int status, String body) {
        String html = "<html><head><title>Gold shop</title></head><body><h1>Gold shop</h1>" + body + "</body></html>";
        return new Reply(status, html.getBytes(StandardCharsets.UTF_8)).header("Content-Type", "text/html;charset=UTF-8");
    }
}
