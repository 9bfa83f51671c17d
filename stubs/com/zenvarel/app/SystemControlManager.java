// Stand-in for the TV box maker's system-control service, which can't be had here: vendor
// properties live in memory, and sysfs nodes are plain files under the folder that the Java system
// property zenvarel.sysfs.root names (default <java.io.tmpdir>/sysfs), never the host's /sys.
package com.zenvarel.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemControlManager {
    private static final SystemControlManager INSTANCE = new SystemControlManager();
    private static final List<String> MODES_3D = Arrays.asList("3doff", "3dlr", "3dtb", "3dfp");

    private final Map<String, String> mProperties = new ConcurrentHashMap<>();

    public static SystemControlManager getInstance() {
        return INSTANCE;
    }

    public String getProperty(String key) {
        return getPropertyString(key, "");
    }

    public String getPropertyString(String key, String def) {
        String value = mProperties.get(key);
        return value != null ? value : def;
    }

    public int getPropertyInt(String key, int def) {
        try {
            return Integer.parseInt(getPropertyString(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // Parsed like SystemProperties.getBoolean.
    public boolean getPropertyBoolean(String key, boolean def) {
        switch (getPropertyString(key, "")) {
            case "1": case "y": case "yes": case "on": case "true":
                return true;
            case "0": case "n": case "no": case "off": case "false":
                return false;
            default:
                return def;
        }
    }

    public void setProperty(String key, String value) {
        mProperties.put(key, value);
    }

    private static File sysFsFile(String path) {
        String root = System.getProperty("zenvarel.sysfs.root",
                new File(System.getProperty("java.io.tmpdir"), "sysfs").getPath());
        return new File(root, path);
    }

    public boolean writeSysFs(String path, String value) {
        try {
            File file = sysFsFile(path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public String readSysFs(String path) {
        try {
            return new String(Files.readAllBytes(sysFsFile(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    // Returns -1 for a mode it does not know or one the display refuses (its 3D node can't be
    // written), 0 once the mode is recorded in that node.
    public int set3DMode(String mode) {
        return MODES_3D.contains(mode) && writeSysFs("/sys/class/display/3d_mode", mode) ? 0 : -1;
    }
}
