package com.af.v4.system.common.liuli.config.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * Stand-in for the framework's config service: reads {@code <name>.json} from the folder in the
 * system property liuli.config.dir (default: the working folder), or null without such a file.
 */
public class LiuLiConfigService {

    public JSONObject get(String name) {
        Path file = Path.of(System.getProperty("liuli.config.dir", "."), name + ".json");
        try {
            return Files.exists(file) ? new JSONObject(Files.readString(file)) : null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
