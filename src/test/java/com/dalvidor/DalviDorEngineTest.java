/*
 * Tests the engine's reader and card calls against a directory named by the SDTAPI_CARD
 * environment variable, whose files ch, ph and fp hold the card's expected contents. Before every
 * test those files are rewritten and the reader is opened with 3. Each call's status code is then
 * checked.
 */
package com.dalvidor;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DalviDorEngineTest {

    private final Path card = Path.of(System.getenv("SDTAPI_CARD"));
    private final DalviDorEngine engine = DalviDorEngine.getInstance();
    private final byte[] ch = new byte[256], ph = new byte[1024], fp = new byte[1024];
    /**
     * One-element arrays serve as out-parameters that receive how many bytes were written into ch,
     * ph and fp.
     */
    private final int[] chLen = {0}, phLen = {0}, fpLen = {0};

    @Before
    public void setUp() throws Exception {
        Files.createDirectories(card);
        Files.writeString(card.resolve("ch"), "name");
        Files.writeString(card.resolve("ph"), "photo");
        Files.writeString(card.resolve("fp"), "fingers");
        assertEquals(0x90, engine.OpenReader(3));
    }

    /**
     * Each buffer is cut at its reported length and compared with the file text written in setUp.
     */
    private void assertCardRead(int ret) {
        assertEquals(0x90, ret);
        assertEquals("name", new String(ch, 0, chLen[0]));
        assertEquals("photo", new String(ph, 0, phLen[0]));
        assertEquals("fingers", new String(fp, 0, fpLen[0]));
    }

    @Test
    public void openKeepsTheFdWhenItFailsAndCloseResetsIt() {
        assertEquals(0x90, engine.CheckDevState());
        // A negative port fails with 0x01, and CheckDevState then reports 0x01 until a later open
        // with 3 succeeds.
        assertEquals(0x01, engine.OpenReader(-5));
        assertEquals(0x01, engine.CheckDevState());
        assertEquals(0x90, engine.OpenReader(3));
        assertEquals(0x90, engine.CloseReader());
        // The result of SDT_OpenPort is ignored; CheckDevState still reports 0x01 after the close.
        engine.SDT_OpenPort(3);
        assertEquals(0x01, engine.CheckDevState());
    }

    @Test
    public void readIDCardReadsAFoundAndSelectedCard() {
        // Selecting or reading before FindIDCard fails with 0x81 and 0x41, so find, select and
        // read must come in that order.
        assertEquals(0x81, engine.SelectIDCard());
        assertEquals(0x41, engine.ReadIDCard(ch, chLen, ph, phLen, fp, fpLen));
        assertEquals(0x9f, engine.FindIDCard());
        assertEquals(0x90, engine.SelectIDCard());
        assertCardRead(engine.ReadIDCard(ch, chLen, ph, phLen, fp, fpLen));
    }

    @Test
    public void readIDCardAllReadsTheWholeCard() {
        assertCardRead(engine.ReadIDCardAll(ch, chLen, ph, phLen, fp, fpLen));
    }

    @Test
    public void readIDCardAllStopsAtTheFindWithNoCard() throws Exception {
        // With ch gone, the combined read returns 0x80 and leaves chLen at 0.
        Files.delete(card.resolve("ch"));
        assertEquals(0x80, engine.ReadIDCardAll(ch, chLen, ph, phLen, fp, fpLen));
        assertEquals(0, chLen[0]);
    }
}
