/*
 * Setting returned by DrawType.getConfig; HEIGHT uses DISABLED and the other types use STATE.
 */
package velrifen.client.map.utils;

public enum HeightConfig {
	DISABLED,
	STATE,
	FULL
}
