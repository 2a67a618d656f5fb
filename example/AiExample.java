/*
 * Chats with a model from the command line under chat id "example", printing the first reply as it
 * streams and each later reply whole.
 */
package example;

import com.af.v4.system.common.ai.service.AiService;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.memory.InMemoryChatMemory;

/**
 * Usage: <model> <custom prompt> <first message> [next message ...]
 */
public class AiExample {

    public static void main(String[] args) {
        AiService aiService = new AiService(new LiuLiConfigService(), new InMemoryChatMemory());
        // With fewer than three arguments, the args[2] read on the next line throws before any
        // request is sent.
        ChatClient client = aiService.buildChatClient(args[0], args[1]);
        aiService.chat(client, "example", args[2]).doOnNext(System.out::print).blockLast();
        System.out.println();
        for (int i = 3; i < args.length; i++) {
            System.out.println(aiService.syncChat(client, "example", args[i]));
        }
    }
}
