/*
 * Robolectric tests of start-up, in which Core.start hands the core the folder of extracted
 * bundled resources and a repeat start keeps that folder unchanged. They also make an inbound
 * bridge call whose reply decodes to three positive doubles with nothing left over.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startHandsTheExtractedResourcesToTheCore() throws Exception {
        Core.start();
        File dir = new File(Core.last(1).readString());
        assertEquals("MyGo bundled resource\n", Files.readString(new File(dir, "hello.txt").toPath()));

        // A second start with the same version keeps the folder as it is.
        File marker = new File(dir, "marker");
        assertTrue(marker.createNewFile());
        Core.start();
        assertEquals(dir.getPath(), Core.last(1).readString());
        assertTrue(marker.exists());
    }

    @Test
    public void inboundCallReachesTheBridgeAndItsReplyDecodes() {
        Core.start();
        MessageBuffer reply = Core.call("getScreenSize", r -> { });
        double width = reply.readDouble(), height = reply.readDouble(), density = reply.readDouble();
        assertTrue(width > 0 && height > 0 && density > 0);
        // Position equal to the data length shows the reply held exactly the three doubles and
        // nothing more.
        assertEquals(reply.data.length, reply.position);
    }
}
