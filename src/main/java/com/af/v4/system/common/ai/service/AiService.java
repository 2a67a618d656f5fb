/*
 * Builds DashScope-backed Spring AI chat clients from the [ai_config] configuration and sends user
 * messages through them. The constructor parses the configuration once into static state: a
 * provider list, a system-prompt template and a base URL. buildChatClient finds the provider that
 * lists the requested model, picks one of its API keys at random, and assembles a client with
 * search enabled, the template as system text, and memory, retrieval and logging advisors. chat
 * and syncChat pass a conversation id with each message so the shared ChatMemory keeps
 * conversations apart.
 */
package com.af.v4.system.common.ai.service;

import com.af.v4.system.common.ai.advisor.LoggingAdvisor;
import com.af.v4.system.common.ai.entity.AiProvider;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.alibaba.cloud.ai.dashscope.api.DashScopeApi;
import com.alibaba.cloud.ai.dashscope.chat.DashScopeChatModel;
import com.alibaba.cloud.ai.dashscope.chat.DashScopeChatOptions;
import com.alibaba.cloud.ai.dashscope.common.DashScopeApiConstants;
import com.alibaba.cloud.ai.dashscope.embedding.DashScopeEmbeddingModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.PromptChatMemoryAdvisor;
import org.springframework.ai.chat.client.advisor.QuestionAnswerAdvisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.vectorstore.SimpleVectorStore;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

import static org.springframework.ai.chat.client.advisor.AbstractChatMemoryAdvisor.CHAT_MEMORY_CONVERSATION_ID_KEY;
import static org.springframework.ai.chat.client.advisor.AbstractChatMemoryAdvisor.CHAT_MEMORY_RETRIEVE_SIZE_KEY;
import static org.springframework.ai.chat.client.advisor.AbstractChatMemoryAdvisor.DEFAULT_CHAT_MEMORY_RESPONSE_SIZE;

