/*
 * Drives Water directly on a 40x40 grid and a 320x480 portrait surface. Ripples at inner points
 * and on the 0 and 1 edges are accepted and can be stepped and rendered. Coordinates beyond 0..1,
 * or NaN, throw IllegalArgumentException.
 */
package com.zenlera.realwater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class WaterTest {
	@Test
	public void rippleOutsideTheSurfaceIsRefused() {
		final Water water = new Water();
		water.changeGridSize(40 * 40);
		water.init(320, 480, true);
		water.addRipple(0.5f, 0.5f, 0);
		water.addRipple(0f, 1f, 0);
		water.nextStep();
		water.render();
		assertThrows(IllegalArgumentException.class, () -> water.addRipple(1.01f, 0.5f, 0));
		assertThrows(IllegalArgumentException.class, () -> water.addRipple(0.5f, -0.01f, 0));
		assertThrows(IllegalArgumentException.class, () -> water.addRipple(Float.NaN, 0.5f, 0));
	}
}
