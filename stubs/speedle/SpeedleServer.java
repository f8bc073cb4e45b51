/*
 * In-memory stand-in for the Speedle authorization server, for the tests and the example: the real server
 * is a Go program that no registry reachable here serves. It serves policy management (PMS) and
 * authorization decisions (ADS) from one in-memory store, as ../shared/speedle-api.md describes them.
 * It leaves out conditions, attributes, tokens, identity domains, functions, the discover-request
 * listing and any storage beyond the running process.
 */
package speedle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

/**
 * Keeps services and their policies in maps on one object, and answers both HTTP servers through
 * one synchronized handler, so management and decision requests run one at a time. Policies are
 * stored under the service name plus policy or role-policy, and they take their ids from a counter
 * shared by every service. A decision first applies the matching role policies: the roles they
 * grant, minus any they deny, join the subject as role principals. It then takes each policy that
 * has at least one principal list lying wholly within the subject, and a matching deny policy
 * outweighs any grant. Any runtime error in a handler, such as a body that cannot be parsed,
 * becomes a 400 reply.
 */
public class SpeedleServer {

    // service name -> the service; "name/policy" and "name/role-policy" -> id -> policy
    private final Map<String, NutMap> services = new LinkedHashMap<>();

    private final Map<String, Map<String, NutMap>> policies = new LinkedHashMap<>();

    private final AtomicInteger ids = new AtomicInteger();

    private final HttpServer pms;

    private final HttpServer ads;

    private SpeedleServer(int pmsPort, int adsPort) throws IOException {
        pms = HttpServer.create(new InetSocketAddress(pmsPort), 0);
        ads = HttpServer.create(new InetSocketAddress(adsPort), 0);
        pms.createContext("/policy-mgmt/v1/service", exchange -> handle(exchange, this::manage));
        ads.createContext("/authz-check/v1/", exchange -> handle(exchange, this::decide));
        pms.start();
        ads.start();
    }

