package club.pritetro.speedle.pms.domain;

/**
 * The effect of a policy allow or deny a permission
 * 
 */
public enum Effect {
	/**
	 * grant.
	 */
	grant,
	/**
	 * deny.
	 */
	deny;
}
