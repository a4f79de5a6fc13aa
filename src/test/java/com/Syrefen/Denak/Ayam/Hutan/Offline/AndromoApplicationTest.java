/*
 * Checks under Robolectric that AndromoApplication.getAppContext returns the same application
 * object the runner created, so code that reaches the context through that static gets the running
 * app.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void onCreatePublishesTheApplicationContext() {
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
    }
}
