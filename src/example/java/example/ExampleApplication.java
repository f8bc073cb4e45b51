/*
 * Runs once after the Spring context starts: when a PMS client bean exists it rebuilds the library
 * service with one grant policy, then prints four ADS answers. The PMS client comes through an
 * ObjectProvider because that bean exists only when speedle.pms.enabled is true, while the ADS
 * client is required, so startup fails if ADS is switched off.
 */
package example;

import club.pritetro.speedle.ads.SpeedleADSClient;
import club.pritetro.speedle.ads.domain.Context;
import club.pritetro.speedle.ads.domain.Principal;
import club.pritetro.speedle.ads.domain.Subject;
import club.pritetro.speedle.pms.SpeedlePMSClient;
import club.pritetro.speedle.pms.domain.Effect;
import club.pritetro.speedle.pms.domain.Permission;
import club.pritetro.speedle.pms.domain.Policy;
import club.pritetro.speedle.pms.domain.Service;
import club.pritetro.speedle.pms.domain.ServiceType;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Uses the clients that the auto-configuration creates: with the PMS client it makes a service and a
 * policy, then asks the ADS client whether alice and bob may read /books.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Each query gets a fresh request with one user principal, so alice and bob differ only in
     * that name.
     */
    static Context reading(String user) {
        return Context.builder().subject(new Subject(List.of(new Principal("user", user))))
                .serviceName("library").resource("/books").action("read").build();
    }

    @Bean
    ApplicationRunner example(ObjectProvider<SpeedlePMSClient> pmsClient, SpeedleADSClient ads) {
        return args -> {
            pmsClient.ifAvailable(pms -> {
                // An existing library service is removed first because creating one whose name is
                // taken fails, as the clients test shows.
                if (pms.listServices().stream().anyMatch(service -> service.getName().equals("library"))) {
                    pms.deleteService("library");
                }
                pms.createService(Service.builder().name("library").type(ServiceType.APPLICATION).build());
                // principals is a list of principal lists; the only list holds user:alice, so bob
                // matches no policy and his answer is false.
                pms.createPolicy("library", Policy.builder().name("alice reads books").effect(Effect.grant)
                        .permissions(List.of(Permission.builder().resource("/books").actions(List.of("read")).build()))
                        .principals(List.of(List.of("user:alice"))).build());
            });
            // Without a PMS client, these answers rest on whatever policies the server already
            // holds.
            System.out.println("alice may read /books: " + ads.isAllowed(reading("alice")));
            System.out.println("bob may read /books: " + ads.isAllowed(reading("bob")));
            System.out.println("roles of alice: " + ads.roles(reading("alice")));
            System.out.println("permissions of alice: " + ads.permissions(reading("alice")));
        };
    }
}
