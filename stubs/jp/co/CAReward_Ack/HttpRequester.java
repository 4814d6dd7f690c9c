/*
 * Stand-in for the ad SDK's HTTP helper (jp.co.CAReward_Ack.HttpRequester), which can't be had:
 * a synchronous GET of the set URL whose trimmed body text is the response.
 */
package jp.co.CAReward_Ack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequester {
    private String url;
    private int timeout;
    private String response = "";

    public void setUrl(String url) {
        this.url = url;
    }

    /** Connect and read timeout in milliseconds. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Sends the GET and waits for the whole body; throws when the request fails. */
    public void execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            }
            response = body.toString("UTF-8").trim();
        } finally {
            connection.disconnect();
        }
    }

    public String getResponse() {
        return response;
    }
}
