package com.af.v4.system.common.liuli.config.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * Stand-in for the framework's config service, which no registry serves: reads the config
 * {@code <name>.json} from the folder named by the system property liuli.config.dir (default:
 * the working folder), or returns null when there is no such file.
 */
public class LiuLiConfigService {

    public JSONObject get(String name) {
        Path file = Path.of(System.getProperty("liuli.config.dir", "."), name + ".json");
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return new JSONObject(Files.readString(file));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
