/*
 * Tests both Speedle clients against the in-memory SpeedleServer through one non-web Spring
 * context that is shared by the whole class. Before each test, every service is cleared and
 * library is recreated. On that server this also drops all policies, so every test starts from one
 * empty service. The tests cover create, read, list and delete for services, policies and role
 * policies, and then the decisions computed from them.
 */
package club.pritetro.speedle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.pritetro.speedle.ads.SpeedleADSClient;
import club.pritetro.speedle.ads.domain.Context;
import club.pritetro.speedle.ads.domain.Diagnose;
import club.pritetro.speedle.ads.domain.Principal;
import club.pritetro.speedle.ads.domain.Subject;
import club.pritetro.speedle.pms.SpeedlePMSClient;
import club.pritetro.speedle.pms.domain.Effect;
import club.pritetro.speedle.pms.domain.Permission;
import club.pritetro.speedle.pms.domain.Policy;
import club.pritetro.speedle.pms.domain.RolePolicy;
import club.pritetro.speedle.pms.domain.Service;
import club.pritetro.speedle.pms.domain.ServiceType;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import speedle.SpeedleServer;

/**
 * Every job of both clients, as the auto-configuration creates them, against the stand-in server.
 */
class SpeedleClientsTest {

    /**
     * Empty on purpose: the annotation alone lets the auto-configuration build the clients from
     * the speedle properties.
     */
    @EnableAutoConfiguration
    static class Application {
    }

    static SpeedleServer server;

    static ConfigurableApplicationContext application;

    static SpeedlePMSClient pms;

