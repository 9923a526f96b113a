/*
 * Static access to subscription credentials in the settings property file. Every call opens a
 * fresh AiSettingsXconf, so reads see the latest saved file and nothing is cached. Ids are stored
 * as plain text; the proxy and admin keys are encrypted on save with their property names as
 * keywords and decrypted on read. Registration is judged by a non-empty admin key entry.
 */
package com.fenratra.ai.subscription;

import com.fenratra.ai.log.AiServiceLogger;
import com.infoteria.fenratra.util.Encrypt;
import com.infoteria.fenratra.util.StringUtil;

import java.io.IOException;

public final class AiSubscriptionStore {

    private static final int PROXY_KEY_PREFIX_LENGTH = 16;
    private static final AiServiceLogger LOGGER = AiServiceLogger.create(AiSubscriptionStore.class);

    private AiSubscriptionStore() {}

    public static boolean isRegistered() throws IOException {
        // Checks the raw encrypted value, so no decryption happens here.
        String key = openXconf().get(AiSettingsXconf.SUBSCRIPTION_ADMIN_KEY);
        return !StringUtil.isEmpty(key);
    }

    public static String getAccountId() throws IOException {
        return openXconf().get(AiSettingsXconf.SUBSCRIPTION_ACCOUNT_ID);
    }

    public static String getSubscriptionId() throws IOException {
        return openXconf().get(AiSettingsXconf.SUBSCRIPTION_SUBSCRIPTION_ID);
    }

    public static String getProxyKey() {
        // Unlike the other getters, failures are logged and reported as null, which AiLeaseRenewer
        // treats as a key mismatch.
        try {
            return openXconf().getDecrypted(AiSettingsXconf.SUBSCRIPTION_PROXY_KEY);
        } catch(IOException | RuntimeException e) {
            LOGGER.warnSystem("Failed to read/decrypt proxy_key from aisettings.xconf", e);
            return null;
        }
    }

    public static String getAdminKey() throws IOException {
        return openXconf().getDecrypted(AiSettingsXconf.SUBSCRIPTION_ADMIN_KEY);
    }

    /** 복호화한 proxy_key 의 앞부분 (미설정이면 null) */
    public static String getProxyKeyPrefix() throws IOException {
        String key = openXconf().getDecrypted(AiSettingsXconf.SUBSCRIPTION_PROXY_KEY);
        if(StringUtil.isEmpty(key)) return null;
        // Keeps the first 16 characters: a 40-character key yields 16, a 10-character key is
        // returned whole.
        return key.length() > PROXY_KEY_PREFIX_LENGTH ? key.substring(0, PROXY_KEY_PREFIX_LENGTH) : key;
    }

    public static void save(String accountId, String subscriptionId, String proxyKey, String adminKey) throws IOException {
        // Writes all four entries and saves once, so callers pass the full set returned by the
        // proxy.
        AiSettingsXconf xconf = new AiSettingsXconf();
        xconf.add(AiSettingsXconf.SUBSCRIPTION_ACCOUNT_ID,     accountId);
        xconf.add(AiSettingsXconf.SUBSCRIPTION_SUBSCRIPTION_ID, subscriptionId);
        xconf.add(AiSettingsXconf.SUBSCRIPTION_PROXY_KEY,      encrypt(proxyKey, AiSettingsXconf.SUBSCRIPTION_PROXY_KEY));
        xconf.add(AiSettingsXconf.SUBSCRIPTION_ADMIN_KEY,      encrypt(adminKey, AiSettingsXconf.SUBSCRIPTION_ADMIN_KEY));
        xconf.save();
    }

    public static void clear() throws IOException {
        // Removes the four entries and saves the file.
        AiSettingsXconf xconf = new AiSettingsXconf();
        xconf.remove(AiSettingsXconf.SUBSCRIPTION_ACCOUNT_ID);
        xconf.remove(AiSettingsXconf.SUBSCRIPTION_SUBSCRIPTION_ID);
        xconf.remove(AiSettingsXconf.SUBSCRIPTION_PROXY_KEY);
        xconf.remove(AiSettingsXconf.SUBSCRIPTION_ADMIN_KEY);
        xconf.save();
    }

    private static AiSettingsXconf openXconf() throws IOException {
        return new AiSettingsXconf();
    }

    private static String encrypt(String text, String keyword) throws IOException {
        try {
            return Encrypt.encryptText(text, keyword);
        } catch(Exception e) {
            // Encryption failures surface as IOException, the same type as file errors.
            throw new IOException("Failed to encrypt aisettings entry: " + keyword, e);
        }
    }
}
