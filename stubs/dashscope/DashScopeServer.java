package dashscope;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the DashScope API on localhost: a chat reply is "key: <api key>", then each message
 * as "role: content"; an embedding counts the text's characters.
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
        // Any key is accepted and echoed here, whereas DashScope rejects an invalid key with an
        // authentication error.
        String reply = "key: " + exchange.getRequestHeaders().getFirst("Authorization").substring(7);
        for (Object message : read(exchange).getJSONObject("input").getJSONArray("messages")) {
            reply += "\n" + ((JSONObject) message).getString("role") + ": " + ((JSONObject) message).get("content");
        }
        if (exchange.getRequestHeaders().containsKey("X-DashScope-SSE")) {
            // 增量输出：每行一段，最后一段为结束
            StringBuilder events = new StringBuilder();
            for (String piece : reply.split("(?<=\n)")) {
                events.append("data:").append(completion(piece, "null")).append("\n\n");
            }
            send(exchange, "text/event-stream", events.append("data:").append(completion("", "stop")));
        } else {
            send(exchange, "application/json", completion(reply, "stop"));
        }
    }

    private static JSONObject completion(String content, String finishReason) {
        JSONObject message = new JSONObject().put("role", "assistant").put("content", content);
        JSONArray choices = new JSONArray().put(new JSONObject().put("finish_reason", finishReason).put("message", message));
        // Usage is fixed at zero input tokens and one output token here, whereas DashScope reports
        // real counts.
        return new JSONObject().put("request_id", "stand-in").put("output", new JSONObject().put("choices", choices))
                .put("usage", new JSONObject("{input_tokens:0,output_tokens:1,total_tokens:1}"));
    }

    private static void embed(HttpExchange exchange) throws IOException {
        JSONArray texts = read(exchange).getJSONObject("input").getJSONArray("texts");
        JSONArray embeddings = new JSONArray();
        for (int i = 0; i < texts.length(); i++) {
            // Only eight dimensions, built from character codes, whereas DashScope's embeddings
            // come from a model and have many more dimensions.
            float[] vector = new float[8];
            texts.getString(i).chars().forEach(c -> vector[c % 8]++);
            embeddings.put(new JSONObject().put("text_index", i).put("embedding", vector));
        }
        send(exchange, "application/json", new JSONObject().put("output", new JSONObject().put("embeddings", embeddings))
                .put("usage", new JSONObject().put("total_tokens", texts.length())));
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String contentType, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