@Service
public class AiService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AiService.class);

    private static final String AI_CONFIG_NAME = "ai_config";

    /**
     * Static, so every instance and every buildChatClient call reads the same providers; the
     * constructor only appends to it.
     */
    private static final List<AiProvider> AI_PROVIDERS = new ArrayList<>();

    /**
     * System-prompt template; it stays null when the configuration is absent, because the
     * constructor returns before setting it.
     */
    private static String DEFAULT_PROMPT;

    private static String BASE_URL = DashScopeApiConstants.DEFAULT_BASE_URL;

    private final ChatMemory chatMemory;

    /**
     * Reads the configuration and fills the static fields. A missing configuration is only logged,
     * but a configuration with no providers makes construction fail with ServiceException.
     */
    public AiService(LiuLiConfigService liuLiConfigService, ChatMemory chatMemory) {
        this.chatMemory = chatMemory;
        JSONObject aiOptions = liuLiConfigService.get(AI_CONFIG_NAME);
        // Returning here leaves AI_PROVIDERS empty, so any later buildChatClient call throws
        // because no provider offers the model.
        if (aiOptions == null) {
            LOGGER.error("加载Ai服务失败，使用Ai相关接口服务请先创建[ai_config]配置");
            return;
        }
        // 提取模型供应商配置
        JSONArray modelProviders = aiOptions.getJSONArray("modelProviders");
        if (modelProviders == null || modelProviders.isEmpty()) {
            throw new ServiceException("[ai_config]配置里没有定义任何模型供应商");
        } else {
            modelProviders.forEach(item -> {
                JSONObject modelProvider = (JSONObject) item;
                String modelProviderName = modelProvider.getString("name");
                JSONArray models = modelProvider.getJSONArray("models");
                JSONArray apiKeys = modelProvider.getJSONArray("apiKeys");
                // toList turns the JSON arrays into plain lists, so models().contains can compare
                // model names with equals.
                AiProvider aiProvider = new AiProvider(modelProviderName, models.toList(), apiKeys.toList());
                AI_PROVIDERS.add(aiProvider);
            });
        }
        // 提取默认提示语
        String prompt = aiOptions.optString("defaultPrompt", null);
        // With the bare placeholder, the system text is exactly the customize prompt, because
        // buildChatClient fills {value} with it.
        if (prompt == null || prompt.isEmpty()) {
            DEFAULT_PROMPT = "{value}";
        } else {
            DEFAULT_PROMPT = prompt;
        }
        // 提取接口地址，未配置时使用DashScope默认地址
        BASE_URL = aiOptions.optString("baseUrl", DashScopeApiConstants.DEFAULT_BASE_URL);
    }

    public ChatClient buildChatClient(String modelName, String customizePrompt) {
        // The first provider whose models contain the exact name wins, so a model listed under two
        // providers always resolves to the one earlier in configuration order.
        AiProvider aiProvider = AI_PROVIDERS.stream()
                .filter(item -> item.models().contains(modelName))
                .findFirst()
                .orElseThrow(() -> new ServiceException("[ai_config]配置里没有提供该模型：" + modelName));
        List<Object> apiKeys = aiProvider.apiKeys();
        if (apiKeys == null || apiKeys.isEmpty()) {
            throw new ServiceException("Ai模型[" + modelName + "]中没有设置ApiKey");
        } else {
            // Spreads load across keys: with three keys, nextInt(3) yields 0, 1 or 2, each equally
            // likely, once per client built.
            int index = ThreadLocalRandom.current().nextInt(apiKeys.size());
            String apiKey = apiKeys.get(index).toString();
            // A new API object, chat model and embedding model are created for each client, all
            // bound to the key chosen above.
            DashScopeApi dashScopeApi = new DashScopeApi(BASE_URL, apiKey, null);
            ChatModel chatModel = new DashScopeChatModel(dashScopeApi);
            ChatClient.Builder builder = ChatClient.builder(chatModel);
            DashScopeChatOptions chatOptions = new DashScopeChatOptions();
            chatOptions.setModel(modelName);
            chatOptions.setEnableSearch(true);
            EmbeddingModel embeddingModel = new DashScopeEmbeddingModel(dashScopeApi);
            // The vector store starts empty and belongs to this client alone, and nothing in this
            // method adds documents to it.
            VectorStore vectorStore = new SimpleVectorStore(embeddingModel);
            // Copied into a local so the lambda below uses the template as it stood when this
            // client was built.
            String prompt = DEFAULT_PROMPT;
            return builder
                    .defaultOptions(chatOptions)
                    .defaultSystem(promptSystemSpec -> {
                        promptSystemSpec.text(prompt);
                        // Example: the template "You are {value}." with customizePrompt "a billing
                        // assistant" gives "You are a billing assistant."; a null customizePrompt
                        // substitutes an empty string.
                        promptSystemSpec.param("value", customizePrompt == null ? "" : customizePrompt);
                    })
                    .defaultAdvisors(new PromptChatMemoryAdvisor(chatMemory),
                            new QuestionAnswerAdvisor(vectorStore),
                            new LoggingAdvisor())
                    .build();
        }
    }

    /**
     * Builds a client whose {value} placeholder is filled with an empty string.
     */
    public ChatClient buildChatClient(String modelName) {
        return buildChatClient(modelName, null);
    }

    /**
     * Streams the reply as content fragments. chatId selects the conversation in the shared
     * ChatMemory, and the retrieve size caps how many past messages are pulled into the prompt.
     */
    public Flux<String> chat(ChatClient client, String chatId, String userMessage) {
        return client.prompt()
                .user(userMessage)
                .advisors(a -> a.param(CHAT_MEMORY_CONVERSATION_ID_KEY, chatId)
                        .param(CHAT_MEMORY_RETRIEVE_SIZE_KEY, DEFAULT_CHAT_MEMORY_RESPONSE_SIZE))
                .stream()
                .content();
    }

    /**
     * Sends the same request as chat, but call() waits for the whole reply and returns it as one
     * string.
     */
    public String syncChat(ChatClient client, String chatId, String userMessage) {
        return client.prompt()
                .user(userMessage)
                .advisors(a -> a.param(CHAT_MEMORY_CONVERSATION_ID_KEY, chatId)
                        .param(CHAT_MEMORY_RETRIEVE_SIZE_KEY, DEFAULT_CHAT_MEMORY_RESPONSE_SIZE))
                .call()
                .content();
    }
}
