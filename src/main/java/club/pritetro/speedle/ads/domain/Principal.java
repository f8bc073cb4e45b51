/*
 * Lombok data holder for one identity of a subject: a type and a name.
 */
package club.pritetro.speedle.ads.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Principal {

    String type;

    String name;

}
