/*
 * Binds settings under the speedle prefix: a shared host plus a port and enabled flag for each
 * service, with ADS defaulting to port 6734 and enabled, and PMS to 6733 and disabled.
 */
package club.pritetro.speedle.config;

import lombok.Builder;
import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("speedle")
public class SpeedleAutoConfigurationProperties {

    String host;

    Feature ads = Feature.builder().enabled(true).port(6734).build();

    Feature pms = Feature.builder().enabled(false).port(6733).build();

    @Data
    @Builder
    public static class Feature {

        int port;

        /**
         * Builder.Default keeps false when the builder does not set enabled; an unset port stays
         * 0.
         */
        @Builder.Default
        boolean enabled = false;
    }

}
