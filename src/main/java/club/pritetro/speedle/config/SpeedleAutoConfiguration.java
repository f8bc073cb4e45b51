package club.pritetro.speedle.config;

import club.pritetro.speedle.ads.SpeedleADSClient;
import club.pritetro.speedle.pms.SpeedlePMSClient;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@RequiredArgsConstructor
@EnableConfigurationProperties({
        SpeedleAutoConfigurationProperties.class
})
public class SpeedleAutoConfiguration {
    private final SpeedleAutoConfigurationProperties config;

    // Created only when speedle.pms.enabled is true. The ADS client is created unless
    // speedle.ads.enabled is false. These fallbacks match the Feature defaults.
    @Bean
    @ConditionalOnExpression("${speedle.pms.enabled:false}")
    SpeedlePMSClient speedlePMSClient() {
        return new SpeedlePMSClient(String.format("http://%s:%d",
                config.getHost(), config.getPms().getPort()));
    }

    @Bean
    @ConditionalOnExpression("${speedle.ads.enabled:true}")
    SpeedleADSClient speedleADSClient() {
        return new SpeedleADSClient(String.format("http://%s:%d",
                config.getHost(), config.getAds().getPort()));
    }

}
