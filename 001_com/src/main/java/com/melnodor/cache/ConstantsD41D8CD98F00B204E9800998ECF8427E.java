/*
 * Builds a module's constants object as a new, empty
 * SharedDataClass_59ADB24EF3CDBE0297F05B395827453F; the env and module arguments are accepted but
 * not used.
 */
package com.melnodor.cache;

import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.RuntimeEnv;

public class ConstantsD41D8CD98F00B204E9800998ECF8427E {
    public static SharedDataClass_59ADB24EF3CDBE0297F05B395827453F populate(RuntimeEnv env, Module module) {
        SharedDataClass_59ADB24EF3CDBE0297F05B395827453F constants = new SharedDataClass_59ADB24EF3CDBE0297F05B395827453F();
        return constants;
    }
}
