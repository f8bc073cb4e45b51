/*
 * Lombok data holder for the principals that together form a request's subject.
 */
package club.pritetro.speedle.ads.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Subject {

    List<Principal> principals;

}
