/*
 * Holds a resource, a resource expression and a list of action names; Lombok generates the
 * accessors, builder and constructors.
 */
package club.pritetro.speedle.pms.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Permission {

	String resource;

	String resourceExpression;

	List<String> actions;

}
