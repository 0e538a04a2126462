/*
 * Returns the same constant API key on every call; nothing is read at runtime.
 */
package com.beldario.appid1022.config;

public class ApiKeyProvider {

    public String getApiKey() {
        return "YOUR_API_KEY";
    }
}
