/*
 * Under Robolectric, with user code, rapporto and cipher set, a menu reply parsed with the last
 * flag true must be written to Anagrafiche/menu2.xml. The saved text must not contain the plain
 * key. Decrypted with the same cipher, it must parse back to the same first item.
 */
package app.data.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedCacheTest {

    @Test
    public void savedReplyIsEncryptedOnDiskAndReadsBack() throws Exception {
        // createDirectory and the later read use this context, so it is set first.
        SecureFileStore.appContext = RuntimeEnvironment.getApplication();
        AppSettings.setUserCode("mrossi");
        AppSettings.setRapporto("1");
        AppSettings.setCipher("cipher");
        SecureFileStore.createDirectory("");
        String menu = "<Root><Menu><Item><Key>documents</Key><Description>Documenti</Description></Item></Menu></Root>";

        assertTrue(new XmlResponseParser(null, menu, 210, true).isDataLoaded());

        String stored = SecureFileStore.readStringSubfolder("Anagrafiche", "menu2.xml");
        assertNotEquals(-1, stored.indexOf("0"));
        // A missing plain key shows that the XML was not written as it came.
        assertEquals(-1, stored.indexOf("documents"));
        XmlResponseParser cached = new XmlResponseParser(null, CryptoUtils.decryptString(stored, AppSettings.getCipher()), 200, false);
        assertTrue(cached.isDataLoaded());
        // Parsed menu items are found as ParamMap rows under itemsArrayDict.
        assertEquals("documents", ((ParamMap) cached.getValues().getSubMap("itemsArrayDict").get(0)).getString("Key"));
    }
}
