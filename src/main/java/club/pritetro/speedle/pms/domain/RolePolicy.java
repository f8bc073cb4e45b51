/*
 * Lombok data holder for a role policy, whose roles, principals, resources and resource
 * expressions are flat string lists.
 */
package club.pritetro.speedle.pms.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RolePolicy {

	String id;

	String name;

	Effect effect;

	List<String> roles;

	List<String> principals;

	List<String> resources;

	List<String> resourceExpressions;

}