    public static SpeedleServer start(int pmsPort, int adsPort) throws IOException {
        return new SpeedleServer(pmsPort, adsPort);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 1 ? Integer.parseInt(args[0]) : 6733, args.length > 1 ? Integer.parseInt(args[1]) : 6734);
    }

    public int pmsPort() {
        return pms.getAddress().getPort();
    }

    public int adsPort() {
        return ads.getAddress().getPort();
    }

    public void stop() {
        pms.stop(0);
        ads.stop(0);
    }

    /** A reply: the status and the body, null for none. */
    private record Reply(int status, Object body) {
    }

    private interface Handler {
        Reply apply(String method, String path, String body);
    }

    private synchronized void handle(HttpExchange exchange, Handler handler) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply;
        try {
            reply = handler.apply(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
        } catch (RuntimeException e) {
            reply = new Reply(400, NutMap.NEW().addv("error", "unreadable body"));
        }
        byte[] bytes = reply.body() == null ? new byte[0] : Json.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Reply manage(String method, String path, String body) {
        String[] parts = Strings.splitIgnoreBlank(path.substring("/policy-mgmt/v1/service".length()), "/");
        String name = parts.length > 0 ? parts[0] : null;
        if (parts.length == 0) {
            switch (method) {
            case "GET":
                return new Reply(200, services.values());
            case "DELETE":
                services.clear();
                policies.clear();
                return new Reply(204, null);
            case "POST":
                NutMap service = Json.fromJson(NutMap.class, body);
                if (Strings.isBlank(service.getString("name"))) {
                    return new Reply(400, NutMap.NEW().addv("error", "service name is blank"));
                }
                if (services.containsKey(service.getString("name"))) {
                    return new Reply(409, NutMap.NEW().addv("error", "service exists"));
                }
                services.put(service.getString("name"), service);
                return new Reply(201, service);
            }
        } else if (!services.containsKey(name)) {
            return new Reply(404, NutMap.NEW().addv("error", "no such service"));
        } else if (parts.length == 1) {
            switch (method) {
            case "GET":
                return new Reply(200, services.get(name));
            case "DELETE":
                services.remove(name);
                policies.keySet().removeIf(key -> key.startsWith(name + "/"));
                return new Reply(204, null);
            }
        } else if (parts.length <= 3 && (parts[1].equals("policy") || parts[1].equals("role-policy"))) {
            Map<String, NutMap> stored = policies.computeIfAbsent(name + "/" + parts[1], key -> new LinkedHashMap<>());
            if (parts.length == 3) {
                if (!stored.containsKey(parts[2])) {
                    return new Reply(404, NutMap.NEW().addv("error", "no such policy"));
                }
                switch (method) {
                case "GET":
                    return new Reply(200, stored.get(parts[2]));
                case "DELETE":
                    stored.remove(parts[2]);
                    return new Reply(204, null);
                }
            } else {
                switch (method) {
                case "GET":
                    return new Reply(200, stored.values());
                case "DELETE":
                    stored.clear();
                    return new Reply(204, null);
                case "POST":
                    NutMap policy = Json.fromJson(NutMap.class, body).addv("id", String.valueOf(ids.incrementAndGet()));
                    stored.put(policy.getString("id"), policy);
                    return new Reply(201, policy);
                }
            }
        }
        return new Reply(404, NutMap.NEW().addv("error", "not found"));
    }

    private Reply decide(String method, String path, String body) {
        Object parsed = Json.fromJson(body);
        if (!(parsed instanceof NutMap) || Strings.isBlank(((NutMap) parsed).getString("serviceName"))) {
            return new Reply(400, NutMap.NEW().addv("error", "serviceName is required"));
        }
        NutMap context = (NutMap) parsed;
        String service = context.getString("serviceName");
        String resource = context.getString("resource");
        String action = context.getString("action");
        Set<String> subject = new LinkedHashSet<>();
        NutMap subjectMap = context.getAs("subject", NutMap.class, new NutMap());
        for (NutMap principal : subjectMap.getList("principals", NutMap.class)) {
            subject.add(principal.getString("type") + ":" + principal.getString("name"));
        }

        List<NutMap> rolePolicies = new ArrayList<>();
        Set<String> granted = new LinkedHashSet<>();
        Set<String> denied = new LinkedHashSet<>();
        for (NutMap rolePolicy : stored(service, "role-policy")) {
            List<String> resources = rolePolicy.getList("resources", String.class);
            List<String> expressions = rolePolicy.getList("resourceExpressions", String.class);
            if (rolePolicy.getList("principals", String.class).stream().anyMatch(subject::contains)
                    && (resources.isEmpty() && expressions.isEmpty() || resources.contains(resource)
                            || expressions.stream().anyMatch(expression -> resource != null && resource.matches(expression)))) {
                rolePolicies.add(rolePolicy);
                (isGrant(rolePolicy) ? granted : denied).addAll(rolePolicy.getList("roles", String.class));
            }
        }
        granted.removeAll(denied);
        granted.forEach(role -> subject.add("role:" + role));

        List<NutMap> applicable = new ArrayList<>();
        List<NutMap> permissions = new ArrayList<>();
        for (NutMap policy : stored(service, "policy")) {
            List<NutMap> held = policy.getList("permissions", NutMap.class);
            if (policy.getList("principals", List.class).stream().anyMatch(subject::containsAll)) {
                if (isGrant(policy)) {
                    permissions.addAll(held);
                }
                if (held.stream().anyMatch(permission -> matches(permission, resource, action))) {
                    applicable.add(policy);
                }
            }
        }
        boolean denies = applicable.stream().anyMatch(policy -> !isGrant(policy));
        boolean allowed = !denies && applicable.stream().anyMatch(this::isGrant);

        switch (path.substring("/authz-check/v1/".length())) {
        case "is-allowed":
            return new Reply(200, NutMap.NEW().addv("allowed", allowed));
        case "discover":
            return new Reply(200, NutMap.NEW().addv("allowed", true));
        case "all-granted-roles":
            return new Reply(200, granted);
        case "all-granted-permissions":
            return new Reply(200, permissions);
        case "diagnose":
            return new Reply(200, NutMap.NEW().addv("allowed", allowed)
                    .addv("reason", allowed ? "grant policy found" : denies ? "deny policy found" : "no applicable policy")
                    .addv("requestContext", context).addv("grantedRoles", granted)
                    .addv("policies", applicable).addv("rolePolicies", rolePolicies));
        }
        return new Reply(404, NutMap.NEW().addv("error", "not found"));
    }

    private Iterable<NutMap> stored(String service, String kind) {
        return policies.getOrDefault(service + "/" + kind, Map.of()).values();
    }

    private boolean isGrant(NutMap policy) {
        return "grant".equals(policy.getString("effect"));
    }

    private boolean matches(NutMap permission, String resource, String action) {
        String expression = permission.getString("resourceExpression");
        return resource != null && (resource.equals(permission.getString("resource"))
                || expression != null && resource.matches(expression))
                && permission.getList("actions", String.class).contains(action);
    }
}
