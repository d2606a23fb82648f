/*
 * A stand-in for the push server (which cannot be had): /push answers the pushes of a JSON file for a "gid" and
 * "channel" (a push without one suits all), with url, img and md5 of their files in "files" beside it, served with
 * Range; each /stat is recorded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class PushServer
{
    public final String address;
    /** stats: the query of each /stat request; ranges: the Range header of each file request that has one */
    public final List<String> stats = new CopyOnWriteArrayList<>();
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    private final File folder;
    private final String json;
    private final HttpServer server;

    public PushServer(File pushes) throws IOException
    {
        folder = new File(pushes.getAbsoluteFile().getParentFile(), "files");
        json = new String(Files.readAllBytes(pushes.toPath()), "UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/push", this::push);
        server.createContext("/stat", exchange ->
        {
            stats.add(exchange.getRequestURI().getRawQuery());
            send(exchange, 200, new byte[0]);
        });
        server.createContext("/files/", this::file);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void push(HttpExchange exchange) throws IOException
    {
        String query = "&" + exchange.getRequestURI().getQuery() + "&";
        try
        {
            JSONArray all = new JSONArray(json), answer = new JSONArray();
            for(int i = 0; i < all.length(); i++)
            {
                JSONObject push = all.getJSONObject(i);
                if(!query.contains("&gid=" + push.getString("gid") + "&")
                    || push.has("channel") && !query.contains("&channel=" + push.getString("channel") + "&"))
                    continue;
                if(push.has("apk"))
                {
                    byte[] apk = Files.readAllBytes(new File(folder, push.getString("apk")).toPath());
                    push.put("url", address + "/files/" + push.getString("apk"));
                    push.put("md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk))));
                }
                if(push.has("image"))
                    push.put("img", address + "/files/" + push.getString("image"));
                answer.put(push);
            }
            send(exchange, 200, answer.toString().getBytes("UTF-8"));
        }
        catch(Exception e)
        {
            send(exchange, 500, e.toString().getBytes("UTF-8"));
        }
    }

    private void file(HttpExchange exchange) throws IOException
    {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if(!file.isFile())
        {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if(range == null)
        {
            send(exchange, 200, data);
            return;
        }
        ranges.add(range);
        String[] bounds = range.substring("bytes=".length()).split("-");
        int from = Integer.parseInt(bounds[0]);
        int to = bounds.length > 1 ? Math.min(Integer.parseInt(bounds[1]), data.length - 1) : data.length - 1;
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        send(exchange, 206, Arrays.copyOfRange(data, from, to + 1));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException
    {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if(head)
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if(!head)
            exchange.getResponseBody().write(body);
        exchange.close();
    }
}
