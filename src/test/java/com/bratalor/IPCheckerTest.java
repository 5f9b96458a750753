/*
 * Checks how IPChecker reads the protocol and port from bundled ovpn templates. It returns them as
 * a two-item list, port then protocol: "first" reads the first remote line, "second" reads the
 * next one, and a missing file gives an empty list.
 */
package com.bratalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratalor.base.ConfigManager;
import com.bratalor.base.IPChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The remote line rules that connecting, and its second try on an offline server, rest on. */
@RunWith(RobolectricTestRunner.class)
public class IPCheckerTest {
    private IPChecker ipChecker;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        Screens.newProcess();
        // newProcess cleared the instance, so init must run again before getInstance.
        IPChecker.init(Screens.app());
        ipChecker = IPChecker.getInstance();
    }

    @Test
    public void firstTryTakesTheFirstRemoteLineAndTheSecondTryTheNext() {
        assertEquals(Arrays.asList("1194", "udp"), ipChecker.getProtocolAndPortFromFile("first", "AutoMobile.ovpn"));
        assertEquals(Arrays.asList("443", "tcp"), ipChecker.getProtocolAndPortFromFile("second", "AutoMobile.ovpn"));
        assertTrue(ipChecker.getProtocolAndPortFromFile("first", "NoSuchMobile.ovpn").isEmpty());
    }

    @Test
    public void everyPortChoiceAndTheDefaultHaveATemplateWithTwoRemotes() {
        String[] ports = Screens.app().getResources().getStringArray(R.array.port_list);
        ConfigManager config = ConfigManager.getInstance(Screens.app());
        // The default template name is the port list entry at the saved ID plus "Mobile.ovpn", so
        // the loop below also covers the default.
        assertEquals(config.getOvpn(), ports[config.getOvpnID()] + "Mobile.ovpn");
        for (String port : ports) {
            // The port name is the assertion message, so a failure names the template that lacks a
            // second remote.
            assertEquals(port, 2, ipChecker.getProtocolAndPortFromFile("first", port + "Mobile.ovpn").size());
            assertEquals(port, 2, ipChecker.getProtocolAndPortFromFile("second", port + "Mobile.ovpn").size());
        }
    }
}
