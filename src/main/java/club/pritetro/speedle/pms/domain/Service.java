/*
 * Lombok data holder for a named service of a ServiceType, under which policies are created.
 */
package club.pritetro.speedle.pms.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Service {

	String name;

	ServiceType type;

}
