/*
 * Parses a permission rule from its text form and checks its player and actions, then reparses the
 * serializer's own output. A player id that is not a UUID or an unknown action name must give an
 * error result instead of a rule.
 */
package velrifen.common.utils.config.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.UUID;

import carbonconfiglib.api.IConfigSerializer;

import org.junit.jupiter.api.Test;

import velrifen.common.utils.misc.PregenAction;

class PermissionRuleTest {

	@Test
	void permissionRuleParsesItsTextFormAndRejectsABadId() {
		IConfigSerializer<PermissionRule> serializer = PermissionRule.createPermissions();
		UUID id = UUID.randomUUID();
		// The id is written without dashes, so the parser has to accept the 32-digit form.
		PermissionRule rule = serializer.deserialize("{PlayerId=" + id.toString().replace("-", "") + ", Permissions=[DISK_SCAN, CHUNK_DELETION]}").getValue();
		assertEquals(id, rule.getPlayer());
		assertEquals(EnumSet.of(PregenAction.DISK_SCAN, PregenAction.CHUNK_DELETION), rule.getActions());
		// Only the actions are compared after the text round trip.
		assertEquals(rule.getActions(), serializer.deserialize(serializer.serialize(rule)).getValue().getActions());

		assertTrue(serializer.deserialize("{PlayerId=not-a-player, Permissions=[COMMANDS]}").hasError());
		assertTrue(serializer.deserialize("{PlayerId=" + id + ", Permissions=[FLY]}").hasError());
	}
}
