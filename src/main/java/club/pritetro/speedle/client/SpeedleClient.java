/*
 * Base for Speedle clients, holding the fixed server URL that subclasses prefix onto endpoint
 * paths.
 */
package club.pritetro.speedle.client;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SpeedleClient {
    private final String serverUrl;
}
