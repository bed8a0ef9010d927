/*
 * Builds the process arguments: the path of the bundled executable in nativeLibraryDir, then
 * --config with the file that ConfigWriter writes. That file must already be written before the
 * process is launched.
 */
package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Command line of the OpenVPN executable, which ships as a library in the native library folder.
 */
public class ConfigBuilder {

    public static String[] buildArguments(Context context, String name) {
        Logger.d("ConfigBuilder", "Arguments for ", name);
        return new String[]{
                new File(context.getApplicationInfo().nativeLibraryDir, "libovpnexec.so").getPath(),
                "--config",
                ConfigWriter.getConfigFile(context).getPath()};
    }
}
