/*
 * Plain stand-in for the payment platform's device details, which are not to be had: this
 * emulated phone reports empty values, and its SMS parameters are empty too.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class DeviceInfo {
    public DeviceInfo(MIDlet midlet) {
    }

    public String getDeviceId() {
        return "";
    }

    public String getModel() {
        return "";
    }

    public String getCarrier() {
        return "";
    }

    public String getToken() {
        return "";
    }

    public String[] buildSmsParams(int price) {
        return new String[]{"", ""};
    }
}
