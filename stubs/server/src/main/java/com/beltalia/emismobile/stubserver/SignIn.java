// Part of the server stand-in: a plain stand-in for the sign-in service. It serves the B2C
// authorize page and token endpoint (code, then token) and the identity-server sign-in page with
// its token page, for the users in data/users.json. Tokens are JWT-shaped (header.payload.signature,
// Base64) and carry the claims the app's AuthenticationParser reads; the signature is an HMAC this
// server checks on every API call.
package com.beltalia.emismobile.stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class SignIn {
    /** The identity server's token page; the app's token_page_url setting matches it. */
    static final String TOKEN_PAGE = "/identity/accesstoken";
    private static final byte[] SECRET = "server-stand-in-signing-key".getBytes(StandardCharsets.UTF_8);
    private static final long LIFETIME_SECONDS = 3600;

    private final Store store;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    SignIn(Store store) {
        this.store = store;
    }

    StubServer.Response handle(StubServer.Request req) {
        String path = req.path;
        if (path.endsWith("/oauth2/v2.0/authorize")) {
            // Only login_hint, redirect_uri and state are read here; client_id, response_type,
            // scope and the rest are ignored, unlike Azure AD B2C, which rejects an authorize
            // request without a valid client_id and response_type.
            return "POST".equals(req.method) ? b2cSignIn(req) : page(path, req.query.get("login_hint"),
                    req.query.get("redirect_uri"), req.query.get("state"), null);
        }
        if (path.endsWith("/oauth2/v2.0/token") && "POST".equals(req.method)) {
            return tokenEndpoint(req.form());
        }
        if (path.startsWith(TOKEN_PAGE)) {
            // the redirect carries the token unencoded: its Base64 '+' arrives as ' '
            String token = req.query.get("token").replace(' ', '+');
            return StubServer.Response.text(200, "<html><body><div id=\"accessToken\">" + token
                    + "</div><script>var accessToken = \"" + token + "\";</script></body></html>", "text/html");
        }
        if (path.startsWith("/identity/")) {
            if (!"POST".equals(req.method)) return page(path, null, null, null, null);
            Map<String, String> form = req.form();
            JsonObject user = check(form.get("username"), form.get("password"));
            if (user == null) return page(path, form.get("username"), null, null, "Invalid username or password");
            return StubServer.Response.redirect(TOKEN_PAGE + "?token=" + issue(user));
        }
        return null;
    }

    private StubServer.Response b2cSignIn(StubServer.Request req) {
        Map<String, String> form = req.form();
        JsonObject user = check(form.get("username"), form.get("password"));
        String redirect = form.getOrDefault("redirect_uri", "");
        String state = form.getOrDefault("state", "");
        if (user == null) return page(req.path, form.get("username"), redirect, state, "Invalid username or password");
        String code = UUID.randomUUID().toString();
        codes.put(code, user.get("userName").getAsString());
        return StubServer.Response.redirect(redirect + "?code=" + code + "&state=" + state);
    }

    private StubServer.Response tokenEndpoint(Map<String, String> form) {
        String userName;
        // The grant is matched by code or refresh token alone; client_id, redirect_uri and any
        // PKCE code_verifier in the form are not checked, unlike Azure AD B2C, which rejects a
        // token request whose client or redirect URI do not match the authorize request.
        if ("authorization_code".equals(form.get("grant_type"))) {
            userName = codes.remove(form.getOrDefault("code", ""));
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            // Refresh tokens here are never removed or timed out, so one stays usable for as long
            // as the server runs even though the response advertises refresh_token_expires_in of
            // 86400 seconds; Azure AD B2C rejects expired refresh tokens.
            userName = refreshTokens.get(form.getOrDefault("refresh_token", ""));
        } else {
            return StubServer.Response.error(400, "unsupported_grant_type");
        }
        if (userName == null) return StubServer.Response.error(400, "invalid_grant");
        JsonObject user = store.user(userName);
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, userName);
        JsonObject body = new JsonObject();
        body.addProperty("access_token", issue(user));
        body.addProperty("token_type", "Bearer");
        body.addProperty("expires_in", LIFETIME_SECONDS);
        body.addProperty("not_before", System.currentTimeMillis() / 1000);
        body.addProperty("expires_on", System.currentTimeMillis() / 1000 + LIFETIME_SECONDS);
        body.addProperty("refresh_token", refresh);
        body.addProperty("refresh_token_expires_in", 86400);
        body.addProperty("scope", form.getOrDefault("scope", ""));
        return StubServer.Response.json(body);
    }

    private JsonObject check(String userName, String password) {
        if (userName == null || password == null) return null;
        JsonObject user = store.user(userName.trim());
        if (user == null || !user.get("password").getAsString().equals(password)) return null;
        return user;
    }

    private static StubServer.Response page(String action, String userName, String redirect, String state, String error) {
        StringBuilder html = new StringBuilder("<html><body><h3>Sign in</h3>");
        if (error != null) html.append("<p id=\"error\">").append(error).append("</p>");
        html.append("<form method=\"post\" action=\"").append(action).append("\">")
                .append("<input id=\"username\" name=\"username\" value=\"").append(userName == null ? "" : userName).append("\"/>")
                .append("<input id=\"password\" name=\"password\" type=\"password\"/>")
                .append("<input type=\"hidden\" name=\"redirect_uri\" value=\"").append(redirect == null ? "" : redirect).append("\"/>")
                .append("<input type=\"hidden\" name=\"state\" value=\"").append(state == null ? "" : state).append("\"/>")
                .append("<button id=\"next\" type=\"submit\">Sign in</button></form></body></html>");
        return StubServer.Response.text(200, html.toString(), "text/html");
    }

    /** A signed token for the user, carrying name, exp and the Base64 role claim. */
    static String issue(JsonObject user) {
        String name = user.get("userName").getAsString();
        JsonObject role = new JsonObject();
        role.addProperty("UserInRoleId", user.get("userInRoleId").getAsInt());
        role.addProperty("UserInRoleRoleProfileId", user.get("roleProfileId").getAsInt());
        role.addProperty("OrganisationGuid", user.get("organisationGuid").getAsString());
        role.addProperty("Cdb", user.get("cdb").getAsInt());
        role.addProperty("Password", passwordHash(name, user.get("password").getAsString()));
        JsonObject payload = new JsonObject();
        payload.addProperty("name", name);
        payload.addProperty("emisWebUsername", name);
        payload.addProperty("exp", String.valueOf(System.currentTimeMillis() / 1000 + LIFETIME_SECONDS));
        payload.addProperty("role", b64(role.toString().getBytes(StandardCharsets.UTF_8)));
        // The token is signed HS256 with a fixed shared secret and carries no iss, aud, iat or nbf
        // claims, unlike Azure AD B2C, which signs RS256 with keys published in its metadata and
        // sets issuer and audience claims.
        String unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + b64(hmac(unsigned));
    }

    /** The user named by a valid, unexpired "Bearer" token, else null. */
    static String verify(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String[] parts = authorization.substring(7).trim().split("\\.");
        if (parts.length != 3) return null;
        if (!MessageDigest.isEqual(b64(hmac(parts[0] + "." + parts[1])).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) return null;
        JsonObject payload = com.google.gson.JsonParser.parseString(
                new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (Long.parseLong(payload.get("exp").getAsString()) < System.currentTimeMillis() / 1000) return null;
        return payload.get("name").getAsString();
    }

    /** The app's stored-credential hash: Base64 of SHA-1 over UTF-16LE "username|password", trimmed, as the app looks it up. */
    static String passwordHash(String userName, String password) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((userName.toLowerCase(Locale.ROOT).trim() + "|" + password.trim())
                    .getBytes(StandardCharsets.UTF_16LE));
            return b64(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
