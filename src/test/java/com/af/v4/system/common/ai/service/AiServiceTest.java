/*
 * Tests AiService against a local HTTP server answering on DashScope's paths, started once on a
 * free port. Each test builds a service whose config lookup returns JSON made from a prompt
 * fragment and a provider list, with baseUrl aimed at that server. The server's replies echo the
 * API key and every message sent, so the assertions read them.
 */
package com.af.v4.system.common.ai.service;

import static org.junit.Assert.*;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.af.v4.system.common.ai.advisor.LoggingAdvisor;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import dashscope.DashScopeServer;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.*;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.memory.InMemoryChatMemory;

public class AiServiceTest {

    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is kept in the static field for the
        // configs built later.
        port = DashScopeServer.start(0).getAddress().getPort();
    }

    private static AiService service(String prompt, String providers) {
        return new AiService(new LiuLiConfigService() {
            @Override
            public JSONObject get(String name) {
                // Null providers give a missing config. The prompt fragment is pasted before
                // modelProviders, so it must end with a comma, as in
                // "defaultPrompt:'T[{value}]',".
                return providers == null ? null : new JSONObject("{" + prompt + "modelProviders:[" + providers + "]}")
                        .put("baseUrl", "http://localhost:" + port);
            }
        }, new InMemoryChatMemory());
    }

    private static String error(Runnable job) {
        return assertThrows(ServiceException.class, job::run).getMessage();
    }

    @Test
    public void loadsConfig() {
        assertNotNull(error(() -> service("", null).buildChatClient("c1")));
        // An empty provider list already fails in the constructor, before any client is built.
        assertEquals("[ai_config]配置里没有定义任何模型供应商", error(() -> service("", "")));
    }

    @Test
    public void buildsClientWithFirstProvidersKeys() {
        AiService ai = service("", "{name:a,models:[b1],apiKeys:[k1,k2]},{name:b,models:[b1],apiKeys:[k3]},"
                + "{name:c,models:[b2],apiKeys:[]}");
        assertEquals("[ai_config]配置里没有提供该模型：b0", error(() -> ai.buildChatClient("b0")));
        assertEquals("Ai模型[b2]中没有设置ApiKey", error(() -> ai.buildChatClient("b2")));
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            // The reply's first line is "key: <key>", so twenty calls show which keys b1 used:
            // only provider a's two, never b's.
            keys.add(ai.syncChat(ai.buildChatClient("b1"), "b" + i, "hi").split("\n")[0]);
        }
        assertEquals(Set.of("key: k1", "key: k2"), keys);
    }

    @Test
    public void streamsWithPrompt() {
        AiService ai = service("defaultPrompt:'T[{value}]',", "{name:s,models:[s1],apiKeys:[k]}");
        var pieces = ai.chat(ai.buildChatClient("s1", "custom"), "s", "hello").collectList().block();
        String reply = String.join("", pieces);
        // Several pieces must arrive, with the custom text filled into the template, so T[{value}]
        // becomes T[custom].
        assertTrue(pieces.size() > 1 && reply.contains("\nsystem: T[custom]\n") && reply.contains("\nuser: hello"));
        ai = service("", "{name:s,models:[s2],apiKeys:[k]}");
        assertTrue(ai.syncChat(ai.buildChatClient("s2"), "s", "x").contains("\nsystem: \nUse"));
    }

    @Test
    public void remembersPerChatId() {
        AiService ai = service("", "{name:m,models:[m1],apiKeys:[k]}");
        ChatClient client = ai.buildChatClient("m1");
        ai.syncChat(client, "one", "first");
        assertTrue(ai.syncChat(client, "one", "second").contains("USER:first"));
        // History is kept per chat id on the same client, so only chat "one" sees the earlier
        // message.
        assertFalse(ai.syncChat(client, "two", "second").contains("USER:first"));
    }

    @Test
    public void logsExchange() {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(LoggingAdvisor.class)).addAppender(appender);
        AiService ai = service("", "{name:l,models:[l1],apiKeys:[k]}");
        ai.chat(ai.buildChatClient("l1"), "l", "ping").blockLast();
        assertEquals("Ai请求：ping", appender.list.get(0).getFormattedMessage());
        // Entry 0 is the request line, and entry 1 is the reply logged once the stream has
        // completed.
        assertTrue(appender.list.get(1).getFormattedMessage().startsWith("Ai响应：key: k\nsystem:"));
    }
}
