/*
 * Immutable holder pairing a provider name with its model list and API key list.
 */
package com.af.v4.system.common.ai.entity;

import java.util.List;

public record AiProvider(String name, List<Object> models, List<Object> apiKeys) {

}
