/*
 * Starts a non-web context with different speedle properties and checks which client beans exist
 * and which server URL each is given.
 */
package club.pritetro.speedle.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import club.pritetro.speedle.ads.SpeedleADSClient;
import club.pritetro.speedle.pms.SpeedlePMSClient;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class SpeedleAutoConfigurationTest {

    @EnableAutoConfiguration
    static class Application {
    }

    static ConfigurableApplicationContext run(String... args) {
        return new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE).run(args);
    }

    @Test
    void adsClientOnlyByDefault() {
        try (ConfigurableApplicationContext context = run("--speedle.host=authz")) {
            // Only the host is set here, so the ADS URL uses http and port 6734, and no PMS client
            // exists.
            assertEquals("http://authz:6734", context.getBean(SpeedleADSClient.class).getServerUrl());
            assertTrue(context.getBeansOfType(SpeedlePMSClient.class).isEmpty());
        }
    }

    @Test
    void pmsClientOnlyWhenSwitched() {
        // The PMS port is taken from speedle.pms.port, and turning ADS off leaves no ADS bean;
        // try-with-resources closes each context.
        try (ConfigurableApplicationContext context = run("--speedle.host=authz", "--speedle.pms.enabled=true",
                "--speedle.pms.port=7001", "--speedle.ads.enabled=false")) {
            assertEquals("http://authz:7001", context.getBean(SpeedlePMSClient.class).getServerUrl());
            assertTrue(context.getBeansOfType(SpeedleADSClient.class).isEmpty());
        }
    }
}
