/*
 * Stand-in for the ad server, which is not rebuilt here. It runs in the same JVM on a free
 * loopback port, for the tests and the example: it issues tokens, answers bids from
 * stubs/server/inventory.json, serves solid PNG images of the asked width, counts impressions and
 * clicks, redirects clicks to their landing URLs, and serves template layouts. What it received is
 * kept in its public lists.
 */
package com.norrira.stub;

import com.norrira.library.models.rest.NorriraModels;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class AdServerStub {

    public final List<NorriraModels.BidRequest> bids = new CopyOnWriteArrayList<>();
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    public final List<String> impressions = new CopyOnWriteArrayList<>();
    public final List<String> clicks = new CopyOnWriteArrayList<>();
    /** Template layouts by name, served at /layout/NAME. */
    public final Map<String, String> layouts = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final JSONObject inventory;

    public static AdServerStub start() throws IOException {
        return new AdServerStub();
    }

    private AdServerStub() throws IOException {
        try (InputStream in = AdServerStub.class.getResourceAsStream("/inventory.json")) {
            inventory = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("inventory.json: " + e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** The address to give ApiEndpoints.setServer, such as http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if (path.equals("/token")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JSONObject json = new JSONObject().put("tokenid", token).put("damid", "dam-" + tokens.size());
            send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/bid")) {
            bid(exchange, NorriraModels.BidRequest.parseFrom(body));
        } else if (path.startsWith("/img/")) {
            send(exchange, 200, image(path, exchange.getRequestURI().getQuery()));
        } else if (path.startsWith("/imp/")) {
            impressions.add(path.substring(5));
            send(exchange, 200, new byte[0]);
        } else if (path.startsWith("/click/")) {
            String id = path.substring(7);
            clicks.add(id);
            exchange.getResponseHeaders().add("Location", url() + ad(id).getString("landing"));
            send(exchange, 302, new byte[0]);
        } else if (path.startsWith("/landing/")) {
            send(exchange, 200, "<html><body>landing</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/download/")) {
            send(exchange, 200, new byte[]{'P', 'K', 3, 4});
        } else if (path.startsWith("/layout/") && layouts.containsKey(path.substring(8))) {
            send(exchange, 200, layouts.get(path.substring(8)).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private void bid(HttpExchange exchange, NorriraModels.BidRequest request) throws Exception {
        bids.add(request);
        if (!tokens.contains(request.getToken())) {
            send(exchange, 200, NorriraModels.BidResponse.newBuilder().setRespcode(2).build().toByteArray());
            return;
        }
        JSONArray ads = inventory.optJSONArray(request.getPosition().getPositionid());
        if (ads == null) {
            send(exchange, 204, new byte[0]);
            return;
        }
        NorriraModels.BidResponse.Builder response = NorriraModels.BidResponse.newBuilder().setRespcode(0);
        for (int i = 0; i < ads.length() && i < request.getPosition().getAdmaxcount(); i++) {
            response.addAdobjs(adobj(ads.getJSONObject(i)));
        }
        send(exchange, 200, response.build().toByteArray());
    }

    private NorriraModels.Adobj adobj(JSONObject ad) throws Exception {
        String id = ad.getString("id");
        String base = url();
        NorriraModels.Adobj.Builder builder = NorriraModels.Adobj.newBuilder()
                .setAdtype(ad.getInt("adtype"))
                .setAdtitle(ad.getString("adtitle"))
                .setSubtitle(ad.getString("subtitle"))
                .setAdcontent(ad.getString("adcontent"))
                .setIconurl(base + "/img/icon/" + id + ".png")
                .setImgpath(base + "/img/image/" + id + ".png")
                .setCrtimgurl(base + "/img/creative/" + id + ".png")
                .setClkurl(base + "/click/" + id)
                .setStayoffset((float) ad.getDouble("stayoffset"));
        JSONArray imps = ad.getJSONArray("impressions");
        builder.setImpurl(base + imps.getJSONArray(0).getString(1));
        for (int i = 0; i < imps.length(); i++) {
            builder.addImpurlset(NorriraModels.AdImpurl.newBuilder()
                    .setTimeoffset((float) imps.getJSONArray(i).getDouble(0))
                    .setUrl(base + imps.getJSONArray(i).getString(1)));
        }
        return builder.build();
    }

    private JSONObject ad(String id) throws Exception {
        for (Iterator<String> positions = inventory.keys(); positions.hasNext(); ) {
            JSONArray ads = inventory.getJSONArray(positions.next());
            for (int i = 0; i < ads.length(); i++) {
                if (ads.getJSONObject(i).getString("id").equals(id)) {
                    return ads.getJSONObject(i);
                }
            }
        }
        throw new IllegalArgumentException("no ad " + id);
    }

    /** A solid PNG: width from the w_N the URL asks for (100 without it), icons square, others 2:1. */
    private static byte[] image(String path, String query) throws IOException {
        Matcher matcher = Pattern.compile("w_(\\d+)").matcher(query == null ? "" : query);
        int width = matcher.find() ? Integer.parseInt(matcher.group(1)) : 100;
        int height = path.startsWith("/img/icon/") ? width : Math.max(1, width / 2);
        int rgb = path.hashCode() & 0xFFFFFF;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                deflater.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
