/*
 * Lombok data holder for a policy; principals is a list of principal lists, such as
 * [["user:alice"]].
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
public class Policy {

	String id;

	String name;

	Effect effect;

	List<Permission> permissions;

	List<List<String>> principals;

}
