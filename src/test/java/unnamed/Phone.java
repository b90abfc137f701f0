/*
 * Starts MicroEmulator once per JVM, and on every later call only empties its record stores, so
 * each test starts with no records while reusing the setup. The first call builds an emulator
 * context with a headless display, J2SE input, display and fonts, and resources read from the test
 * classpath. It then makes that context the MIDlet bridge's emulator and installs an in-memory
 * record store manager. records also marks that setup is done, and start is synchronized around
 * it.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Sets up MicroEmulator's runtime in the test JVM, as its Headless starter does, with a record
 * store in memory: Image, Graphics and RecordStore then work. The game's MIDlet is made (not
 * started), so that its application properties can be asked for.
 */
final class Phone {
    /**
     * Null until the first start, and set only once all setup before it has run.
     */
    private static MemoryRecordStoreManager records;

    static synchronized void start() {
        if (records != null) {
            records.deleteStores();
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Game resources such as the font sheets are loaded from the test classpath.
                return Phone.class.getResourceAsStream(name);
            }

            // Platform requests are always refused.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        // An empty argument list and a default J2SE device.
        common.initParams(new ArrayList(),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        MIDletBridge.setMicroEmulator(common);
        records = new MemoryRecordStoreManager();
        // The record store manager is given the same Common that was just registered with
        // MIDletBridge.
        records.init(common);
        common.setRecordStoreManager(records);
        // Constructed last, once the emulator and the record stores are in place.
        new GameMIDlet();
    }
}
