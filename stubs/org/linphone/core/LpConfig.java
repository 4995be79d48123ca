// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ini file: "[section]" lines, then "key=value" lines. Lines starting with '#' or ';' are
 * comments and are not kept. The file is read when the object is made and written by sync().
 * Booleans are stored as 1 and 0. With a null path nothing is read or written.
 */
public class LpConfig {
    private final String mPath;
    private final Map<String, Map<String, String>> mSections = new LinkedHashMap<>();

    public LpConfig(String path) {
        mPath = path;
        if (path != null) {
            read(new File(path));
        }
    }

    private void read(File file) {
        if (!file.isFile()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            Map<String, String> section = null;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = section(line.substring(1, line.length() - 1).trim(), true);
                } else if (section != null) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            }
        } catch (IOException e) {
            android.util.Log.e("LpConfig", "cannot read " + file, e);
        }
    }

    private Map<String, String> section(String name, boolean create) {
        Map<String, String> s = mSections.get(name);
        if (s == null && create) {
            s = new LinkedHashMap<>();
            mSections.put(name, s);
        }
        return s;
    }

    public synchronized String getString(String section, String key, String defaultValue) {
        Map<String, String> s = section(section, false);
        String v = s == null ? null : s.get(key);
        return v == null ? defaultValue : v;
    }

    public synchronized int getInt(String section, String key, int defaultValue) {
        String v = getString(section, key, null);
        if (v != null) {
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                // unreadable value: the default applies
            }
        }
        return defaultValue;
    }

    /** "1", "true" and "yes" read as true, "0", "false" and "no" as false; anything else gives the default. */
    public synchronized boolean getBool(String section, String key, boolean defaultValue) {
        String v = getString(section, key, null);
        if (v == null) {
            return defaultValue;
        }
        v = v.toLowerCase();
        if (v.equals("1") || v.equals("true") || v.equals("yes")) {
            return true;
        }
        if (v.equals("0") || v.equals("false") || v.equals("no")) {
            return false;
        }
        try {
            return Integer.parseInt(v) != 0;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A null value removes the key. */
    public synchronized void setString(String section, String key, String value) {
        if (value == null) {
            Map<String, String> s = section(section, false);
            if (s != null) {
                s.remove(key);
            }
        } else {
            section(section, true).put(key, value);
        }
    }

    public synchronized void setInt(String section, String key, int value) {
        setString(section, key, Integer.toString(value));
    }

    public synchronized void setBool(String section, String key, boolean value) {
        setString(section, key, value ? "1" : "0");
    }

    public synchronized boolean hasSection(String section) {
        return mSections.containsKey(section);
    }

    /** Removes a whole section with its keys. */
    public synchronized void cleanSection(String section) {
        mSections.remove(section);
    }

    /** Writes every section to the file (through a temporary file, then a rename). */
    public synchronized void sync() {
        if (mPath == null) {
            return;
        }
        File file = new File(mPath);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        File tmp = new File(mPath + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, Map<String, String>> s : mSections.entrySet()) {
                out.write("[" + s.getKey() + "]\n");
                for (Map.Entry<String, String> kv : s.getValue().entrySet()) {
                    out.write(kv.getKey() + "=" + kv.getValue() + "\n");
                }
                out.write("\n");
            }
        } catch (IOException e) {
            android.util.Log.e("LpConfig", "cannot write " + mPath, e);
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                android.util.Log.e("LpConfig", "cannot replace " + mPath);
            }
        }
    }
}
