/*
 * Reads the hardware address of one network interface through the standard NetworkInterface lookup
 * and writes it as lowercase hex pairs joined by colons. Every failure, including a missing
 * interface, gives an empty string instead of an exception.
 */
package chat.colombia.net;

import java.net.NetworkInterface;

/**
 * Network identifiers of the device.
 */
public class NetworkUtils {

    /**
     * Returns the hardware address of the named interface as "aa:bb:cc:dd:ee:ff", or "" when the
     * interface is missing or has none.
     */
    public static String getMacAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            // A null array covers two cases: no interface by that name, and an interface without a
            // hardware address.
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder address = new StringBuilder();
            for (byte b : mac) {
                if (address.length() > 0) {
                    address.append(':');
                }
                // With a byte argument, %02x prints the unsigned value, so 0xAB gives ab, not
                // ffffffab.
                address.append(String.format("%02x", b));
            }
            return address.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
