/*
 * Gives each test a new Device before it runs and stops that Device's lookup server after it.
 */
package com.example.myandroid;

import org.junit.After;
import org.junit.Before;

/** A test on a fresh Robolectric phone (see Device), with its lookup replacement stopped afterwards. */
abstract class DeviceTest {
    protected Device device;

    @Before
    public void setUpDevice() throws Exception {
        device = new Device();
    }

    @After
    public void tearDownDevice() {
        device.stop();
    }
}
