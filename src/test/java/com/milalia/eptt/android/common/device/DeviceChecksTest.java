/*
 * Sets the platform manufacturer and model through Robolectric's build shadow and checks the
 * static device predicates against them. The first test shows that surrounding spaces and letter
 * case are ignored; the second that extra text around the model name still matches, that the E4610
 * model counts as E4710, and that the manufacturer must match as well.
 */
package com.milalia.eptt.android.common.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    @Test
    public void manufacturerAndModelMatchIgnoringCaseAndSpaces() {
        ShadowBuild.setManufacturer(" Galmerio ");
        ShadowBuild.setModel("c6522");
        assertTrue(DeviceChecks.isGalmerioC6522());
        assertFalse(DeviceChecks.isGalmerioC6530());
        assertFalse(DeviceChecks.isSamsung());
    }

    @Test
    public void modelPrefixMatchesAndE4610CountsAsE4710() {
        ShadowBuild.setManufacturer("galmerio");
        ShadowBuild.setModel("E4610-XYZ");
        assertTrue(DeviceChecks.isGalmerioE4710());
        ShadowBuild.setModel("GALMERIO-E4710 rev2");
        assertTrue(DeviceChecks.isGalmerioE4710());
        // The model still fits, so this false result shows the manufacturer is checked too.
        ShadowBuild.setManufacturer("sonimtech");
        assertFalse(DeviceChecks.isGalmerioE4710());
    }
}
