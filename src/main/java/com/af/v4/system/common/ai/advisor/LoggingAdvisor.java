/*
 * Logs at info level the user text of every chat request before passing it down the advisor chain,
 * and the model's reply text once it comes back, for blocking and streaming calls alike. When
 * streaming, pieces reach the caller as they arrive while MessageAggregator joins them and hands
 * the whole response to the same logging method at the end.
 */
package com.af.v4.system.common.ai.advisor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.advisor.api.AdvisedRequest;
import org.springframework.ai.chat.client.advisor.api.AdvisedResponse;
import org.springframework.ai.chat.client.advisor.api.CallAroundAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAroundAdvisorChain;
import org.springframework.ai.chat.client.advisor.api.StreamAroundAdvisor;
import org.springframework.ai.chat.client.advisor.api.StreamAroundAdvisorChain;
import org.springframework.ai.chat.model.MessageAggregator;

import reactor.core.publisher.Flux;

/**
 * Logs each exchange: the user's text before the model is called, the whole reply after.
 */
public class LoggingAdvisor implements CallAroundAdvisor, StreamAroundAdvisor {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingAdvisor.class);

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public int getOrder() {
        // Spring AI runs advisors in ascending order toward the model and in reverse on the way
        // back; this value sets where this one sits.
        return 0;
    }

    @Override
    public AdvisedResponse aroundCall(AdvisedRequest advisedRequest, CallAroundAdvisorChain chain) {
        LOGGER.info("Ai请求：{}", advisedRequest.userText());
        // If the chain throws, only the request line gets logged.
        AdvisedResponse advisedResponse = chain.nextAroundCall(advisedRequest);
        logResponse(advisedResponse);
        return advisedResponse;
    }

    @Override
    public Flux<AdvisedResponse> aroundStream(AdvisedRequest advisedRequest, StreamAroundAdvisorChain chain) {
        LOGGER.info("Ai请求：{}", advisedRequest.userText());
        return new MessageAggregator().aggregateAdvisedResponse(chain.nextAroundStream(advisedRequest), this::logResponse);
    }

    private void logResponse(AdvisedResponse advisedResponse) {
        LOGGER.info("Ai响应：{}", advisedResponse.response().getResult().getOutput().getText());
    }
}
