package dashscope;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the DashScope API on localhost, which no machine here reaches. A chat reply is a
 * line "key: <api key>" and then each request message as "role: content"; an embedding is a short
 * vector counted from the text's characters.
 */
public class DashScopeServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v1/services/aigc/text-generation/generation", DashScopeServer::chat);
        server.createContext("/api/v1/services/embeddings/text-embedding/text-embedding", DashScopeServer::embed);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    private static void chat(HttpExchange exchange) throws IOException {
        StringBuilder reply = new StringBuilder("key: ")
                .append(exchange.getRequestHeaders().getFirst("Authorization").substring(7));
        for (Object item : read(exchange).getJSONObject("input").getJSONArray("messages")) {
            JSONObject message = (JSONObject) item;
            reply.append('\n').append(message.getString("role")).append(": ").append(message.get("content"));
        }
        if (!"enable".equals(exchange.getRequestHeaders().getFirst("X-DashScope-SSE"))) {
            send(exchange, "application/json", completion(reply.toString(), "stop"));
            return;
        }
        // 增量输出：每行一段，最后一段结束
        String[] pieces = reply.toString().split("(?<=\n)");
        StringBuilder events = new StringBuilder();
        for (int i = 0; i < pieces.length; i++) {
            events.append("data:").append(completion(pieces[i], i == pieces.length - 1 ? "stop" : "null")).append("\n\n");
        }
        send(exchange, "text/event-stream", events);
    }

    private static JSONObject completion(String content, String finishReason) {
        JSONObject message = new JSONObject().put("role", "assistant").put("content", content);
        JSONObject choice = new JSONObject().put("finish_reason", finishReason).put("message", message);
        int tokens = content.length();
        return new JSONObject().put("request_id", Integer.toHexString(content.hashCode()))
                .put("output", new JSONObject().put("choices", new JSONArray().put(choice)))
                .put("usage", new JSONObject().put("input_tokens", 0).put("output_tokens", tokens).put("total_tokens", tokens));
    }

    private static void embed(HttpExchange exchange) throws IOException {
        JSONArray texts = read(exchange).getJSONObject("input").getJSONArray("texts");
        JSONArray embeddings = new JSONArray();
        int tokens = 0;
        for (int i = 0; i < texts.length(); i++) {
            String text = texts.getString(i);
            float[] vector = new float[8];
            text.chars().forEach(c -> vector[c % 8]++);
            embeddings.put(new JSONObject().put("text_index", i).put("embedding", vector));
            tokens += text.length();
        }
        send(exchange, "application/json", new JSONObject()
                .put("output", new JSONObject().put("embeddings", embeddings))
                .put("usage", new JSONObject().put("total_tokens", tokens)));
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String contentType, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
