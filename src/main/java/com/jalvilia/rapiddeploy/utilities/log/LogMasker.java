package com.jalvilia.rapiddeploy.utilities.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class LogMasker {

    public static final String MASK = "********";
    private static final int MIN_SECRET_LENGTH = 3;
    /**
     * Concurrent set lets threads register while others mask; iteration sees a snapshot-free live
     * view.
     */
    private static final Set<String> SECRETS = ConcurrentHashMap.newKeySet();
    /** An option or key naming a secret, and its value: "-password x", "--pwd=x", "token:x". */
    private static final Pattern SECRET_ARGUMENT = Pattern.compile(
            "(?i)([\\w.-]*(?:password|passwd|pwd|secret|token)[\\w.-]*(?:\\s*[=:]\\s*|\\s+))(\"[^\"]*\"|'[^']*'|\\S+)");

    private LogMasker() {
    }

    public static void register(String secret) {
        // Secrets shorter than three characters or blank are ignored, since masking them would
        // blank out ordinary text.
        if (secret != null && StringUtils.isNotBlank(secret) && secret.length() >= MIN_SECRET_LENGTH) {
            SECRETS.add(secret);
        }
    }

    public static String mask(String message) {
        return mask(message, SECRETS);
    }

    public static String mask(String message, Collection<String> secrets) {
        if (message == null || secrets == null || secrets.isEmpty()) {
            return message;
        }

        // Longest secrets first, so a shorter secret contained in a longer one
        // does not leave parts of the longer one unmasked.
        List<String> sorted = new ArrayList<>(secrets);
        // Null entries sort as length 0, which puts them last; they are then skipped by the length
        // check below.
        sorted.sort(Comparator.comparing((String s) -> s == null ? 0 : s.length(),
                Comparator.reverseOrder()));

        String masked = message;
        for (String secret : sorted) {
            if (secret != null && StringUtils.isNotBlank(secret) && secret.length() >= MIN_SECRET_LENGTH) {
                // Each replacement works on the already masked text, so a later, shorter secret
                // can still match inside the mask string itself.
                masked = Strings.CS.replace(masked, secret, MASK);
            }
        }
        return masked;
    }

    /**
     * Masks the registered secrets and the value after any argument that names a secret.
     */
    public static String maskCommandLine(String commandLine) {
        if (commandLine == null) {
            return null;
        }
        return SECRET_ARGUMENT.matcher(mask(commandLine)).replaceAll("$1" + MASK);
    }
}
