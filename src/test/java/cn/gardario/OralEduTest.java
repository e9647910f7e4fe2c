/*
 * Tests the offline engine bindings: model unpacking through initOfflineSDK, the mapping of engine
 * return codes to OfflineSDKError, the order the session calls must come in, the user-data
 * compiler, and VAD frame decisions. Test audio comes from Session.pcm. Each test works in its own
 * temporary folder.
 */
package cn.gardario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.gardario.vad.VAD;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK.OfflineSDKError;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.handlers.Session;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OralEduTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void initOfflineSdkUnpacksTheModelOncePerVersion() throws Exception {
        File dir = folder.newFolder("model");
        // The first call is expected to write oralEdu.model and a ver1 file. The extra file kept
        // then shows that the second call leaves an unpacked folder as it is.
        assertSame(OfflineSDKError.NOERROR, OralEvalSDKFactory.initOfflineSDK(RuntimeEnvironment.getApplication(), dir.getPath()));
        assertTrue(new File(dir, "oralEdu.model").isFile());
        assertTrue(new File(dir, "ver1").isFile());
        File kept = new File(dir, "kept");
        assertTrue(kept.createNewFile());
        assertSame(OfflineSDKError.NOERROR, OralEvalSDKFactory.initOfflineSDK(RuntimeEnvironment.getApplication(), dir.getPath()));
        assertTrue("not unpacked again", kept.exists());
        OralEvalSDKFactory.cleanupOfflineSDK(RuntimeEnvironment.getApplication());
        assertSame(OfflineSDKError.WRONG_STATE, oralEdu.getError(oralEdu.start("A", "text", dir.getPath())));
    }

    @Test
    public void getErrorMapsTheEngineCodes() {
        // Both 0 and 1 mean success. Each code from -1 to -9 maps to the error with that code, and
        // any other value, negative or positive, maps to UNKNOWN.
        assertSame(OfflineSDKError.NOERROR, oralEdu.getError(0));
        assertSame(OfflineSDKError.NOERROR, oralEdu.getError(1));
        for (int code = -1; code >= -9; code--) {
            assertEquals(code, oralEdu.getError(code).getCode());
        }
        assertSame(OfflineSDKError.UNKNOWN, oralEdu.getError(-100));
        assertSame(OfflineSDKError.UNKNOWN, oralEdu.getError(7));
    }

    @Test
    public void theEngineTakesTheSessionCallsInOrder() throws Exception {
        // A folder without the model is expected to fail with WRONG_REFERENCE.
        assertSame(OfflineSDKError.WRONG_REFERENCE, oralEdu.getError(oralEdu.init(folder.newFolder("empty").getPath(), (short) 0)));
        File dir = folder.newFolder("model");
        OralEvalSDKFactory.initOfflineSDK(RuntimeEnvironment.getApplication(), dir.getPath());
        // The order is checked here: an empty text gives TEXT_EMPTY, a second start while a
        // session is open gives WRONG_STATE, and recognize after release gives WRONG_STATE again.
        assertSame(OfflineSDKError.TEXT_EMPTY, oralEdu.getError(oralEdu.start("A", "", dir.getPath())));
        assertEquals(0, oralEdu.start("A", "two words", dir.getPath()));
        assertSame(OfflineSDKError.WRONG_STATE, oralEdu.getError(oralEdu.start("A", "again", dir.getPath())));
        byte[] tone = Session.pcm(1000, 8000, 0);
        assertEquals(1, oralEdu.isactive(tone, 640));
        assertEquals(0, oralEdu.recognize(tone, tone.length));
        assertEquals(0, oralEdu.stop());
        JsonObject result = JsonParser.parseString(oralEdu.getResult()).getAsJsonObject();
        assertEquals("two words", result.get("refText").getAsString());
        assertEquals(0, oralEdu.cancel());
        oralEdu.release();
        assertSame(OfflineSDKError.WRONG_STATE, oralEdu.getError(oralEdu.recognize(tone, 640)));

        // The compiler works through its own handle. Two tag lines give a tag count of 2, and
        // crcCheck is expected to return 0 for userdata.txt in the model folder.
        long handle = oralEdu.initUserDataCompiler(dir.getPath());
        assertEquals(0, oralEdu.compileUserData(handle, dir.getPath(), "tag one\ntag two\n"));
        assertEquals("{\"tags\":2}", oralEdu.getTagsInfo(handle));
        oralEdu.destroyUserDataCompiler(handle);
        assertEquals(0, oralEdu.crcCheck(new File(dir, "userdata.txt").getPath()));
    }

    @Test
    public void vadTellsSpeechFromSilence() throws Exception {
        VAD vad = new VAD(16000, 10);
        // processFrame is expected to return 1 for the first generated frame, and 0 both for the
        // second and for 320 zero bytes.
        assertEquals(1, vad.processFrame(Session.pcm(10, 3000, 0)));
        assertEquals(0, vad.processFrame(Session.pcm(10, 300, 0)));
        assertEquals(0, vad.processFrame(new byte[320]));
        vad.destroy();
        try {
            new VAD(0, 10);
            fail("a zero sample rate");
        } catch (VAD.InitException expected) {
        }
    }
}
