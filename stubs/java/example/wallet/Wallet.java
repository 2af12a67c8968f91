/*
 * Stand-in for the eWallet's HTTPS API at https://pay.wallet.example, which no machine here reaches.
 * Installed as the JVM's URL stream handler for https (once per JVM): api/api_topup.php credits `amount`
 * to the balance of `to`, kept in memory, prints a line saying so and answers a JSON body computed from
 * the request; a top-up to no receiver fails with HTTP 400. Any other https address fails with an
 * IOException, as the closed network does.
 */
package example.wallet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallet extends URLStreamHandler {

    static final Map<String, BigDecimal> balances = new HashMap<>();
    private static boolean installed;

    public static synchronized void install() {
        if (!installed) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Wallet() : null);
            installed = true;
        }
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new HttpURLConnection(url) {
            @Override
            public void connect() throws IOException {
                if (!"pay.wallet.example".equals(url.getHost()) || !"/api/api_topup.php".equals(url.getPath())) {
                    throw new IOException("Network is unreachable: " + url.getHost());
                }
                connected = true;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                connect();
                responseCode = HTTP_OK;
                // Unlike a real HttpURLConnection, no request goes out. The reply is built from
                // the URL's query string alone, so the method and any body are ignored, and the
                // response code is fixed at 200 whenever topUp returns.
                return new ByteArrayInputStream(topUp(query(url)).getBytes(StandardCharsets.UTF_8));
            }

            // Does nothing here, whereas the JDK's connection closes its socket.
            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }

    private static Map<String, String> query(URL url) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (url.getQuery() != null) {
            for (String pair : url.getQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String topUp(Map<String, String> params) throws IOException {
        String to = params.get("to");
        if (to == null || to.isEmpty()) {
            throw new IOException("Server returned HTTP response code: 400 (no receiver)");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(params.get("amount"));
        } catch (RuntimeException e) {
            throw new IOException("Server returned HTTP response code: 400 (amount " + params.get("amount") + ")");
        }
        BigDecimal balance;
        synchronized (balances) {
            balance = balances.getOrDefault(to, BigDecimal.ZERO).add(amount);
            balances.put(to, balance);
        }
        System.out.println("wallet: from " + params.get("from") + " to " + to + " amount " + amount
                + " balance " + balance);
        try {
            return new JSONObject().put("status", "success").put("from", params.get("from")).put("to", to)
                    .put("amount", amount.toPlainString()).put("balance", balance.toPlainString())
                    .put("remark", params.get("remark")).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
