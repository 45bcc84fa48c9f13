/*
 * Checks that IncidentSourceType declares exactly seven constants in this order, each returning a
 * fully qualified model class name and, as its service, that name's simple class part.
 */
package com.telviro.integrations.nnmi.mg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IncidentSourceTypeTest {

	@Test
	public void eachTypeNamesItsModelClassAndService() {
		String[] classes = {
			"com.hp.ov.nms.model.core.Node", "com.hp.ov.nms.model.core.Incident", "com.hp.ov.nms.model.core.Interface",
			"com.hp.ov.nms.model.layer3.L2Connection", "com.hp.ov.nms.model.layer3.IPSubnet",
			"com.hp.ov.nms.model.layer3.IPAddress", "com.hp.ov.nms.model.core.ConfigurationItem" };
		IncidentSourceType[] types = IncidentSourceType.values();
		assertEquals(classes.length, types.length);
		for (int i = 0; i < types.length; i++) {
			assertEquals(classes[i], types[i].getIncidentSourceType());
			// The service is the text after the last dot, so a name ending in core.Node gives
			// Node.
			assertEquals(classes[i].substring(classes[i].lastIndexOf('.') + 1), types[i].getService());
		}
	}
}
