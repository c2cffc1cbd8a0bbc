/*
 * Checks that IvecCommandSender sends SetConfigurationWithoutStartJob to a FakePrinter over BJNP
 * and over CHMP, and that a refused command is repeated and then reported as false. A fresh fake
 * per test, with CoreSpec's ports pointed at it, keeps the command log and the configuration from
 * carrying over between tests.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fakeprinter.FakePrinter;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationWithoutStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IvecCommandSenderTest {

    private FakePrinter printer;

    @Before
    public void setUp() throws Exception {
        printer = new FakePrinter().start();
        CoreSpec.sBjnpPrinterPort = printer.bjnpPort();
        CoreSpec.sChmpPort = printer.chmpPort();
    }

    @After
    public void tearDown() {
        printer.stop();
    }

    /**
     * Only paper size and media type are set; the fake's configuration echoes exactly these two
     * fields.
     */
    private static CLSSSetConfigurationWithoutStartJobParam param(int paperSize, int mediaType) {
        CLSSSetConfigurationWithoutStartJobParam param = new CLSSSetConfigurationWithoutStartJobParam();
        param.setPaperSize(paperSize);
        param.setMediaType(mediaType);
        return param;
    }

    @Test
    public void setConfigurationOverBjnpAndChmp() {
        assertTrue(new IvecCommandSender("127.0.0.1", ProtocolType.BJNP).setConfigurationWithoutStartJob(param(4, 19)));
        assertEquals("{papersize=4, mediatype=19}", printer.configuration().toString());
        // Both protocols reach the same fake: the second call overwrites its configuration, and
        // its log holds one command per call.
        assertTrue(new IvecCommandSender("127.0.0.1", ProtocolType.CHMP).setConfigurationWithoutStartJob(param(5, 20)));
        assertEquals("{papersize=5, mediatype=20}", printer.configuration().toString());
        assertEquals(2, printer.received().size());
    }

    @Test
    public void aRefusalIsTriedAgainThenAnswersFalse() {
        printer.refuse("SetConfigurationWithoutStartJob");
        // The fake logs every attempt, so one refused call shows up as 20 received commands, and
        // no configuration is applied.
        assertFalse(new IvecCommandSender("127.0.0.1", ProtocolType.BJNP).setConfigurationWithoutStartJob(param(4, 19)));
        assertEquals(20, printer.received().size());
        assertTrue(printer.configuration().isEmpty());
    }
}
