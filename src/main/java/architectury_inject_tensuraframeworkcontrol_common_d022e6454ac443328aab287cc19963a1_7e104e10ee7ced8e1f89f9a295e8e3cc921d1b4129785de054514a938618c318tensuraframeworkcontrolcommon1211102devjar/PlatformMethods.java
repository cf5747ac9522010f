/*
 * Reports the loader target as the fixed string "neoforge"; no runtime detection is done.
 */
package architectury_inject_tensuraframeworkcontrol_common_d022e6454ac443328aab287cc19963a1_7e104e10ee7ced8e1f89f9a295e8e3cc921d1b4129785de054514a938618c318tensuraframeworkcontrolcommon1211102devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
