package club.pritetro.speedle.pms.domain;

import org.nutz.lang.Strings;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The type of a service
 * 
 */
@AllArgsConstructor
public enum ServiceType {
	/**
	 * k8s cluster resources
	 */
	K8S("k8s", "k8s-cluster"),

	/**
	 * application resources
	 */
	APPLICATION("application", "application"),

	/**
	 * custom service resources
	 */
	CUSTOM("custom", "custom-service");

	@Getter
	String name;

	@Getter
	String code;

	/**
	 * Unknown codes fall back to APPLICATION.
	 */
	public static ServiceType from(final String code) {
		// Matches the code, not the name, ignoring case. For example "K8S-CLUSTER" gives K8S,
		// while "k8s" falls back to APPLICATION.
		for (ServiceType type : ServiceType.values()) {
			if (Strings.equalsIgnoreCase(type.getCode(), code)) {
				return type;
			}
		}
		return APPLICATION;
	}
}
