/*
 * Checks helper rules that later tests depend on, under Robolectric: byte-to-hex text, file
 * reading with a UTF-8 byte order mark, keeping server order while filtering by type, and a device
 * id that is created once and then reused. Each test builds its own input and checks one result.
 */
package com.quararel.sbclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.google.gson.Gson;
import com.quararel.sbclient.api.model.response.server.Server;
import com.quararel.sbclient.handlers.Utils;
import com.quararel.sbclient.manager.ServerManager;
import com.quararel.sbclient.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the first commit's helpers that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void bytesToHexPadsAndUppercasesEachByte() {
        // 0x0F must come out padded as 0F, 0xA0 as A0, and the signed byte -1 as FF rather than as
        // a negative number.
        assertEquals("0FA0FF", Utils.bytesToHex(new byte[]{0x0F, (byte) 0xA0, -1}));
    }

    @Test
    public void loadFileAsStringDropsAUtf8ByteOrderMark() throws Exception {
        File file = File.createTempFile("bom", ".txt");
        // EF BB BF is the UTF-8 byte order mark, placed before two ASCII letters, so only the
        // letters may remain.
        Files.write(file.toPath(), new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i'});
        assertEquals("hi", Utils.loadFileAsString(file.getPath()));
    }

    @Test
    public void serversAreFilteredByTypeInTheirOrder() {
        // The type is a JSON string. The type 3 server sits between the two type 1 servers, so the
        // result shows both filtering and kept order.
        Server[] servers = new Gson().fromJson("[{\"ip\":\"a\",\"type\":\"1\"},{\"ip\":\"b\",\"type\":\"3\"},"
                + "{\"ip\":\"c\",\"type\":\"1\"}]", Server[].class);
        List<String> ips = new ArrayList<>();
        // The call must work with null as its first argument.
        for (Server server : ServerManager.getServerListByType(null, Arrays.asList(servers), 1)) {
            ips.add(server.getIp());
        }
        assertEquals(Arrays.asList("a", "c"), ips);
    }

    @Test
    public void theDeviceIdIsMadeOnceAndKept() {
        Application app = RuntimeEnvironment.getApplication();
        String id = com.quararel.sbclient.utils.Utils.getImei(app, false);
        // The first call must yield a non-empty id that UserManager reports as the UUID, and a
        // second call must return the same id, so nothing is generated again.
        assertNotEquals("", id);
        assertEquals(id, UserManager.getUuid(app));
        assertEquals(id, com.quararel.sbclient.utils.Utils.getImei(app, false));
    }
}