    static SpeedleADSClient ads;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick free ports; pmsPort and adsPort read back the bound ones for
        // the properties below.
        server = SpeedleServer.start(0, 0);
        // speedle.pms.enabled=true is needed because the PMS client is not created by default, as
        // the auto-configuration test shows.
        application = new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE).run(
                "--speedle.host=localhost", "--speedle.pms.enabled=true",
                "--speedle.pms.port=" + server.pmsPort(), "--speedle.ads.port=" + server.adsPort());
        pms = application.getBean(SpeedlePMSClient.class);
        ads = application.getBean(SpeedleADSClient.class);
    }

    @AfterAll
    static void stop() {
        application.close();
        server.stop();
    }

    @BeforeEach
    void clear() {
        pms.clearServices();
        // The argument order is name, then type; services tests below rely on library being listed
        // first.
        pms.createService(new Service("library", ServiceType.APPLICATION));
    }

    /**
     * Builds a policy named after principal and action, for example "user:alice read", with one
     * permission on /books for that action and one principal list.
     */
    static Policy policy(Effect effect, String principal, String action) {
        return Policy.builder().name(principal + " " + action).effect(effect)
                .permissions(List.of(new Permission("/books", null, List.of(action))))
                .principals(List.of(List.of(principal))).build();
    }

    static RolePolicy rolePolicy(Effect effect, String role, String principal) {
        return RolePolicy.builder().name(role).effect(effect).roles(List.of(role)).principals(List.of(principal)).build();
    }

    /**
     * Every subject also carries group:staff, which is the principal that the reader role policy
     * in decisions matches.
     */
    static Context context(String user, String action) {
        return new Context(new Subject(List.of(new Principal("user", user), new Principal("group", "staff"))),
                "library", "/books", action);
    }

    @Test
    void services() {
        // Creating a service returns what was stored.
        assertEquals(new Service("cluster", ServiceType.K8S), pms.createService(new Service("cluster", ServiceType.K8S)));
        pms.createService(new Service("custom", ServiceType.CUSTOM));
        // Listing keeps creation order, so library, made in clear, comes first.
        assertEquals(List.of(new Service("library", ServiceType.APPLICATION), new Service("cluster", ServiceType.K8S),
                new Service("custom", ServiceType.CUSTOM)), pms.listServices());
        assertEquals(new Service("custom", ServiceType.CUSTOM), pms.service("custom"));
        pms.deleteService("custom");
        // Reading or deleting a removed service and creating a duplicate all fail with
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> pms.service("custom"));
        assertThrows(RuntimeException.class, () -> pms.deleteService("custom"));
        assertThrows(RuntimeException.class, () -> pms.createService(new Service("cluster", ServiceType.K8S)));
        pms.clearServices();
        assertEquals(List.of(), pms.listServices());
    }

    @Test
    void policies() {
        Policy grant = policy(Effect.grant, "user:alice", "read");
        Policy created = pms.createPolicy("library", grant);
        // The server assigns the id, so it is copied in before comparing; all other fields must
        // come back unchanged.
        grant.setId(created.getId());
        assertEquals(grant, created);
        Policy deny = pms.createPolicy("library", policy(Effect.deny, "user:bob", "read"));
        assertEquals(List.of(created, deny), pms.listPolicies("library"));
        assertEquals(deny, pms.policy("library", deny.getId()));
        pms.deletePolicy("library", deny.getId());
        // A second delete of the same id fails.
        assertThrows(RuntimeException.class, () -> pms.deletePolicy("library", deny.getId()));
        assertEquals(List.of(created), pms.listPolicies("library"));
        pms.clearPolicies("library");
        assertEquals(List.of(), pms.listPolicies("library"));
    }

    @Test
    void rolePolicies() {
        RolePolicy grant = rolePolicy(Effect.grant, "reader", "group:staff");
        RolePolicy created = pms.createRolePolicy("library", grant);
        // As with policies, only the id is filled in by the server.
        grant.setId(created.getId());
        assertEquals(grant, created);
        RolePolicy deny = pms.createRolePolicy("library", rolePolicy(Effect.deny, "reader", "user:bob"));
        assertEquals(List.of(created, deny), pms.listRolePolicies("library"));
        assertEquals(deny, pms.rolePolicy("library", deny.getId()));
        pms.deleteRolePolicy("library", deny.getId());
        assertThrows(RuntimeException.class, () -> pms.deleteRolePolicy("library", deny.getId()));
        assertEquals(List.of(created), pms.listRolePolicies("library"));
        pms.clearRolePolicies("library");
        assertEquals(List.of(), pms.listRolePolicies("library"));
    }

    @Test
    void decisions() {
        // group:staff receives the reader role, and role:reader is granted read below; bob is
        // denied read by name.
        RolePolicy readers = pms.createRolePolicy("library", rolePolicy(Effect.grant, "reader", "group:staff"));
        Policy grant = pms.createPolicy("library", policy(Effect.grant, "role:reader", "read"));
        pms.createPolicy("library", policy(Effect.deny, "user:bob", "read"));
        Context alice = context("alice", "read");

        // Trace for alice: group:staff gives role reader, role:reader matches the grant on /books
        // for read, and no deny applies, so the answer is true.
        assertTrue(ads.isAllowed(alice));
        // No policy covers write, so the answer is false even though alice holds the role.
        assertFalse(ads.isAllowed(context("alice", "write")));
        // bob is also in staff, so the grant applies to him too, but his deny applies as well and
        // overrides it.
        assertFalse(ads.isAllowed(context("bob", "read")));
        assertEquals(List.of("reader"), ads.roles(alice));
        // Permissions come only from grant policies the subject holds, here the single role grant.
        assertEquals(grant.getPermissions(), ads.permissions(alice));
        // Diagnose lists only the grant among policies, because bob's deny does not apply to
        // alice, plus the role policy that gave her the role.
        assertEquals(new Diagnose(true, "grant policy found", alice, List.of("reader"), List.of(grant), List.of(readers)),
                ads.diagnose(alice));
        // discover answers true here although no policy covers carol or the resource /.
        assertTrue(ads.discover(new Context(new Subject(List.of(new Principal("user", "carol"))), "library", "/", "read")));

        // Without a service name, the server rejects the request; each client call then gives
        // false, null or an empty list instead of throwing.
        alice.setServiceName(null);
        assertFalse(ads.isAllowed(alice));
        assertFalse(ads.discover(alice));
        assertNull(ads.diagnose(alice));
        assertEquals(List.of(), ads.roles(alice));
        assertEquals(List.of(), ads.permissions(alice));
    }
}
