/*
 * Classifies URLs against the cabinet origin, which means HTTPS, the cabinet host, no user info
 * and the default port. fromIncoming narrows an incoming launch target to HOME or HOME with an
 * allowed fragment, and every other or unparsable input falls back to HOME. isCabinetPage and
 * isExternalHttps split HTTPS URLs by whether they match that origin.
 */
package ru.talteto.cabinet;

import java.net.URI;

final class LaunchTargets {
    static final String HOME = "https://cabinet.example/";
    static final String NOTIFICATIONS = HOME + "#notifications";

    private LaunchTargets() {}

    static String fromIncoming(String target) {
        if (target == null) return HOME;
        try {
            URI incoming = new URI(target);
            String path = incoming.getRawPath();
            // Only the bare root counts: no query, and a path that is empty or "/".
            boolean portalRoot = isCabinetOrigin(incoming)
                    && incoming.getRawQuery() == null
                    && (path == null || path.isEmpty() || "/".equals(path));
            if (!portalRoot) return HOME;

            String fragment = incoming.getRawFragment();
            if ("notifications".equals(fragment) || "billing".equals(fragment)
                    || "bot-control".equals(fragment)
                    || (fragment != null && fragment.matches("conversation=[a-f0-9]{32}"))) {
                return HOME + "#" + fragment;
            }
            return HOME;
        } catch (Exception ignored) {
            return HOME;
        }
    }

    static boolean isCabinetPage(String url) {
        try {
            return url != null && isCabinetOrigin(new URI(url));
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean isExternalHttps(String url) {
        try {
            URI target = new URI(url);
            // A null url makes new URI throw, which is caught and returns false.
            return isHttps(target) && !isCabinetOrigin(target);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isCabinetOrigin(URI target) {
        return isHttps(target) && "cabinet.example".equalsIgnoreCase(target.getHost());
    }

    private static boolean isHttps(URI target) {
        return "https".equalsIgnoreCase(target.getScheme())
                && target.getHost() != null
                && target.getRawUserInfo() == null
                && (target.getPort() == -1 || target.getPort() == 443);
    }
}
