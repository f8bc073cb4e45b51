/*
 * ServiceType.from maps K8S-CLUSTER to K8S, but plain k8s, which it does not match, falls back to
 * APPLICATION.
 */
package club.pritetro.speedle.pms.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ServiceTypeTest {

    @Test
    void fromMatchesCodeIgnoringCaseAndFallsBackToApplication() {
        assertEquals(ServiceType.K8S, ServiceType.from("K8S-CLUSTER"));
        assertEquals(ServiceType.APPLICATION, ServiceType.from("k8s"));
    }
}
