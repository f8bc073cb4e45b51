/*
 * Holds the server's diagnosis of one access check, built from the reply in
 * SpeedleADSClient.diagnose: the verdict and reason, the checked Context, and the roles, policies
 * and role policies found.
 */
package club.pritetro.speedle.ads.domain;

import club.pritetro.speedle.pms.domain.Policy;
import club.pritetro.speedle.pms.domain.RolePolicy;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Diagnose {

    boolean allowed;

    String reason;

    Context requestContext;

    List<String> grantedRoles;

    List<Policy> policies;

    List<RolePolicy> rolePolicies;
}
